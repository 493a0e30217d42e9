/*
 * Checks FunctionSettingActivity, opened from HomeActivity's menu item 7. Its four spinners show
 * the values stored in the functional settings and write back each new pick. The
 * notification-sound spinner hands off either to the system ringtone picker or to a list of songs
 * read from the media content provider. The chosen sound is shown by file name, without its folder
 * or extension. The nested Music provider answers media queries in place of the device store, but
 * only while its static mounted flag is set.
 */
package idv.guillaume.activity;

import static idv.guillaume.Robo.db;
import static idv.guillaume.Robo.dialog;
import static idv.guillaume.Robo.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.Menu;
import android.widget.Spinner;
import android.widget.TextView;

import idv.guillaume.BusAlarmService;
import idv.guillaume.R;
import idv.guillaume.dao.SqliteDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FunctionSettingTest {
	/**
	 * Same order as the columns array in eachChoiceIsSavedAndShownAgain, so index i of one matches
	 * index i of the other.
	 */
	private static final int[] SPINNERS = { R.id.busAlarmIntervalMinSpinner, R.id.autoRefreshIntervalMinSpinner,
			R.id.alarmModeSpinner, R.id.vibrateModeSpinner };

	/** Opens the screen from the home screen's options menu. */
	private static FunctionSettingActivity open() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.onOptionsItemSelected(new RoboMenuItem(7));
		FunctionSettingActivity settings = Robolectric
				.buildActivity(FunctionSettingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		idle();
		return settings;
	}

	private static List<Object> chosen(Activity settings) {
		List<Object> chosen = new ArrayList<Object>();
		for (int id : SPINNERS) chosen.add(((Spinner) settings.findViewById(id)).getSelectedItem());
		return chosen;
	}

	private static String sound(Activity settings) {
		return ((TextView) settings.findViewById(R.id.textView8)).getText().toString();
	}

	@Test
	public void eachChoiceIsSavedAndShownAgain() {
		SqliteDao dao = db();
		String[] columns = { "bus_alarm_interval", "auto_refresh_interval", "alarm_mode", "vibrate_mode" };
		String[] saved = { "10", "3", "2", "3" };
		for (int i = 0; i < columns.length; i++) dao.updateFunctionalSettingColumn(columns[i], saved[i]);
		dao.updateFunctionalSettingColumn("bus_alarm_status", "true");
		dao.updateFunctionalSettingColumn("music_uri_path", "file:///sdcard/Notifications/ding.ogg");
		FunctionSettingActivity settings = open();
		// Stored "10", "3", "2" and "3" show as 10分鐘, 3分鐘, 震動 and 混合震動.
		assertEquals(Arrays.asList("10分鐘", "3分鐘", "震動", "混合震動"), chosen(settings));
		assertEquals("ding", sound(settings));
		Vibrator vibrator = (Vibrator) settings.getSystemService(Context.VIBRATOR_SERVICE);
		// Restoring the saved vibrate mode on opening does not vibrate.
		assertNull(shadowOf(vibrator).getPattern());

		int[] picks = { 3, 1, 1, 0 };
		for (int i = 0; i < SPINNERS.length; i++) ((Spinner) settings.findViewById(SPINNERS[i])).setSelection(picks[i]);
		idle();
		for (int i = 0; i < columns.length; i++) saved[i] = dao.getFunctionalSettingColumn(columns[i]);
		// Picks {3, 1, 1, 0} are stored as "5", "2", "1" and "1", so a spinner position differs
		// from the stored value.
		assertArrayEquals(new String[] { "5", "2", "1", "1" }, saved);
		// Choosing a vibrate mode plays its pattern as a preview; position 0 plays vibrate_short.
		assertArrayEquals(BusAlarmService.vibrate_short, shadowOf(vibrator).getPattern());
		// The refresh pick also sets the static BaseActivity.autoRefreshIntervalMins.
		assertEquals(2, BaseActivity.autoRefreshIntervalMins, 0);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm();
		// With bus_alarm_status "true", the new interval re-registers the repeating alarm at 5 ×
		// 60000 = 300,000 ms.
		assertEquals(5 * 60000, alarm.getIntervalMs());

		// A second opening reads the picks back from the table.
		assertEquals(Arrays.asList("5分鐘", "2分鐘", "鈴聲", "短震動"), chosen(open()));
		settings.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void standardRingtoneIsPickedAndSaved() {
		// No sound stored, and the default one has no file path: no name is shown.
		db().updateFunctionalSettingColumn("music_uri_path", null);
		FunctionSettingActivity settings = open();
		assertEquals("", sound(settings));
		Spinner sound = (Spinner) settings.findViewById(R.id.notificationSoundSpinner);
		// Position 1 starts the system ringtone picker for a result, and the spinner shows 請選擇
		// while it is open.
		sound.setSelection(1);
		idle();
		ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		assertEquals("請選擇", sound.getSelectedItem());

		Uri picked = Uri.parse("file:///system/media/audio/notifications/Tweeters.ogg");
		shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
		// The picked URI is stored as its string, and only "Tweeters" is shown.
		assertEquals(picked.toString(), db().getFunctionalSettingColumn("music_uri_path"));
		assertEquals("Tweeters", sound(settings));
	}

	/** The device's media store: one song with its artist, one without; no cursor while unmounted. */
	public static class Music extends ContentProvider {
		/**
		 * Static so a test can set it before the activity queries the provider.
		 */
		static boolean mounted;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A null cursor makes the screen toast 無法讀取SD卡.
			if (!mounted) return null;
			MatrixCursor songs = new MatrixCursor(projection);
			// Values follow the projection the app passes, six per row. A song with an artist is
			// listed as "Mira - song.mp3", and one without an artist only as "tune.mp3".
			songs.addRow(new Object[] { 1, "Mira", "Song", "/sdcard/Music/song.mp3", "song.mp3", 1000 });
			songs.addRow(new Object[] { 2, null, "Tune", "/sdcard/Music/tune.mp3", "tune.mp3", 1000 });
			return songs;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void otherMusicListsTheDeviceMusicAndSavesTheChoice() {
		Music.mounted = false;
		// Registered under the authority "media", which MediaStore content URIs use.
		Robolectric.setupContentProvider(Music.class, "media");
		FunctionSettingActivity settings = open();
		Spinner sound = (Spinner) settings.findViewById(R.id.notificationSoundSpinner);
		sound.setSelection(2);
		idle();
		assertEquals("無法讀取SD卡", ShadowToast.getTextOfLatestToast());

		Music.mounted = true;
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Every source reports 1000 ms, and setting tune.mp3 as a data source throws, so that song
		// cannot be played.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/Music/tune.mp3"), new IOException("cannot be played"));
		sound.setSelection(2);
		idle();
		// Confirming the list before any song is chosen stores an empty path.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", db().getFunctionalSettingColumn("music_uri_path"));

		sound.setSelection(2);
		idle();
		assertEquals("[Mira - song.mp3, tune.mp3]", Arrays.toString(shadowOf(dialog()).getItems()));
		// Picking a song shows its name at once even when it cannot be played; only the OK button
		// stores it.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("tune", sound(settings));
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("song", sound(settings));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The stored value is the file path, not a content URI.
		assertEquals("/sdcard/Music/song.mp3", db().getFunctionalSettingColumn("music_uri_path"));
	}
}
