package com.lanrera.murottal30juz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host here: opens the launcher as Android would, prints the texts it
 * shows and writes target/screen-PodcastLauncher.png. With -Dtap=N,M,... it then taps row N of
 * the launcher, row M of the list screen that opens, and so on, and does the same for each screen. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		AppHost host = new AppHost();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClass(org.robolectric.RuntimeEnvironment.getApplication(), PodcastLauncher.class);
		Activity launcher = Robolectric.buildActivity(PodcastLauncher.class, main).setup().visible().get();
		show(launcher);

		Activity shown = launcher;
		String tap = System.getProperty("tap", "");
		for (String row : tap.isEmpty() ? new String[0] : tap.split(","))
		{
			ListView list = ((ListActivity) shown).getListView();
			int position = Integer.parseInt(row.trim());
			list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
			host.run();
			Intent next = shadowOf(shown).getNextStartedActivity();
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			shown = Robolectric.buildActivity(screen, next).setup().visible().get();
			// Two seconds of the app's time, for its services to answer.
			long until = System.currentTimeMillis() + 1000;
			host.waitFor(() -> System.currentTimeMillis() > until);
			show(shown);
		}
	}

	private static void show(Activity activity) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("== " + activity.getClass().getSimpleName() + " (title: " + activity.getTitle() + ")");
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + png.getAbsolutePath());
	}

	private static void printTexts(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
