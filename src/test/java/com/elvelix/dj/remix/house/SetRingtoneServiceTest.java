package com.elvelix.dj.remix.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Host host = new Host();

	/** The system's media store: it keeps what is entered and knows each entry's type. */
	public static class MediaStoreProvider extends ContentProvider {
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			return "audio/wav";
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	private final MediaStoreProvider media =
			Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY).get();

	private Intent request(String file, int type) {
		AudioItem item = new AudioItem(file, "House Tone", "", AudioItem.TrackType.AUDIO);
		return new Intent(host.app, SetRingtoneService.class)
				.putExtra("com.elvelix.dj.remix.house.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.elvelix.dj.remix.house.SetRingtoneService.AUDIO_FOLDER", "Audio242940")
				.putExtra("com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_TYPE", type);
	}

	@Test
	public void anAssetTrackBecomesEachTypesDefaultSound() throws Exception {
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM };
		for (int i = 0; i < 3; i++) {
			host.handle(request("tone.wav", types[i]));

			File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone.wav");
			assertEquals(8044, copy.length());
			ContentValues values = media.rows.get(i);
			assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
			for (String flag : flags) {
				assertEquals(flag, flag.equals(flags[i]), values.getAsBoolean(flag));
			}
			assertEquals(i + 1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i])));
			assertEquals(i + 1, host.broadcasts("com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_SET").size());
		}
		assertEquals(host.app.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrackThatCannotBeReadIsAnError() throws Exception {
		host.handle(request("missing.wav", RingtoneManager.TYPE_ALARM));

		assertEquals(1, host.broadcasts("com.elvelix.dj.remix.house.SetRingtoneService.ERROR").size());
		assertTrue(host.broadcasts("com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_SET").isEmpty());
		assertEquals(host.app.getString(R.string.ringtone_not_set), ShadowToast.getTextOfLatestToast());
	}
}
