/*
 * Calls SetRingtoneService through host.handle with an intent carrying an item, folder and sound
 * type, then checks the default sound URI, the MediaStore row and copy behind it, the broadcasts
 * and the toast. One test covers the three sound types in a loop on one Host, so the RINGTONE_SET
 * count grows by one per type; the other feeds a file that cannot be read.
 */
package com.elvelix.dj.remix.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Host host = new Host();

	/**
	 * The item gets the given file name and AUDIO type; the folder is the first screen's name.
	 */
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
		// Each type's default must point to a row under that type's standard folder with only its
		// own flag set: for TYPE_ALARM, IS_ALARM is 1 and the other two are 0.
		for (int i = 0; i < 3; i++) {
			host.handle(request("tone.wav", types[i]));

			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
			try (Cursor row = host.app.getContentResolver().query(sound, null, null, null, null)) {
				assertTrue(row.moveToFirst());
				assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
						.startsWith(folders[i]));
				for (String flag : flags) {
					assertEquals(flag, flag.equals(flags[i]) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flag)));
				}
			}
			try (InputStream copy = host.app.getContentResolver().openInputStream(sound)) {
				// The whole copy is read back through the content resolver and must be 8044 bytes.
				assertEquals(8044, copy.readAllBytes().length);
			}
			// Counts are cumulative: 1 after the ringtone, 2 after the notification, 3 after the
			// alarm.
			assertEquals(i + 1, host.broadcasts("com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_SET").size());
		}
		assertEquals(host.app.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrackThatCannotBeReadIsAnError() throws Exception {
		// An unreadable file gives exactly one ERROR, no RINGTONE_SET and the not-set toast.
		host.handle(request("missing.wav", RingtoneManager.TYPE_ALARM));

		assertEquals(1, host.broadcasts("com.elvelix.dj.remix.house.SetRingtoneService.ERROR").size());
		assertTrue(host.broadcasts("com.elvelix.dj.remix.house.SetRingtoneService.RINGTONE_SET").isEmpty());
		assertEquals(host.app.getString(R.string.ringtone_not_set), ShadowToast.getTextOfLatestToast());
	}
}
