/*
 * Shared helpers for the Robolectric tests. waitFor and idle pump the main looper so that results
 * handed back from background threads get run. items and message read what an adapter and the
 * latest dialog show. db and alarm write to the app's SQLite store through SqliteDao, and each
 * db() call builds a new SqliteDao on the current test application.
 */
package idv.guillaume;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Adapter;

import idv.guillaume.dao.SqliteDao;
import idv.guillaume.pojo.EachAlarmSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helpers: wait for the app's background threads, read adapters and dialogs, save alarms. */
public class Robo {

	/** Runs the main looper until done holds, while the app's threads work (10 s at most). */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 rounds with a 20 ms sleep bound the wait at about 10 s plus idle time; done is
		// checked right after each idle so a result posted to the main thread is seen at once.
		for (int i = 0; i < 500; i++) {
			idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static List<String> items(Adapter adapter) {
		List<String> items = new ArrayList<String>();
		// A null adapter gives an empty list; each item is turned to text with String.valueOf, so
		// a null item becomes "null".
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) items.add(String.valueOf(adapter.getItem(i)));
		return items;
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String message() {
		AlertDialog dialog = dialog();
		// Null when no dialog has been shown or the latest one has no message, such as a plain
		// list dialog.
		return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
	}

	public static SqliteDao db() {
		return new SqliteDao(RuntimeEnvironment.getApplication());
	}

	/** Saves an active alarm as TimeDurationActivity does. */
	public static EachAlarmSetting alarm(String route, String direction, String directionName, String stop,
			String weekdays, String duration, String prior) {
		EachAlarmSetting eas = new EachAlarmSetting();
		eas.setRouteId(route);
		eas.setRouteNo(route);
		eas.setRouteDirection(direction);
		eas.setRouteDirectionName(directionName);
		eas.setRouteStopName(stop);
		eas.setRouteCity("");
		eas.setAlWeekdays(weekdays);
		eas.setAlTimeDuration(duration);
		eas.setAlPriorMinute(prior);
		// "yes" is the active flag; the alarm list toggles it between "yes" and "no".
		eas.setAlActivate("yes");
		db().insertEachAlarmSetting(eas);
		return eas;
	}
}
