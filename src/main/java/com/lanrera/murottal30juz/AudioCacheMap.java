package com.lanrera.murottal30juz;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: maps each track URI to its CacheItem. Status and path changes are told to the
 * CacheListener set on the map. The map goes to AudioCacheSaver as a Parcelable extra and comes
 * back from AudioCacheLoader the same way; its files hold the same fields.
 */
public class AudioCacheMap implements PlaylistListener, Parcelable {

	/** A map with no items, shared; AudioCacheService replaces it before it sets a listener. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	CacheListener listener;

	@Override
	public void setListener(CacheListener l) {
		listener = l;
	}

	@Override
	public boolean hasItem(String key) {
		return items.containsKey(key);
	}

	/** True once the track's download has finished, until its file is deleted. */
	@Override
	public boolean hasFile(String fileName) {
		return getItem(fileName).flag;
	}

	@Override
	public void setItemStatus(String key, CacheStatus status) {
		item(key).status = status;
		if(listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	@Override
	public void setItemFlag(String key, boolean flag) {
		item(key).flag = flag;
	}

	@Override
	public void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	@Override
	public void setItemProgressStatus(String key, int progress, CacheStatus status) {
		setProgress(key, progress);
		setItemStatus(key, status);
	}

	/** The listener hears the old path, the new path and the track's URI. */
	@Override
	public void setItemPath(String key, String filePath) {
		CacheItem item = item(key);
		String old = item.filePath;
		item.filePath = filePath;
		if(listener != null) {
			listener.onFilePathChanged(old, filePath, key);
		}
	}

	/** The track's entry, or CacheItem.empty() when the map holds none. */
	@Override
	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/** The name of the track's cached file, or "" without a path. */
	@Override
	public String getItemName(String key) {
		return new File(getFilePath(key)).getName();
	}

	/**
	 * The app's own folder on external storage, where it may write without asking for access:
	 * the folder Context.getExternalCacheDir names.
	 */
	@Override
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lanrera.murottal30juz/cache").getPath();
	}

	@Override
	public int getProgress(String key) {
		return getItem(key).progress;
	}

	@Override
	public CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	@Override
	public String getFilePath(String key) {
		return getItem(key).filePath;
	}

	/**
	 * A file in the cache folder named after the URI's last segment. The URI's hash goes in front,
	 * so tracks of the same name in different podcasts get different files.
	 */
	@Override
	public String createFilePath(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getCacheDirPath(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
	}

	/** The key's entry, made when the map has none yet. */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if(item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/** Writes the items as AudioCacheLoader reads them back with read. */
	final void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeUTF(item.filePath);
			out.writeBoolean(item.flag);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		for(int i = in.readInt(); i > 0; i--) {
			CacheItem item = map.item(in.readUTF());
			item.status = CacheStatus.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.filePath = in.readUTF();
			item.flag = in.readBoolean();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			dest.writeString(item.filePath);
			dest.writeInt(item.flag ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			for(int i = source.readInt(); i > 0; i--) {
				CacheItem item = map.item(source.readString());
				item.status = CacheStatus.valueOf(source.readString());
				item.progress = source.readInt();
				item.filePath = source.readString();
				item.flag = source.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
