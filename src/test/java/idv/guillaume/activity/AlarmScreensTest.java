/*
 * Exercises the alarm screens reached from StopInfoActivity. Each test first opens the stop list
 * for 紅31's first direction through HomeActivity against the local BusSite server. From there it
 * walks TimeDurationActivity to create or edit an alarm, AlarmSettingActivity to list, toggle and
 * delete alarms, and the dialog offered once five alarms exist. Results are checked by reading
 * tb_alarm_setting rows back as pipe-joined strings. Hand-offs between screens are replayed by
 * building the started activity from its captured intent and passing its result intent back with
 * receiveResult.
 */
package idv.guillaume.activity;

import static idv.guillaume.Robo.alarm;
import static idv.guillaume.Robo.db;
import static idv.guillaume.Robo.dialog;
import static idv.guillaume.Robo.idle;
import static idv.guillaume.Robo.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import idv.guillaume.R;
import idv.guillaume.StandInSite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest {
	private StopInfoActivity stop;

	/** The stop screen of 紅31's first direction, opened from the home screen. */
	@Before
	public void openStops() throws Exception {
		StandInSite.start();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// query picks the route and direction, presses the stop button and waits for the
		// background lookup to start StopInfoActivity, returning that intent.
		stop = Robolectric.buildActivity(StopInfoActivity.class, HomeActivityTest.query(home, "紅31", 0, R.id.qryStopBtn)).setup().get();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static List<String> saved() {
		List<String> rows = new ArrayList<String>();
		Cursor c = db().selectEachAlarmSetting();
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			// Columns are joined with '|' in cursor order, so the expected strings below depend on
			// the table's column order; a null column is appended as "null".
			for (int i = 0; i < c.getColumnCount(); i++) row.append(i == 0 ? "" : "|").append(c.getString(i));
			rows.add(row.toString());
		}
		c.close();
		return rows;
	}

	private static void save(TimeDurationActivity editor) {
		// Saving may hand work to the main looper, so idle runs it before the test checks the
		// toast or the table.
		editor.findViewById(R.id.createAlarmSettingBtn).performClick();
		idle();
	}

	@Test
	public void editorCreatesTheAlarmAndRefusesAnEndNotAfterItsStart() {
		HomeActivityTest.select((Spinner) stop.findViewById(R.id.stopNameSpinner), "士林官邸");
		stop.findViewById(R.id.alarmSettingBtn).performClick();
		// The editor is started for a result; the test builds it from the captured intent and
		// later returns its result the same way.
		ShadowActivity.IntentForResult add = shadowOf(stop).getNextStartedActivityForResult();
		TimeDurationActivity editor = Robolectric.buildActivity(TimeDurationActivity.class, add.intent).setup().get();
		assertEquals("士林官邸", text(editor.getWindow().getDecorView(), R.id.stopName));
		int[] spinners = { R.id.alarmStartTimeSpinner, R.id.alarmStartMinTimeSpinner, R.id.alarmEndTimeSpinner,
				R.id.alarmEndMinTimeSpinner, R.id.alarmPriorMinutesSpinner };
		List<Object> chosen = new ArrayList<Object>();
		for (int id : spinners) chosen.add(((Spinner) editor.findViewById(id)).getSelectedItem());
		// A new alarm defaults to 07:30 through 23:59 with a 20分內 lead.
		assertEquals(Arrays.asList("07", "30", "23", "59", "20分內"), chosen);
		TextView sun = (TextView) editor.findViewById(R.id.sun), mon = (TextView) editor.findViewById(R.id.mon);
		// Black marks an unchosen day and red a chosen one.
		assertEquals(Color.BLACK, sun.getCurrentTextColor());
		assertEquals(Color.RED, mon.getCurrentTextColor());

		editor.findViewById(R.id.weekdaySettingBtn).performClick();
		idle();
		// Items 0 and 1 toggle Sunday on and Monday off; the saved row below then holds Sunday and
		// Tuesday to Friday, so the default days were Monday to Friday.
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(Color.RED, sun.getCurrentTextColor());
		assertEquals(Color.BLACK, mon.getCurrentTextColor());

		((Spinner) editor.findViewById(R.id.alarmEndTimeSpinner)).setSelection(2);
		((Spinner) editor.findViewById(R.id.alarmEndMinTimeSpinner)).setSelection(30);
		// The end is now set to a time not after the 07:30 start, so saving is refused with a
		// toast, no row is written and the editor stays open.
		save(editor);
		assertEquals("結束時間不得大於或等於起始時間", ShadowToast.getTextOfLatestToast());
		assertTrue(saved().isEmpty());
		assertFalse(editor.isFinishing());

		((Spinner) editor.findViewById(R.id.alarmEndTimeSpinner)).setSelection(18);
		save(editor);
		// The row reads weekdays, time span, lead, "cont", active flag, route id, direction,
		// direction name, stop and route number; end-hour position 18 gives the 23:30 end seen
		// here.
		assertEquals(Arrays.asList("星期日,星期二,星期三,星期四,星期五,|07:30~23:30|20分內|cont|yes|紅31|0|去程往麗寶大樓|士林官邸|紅31"), saved());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

		// Returning RESULT_OK to the stop screen makes it open the alarm list.
		shadowOf(stop).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		assertEquals(AlarmSettingActivity.class.getName(), shadowOf(stop).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void atFiveAlarmsTheStopScreenOffersTheAlarmList() {
		// Five saved alarms make the alarm button show a dialog instead of the editor.
		for (String s : Arrays.asList("捷運劍潭站", "士林官邸", "劍潭國小", "福林國小", "麗寶大樓")) {
			alarm("紅31", "0", "去程往麗寶大樓", s, "星期一,", "07:30~23:59", "20分內");
		}
		stop.findViewById(R.id.alarmSettingBtn).performClick();
		assertEquals("新增鬧鐘通知", shadowOf(dialog()).getTitle().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(AlarmSettingActivity.class.getName(), shadowOf(stop).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void alarmListTogglesEditsAndDeletes() {
		alarm("紅31", "0", "去程往麗寶大樓", "士林官邸", "星期一,星期二,", "07:30~09:00", "10分內");
		alarm("307", "1", "返程往撫遠街", "萬華", "星期六,", "17:00~19:00", "5分內");
		// Each saved route number differs from its route id here.
		db().getWritableDatabase().execSQL("UPDATE tb_alarm_setting SET route_no = route_no || ?", new Object[] { "-1" });
		AlarmSettingActivity list = Robolectric.buildActivity(AlarmSettingActivity.class).setup().get();
		idle();
		ListView rows = list.getListView();
		View first = rows.getChildAt(0);
		// The row shows "307" although its route_no is now "307-1", so the list shows the route
		// id; 307 is listed first although it was saved second.
		assertEquals("307 返程往撫遠街 萬華 17:00~19:00 5分內 星期六,", text(first, R.id.myRouteId) + " " + text(first, R.id.myRouteDirectionName)
				+ " " + text(first, R.id.myStopName) + " " + text(first, R.id.myText1) + " " + text(first, R.id.myText2) + " " + text(first, R.id.myText3));
		// The row's first child is its active checkbox.
		CheckBox active = (CheckBox) ((ViewGroup) first).getChildAt(0);
		assertTrue(active.isChecked());
		// Each click writes the flag at once; row 0 of the table is the same 307 alarm as the
		// first list row.
		active.performClick();
		assertTrue(saved().get(0).contains("|no|"));
		active.performClick();
		assertTrue(saved().get(0).contains("|yes|"));

		// Clicking row 1 opens the 紅31 alarm in the editor, filled from its saved values.
		shadowOf(rows).performItemClick(1);
		ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
		TimeDurationActivity editor = Robolectric.buildActivity(TimeDurationActivity.class, edit.intent).setup().get();
		assertEquals("09", ((Spinner) editor.findViewById(R.id.alarmEndTimeSpinner)).getSelectedItem());
		assertEquals("10分內", ((Spinner) editor.findViewById(R.id.alarmPriorMinutesSpinner)).getSelectedItem());
		// From the saved "星期一,星期二,", Tuesday shows red and Wednesday black.
		assertEquals(Color.RED, ((TextView) editor.findViewById(R.id.tue)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) editor.findViewById(R.id.wed)).getCurrentTextColor());
		((Spinner) editor.findViewById(R.id.alarmPriorMinutesSpinner)).setSelection(0);
		save(editor);
		// Lead position 0 saves 5分內, and the edited row keeps its changed route number "紅31-1".
		assertEquals("星期一,星期二,|07:30~09:00|5分內|cont|yes|紅31|0|去程往麗寶大樓|士林官邸|紅31-1", saved().get(1));
		shadowOf(list).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		idle();
		// After the result comes back the list reloads, so the edited row shows the new lead.
		assertEquals("5分內", text(list.getListView().getChildAt(1), R.id.myText2));

		// Menu item 0 shows the help dialog on deleting.
		list.onOptionsItemSelected(new RoboMenuItem(0));
		assertEquals("刪除說明", shadowOf(dialog()).getTitle().toString());
		for (int left = 1; left >= 0; left--) {
			rows = list.getListView();
			// Each pass long-presses the first row and confirms, removing one alarm from both the
			// table and the adapter: 2 → 1 → 0.
			rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
			assertEquals("確定刪除此鬧鈴設定?", message());
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(left, saved().size());
			assertEquals(left, list.getListView().getAdapter().getCount());
		}
		// Once the last alarm is gone a dialog reports none are left, and its OK button closes the
		// list.
		assertEquals("無鬧鈴設定", message());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(list.isFinishing());
	}

	@Test
	public void alarmListMenuBackCloses() {
		alarm("307", "1", "返程往撫遠街", "萬華", "星期六,", "17:00~19:00", "5分內");
		AlarmSettingActivity list = Robolectric.buildActivity(AlarmSettingActivity.class).setup().get();
		// Menu item 1 closes the list.
		list.onOptionsItemSelected(new RoboMenuItem(1));
		assertTrue(list.isFinishing());
	}
}
