/*
 * Holds the cache entries in a map keyed by URI, loaded from a JSON object in a private file when
 * built and rewritten whole on each save. The map methods and save are synchronized, so the
 * service thread and the download thread can share one store. Entries handed out are the live
 * objects: callers change their fields directly and then call save.
 */
package com.elvelix.dj.remix.house;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache's entries, keyed by track URI, kept in a metadata file in the app's private
 * storage.
 */
class AudioCacheStore {
	private final Context context;

	private final String filename;

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	/** Reads the entries that the file holds; a missing file holds none. */
	AudioCacheStore(Context context, String filename) {
		this.context = context;
		this.filename = filename;
		try {
			// An unreadable or malformed file, including an unknown state name rejected by
			// valueOf, keeps whatever entries were read before the failure.
			JSONObject json = new JSONObject(Playlist.readText(context.openFileInput(filename)));
			for (Iterator<String> uris = json.keys(); uris.hasNext();) {
				String uri = uris.next();
				JSONObject entry = json.getJSONObject(uri);
				CacheItem item = new CacheItem();
				item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
				item.complete = entry.getBoolean("complete");
				item.position = entry.getInt("position");
				items.put(uri, item);
			}
		} catch (FileNotFoundException e) {
			// A new cache
		} catch (IOException | JSONException | IllegalArgumentException e) {
			Log.w("AudioCacheStore", "Can't read " + filename + "; starting it afresh", e);
		}
	}

	String getFilename() {
		return filename;
	}

	synchronized CacheItem get(String uri) {
		return items.get(uri);
	}

	/** Returns the uri's entry, making a new one when there is none. */
	synchronized CacheItem getOrAdd(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	synchronized void remove(String uri) {
		items.remove(uri);
	}

	/** Writes the entries to the file. */
	synchronized void save() {
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
						.put("complete", item.complete).put("position", item.position));
			}
			// MODE_PRIVATE replaces the whole file; a write failure is only logged and the map in
			// memory is kept.
			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException | JSONException e) {
			Log.w("AudioCacheStore", "Can't write " + filename, e);
		}
	}
}
