package com.lanrera.murottal30juz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of running the app under Robolectric, which binds and starts no service by
 * itself: AudioCacheService and AudioService get one instance each, whose binders every
 * bindService reaches, and each intent the app starts is handed to its service across a Parcel,
 * as Android does. IntentServices then work on their own threads.
 */
final class AppHost
{
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	AppHost()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		bound(AudioCacheService.class);
		bound(AudioService.class);
	}

	private void bound(Class<? extends Service> type)
	{
		ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
		services.put(type.getName(), controller);
		ComponentName name = new ComponentName(app, type);
		IBinder binder = controller.get().onBind(new Intent(app, type));
		// The cache is bound with its START action; any other bind is the player's.
		if (type == AudioCacheService.class)
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(AudioCacheService.ACTION_START, null, app, type), name, binder);
		else
			shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		return (T) services.get(type.getName()).get();
	}

	/**
	 * Lets time pass, 10 ms of the app's clock for 5 ms of real time, running the main looper and
	 * handing on started intents, until done or for at most 20 s of the app's clock.
	 */
	void waitFor(BooleanSupplier done) throws Exception
	{
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++)
		{
			run();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
		run();
	}

	/** Runs what is due now: the main looper's messages and the intents started so far. */
	@SuppressWarnings("unchecked")
	void run() throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
		{
			Parcel parcel = Parcel.obtain();
			next.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			Intent intent = Intent.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			intent.setExtrasClassLoader(getClass().getClassLoader());
			String name = intent.getComponent().getClassName();
			if (!services.containsKey(name))
				services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
			services.get(name).withIntent(intent).startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Podcast 12513's playlist as its manager expands it from the track arrays on EXPAND. */
	static Playlist expandPodcast12513(Application app)
	{
		String extra = "com.lanrera.murottal30juz.PlaylistManager.extra.";
		Podcast12513_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(app).setName("Podcast12513").build());
		Intent expand = new Intent("com.lanrera.murottal30juz.Podcast12513.PlaylistManager.action.EXPAND")
			.putExtra(extra + "FILES_RES_ID", R.array.Podcast12513_track_files)
			.putExtra(extra + "TITLES_RES_ID", R.array.Podcast12513_track_titles)
			.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Podcast12513_track_descriptions)
			.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Podcast12513_track_types);
		Robolectric.buildIntentService(Podcast12513_PlaylistManager.class, expand).create().handleIntent();
		return Podcast12513_PlaylistManager.getCurrentPlaylist();
	}
}
