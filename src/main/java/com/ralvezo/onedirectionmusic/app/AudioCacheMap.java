/*
 * Serializable map from track URI to CacheItem, the record of each track's status, pinned flag,
 * progress, file name and path. Getters never add entries and fall back to CacheItem.empty().
 * Setters go through obtain(), which creates the entry on first use. Giving an entry a new file,
 * or merging in another map, can leave an old file behind; deleteFile removes it with a
 * FileDeleteTask and reports the result through deleteCallback. read and write are the persistence
 * path used by the loader, saver and updater services.
 */
package com.ralvezo.onedirectionmusic.app;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache entries keyed by track URI. Each downloaded file lives under getDirectory(), the
 * "audio_cache" folder of the app's files. The map is written to and read from its cache file with
 * Java serialization; the two callbacks are not part of it.
 */
public class AudioCacheMap
implements Serializable
{
	public interface MapDeleteCallback
	{
		void onDeleted(
			String key,
			String path,
			boolean success);
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Built with a null deleteCallback, so files that this instance deletes are reported to no
	 * one.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Told about files the map deletes: the file an entry leaves behind when it gets a new file
	 * name, or when a merge replaces it.
	 */
	public transient MapDeleteCallback deleteCallback;
	/**
	 * Transient like deleteCallback, so a map returned by read() has neither callback until its
	 * owner assigns them. Status changes made before that are not reported.
	 */
	public transient AudioCacheListener.StatusListener statusListener;
	/**
	 * Concurrent, because the saver writes the map from its worker thread.
	 */
	private final ConcurrentHashMap<String,CacheItem> items;

	/**
	 * deleteCallback may be null; deletions then happen without a report.
	 */
	public AudioCacheMap(MapDeleteCallback deleteCallback)
	{
		super();

		this.deleteCallback = deleteCallback;

		items = new ConcurrentHashMap<String,CacheItem>();
	}

	public boolean contains(String key)
	{
		boolean ret;
		ret = items.containsKey(key);
		return ret;
	}

	/**
	 * Never returns null: a key with no entry gives the shared empty item.
	 */
	public CacheItem getItem(String key)
	{
		CacheItem ret;
		ret = items.get(key);
		if(ret == null)
		{
			ret = CacheItem.empty();
		}
		return ret;
	}

	public CacheItem.Status getStatus(String key)
	{
		CacheItem.Status ret;
		ret = getItem(key).status;
		return ret;
	}

	/**
	 * The setters add an entry for a new key. Only a real change of status reaches statusListener.
	 */
	public void setStatus(
		String key,
		CacheItem.Status status)
	{
		CacheItem item;
		// A new key gets a fresh CacheItem from obtain. The listener then fires only if the
		// requested status differs from that item's initial status. Enum constants compare by
		// identity.
		item = obtain(key);

		if(item.status != status)
		{
			item.status = status;

			if(statusListener != null)
			{
				statusListener.onStatusChange(
					key,
					status);
			}
		}
	}

	public boolean isDownloaded(String key)
	{
		boolean ret;
		// Downloaded here means the pinned flag that setDownloaded sets. The status field is
		// separate, and setDownloaded does not change it.
		ret = getItem(key).pinned;
		return ret;
	}

	public void setDownloaded(
		String key,
		boolean downloaded)
	{
		obtain(key).pinned = downloaded;
	}

	/**
	 * "" for a key with no file name yet.
	 */
	public String getPath(String key)
	{
		String ret;
		ret = getItem(key).path;
		return ret;
	}

	public void setProgress(
		String key,
		int percent)
	{
		obtain(key).progress = percent;
	}

	/**
	 * The map is built without a Context (AudioCacheService creates it in a field initializer), so
	 * the application is looked up from the process's ActivityThread. "" if that fails.
	 */
	public String getDirectory()
	{
		String ret;
		ret = "";

		try
		{
			Context context;
			// currentApplication is a static method, so invoke takes null as its receiver. The
			// result is the process's Application, looked up again on every call.
			context = (Context)Class.forName("android.app.ActivityThread")
				.getMethod("currentApplication")
				.invoke(null);

			// For example, a files directory of /data/data/pkg/files gives
			// /data/data/pkg/files/audio_cache. The folder itself is not created here.
			ret = new File(
				context.getFilesDir(),
				"audio_cache").getAbsolutePath();
		}
		catch(ReflectiveOperationException e)
		{
			// ret stays empty
		}

		return ret;
	}

	/**
	 * A new name on every call, so a new download never writes over a file already in use: the
	 * URI's hash, the time, and the extension of the URI's last segment. For example
	 * "http://host/a/b.mp3" gives "1f2e3d4c_lq2x9k.mp3".
	 */
	public String createFilename(String key)
	{
		String ret;

		String extension;
		extension = "";

		String segment;
		segment = Uri.parse(key).getLastPathSegment();
		if(segment != null)
		{
			int dot;
			dot = segment.lastIndexOf('.');
			if(dot >= 0)
			{
				extension = segment.substring(dot);
			}
		}

		// hashCode may be negative. toHexString then prints its two's-complement form, so the name
		// never has a minus sign. The time in base 36 keeps the name short.
		ret = Integer.toHexString(key.hashCode())
			+ "_"
			+ Long.toString(System.currentTimeMillis(), 36)
			+ extension;

		return ret;
	}

	/**
	 * Sets the file name and its full path. A file the entry held under another name is deleted.
	 */
	public void setFilename(
		String key,
		String filename)
	{
		CacheItem item;
		item = obtain(key);

		String oldPath;
		// Read before the fields are overwritten. An empty oldPath means there was no earlier
		// file, so the check below deletes nothing.
		oldPath = item.path;

		item.filename = filename;
		// The path is stored as an absolute path, fixed to the directory that getDirectory()
		// returns at the time of this call.
		item.path = new File(
			getDirectory(),
			filename).getAbsolutePath();

		// Assigning the same file name again leaves the file alone. Only a different path hands
		// the old file to deleteFile.
		if((oldPath.length() > 0)
			&& (!oldPath.equals(item.path)))
		{
			deleteFile(
				key,
				oldPath);
		}
	}

	/**
	 * Takes in the other map's entries. For a key in both, the other map's entry wins unless only
	 * this map's entry is downloaded; when both are downloaded to different files, this map's file
	 * is deleted.
	 */
	public void merge(AudioCacheMap other)
	{
		for(Map.Entry<String,CacheItem> entry : other.items.entrySet())
		{
			String key;
			key = entry.getKey();

			CacheItem item;
			item = entry.getValue();

			CacheItem mine;
			mine = items.get(key);

			// Trace: when both entries are pinned at different paths, the other map's entry
			// replaces this one and this map's file is deleted. When the other entry is unpinned
			// and this one is pinned, this one is kept. When this entry is unpinned, the other
			// map's entry replaces it without deleting anything. The other map's CacheItem objects
			// are stored as they are, so both maps then share them.
			if((mine == null)
				|| (item.pinned)
				|| (!mine.pinned))
			{
				items.put(
					key,
					item);

				if((mine != null)
					&& (mine.pinned)
					&& (!mine.path.equals(item.path)))
				{
					deleteFile(
						key,
						mine.path);
				}
			}
		}
	}

	/**
	 * Returns the live entry, so setters change it in place without another put.
	 */
	private CacheItem obtain(String key)
	{
		CacheItem ret;
		ret = items.get(key);
		if(ret == null)
		{
			ret = new CacheItem();

			items.put(
				key,
				ret);
		}
		return ret;
	}

	/**
	 * Only an existing file is deleted; the result goes to deleteCallback if one is set.
	 */
	private void deleteFile(
		final String key,
		final String path)
	{
		File file;
		file = new File(path);
		// A path with no file on disk, such as one already deleted, gets no callback at all.
		if(file.exists())
		{
			FileDeleteTask deleter;
			deleter = new FileDeleteTask(
				new FileDeleteTask.FileDeleteCallback()
				{
					@Override
					public void onComplete(boolean success)
					{
						// The field is read when the deletion completes, not when it starts, so a
						// callback set or cleared in between is the one that receives the result.
						if(deleteCallback != null)
						{
							deleteCallback.onDeleted(
								key,
								path,
								success);
						}
					}
				});

			deleter.execute(path);
		}
	}

	static AudioCacheMap read(File file)
		throws IOException, ClassNotFoundException
	{
		AudioCacheMap ret;

		ObjectInputStream in;
		in = new ObjectInputStream(new FileInputStream(file));
		try
		{
			// The stream is closed even when readObject throws. If the FileInputStream constructor
			// fails, it throws before there is a stream to close.
			ret = (AudioCacheMap)in.readObject();
		}
		finally
		{
			in.close();
		}

		return ret;
	}

	void write(File file)
		throws IOException
	{
		ObjectOutputStream out;
		out = new ObjectOutputStream(new FileOutputStream(file));
		try
		{
			// Serializes this map with all its CacheItems, which must therefore be serializable as
			// well. Changes made by other threads during the write appear only as far as the
			// ConcurrentHashMap's traversal sees them.
			out.writeObject(this);
		}
		finally
		{
			out.close();
		}
	}
}
