/*
 * Drives the app's network screens end to end under Robolectric: the stop query, the single-stop
 * arrival time, the auto-refreshing arrival list, the update prompt and the blog page. Each test
 * starts from a fresh HomeActivity with StandInSite answering. Switching to
 * StandInSite.unreachable() midway checks the failure messages and the cached fallbacks. Dialogs
 * are awaited by identity against the one showing before a click, so an older dialog with the same
 * title never satisfies a wait. The arrival-list tests also steer the auto-refresh timer through
 * the refresh checkbox, the lifecycle calls and the time zone, which the @After method restores.
 */
package idv.guillaume.activity;

import static idv.guillaume.Robo.db;
import static idv.guillaume.Robo.dialog;
import static idv.guillaume.Robo.idle;
import static idv.guillaume.Robo.items;
import static idv.guillaume.Robo.message;
import static idv.guillaume.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import idv.guillaume.R;
import idv.guillaume.StandInSite;
import idv.guillaume.util.GlobalParams;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
	private static final List<String> RED31_OUT = Arrays.asList("捷運劍潭站", "士林官邸", "劍潭國小", "福林國小", "麗寶大樓");
	private HomeActivity home;

	@Before
	public void start() throws Exception {
		StandInSite.start();
		// These flags are static, so they are cleared here and no update state from an earlier
		// test reaches the next one.
		BaseActivity.haveNewVersion = BaseActivity.refuseToUpdate = BaseActivity.acceptToUpdate = false;
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	@After
	public void clock() {
		// Undoes the time zone that hour() may have set on GlobalParams.h, so a shifted hour never
		// leaks into later tests.
		GlobalParams.h.setTimeZone(TimeZone.getDefault());
	}

	/**
	 * Shares HomeActivityTest's query on this test's home: it picks route and direction, clicks
	 * the given button and returns the Intent started by that click.
	 */
	private Intent query(String route, int direction, int button) throws Exception {
		return HomeActivityTest.query(home, route, direction, button);
	}

	static AlertDialog awaitDialog(AlertDialog before, String title) throws Exception {
		// Both conditions matter: a new dialog object, and the wanted title. An earlier dialog
		// still current, even with the same title, won't match. String.valueOf turns a null title
		// into "null" rather than throwing.
		waitFor(() -> dialog() != before && title.equals(String.valueOf(shadowOf(dialog()).getTitle())));
		return dialog();
	}

	@Test
	public void stopQueryOpensTheDirectionsStopsAndCachesThem() throws Exception {
		// Direction 0 of 紅31 gives its outbound stops in order, ending at 麗寶大樓, which also names
		// the direction in the extras.
		Intent stops = query("紅31", 0, R.id.qryStopBtn);
		assertEquals(StopInfoActivity.class.getName(), stops.getComponent().getClassName());
		assertEquals(RED31_OUT, stops.getStringArrayListExtra("stopList"));
		assertEquals("0", stops.getStringExtra("routeDriection"));
		assertEquals("去程往麗寶大樓", stops.getStringExtra("routeDriectionNm"));

		// With the site down the same list must still arrive, so it can only come from what the
		// first query stored.
		StandInSite.unreachable();
		assertEquals(RED31_OUT, query("紅31", 0, R.id.qryStopBtn).getStringArrayListExtra("stopList"));
	}

	@Test
	public void stopQueryWithoutARouteOrSiteShowsItsDialog() throws Exception {
		// No route is selected yet, so the click yields the reselect message rather than a
		// request.
		home.findViewById(R.id.qryStopBtn).performClick();
		waitFor(() -> "請重新選取公車號碼後, 再進行查詢".equals(message()));

		StandInSite.unreachable();
		HomeActivityTest.select((Spinner) home.findViewById(R.id.routdIdSpinner), "綠1");
		home.findViewById(R.id.qryStopBtn).performClick();
		waitFor(() -> message() != null && message().startsWith("[連線失敗]"));

		// The site lacks 小1, and none of its stops is cached.
		StandInSite.start();
		// The connection-failure dialog from the previous step may still be current, so it is
		// noted and awaitDialog waits for a newer one.
		AlertDialog before = dialog();
		HomeActivityTest.select((Spinner) home.findViewById(R.id.routdIdSpinner), "小1");
		home.findViewById(R.id.qryStopBtn).performClick();
		assertTrue(shadowOf(awaitDialog(before, "通知")).getMessage().toString().startsWith("[連線失敗]"));
		// The failure must stop the flow before StopInfoActivity is started.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	/**
	 * Picks the stop in the spinner, clicks the arrival button and returns the text of the next
	 * 查詢結果 dialog.
	 */
	private static String arrival(StopInfoActivity stop, String stopName) throws Exception {
		HomeActivityTest.select((Spinner) stop.findViewById(R.id.stopNameSpinner), stopName);
		AlertDialog before = dialog();
		stop.findViewById(R.id.qryArriveTimeBtn).performClick();
		return shadowOf(awaitDialog(before, "查詢結果")).getMessage().toString();
	}

	@Test
	public void arrivalTimeOfTheChosenStop() throws Exception {
		StopInfoActivity stop = Robolectric.buildActivity(StopInfoActivity.class, query("紅31", 0, R.id.qryStopBtn)).setup().get();
		assertEquals("紅31", ((TextView) stop.findViewById(R.id.busNo)).getText().toString());
		assertEquals("公車預計3分鐘後到站", arrival(stop, "劍潭國小"));
		assertEquals("即將到站", arrival(stop, "士林官邸"));

		// The site lacks 小1: its cached stop gets the network error.
		db().insertStopInfo("小1", "0", "00", "捷運萬芳醫院站", db().getWritableDatabase());
		StopInfoActivity missing = Robolectric.buildActivity(StopInfoActivity.class, query("小1", 0, R.id.qryStopBtn)).setup().get();
		assertEquals(missing.getString(R.string.error_network), arrival(missing, "捷運萬芳醫院站"));
	}

	/** Unchecks and checks auto refresh: the restarted timer refreshes 2 s later. */
	private static void refreshAgain(BusArriveInfoListActivity list) throws Exception {
		GridView grid = (GridView) list.findViewById(R.id.myGridView1);
		// A refresh installs a new adapter object, so a change of identity from this one marks
		// that the refresh ran.
		Adapter before = grid.getAdapter();
		CheckBox auto = (CheckBox) list.findViewById(R.id.autoRefresh);
		auto.performClick();
		// Checked after the first click, so the second click turns auto refresh back on and
		// restarts the timer.
		assertFalse(auto.isChecked());
		auto.performClick();
		waitFor(() -> grid.getAdapter() != before);
	}

	@Test
	public void arrivalListShowsEachStopAndItsFailure() throws Exception {
		ActivityController<BusArriveInfoListActivity> screen = arrivalList("紅31");
		BusArriveInfoListActivity list = screen.get();
		GridView grid = grid(screen);
		// Items alternate stop name and arrival text, in route order.
		assertEquals(Arrays.asList("捷運劍潭站", "進站中", "士林官邸", "即將到站", "劍潭國小", "3分鐘後到站", "福林國小", "12分鐘後到站",
				"麗寶大樓", "尚未發車"), items(grid.getAdapter()));
		assertEquals("每1分鐘自動更新", ((TextView) list.findViewById(R.id.refreshText)).getText().toString());
		assertTrue(((TextView) list.findViewById(R.id.autoFreshTime)).getText().toString().matches("\\(最近更新 \\d\\d:\\d\\d\\)"));

		StandInSite.unreachable();
		refreshAgain(list);
		// A failed refresh replaces all the stops with this single item.
		assertEquals(Arrays.asList("(連線失敗, 無法更新)"), items(grid.getAdapter()));
		assertEquals("連線失敗, 請檢查連線狀態或稍後再試", ShadowToast.getTextOfLatestToast());
		screen.destroy();
	}

	private ActivityController<BusArriveInfoListActivity> arrivalList(String route) throws Exception {
		ActivityController<BusArriveInfoListActivity> screen = Robolectric
				.buildActivity(BusArriveInfoListActivity.class, query(route, 0, R.id.qryBusArriveListInfoBtn)).setup();
		// The list loads after setup returns, so a null adapter here means the first load hasn't
		// finished yet.
		waitFor(() -> grid(screen).getAdapter() != null);
		return screen;
	}

	private static GridView grid(ActivityController<BusArriveInfoListActivity> screen) {
		return (GridView) screen.get().findViewById(R.id.myGridView1);
	}

	@Test
	public void arrivalListKeepsTheScreenOnAndRefreshesOnlyInFront() throws Exception {
		// A fraction of the default interval of 1, so refreshes come fast enough to wait for.
		db().updateFunctionalSettingColumn("auto_refresh_interval", "0.02");
		ActivityController<BusArriveInfoListActivity> first = arrivalList("紅31");
		// The list holds this wake lock while in front, and releases it on pause and stop.
		PowerManager.WakeLock bright = ShadowPowerManager.getLatestWakeLock();
		assertTrue(bright.isHeld());
		first.pause().stop();
		assertFalse(bright.isHeld());

		// A second list, opened while the first stays behind it, refreshes on its own timer.
		ActivityController<BusArriveInfoListActivity> second = arrivalList("307");
		Adapter loaded = grid(second).getAdapter();
		waitFor(() -> grid(second).getAdapter() != loaded);

		// Back to the first, in Android's order: the second is destroyed after the first resumes.
		Adapter before = grid(first).getAdapter();
		second.pause();
		first.restart().resume();
		second.stop().destroy();
		// The second list was destroyed after the first resumed, and the first's lock must still
		// be held.
		assertTrue(bright.isHeld());
		waitFor(() -> grid(first).getAdapter() != before);
		first.pause().stop().destroy();
	}

	/** Sets the hour that the arrival list reads to the given one. */
	private static void hour(int h) {
		long now = System.currentTimeMillis();
		// Milliseconds since the epoch, divided into whole hours and taken mod 24, give the
		// current UTC hour.
		int utc = (int) (now / 3600000 % 24);
		// Adding 36 keeps the dividend positive, and the offset lands in -12..+11. For h=8 and
		// utc=23: (8-23+36)%24-12 = 9, giving "GMT+09:00", and 23+9 = 32 ≡ 8. For h=8 and utc=20
		// it gives -12, and 20-12 = 8.
		GlobalParams.h.setTimeZone(TimeZone.getTimeZone(String.format("GMT%+03d:00", (h - utc + 36) % 24 - 12)));
		assertEquals(String.format("%02d", h), GlobalParams.h.format(now));
	}

	@Test
	public void newerVersionOnTheBlogBringsTheUpdateDialogOutsideRushHours() throws Exception {
		ActivityController<BusArriveInfoListActivity> screen = arrivalList("紅31");
		BusArriveInfoListActivity list = screen.get();
		// At 8 the refresh doesn't report a newer version, so the flag stays false.
		hour(8);
		refreshAgain(list);
		assertFalse(BaseActivity.haveNewVersion);

		AlertDialog before = dialog();
		hour(12);
		refreshAgain(list);
		// At 12 the same refresh brings the update dialog.
		AlertDialog update = awaitDialog(before, "新版本更新通知");
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's pending work run before the started Intent is read.
		idle();
		Intent market = shadowOf(list).getNextStartedActivity();
		assertEquals("market://details?id=idv.guillaume", market.getDataString());
		assertTrue(BaseActivity.acceptToUpdate);
		screen.destroy();
	}

	@Test
	public void blogMenuItemLoadsTheBlogPage() {
		// Menu item id 6 starts BlogWebViewActivity, whose Intent is then used to build it.
		home.onOptionsItemSelected(new RoboMenuItem(6));
		BlogWebViewActivity blog = Robolectric
				.buildActivity(BlogWebViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals(BlogWebViewActivity.busAlarmUrl, shadowOf((WebView) blog.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
