/*
 * Checks SqliteDao's database setup on the Robolectric application context. A new install gets the
 * route and direction tables plus one settings row holding defaults. An older version 5 "db_route"
 * file, left by a plain SQLiteOpenHelper, keeps its settings values through the upgrade and has
 * its routes replaced. The routes and count helpers read the tables straight through cursors,
 * which they close.
 */
package idv.guillaume.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqliteDaoTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static List<String> routes(SqliteDao dao) {
		List<String> routes = new ArrayList<String>();
		// A null argument to select returns every route row here, and only route_id is read from
		// each.
		Cursor cursor = dao.select(null);
		while (cursor.moveToNext()) routes.add(cursor.getString(cursor.getColumnIndex("route_id")));
		cursor.close();
		return routes;
	}

	private static int count(SQLiteDatabase db, String table) {
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
		cursor.moveToNext();
		int n = cursor.getInt(0);
		cursor.close();
		return n;
	}

	@Test
	public void newInstallGetsRoutesDirectionsAndOneDefaultSettingsRow() {
		SqliteDao dao = new SqliteDao(context);
		// 12 routes with 24 directions means two directions per route.
		assertEquals(12, routes(dao).size());
		assertEquals(24, count(dao.getReadableDatabase(), "tb_route_direction"));
		assertEquals(1, count(dao.getReadableDatabase(), "tb_functional_setting"));
		// The list has 9 values and holds no alarm_sleep_time_period. That column is read on its
		// own on the next line and defaults to "".
		assertEquals(Arrays.asList("1", "2", "false", "-1", "false", "", "", "3.3.10", "1"), dao.getFunctionalSettingColumns());
		assertEquals("", dao.getFunctionalSettingColumn("alarm_sleep_time_period"));
	}

	private static final String[] OLD_COLUMNS = { "auto_refresh_interval", "bus_alarm_interval", "bus_alarm_status",
			"alarm_mode", "allow_wifi_only", "music_uri_path", "bgpic_uri_path", "current_version", "vibrate_mode",
			"alarm_sleep_time_period" };
	/**
	 * These are the old values below, except current_version, which goes from "3.3.9" to "3.3.10"
	 * after the upgrade.
	 */
	private static final List<String> KEPT = Arrays.asList("3", "5", "true", "2", "false", "file:///sdcard/ding.ogg", "",
			"3.3.10", "2");

	/** Leaves a version 5 database whose settings row holds the first columns of OLD_COLUMNS. */
	private void oldDatabase(int columns, boolean fullSchema) {
		// The empty onUpgrade, with the file opened at version 5, leaves the database at that
		// version. The test then expects SqliteDao to upgrade it.
		new SQLiteOpenHelper(context, "db_route", null, 5) {
			public void onCreate(SQLiteDatabase db) {
				if (fullSchema) new SqliteDao(context).createTables(db);
				else db.execSQL("CREATE TABLE tb_functional_setting (" + String.join(", ", Arrays.copyOf(OLD_COLUMNS, columns)) + ")");
				ContentValues old = new ContentValues();
				String[] values = { "3", "5", "true", "2", "false", "file:///sdcard/ding.ogg", "", "3.3.9", "2", "" };
				for (int i = 0; i < columns; i++) old.put(OLD_COLUMNS[i], values[i]);
				db.insert("tb_functional_setting", null, old);
				if (fullSchema) new SqliteDao(context).insert("舊1", "舊1", "", db);
			}

			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase().close();
	}

	@Test
	public void upgradeKeepsTheOldSettingsAndReloadsTheRoutesOnce() {
		oldDatabase(10, true);
		SqliteDao dao = new SqliteDao(context);
		assertEquals(KEPT, dao.getFunctionalSettingColumns());
		assertEquals(1, count(dao.getReadableDatabase(), "tb_functional_setting"));
		List<String> routes = routes(dao);
		assertEquals(12, routes.size());
		assertFalse(routes.contains("舊1"));
		assertEquals(24, count(dao.getReadableDatabase(), "tb_route_direction"));
	}

	@Test
	public void upgradeFromASettingsTableWithoutItsLastColumnKeepsTheOthers() {
		// Nine columns leave out alarm_sleep_time_period, so the upgrade must add it without
		// losing the other settings.
		oldDatabase(9, false);
		SqliteDao dao = new SqliteDao(context);
		assertEquals(KEPT, dao.getFunctionalSettingColumns());
		assertEquals("", dao.getFunctionalSettingColumn("alarm_sleep_time_period"));
	}
}
