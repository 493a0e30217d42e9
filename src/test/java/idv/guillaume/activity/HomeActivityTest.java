/*
 * Drives HomeActivity, started through the manifest's launch intent. Its route pickers are the
 * full list, the colour buttons, the grey prefix dialog, autocomplete, voice results and saved
 * favourites. The direction spinner follows whichever route is chosen, and the options menu opens
 * other screens or toggles the bus alarm. select and query are package helpers that
 * AlarmScreensTest also uses. query chooses a route and a direction, presses a button, then pumps
 * the main looper until the home screen records a started activity, and returns that intent.
 */
package idv.guillaume.activity;

import static idv.guillaume.Robo.alarm;
import static idv.guillaume.Robo.db;
import static idv.guillaume.Robo.dialog;
import static idv.guillaume.Robo.idle;
import static idv.guillaume.Robo.items;
import static idv.guillaume.Robo.message;
import static idv.guillaume.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;

import idv.guillaume.BusAlarmService;
import idv.guillaume.R;
import idv.guillaume.dao.SqliteDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private HomeActivity home;
	private Spinner routes, directions;

	/** Starts the launcher activity that the manifest names, as Android does. */
	@Before
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// The cast fails if the manifest's launcher activity is not HomeActivity.
		home = (HomeActivity) Robolectric.buildActivity(launcher, launch).setup().get();
		routes = (Spinner) home.findViewById(R.id.routdIdSpinner);
		directions = (Spinner) home.findViewById(R.id.routeDirectionSpinner);
	}

	static void select(Spinner spinner, String item) {
		// Items are matched by their String.valueOf text, and idle lets the route change refill
		// the direction spinner.
		spinner.setSelection(items(spinner.getAdapter()).indexOf(item));
		idle();
	}

	/** Picks a route and direction on the home screen, presses button and returns the screen it opens. */
	static Intent query(HomeActivity home, String route, int direction, int button) throws Exception {
		select((Spinner) home.findViewById(R.id.routdIdSpinner), route);
		((Spinner) home.findViewById(R.id.routeDirectionSpinner)).setSelection(direction);
		idle();
		home.findViewById(button).performClick();
		// The button's lookup runs off the main thread; peek leaves the started intent in place so
		// the next line can take it.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void startListsTheBundledRoutesAfterThePlaceholder() {
		List<String> listed = items(routes.getAdapter());
		// The placeholder is selected at start, the autocomplete box offers the same 13 entries,
		// and no direction is listed until a route is chosen.
		assertEquals("方式2. 選擇公車號碼", routes.getSelectedItem());
		assertEquals(13, listed.size());
		assertTrue(listed.containsAll(Arrays.asList("紅31", "綠1", "307", "小1", "市民小巴1")));
		assertEquals(listed, items(((AutoCompleteTextView) home.findViewById(R.id.acBusNo)).getAdapter()));
		assertEquals(0, directions.getCount());

		select(routes, "紅31");
		assertEquals(Arrays.asList("去程往麗寶大樓", "返程往捷運劍潭站"), items(directions.getAdapter()));
	}

	@Test
	public void routePickers() {
		home.findViewById(R.id.red).performClick();
		// The red button limits the list to the two 紅 routes.
		assertEquals(Arrays.asList("紅25", "紅31"), items(routes.getAdapter()));
		home.findViewById(R.id.brown).performClick();
		idle();
		// A colour with one route selects it and fills its direction at once.
		assertEquals(Arrays.asList("棕9"), items(routes.getAdapter()));
		assertEquals("去程往政治大學", directions.getSelectedItem());

		home.findViewById(R.id.grey).performClick();
		// The dialog's items are recovered by stripping the brackets from Arrays.toString and
		// splitting on ", ", which holds while no item contains ", ".
		List<String> prefixes = Arrays.asList(Arrays.toString(shadowOf(dialog()).getItems()).replaceAll("[\\[\\]]", "").split(", "));
		shadowOf(dialog()).clickOnItem(prefixes.indexOf("市民小巴"));
		assertEquals(Arrays.asList("市民小巴1"), items(routes.getAdapter()));
		home.findViewById(R.id.grey).performClick();
		shadowOf(dialog()).clickOnItem(prefixes.indexOf("所有路線"));
		assertEquals(13, routes.getCount());

		// A route whose own name holds a bracket, as the grey list's 景美-榮總(快) does.
		SqliteDao dao = db();
		// The route and its direction are written straight to the table, so choosing it from the
		// grey dialog shows that parentheses in a name still match.
		dao.insert("景美-榮總(快)", "景美-榮總(快)");
		dao.insertRouteDirection("景美-榮總(快)", "0", "去程往榮總", dao.getWritableDatabase());
		home.findViewById(R.id.grey).performClick();
		shadowOf(dialog()).clickOnItem(prefixes.indexOf("景美-榮總(快)"));
		idle();
		assertEquals("去程往榮總", directions.getSelectedItem());

		AutoCompleteTextView typed = (AutoCompleteTextView) home.findViewById(R.id.acBusNo);
		// The suggestion popup is never shown, so a ListView on the same adapter stands in as the
		// parent passed to the item-click listener.
		ListView suggestions = new ListView(home);
		suggestions.setAdapter(typed.getAdapter());
		int position = items(typed.getAdapter()).indexOf("307");
		typed.getOnItemClickListener().onItemClick(suggestions, null, position, position);
		idle();
		assertEquals("307", routes.getSelectedItem());
		assertEquals("去程往板橋", directions.getSelectedItem());

		home.findViewById(R.id.speakImg).performClick();
		ShadowActivity.IntentForResult voice = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("紅3", "紅 31")));
		shadowOf(home).receiveResult(voice.intent, Activity.RESULT_OK, heard);
		// Every voice result is offered as it was heard, and choosing "紅 31" selects 紅31, so the
		// space is dropped before matching.
		assertEquals("[紅3, 紅 31]", Arrays.toString(shadowOf(dialog()).getItems()));
		shadowOf(dialog()).clickOnItem(1);
		idle();
		assertEquals("紅31", routes.getSelectedItem());
	}

	@Test
	public void favouritesListSavedAlarmsWithTheirDirection() {
		home.findViewById(R.id.heart).performClick();
		// With no saved alarm, the heart button only toasts.
		assertEquals("尚無設定最愛公車", ShadowToast.getTextOfLatestToast());

		alarm("紅31", "1", "返程往捷運劍潭站", "士林官邸", "星期一,", "07:30~23:59", "20分內");
		alarm("307", "0", "去程往板橋", "萬華", "星期一,", "07:30~23:59", "20分內");
		home.findViewById(R.id.heart).performClick();
		// Each favourite is shown as "route (direction name)", with 307 listed before 紅31 although
		// 紅31 was saved first.
		assertEquals(Arrays.asList("307 (去程往板橋)", "紅31 (返程往捷運劍潭站)"), items(routes.getAdapter()));
		select(routes, "紅31 (返程往捷運劍潭站)");
		// Choosing a favourite also selects its saved direction.
		assertEquals("返程往捷運劍潭站", directions.getSelectedItem());
	}

	@Test
	public void optionsMenu() {
		Menu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		home.onPrepareOptionsMenu(menu);
		// Item 5's title follows bus_alarm_status: 啟用鬧鈴 while off, 停用鬧鈴 while on.
		assertEquals("啟用鬧鈴", menu.findItem(5).getTitle().toString());

		home.onOptionsItemSelected(menu.findItem(5));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Enabling with no saved interval repeats every 2 × 60 × 1000 = 120,000 ms.
		assertEquals(2 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(BusAlarmService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals("true", db().getFunctionalSettingColumn("bus_alarm_status"));
		home.onPrepareOptionsMenu(menu);
		assertEquals("停用鬧鈴", menu.findItem(5).getTitle().toString());

		home.onOptionsItemSelected(menu.findItem(5));
		// Disabling cancels the alarm and stores "false".
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals("false", db().getFunctionalSettingColumn("bus_alarm_status"));

		home.onOptionsItemSelected(menu.findItem(1));
		// Item 1 shows a dialog whose message holds the version.
		assertTrue(message().contains("版本: v3.3.10"));

		// Items 4, 6 and 7 open the alarm list, the blog view and the settings screen, in that
		// order.
		int[] screens = { 4, 6, 7 };
		Class<?>[] opened = { AlarmSettingActivity.class, BlogWebViewActivity.class, FunctionSettingActivity.class };
		for (int i = 0; i < screens.length; i++) {
			home.onOptionsItemSelected(menu.findItem(screens[i]));
			assertEquals(opened[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		// Item 2 finishes the home screen.
		home.onOptionsItemSelected(menu.findItem(2));
		assertTrue(home.isFinishing());
	}
}
