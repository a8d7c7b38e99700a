/*
 * Handles one request per intent on the IntentService worker thread. It opens the track from the
 * network or the app's assets, copies it into the public folder for the requested sound type,
 * registers it with the MediaStore and makes it the default. On Q and later the copy is written
 * through the content URI the MediaStore returns; before Q it goes straight into the folder and is
 * then registered by path. Any I/O or runtime failure is logged, and the result is reported both
 * by broadcast and by a toast posted to the main thread.
 */
package com.elvelix.dj.remix.house;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it into the
 * public Ringtones, Notifications or Alarms folder, enters it in the MediaStore and makes it
 * that type's default. It broadcasts RINGTONE_SET or ERROR and tells the user with a toast.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.elvelix.dj.remix.house.SetRingtoneService.";

	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";

	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";

	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";

	static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means ringtone, and any type other than notification or alarm also
		// selects the Ringtones folder.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
						: Environment.DIRECTORY_RINGTONES;
		// The last path segment names the copy: "sounds/bell.mp3" gives "bell.mp3". A URI without
		// "/" is used whole, since lastIndexOf returns -1.
		String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		boolean set = false;
		try {
			// Local tracks are app assets, looked up under the playlist folder when one is given:
			// folder "rock" and uri "bell.mp3" open "rock/bell.mp3".
			InputStream in = item.isRemote() ? new URL(item.uri).openStream()
					: getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri
							: item.uri);
			try {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.TITLE, item.title);
				// The MIME type is taken from the file name's extension; MimeTypeMap gives null
				// for an unknown extension.
				values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
						type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
				values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
				Uri uri;
				// From Q on, shared media is written through the MediaStore with a RELATIVE_PATH;
				// earlier versions take a real file path in DATA.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// The media store keeps the file in the public folder; the copy goes through it.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					// The row is inserted first and the bytes are then written into it, so the
					// entry exists before its file is filled.
					copy(in, getContentResolver().openOutputStream(uri));
				} else {
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					dir.mkdirs();
					File file = new File(dir, name);
					copy(in, new FileOutputStream(file));
					// Registered after the copy, so the MediaStore row points at a complete file.
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = getContentResolver().insert(
							MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				}
				// The request counts as done only once this call returns; any earlier exception
				// skips it, and the broadcast becomes ERROR.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				set = true;
			} finally {
				in.close();
			}
		} catch (IOException | RuntimeException e) {
			Log.w("SetRingtoneService", "Can't set the sound", e);
		}

		Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Limited to this app's package, so only its own receivers get the result.
		broadcast.setPackage(getPackageName());
		sendBroadcast(broadcast);

		final int message = set ? R.string.ringtone_set : R.string.ringtone_not_set;
		// onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Closes only the output stream; the caller's finally block closes the input.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
