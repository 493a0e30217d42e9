/*
 * Drives BusAlarmService end to end against the local BusSite server. Alarms are saved through
 * Robo.alarm, the service is built and started with an intent, and the test waits until it stops
 * itself. It then reads the notification posted under the R.string.app_name id. The tests cover
 * which saved stops reach the notification text, the sound and vibration taken from the functional
 * settings, and the pause window kept in alarm_sleep_time_period. They also cover the
 * NotificationActivity opened from the notification and re-registration of the alarm after boot.
 */
package idv.guillaume;

import static idv.guillaume.Robo.alarm;
import static idv.guillaume.Robo.db;
import static idv.guillaume.Robo.dialog;
import static idv.guillaume.Robo.idle;
import static idv.guillaume.Robo.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import idv.guillaume.activity.HomeActivity;
import idv.guillaume.dao.SqliteDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BusAlarmServiceTest {
	/**
	 * Every weekday name with a trailing comma, the same form the alarm editor saves, so an alarm
	 * built with it is active whatever day the test runs.
	 */
	private static final String EVERY_DAY = "星期日,星期一,星期二,星期三,星期四,星期五,星期六,";
	private final Application app = RuntimeEnvironment.getApplication();
	private SqliteDao settings;

	@Before
	public void start() throws Exception {
		StandInSite.start();
		// The service keeps its DAO in a static field; clearing it keeps a DAO opened on an
		// earlier test's application from being reused.
		BusAlarmService.db = null;
		settings = db();
		// Half of 0.02 minutes: the service stops itself 0.6 s after its query.
		settings.updateFunctionalSettingColumn("bus_alarm_interval", "0.02");
	}

	/**
	 * Saves an active outbound 紅31 alarm for the stop, covering the whole day with a 5-minute
	 * lead, so only the site's arrival data decides whether the stop is reported.
	 */
	private static void near(String stop) {
		alarm("紅31", "0", "去程往麗寶大樓", stop, EVERY_DAY, "00:00~23:59", "5分內");
	}

	/** Starts the service with intent, waits until it stops itself and returns what it posted. */
	private Notification run(Intent intent) throws Exception {
		// create() then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start
		// id 1, as one start request from the system would.
		ServiceController<BusAlarmService> service = Robolectric.buildService(BusAlarmService.class, intent).create().startCommand(0, 1);
		// The main looper is pumped until the service has called stopSelf; waitFor fails the test
		// after about 10 s.
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		idle();
		// Null when nothing was posted under that id, which the negative cases assert.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.app_name);
	}

	private static String text(Notification n) {
		// Throws if the text extra is absent, so it is only called on a notification known to be
		// posted.
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void menuAlarmStartsTheServiceThatPostsTheNearBuses() throws Exception {
		near("士林官邸");
		near("劍潭國小");
		near("福林國小");
		alarm("307", "0", "去程往板橋", "撫遠街", EVERY_DAY, "00:00~23:59", "5分內");
		settings.updateFunctionalSettingColumn("music_uri_path", "file:///sdcard/ding.ogg");
		settings.updateFunctionalSettingColumn("vibrate_mode", "2");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Menu item 5 enables the alarm and schedules the service on AlarmManager; the next line
		// replays the scheduled PendingIntent's saved intent instead of waiting for the alarm to
		// fire.
		home.onOptionsItemSelected(new RoboMenuItem(5));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		Notification posted = run(shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
		assertEquals("公車到站通知", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		String text = text(posted);
		assertTrue(text.contains("[紅31] 去程往麗寶大樓, 即將抵達[士林官邸站]"));
		assertTrue(text.contains("[紅31] 去程往麗寶大樓, 將於[3分鐘]後到達[劍潭國小站]"));
		assertTrue(text.contains("[307] 去程往板橋, 目前己抵達[撫遠街站]"));
		// The 福林國小 alarm is saved but left out, so a saved stop appears only when the site reports
		// its bus near.
		assertFalse(text.contains("福林國小"));
		// vibrate_mode "2" gives the long pattern, and music_uri_path becomes the notification
		// sound.
		assertArrayEquals(BusAlarmService.vibrate_long, posted.vibrate);
		assertEquals(Uri.parse("file:///sdcard/ding.ogg"), posted.sound);
		Intent open = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
		// The whole notification text goes to NotificationActivity as the arriveInfo extra.
		assertEquals(text, open.getStringExtra("arriveInfo"));
	}

	@Test
	public void nothingIsPostedWhenNoBusIsNearOrWhilePaused() throws Exception {
		near("福林國小");
		assertNull(run(new Intent()));

		near("士林官邸");
		// A pause ending one minute from now keeps the service silent even though 士林官邸 is near.
		settings.updateFunctionalSettingColumn("alarm_sleep_time_period", String.valueOf(System.currentTimeMillis() + 60000));
		assertNull(run(new Intent()));

		// A pause end already past lets the service post again, and the service then clears the
		// column.
		settings.updateFunctionalSettingColumn("alarm_sleep_time_period", String.valueOf(System.currentTimeMillis() - 1000));
		assertTrue(text(run(new Intent())).contains("即將抵達[士林官邸站]"));
		assertNull(settings.getFunctionalSettingColumn("alarm_sleep_time_period"));

		// With the proxy on a closed port the query fails, and the service posts an error text
		// rather than nothing.
		StandInSite.unreachable();
		assertTrue(text(run(new Intent())).contains("無法查詢公車到站資訊"));
	}

	private NotificationActivity open(Notification posted) {
		return Robolectric.buildActivity(NotificationActivity.class, shadowOf(posted.contentIntent).getSavedIntent()).setup().get();
	}

	@Test
	public void notificationActivityShowsTheTextAndPausesThirtyMinutes() throws Exception {
		near("士林官邸");
		Notification posted = run(new Intent());
		NotificationActivity leave = open(posted);
		// Opening NotificationActivity removes the posted notification.
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.app_name));
		AlertDialog shown = dialog();
		// The title repeats the text's first 19 characters, the length of a yyyy-MM-dd HH:mm:ss
		// timestamp.
		assertEquals("公車到站通知\r\n(" + text(posted).substring(0, 19) + ")", shadowOf(shown).getTitle().toString());
		assertTrue(shadowOf(shown).getMessage().toString().contains("即將抵達[士林官邸站]"));
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(leave.isFinishing());

		NotificationActivity pause = open(posted);
		long now = System.currentTimeMillis();
		// The negative button pauses alerts: alarm_sleep_time_period becomes now plus 30 × 60000 =
		// 1,800,000 ms, checked within 5 s to allow for the click's delay.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		long until = Long.parseLong(settings.getFunctionalSettingColumn("alarm_sleep_time_period"));
		assertTrue(Math.abs(until - now - 30 * 60000) < 5000);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("]起暫停通知30分鐘"));
		assertTrue(pause.isFinishing());
		// While that pause runs, a new service run posts nothing.
		assertNull(run(new Intent()));

		// A text of the timestamp and one character more has nothing to show beneath it.
		Robolectric.buildActivity(NotificationActivity.class, new Intent().putExtra("arriveInfo", "2026-12-16 08:00:00\n")).setup();
		assertEquals("", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void bootRegistersTheAlarmAgainOnlyWhenItIsEnabled() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// With bus_alarm_status "false", the boot broadcast starts no service and schedules no
		// alarm.
		settings.updateFunctionalSettingColumn("bus_alarm_status", "false");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		settings.updateFunctionalSettingColumn("bus_alarm_status", "true");
		// An interval of "5" minutes becomes a repeat of 5 × 60000 = 300,000 ms on the registered
		// alarm.
		settings.updateFunctionalSettingColumn("bus_alarm_interval", "5");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(BusAlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(5 * 60000, alarm.getIntervalMs());
		assertEquals(BusAlarmService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// The receiver's own action makes it open its db field; only that the field is set is
		// checked.
		HippoCustomIntentReceiver hippo = new HippoCustomIntentReceiver();
		hippo.onReceive(app, new Intent(HippoCustomIntentReceiver.HIPPO_SERVICE_IDENTIFIER));
		assertNotNull(hippo.db);
	}
}
