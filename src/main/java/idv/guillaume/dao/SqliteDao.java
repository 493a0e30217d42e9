/*
 * Stores bus routes, their directions and stops, per-stop alarm settings and one row of app-wide
 * settings in a SQLite database, through Android's SQLiteOpenHelper. Creating and upgrading both
 * run onUpgrade: it drops and reloads the route and direction tables from bundled text resources
 * through RouteDirectionParser, keeps the stop and alarm tables, and has bigRelease rebuild the
 * settings table. Most methods open the database themselves, while the insert overloads taking a
 * SQLiteDatabase write through the caller's handle, as code running inside onCreate or onUpgrade
 * must. Query methods return open Cursors, which the caller has to close. Settings reads use the
 * first row and updates touch every row, so they rely on bigRelease leaving a single row.
 */
package idv.guillaume.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import idv.guillaume.parser.RouteDirectionParser;
import idv.guillaume.pojo.EachAlarmSetting;
import idv.guillaume.util.DateTimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SqliteDao extends SQLiteOpenHelper{
	

	private static final String DATABASE_NAME = "db_route";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs the next time the
	 * database is opened, which reloads the bundled route data.
	 */
	private static final int DATABASE_VERSION = 6;
	/**
	 * Written into current_version by bigRelease on every create and upgrade, replacing whatever
	 * was stored before.
	 */
	private static final String versionCode = "3.3.10";
	/**
	 * Table and column names are public so callers can look up cursor columns by the same
	 * constants the SQL here uses.
	 */
	public static final String TB_ROUTE = "tb_route";
	public static final String ROUTE_ID = "route_id";
	public static final String ROUTE_NO = "route_no";
	public static final String ROUTE_CITY = "route_city";
	public static final String TB_ROUTE_STOP_INFO = "tb_route_stop_info";
	
	
	public static final String ROUTE_DIRECTION_NAME = "route_direction_name";
	
	public static final String TB_ROUTE_DIRECTION = "tb_route_direction";
	public static final String ROUTE_DIRECTION = "route_direction";
	public static final String ROUTE_STOP_ORDER = "route_stop_order";
	public static final String ROUTE_STOP_NAME = "route_stop_name";
	public static final String TB_ALARM_SETTING = "tb_alarm_setting";
	public static final String AL_WEEKDAYS = "al_weekdays";
	public static final String AL_TIME_DURATION = "al_time_duration";
	public static final String AL_PRIOR_MINUTE = "al_prior_minute";
	public static final String AL_FUNCTION = "al_function";
	public static final String AL_ACTIVATE = "al_activate";
	
	public static final String AL_CPTIME = "al_cptime";
	
	public static final String TB_FUNCTIONAL_SETTING = "tb_functional_setting";
	public static final String AUTO_REFRESH_INTERVAL = "auto_refresh_interval";
	public static final String BUS_ALARM_INTERVAL = "bus_alarm_interval";
	public static final String BUS_ALARM_STATUS = "bus_alarm_status";
	public static final String ALARM_MODE = "alarm_mode";
	public static final String ALLOW_WIFI_ONLY = "allow_wifi_only";
	
	public static final String MUSIC_URI_PATH = "music_uri_path";
	public static final String BGPIC_URI_PATH = "bgpic_uri_path";
	public static final String CURRENT_VERSION = "current_version";
	public static final String VIBRATE_MODE = "vibrate_mode";
	public static final String ALARM_SLEEP_TIME_PERIOD = "alarm_sleep_time_period";
	
	/**
	 * Only records the name and version; the file is opened, and onCreate or onUpgrade run, on the
	 * first getReadableDatabase or getWritableDatabase call.
	 */
	public SqliteDao(Context context) {
		super (context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * A new database gets what an upgrade gives an old one: the tables, the bundled routes and
	 * directions, and the one settings row, here with its defaults.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// onUpgrade looks at neither version number, so 0 only stands in for "no previous schema".
		onUpgrade(db, 0, DATABASE_VERSION);
	}

	/**
	 * Every statement is CREATE TABLE IF NOT EXISTS, so a table that is already present keeps its
	 * old columns and rows. tb_route is keyed on id plus city, so the same id may appear once per
	 * city.
	 */
	public void createTables(SQLiteDatabase db) {
		String sql = "";
		sql = "CREATE TABLE IF NOT EXISTS" + 
			  " tb_route ( " +
			  ROUTE_ID + " VARCHAR(50) NOT NULL, " +
			  ROUTE_NO + " VARCHAR(50) NOT NULL, " +
			  ROUTE_CITY + " VARCHAR(5) NOT NULL, " + 
			  "PRIMARY KEY  (" + ROUTE_ID + ", " + ROUTE_CITY + ") )" ;
		db.execSQL(sql);
		
		sql = "CREATE TABLE IF NOT EXISTS" + 
			  " tb_route_stop_info ( " +
			  ROUTE_NO + " VARCHAR(50) NOT NULL, " +
			  ROUTE_DIRECTION + " VARCHAR(1) NOT NULL, " +
			  ROUTE_STOP_ORDER + " VARCHAR(2) NOT NULL, " +
			  ROUTE_STOP_NAME + " VARCHAR(20) NULL, " + 
			  "PRIMARY KEY  (" + ROUTE_NO + ", " + ROUTE_DIRECTION + ", " + ROUTE_STOP_ORDER + ") )" ;
		db.execSQL(sql);
		
		sql = "CREATE TABLE IF NOT EXISTS" + 
			  " tb_route_direction ( " +
			  ROUTE_NO + " VARCHAR(50) NOT NULL, " +
			  ROUTE_DIRECTION + " VARCHAR(1) NOT NULL, " +
			  ROUTE_DIRECTION_NAME + " VARCHAR(30) NOT NULL, " + 
			  "PRIMARY KEY  (" + ROUTE_NO + ", " + ROUTE_DIRECTION + ") )" ;
		db.execSQL(sql);
		
		// The key covers route, direction, stop and function, so each stop holds at most one alarm
		// per function value; inserting the same key again fails.
		sql = "CREATE TABLE IF NOT EXISTS" + 
			  " tb_alarm_setting ( " +
			  ROUTE_ID + " VARCHAR(50) NOT NULL, " +
			  ROUTE_NO + " VARCHAR(50) NOT NULL, " +
			  ROUTE_DIRECTION + " VARCHAR(1) NOT NULL, " +
			  ROUTE_DIRECTION_NAME + " VARCHAR(30) NOT NULL, " + 
			  ROUTE_STOP_NAME + " VARCHAR(20) NULL, " +
			  ROUTE_CITY + " VARCHAR(5) NOT NULL, " +
			  AL_WEEKDAYS + " VARCHAR(100) NULL, " + 
			  AL_TIME_DURATION + " VARCHAR(20) NULL, " +
			  AL_PRIOR_MINUTE + " VARCHAR(10) NULL, " +
			  AL_FUNCTION + " VARCHAR(5) NOT NULL, " +
			  AL_ACTIVATE + " VARCHAR(3) NULL, " +
			  AL_CPTIME + " VARCHAR(19) NULL, " +
			  "PRIMARY KEY  (" + ROUTE_ID + ", " + ROUTE_NO + ", " + ROUTE_DIRECTION + ", " + ROUTE_STOP_NAME + ", " + AL_FUNCTION + ") )" ;
		db.execSQL(sql);
		
		// The same definition is repeated in bigRelease, which drops and recreates this table on
		// every upgrade, so a column change has to be made in both places.
		sql = "CREATE TABLE IF NOT EXISTS" + 
			  " tb_functional_setting ( " +
			  AUTO_REFRESH_INTERVAL + " VARCHAR(3) NULL," +
			  BUS_ALARM_INTERVAL + " VARCHAR(3) NULL," +
			  BUS_ALARM_STATUS + " VARCHAR(5) NULL," +
			  ALARM_MODE + " VARCHAR(2) NULL," + 
			  ALLOW_WIFI_ONLY + " VARCHAR(5) NULL, " +
			  MUSIC_URI_PATH + " VARCHAR(500) NULL, " +
			  BGPIC_URI_PATH + " VARCHAR(500) NULL, " + 
			  CURRENT_VERSION + " VARCHAR(6) NULL, " +
			  VIBRATE_MODE + " VARCHAR(1) NULL, " +
			  ALARM_SLEEP_TIME_PERIOD + " VARCHAR(19) NULL )" ;
		db.execSQL(sql);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The route and direction tables are dropped and refilled below, but tb_route_stop_info
		// and tb_alarm_setting are kept, since createTables only creates missing tables. Each step has
		// its own try, so one failing step does not stop the later ones.
		try{
			// Dropping these two tables lets the bundled data be reloaded without clashing with
			// the rows already present.
			db.execSQL("DROP TABLE IF EXISTS tb_route");
			db.execSQL("DROP TABLE IF EXISTS tb_route_direction");
		}catch(SQLException e2){
			e2.printStackTrace();
		}
		try{
			this.createTables(db);
		}catch(Exception e){
			e.printStackTrace();
		}
		//===儲存舊的的通用設定資訊===//
		try{
			// Runs after createTables, whose CREATE IF NOT EXISTS leaves an old
			// tb_functional_setting alone; this recreates it with the old values, or with the
			// defaults when it has no row.
			bigRelease(db);
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			// A resource missing from the classpath makes getSqlData throw a NullPointerException,
			// not an IOException, which the outer catch here takes, leaving both route tables
			// empty.
			String routeIdData = getSqlData("/idv/guillaume/data/RouteID.txt");
			String allRouteDirection = getSqlData("/idv/guillaume/data/RouteID_Direction.txt");
			// Both calls share one try, so if loading the route ids throws, the directions are not
			// loaded either.
			try{
				RouteDirectionParser r = new RouteDirectionParser();
				// The open db handle is passed along because getWritableDatabase must not be
				// called while onCreate or onUpgrade is running.
				r.renewRouteIdNoMap(routeIdData, "", db, this);
				r.renewRouteDirection(allRouteDirection, db, this);
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	//Rebuilds the functional setting table on upgrade, keeping the old values
	public int bigRelease(SQLiteDatabase db){
		// Stays null if the query throws, and is set to null when no row is found; either way the
		// defaults below are used.
		List<String> oriData = null;
		
		try {
			// Values go into oriData in column order, ten per row. Only indexes 0 to 9, from the
			// first row, are written back, so any number of old rows becomes exactly one row. All
			// columns are queried, since an older table lacks the later ones: reading a missing one
			// throws in the inner try below.
			Cursor cursor = db.query(TB_FUNCTIONAL_SETTING, null, null, null, null, null, null);
			oriData = new ArrayList<String>();
			while(cursor.moveToNext()){
				oriData.add(cursor.getString(cursor.getColumnIndex(SqliteDao.AUTO_REFRESH_INTERVAL)));
				oriData.add(cursor.getString(cursor.getColumnIndex(SqliteDao.BUS_ALARM_INTERVAL)));
				oriData.add(cursor.getString(cursor.getColumnIndex(SqliteDao.BUS_ALARM_STATUS)));
				oriData.add(cursor.getString(cursor.getColumnIndex(SqliteDao.ALARM_MODE)));
				oriData.add(cursor.getString(cursor.getColumnIndex(SqliteDao.ALLOW_WIFI_ONLY)));
				try{
					oriData.add(cursor.getString(cursor.getColumnIndex(SqliteDao.MUSIC_URI_PATH)));
					oriData.add(cursor.getString(cursor.getColumnIndex(SqliteDao.BGPIC_URI_PATH)));
					oriData.add(cursor.getString(cursor.getColumnIndex(SqliteDao.CURRENT_VERSION)));
					oriData.add(cursor.getString(cursor.getColumnIndex(SqliteDao.VIBRATE_MODE)));
					oriData.add(cursor.getString(cursor.getColumnIndex(SqliteDao.ALARM_SLEEP_TIME_PERIOD)));
				}catch(Exception ee){
					System.out.println(ee.getMessage());
				}
			}
			cursor.close();
			// On a new database createTables has just made an empty table, so this is the path
			// that leads to the defaults.
			if(oriData.isEmpty()) oriData = null;
			String sql = "DROP TABLE IF EXISTS tb_functional_setting";
			// The old values are already in oriData, so dropping the table here loses nothing the
			// insert below needs.
			db.execSQL(sql);
			sql = "CREATE TABLE IF NOT EXISTS" + 
					  " tb_functional_setting ( " +
					  AUTO_REFRESH_INTERVAL + " VARCHAR(3) NULL," +
					  BUS_ALARM_INTERVAL + " VARCHAR(3) NULL," +
					  BUS_ALARM_STATUS + " VARCHAR(5) NULL," +
					  ALARM_MODE + " VARCHAR(2) NULL," + 
					  ALLOW_WIFI_ONLY + " VARCHAR(5) NULL, " +
					  MUSIC_URI_PATH + " VARCHAR(500) NULL, " +
					  BGPIC_URI_PATH + " VARCHAR(500) NULL, " + 
					  CURRENT_VERSION + " VARCHAR(6) NULL, " +
					  VIBRATE_MODE + " VARCHAR(1) NULL, " +
					  ALARM_SLEEP_TIME_PERIOD + " VARCHAR(19) NULL )" ;
			db.execSQL(sql);
			ContentValues cv = new ContentValues();
			// With no old row the inserted row becomes 1, 2, false, -1, false, then "", "",
			// versionCode, 1 and "" from the else branch.
			cv.put(AUTO_REFRESH_INTERVAL, (oriData==null?"1":oriData.get(0)));
			cv.put(BUS_ALARM_INTERVAL, (oriData==null?"2":oriData.get(1)));
			cv.put(BUS_ALARM_STATUS, (oriData==null?"false":oriData.get(2)));
			cv.put(ALARM_MODE, (oriData==null?"-1":oriData.get(3)));
			cv.put(ALLOW_WIFI_ONLY, (oriData==null?"false":oriData.get(4)));
			// More than five values means the later columns were read, up to the first one the old
			// table lacks; those it lacks get the defaults below. Index 7, the old current_version,
			// is never copied because the version is always reset to versionCode.
			if(oriData != null && oriData.size() > 5){
				cv.put(MUSIC_URI_PATH, (oriData==null?"false":oriData.get(5)));
				// Example: an old table that ends at bgpic_uri_path yields seven values, so music
				// and background paths are copied while vibrate_mode gets "1" and the sleep period
				// "".
				cv.put(BGPIC_URI_PATH, (oriData.size()<7?"":oriData.get(6)));
				cv.put(CURRENT_VERSION, SqliteDao.versionCode);
				cv.put(VIBRATE_MODE, (oriData.size()<9?"1":oriData.get(8)));
				cv.put(ALARM_SLEEP_TIME_PERIOD, (oriData.size()<10?"":oriData.get(9)));
			}else{
				cv.put(MUSIC_URI_PATH, "");
				cv.put(BGPIC_URI_PATH, "");
				cv.put(CURRENT_VERSION, SqliteDao.versionCode);
				cv.put(VIBRATE_MODE, "1");
				cv.put(ALARM_SLEEP_TIME_PERIOD, "");
			}
			db.insert(TB_FUNCTIONAL_SETTING, null, cv);
			
		} catch (SQLException e) {
			// Only SQLException is caught here; other runtime exceptions pass on to the catch
			// around the bigRelease call in onUpgrade.
			e.printStackTrace();
		}	
		// Returns the number of values read, for example 10 for a single settings row, or 0 if the
		// query failed or found no row.
		return (oriData==null)?0:oriData.size();
	}
	
	/**
	 * Empties the route, direction, stop and alarm tables but leaves the settings row alone. One
	 * shared try means the first failing delete skips the tables after it.
	 */
	public void resetAllTable(){
		try{
			clean(TB_ROUTE);
			clean(TB_ROUTE_DIRECTION);
			clean(TB_ROUTE_STOP_INFO);
			clean(TB_ALARM_SETTING);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Reads a whole classpath resource in 1024-byte chunks and decodes it as UTF-8. A path
	 * starting with "/" is resolved from the classpath root rather than this class's package.
	 * Returns null after an IOException.
	 */
	public String getSqlData(String filePath){
		String script = null;
		InputStream is = null;
		try{
			is = this.getClass().getResourceAsStream(filePath);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int len;
			while(( len = is.read(b)) != -1){
				baos.write(b, 0, len);
			}
			script = new String(baos.toByteArray(), "UTF-8");
			is.close();
		}catch(IOException e){
			e.printStackTrace();
		}
		return script;
	}
	/**
	 * A null where clause makes delete remove every row of the table; the table itself remains.
	 */
	public void clean(String target_table){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(target_table, null, null);
	}
	/**
	 * Opens its own writable database, so it must not be used from inside onCreate or onUpgrade.
	 * Returns the new row id, or -1 if the insert fails, for example on a repeated id with the
	 * empty city.
	 */
	public long insert(String id, String no){
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(ROUTE_ID, id);
		cv.put(ROUTE_NO, no);
		// route_city is NOT NULL; the bundled routes carry "" as their city.
		cv.put(ROUTE_CITY, "");
		long row = db.insert(TB_ROUTE, null, cv);
		
		return row;
	}
	/**
	 * Writes through the caller's handle, so it can run during onCreate or onUpgrade. Returns -1
	 * when the id and city pair is already stored.
	 */
	public long insert(String id, String no, String city, SQLiteDatabase db){
		
		ContentValues cv = new ContentValues();
		cv.put(ROUTE_ID, id);
		cv.put(ROUTE_NO, no);
		cv.put(ROUTE_CITY, city);
		long row = db.insert(TB_ROUTE, null, cv);		
		return row;
	}
	/**
	 * Keyed on route number, direction and stop order, so a repeated triple is rejected and the
	 * call returns -1.
	 */
	public long insertStopInfo(String routeNo, String routeDirection, String routeStopOrder, String routeStopName, SQLiteDatabase conn){
		ContentValues cv = new ContentValues();
		cv.put(ROUTE_NO, routeNo);
		cv.put(ROUTE_DIRECTION, routeDirection);
		cv.put(ROUTE_STOP_ORDER, routeStopOrder);
		cv.put(ROUTE_STOP_NAME, routeStopName);
		long row = conn.insert(TB_ROUTE_STOP_INFO, null, cv);
		return row;
		
	}
	/**
	 * Keyed on route number and direction, so each direction of a route has one name; a duplicate
	 * returns -1.
	 */
	public long insertRouteDirection(String routeNo, String routeDirection, String routeDirectionName, SQLiteDatabase db){
		ContentValues cv = new ContentValues();
		cv.put(ROUTE_NO, routeNo);
		cv.put(ROUTE_DIRECTION, routeDirection);
		cv.put(ROUTE_DIRECTION_NAME, routeDirectionName);
		long row = db.insert(TB_ROUTE_DIRECTION, null, cv);
		return row;
		
	}
	/**
	 * Whatever function eas carries, the row is stored with "cont", and al_cptime is stamped with
	 * the current date from DateTimeUtil. A row with the same key makes the insert return -1 and
	 * leaves the stored row as it was.
	 */
	public long insertEachAlarmSetting(EachAlarmSetting eas){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(ROUTE_ID, eas.getRouteId());
		cv.put(ROUTE_NO, eas.getRouteNo());
		cv.put(ROUTE_DIRECTION, eas.getRouteDirection());
		cv.put(ROUTE_DIRECTION_NAME, eas.getRouteDirectionName());
		cv.put(ROUTE_STOP_NAME, eas.getRouteStopName());
		cv.put(ROUTE_CITY, eas.getRouteCity());
		cv.put(AL_WEEKDAYS, eas.getAlWeekdays());
		cv.put(AL_TIME_DURATION, eas.getAlTimeDuration());
		cv.put(AL_PRIOR_MINUTE, eas.getAlPriorMinute());
		cv.put(AL_FUNCTION, "cont");
		cv.put(AL_ACTIVATE, eas.getAlActivate());
		cv.put(AL_CPTIME, DateTimeUtil.getDate());
		long row = db.insert(TB_ALARM_SETTING, null, cv);
		return row;
	}
	/**
	 * Rows are matched on eas.getAlFunction() but always written with "cont". Key columns are not
	 * changed. Returns the number of rows updated, 0 if no row matches.
	 */
	public int updateEachAlarmSetting(EachAlarmSetting eas){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(AL_WEEKDAYS, eas.getAlWeekdays());
		cv.put(AL_TIME_DURATION, eas.getAlTimeDuration());
		cv.put(AL_PRIOR_MINUTE, eas.getAlPriorMinute());
		cv.put(AL_FUNCTION, "cont");
		cv.put(AL_ACTIVATE, eas.getAlActivate());
		cv.put(AL_CPTIME, DateTimeUtil.getDate());
		String whereClause = 	SqliteDao.ROUTE_ID + " = ? AND " +
								SqliteDao.ROUTE_NO + " = ? AND " +
								SqliteDao.ROUTE_DIRECTION + " = ? AND " +
								SqliteDao.ROUTE_STOP_NAME + " = ? AND " +
				  				SqliteDao.AL_FUNCTION + " = ? ";
		String[] whereArgs = {	eas.getRouteId(),
								eas.getRouteNo(),
								eas.getRouteDirection(),
								eas.getRouteStopName(),
								eas.getAlFunction() };
		int row = db.update(TB_ALARM_SETTING, cv, whereClause, whereArgs);
		return row;
	}

	/**
	 * With a null id every column of every route is returned; otherwise only id, number and city
	 * of the matching rows. route_no has text affinity, so routes sort as text, "10" before "9".
	 */
	public Cursor select(String id){
		SQLiteDatabase db = this.getReadableDatabase();
		String[] columns = {ROUTE_ID, ROUTE_NO, ROUTE_CITY};
		String where = ROUTE_ID + "= ?";
		String[] whereArgs = {id};
		Cursor cursor = null;
		if(id != null){
			cursor = db.query(TB_ROUTE, columns, where, whereArgs, null, null, ROUTE_NO);
		}else{
			cursor = db.query(TB_ROUTE, null, null, null, null, null, ROUTE_NO);
		}
		return cursor;
	}
	/**
	 * Appends "%" so the argument is matched as a prefix of route_id; SQLite's LIKE ignores ASCII
	 * case, and any "%" or "_" inside the argument also acts as a wildcard.
	 */
	public Cursor selectColor(String color){
		SQLiteDatabase db = this.getReadableDatabase();
		String[] columns = {ROUTE_ID};
		String where = ROUTE_ID + " like ?" ;
		String[] whereArgs = {color + "%"};
		Cursor cursor = db.query(TB_ROUTE, columns , where, whereArgs, null, null, ROUTE_NO);
		return cursor;
	}
	/**
	 * Returns every direction code and name stored for one route number, in no set order.
	 */
	public Cursor selectRouteDirection(String routeNo){
		SQLiteDatabase db = this.getReadableDatabase();
		String[] columns = {ROUTE_DIRECTION, ROUTE_DIRECTION_NAME};
		String selection = ROUTE_NO + " = ? ";
		String[] selectionArgs = {routeNo};
		Cursor cursor = db.query(TB_ROUTE_DIRECTION, columns, selection, selectionArgs, null, null, null);
		return cursor;
	}
	/**
	 * Looks up a direction code from its exact name; no row comes back if the name differs at all.
	 */
	public Cursor selectRouteDirection(String routeNo, String routeDirectionNm){
		SQLiteDatabase db = this.getReadableDatabase();
		String[] columns = {ROUTE_DIRECTION};
		String selection = ROUTE_NO + " = ? AND " + ROUTE_DIRECTION_NAME + " = ? ";
		String[] selectionArgs = {routeNo, routeDirectionNm};
		Cursor cursor = db.query(TB_ROUTE_DIRECTION, columns, selection, selectionArgs, null, null, null);
		return cursor;
	}
	/**
	 * Stop orders are text, so stops come back in walking order only when orders have equal width,
	 * e.g. "02" before "10".
	 */
	public Cursor selectStopInfo(String routeNo, String routeDirection){
		SQLiteDatabase db = this.getReadableDatabase();
		String[] columns = {ROUTE_STOP_ORDER, ROUTE_STOP_NAME};
		String selection = ROUTE_NO + " = ? AND " + ROUTE_DIRECTION + " = ? ";
		String[] selectionArgs = {routeNo, routeDirection};
		Cursor cursor = db.query(TB_ROUTE_STOP_INFO, columns, selection, selectionArgs, null, null, ROUTE_STOP_ORDER);
		return cursor;
	}
	/**
	 * Returns every alarm of every route, sorted by route id, in the column order given by the
	 * index notes.
	 */
	public Cursor selectEachAlarmSetting(){
		SQLiteDatabase db = this.getReadableDatabase();
		String[] columns = {AL_WEEKDAYS, //0
							AL_TIME_DURATION, //1
							AL_PRIOR_MINUTE, //2
							AL_FUNCTION, //3
							AL_ACTIVATE, //4
							ROUTE_ID, //5
							ROUTE_DIRECTION, //6
							ROUTE_DIRECTION_NAME, //7
							ROUTE_STOP_NAME, //8
							ROUTE_NO}; //9
		Cursor cursor = db.query(TB_ALARM_SETTING, columns, null, null, null, null, ROUTE_ID);
		return cursor;
	}
	/**
	 * One direction per alarm row, so a route with several alarms returns the same code more than
	 * once.
	 */
	public Cursor selectEachAlarmSetting(String routeId){
		SQLiteDatabase db = this.getReadableDatabase();
		String[] columns = {ROUTE_DIRECTION};
		String selection = ROUTE_ID + " = ? ";
		String[] selectionArgs = {routeId};
		Cursor cursor = db.query(TB_ALARM_SETTING, columns, selection, selectionArgs, null, null, null);
		return cursor;
	}
	/**
	 * The direction name is matched as a prefix because "%" is appended.
	 */
	public Cursor selectEachAlarmSetting(String routeId, String routeDirectionName){
		SQLiteDatabase db = this.getReadableDatabase();
		String[] columns = {ROUTE_DIRECTION};
		String selection = ROUTE_ID + " = ? AND " + ROUTE_DIRECTION_NAME + " like ?";
		String[] selectionArgs = {routeId, (routeDirectionName + "%")};
		Cursor cursor = db.query(TB_ALARM_SETTING, columns, selection, selectionArgs, null, null, null);
		return cursor;
	}
	/**
	 * The five arguments cover the whole primary key, so at most one row comes back.
	 */
	public Cursor selectEachAlarmSetting(String routeId, String routeNo, String direction, String stopName, String function){
		SQLiteDatabase db = this.getReadableDatabase();
		String[] columns = {AL_WEEKDAYS,
							AL_TIME_DURATION,
							AL_PRIOR_MINUTE};
		String selection = ROUTE_ID + " = ? AND " +
						   ROUTE_NO + " = ? AND " +
						   ROUTE_DIRECTION + " = ? AND " +
						   ROUTE_STOP_NAME + " = ? AND " +
						   AL_FUNCTION + " = ? ";
		String[] selectionArgs = {routeId, routeNo, direction, stopName, function};
		Cursor cursor = db.query(TB_ALARM_SETTING, columns, selection, selectionArgs, null, null, ROUTE_ID);
		return cursor;
	}
	/**
	 * Only alarms switched on with "yes" and stored with function "cont" are returned. The columns
	 * match the full alarm query except route_no, so there is no index 9 here.
	 */
	public Cursor selectActivatedAlarmSetting(){
		SQLiteDatabase db = this.getReadableDatabase();
		String columns[] = {AL_WEEKDAYS, //0
							AL_TIME_DURATION, //1
							AL_PRIOR_MINUTE, //2
							AL_FUNCTION, //3
							AL_ACTIVATE, //4
							ROUTE_ID, //5 
							ROUTE_DIRECTION, //6
							ROUTE_DIRECTION_NAME, //7
							ROUTE_STOP_NAME}; //8
		String selection = AL_ACTIVATE + " = ? AND " + AL_FUNCTION + " = ? ";
		String[] selectionArgs = {"yes", "cont"};
		Cursor cursor = db.query(TB_ALARM_SETTING, columns, selection, selectionArgs, null, null, ROUTE_ID);
		return cursor;
	}
	/**
	 * The parameters reuse the constants' names and hide them, so the column names in the where
	 * clause must be read through SqliteDao. Matching the full key deletes at most one row.
	 */
	public void deleteSelectedAlarmSetting(String ROUTE_ID, String ROUTE_NO, String ROUTE_DIRECTION, String ROUTE_STOP_NAME, String AL_FUNCTION){
		SQLiteDatabase db = this.getWritableDatabase();
		String whereClause = 	SqliteDao.ROUTE_ID + " = ? AND " + 
								SqliteDao.ROUTE_NO + " = ? AND " +
								SqliteDao.ROUTE_DIRECTION + " = ? AND " +
								SqliteDao.ROUTE_STOP_NAME + " = ? AND " +
				                SqliteDao.AL_FUNCTION + " = ? ";
		String[] whereArgs = {ROUTE_ID, ROUTE_NO, ROUTE_DIRECTION, ROUTE_STOP_NAME, AL_FUNCTION};
		db.delete(SqliteDao.TB_ALARM_SETTING, whereClause, whereArgs);
	}
	/**
	 * COUNT(*) always returns one row, which is read as text and parsed; cnt stays 0 only if the
	 * cursor is null or that value is null.
	 */
	public int selectAlarmSettingTotCnt(){
		SQLiteDatabase db = this.getReadableDatabase();
		int cnt = 0;
		String sql = "SELECT COUNT(*) FROM tb_alarm_setting";
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor != null){
			while(cursor.moveToNext()){
				String temp = cursor.getString(0);
				if(temp != null){
					cnt = Integer.parseInt(temp);
					break;
				}
			}
			cursor.close();
		}
		return cnt;
	}
	/**
	 * Collects nine values per row in the order listed, leaving out alarm_sleep_time_period. With
	 * the single row bigRelease leaves, the list holds nine entries; with no row it is empty.
	 */
	public List<String> getFunctionalSettingColumns(){
		SQLiteDatabase db = this.getReadableDatabase();
		List<String> l = new ArrayList<String>();
		String[] columns = {AUTO_REFRESH_INTERVAL,
							BUS_ALARM_INTERVAL,
							BUS_ALARM_STATUS,
							ALARM_MODE,
							ALLOW_WIFI_ONLY,
							MUSIC_URI_PATH,
							BGPIC_URI_PATH,
							CURRENT_VERSION,
							VIBRATE_MODE};
		Cursor cursor = db.query(TB_FUNCTIONAL_SETTING, columns, null, null, null, null, null);
		while(cursor.moveToNext()){
			l.add(cursor.getString(cursor.getColumnIndex(SqliteDao.AUTO_REFRESH_INTERVAL)));
			l.add(cursor.getString(cursor.getColumnIndex(SqliteDao.BUS_ALARM_INTERVAL)));
			l.add(cursor.getString(cursor.getColumnIndex(SqliteDao.BUS_ALARM_STATUS)));
			l.add(cursor.getString(cursor.getColumnIndex(SqliteDao.ALARM_MODE)));
			l.add(cursor.getString(cursor.getColumnIndex(SqliteDao.ALLOW_WIFI_ONLY)));
			l.add(cursor.getString(cursor.getColumnIndex(SqliteDao.MUSIC_URI_PATH)));
			l.add(cursor.getString(cursor.getColumnIndex(SqliteDao.BGPIC_URI_PATH)));
			l.add(cursor.getString(cursor.getColumnIndex(SqliteDao.CURRENT_VERSION)));
			l.add(cursor.getString(cursor.getColumnIndex(SqliteDao.VIBRATE_MODE)));
		}
		cursor.close();
		return l;
	}
	/**
	 * Reads only the first row and returns null when the table is empty.
	 */
	public String getFunctionalSettingColumn(String columnName){
		String value = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String[] columns = {columnName};
		Cursor cursor = db.query(TB_FUNCTIONAL_SETTING, columns, null, null, null, null, null);
		if(cursor.moveToNext()){
			value = cursor.getString(cursor.getColumnIndex(columnName));
			cursor.close();
		}else{
			cursor.close();
		}
		return value;
	}
	/**
	 * No where clause, so every row gets the value. Returns the row count, 1 after bigRelease; 0
	 * means the table was empty and nothing was stored.
	 */
	public int updateFunctionalSettingColumn(String columnName, String value){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(columnName, value);
		int row = db.update(TB_FUNCTIONAL_SETTING, cv, null, null);
		return row;
	}
	/**
	 * Reads the first row only: index 0 alarm mode, 1 music path, 2 vibrate mode, 3 bus alarm
	 * interval, 4 sleep period. Returns an empty list when there is no row.
	 */
	public List<String> getFunctionalSettingColumnForAlarmService(){
		SQLiteDatabase db = this.getReadableDatabase();
		String[] columns = {ALARM_MODE,
							MUSIC_URI_PATH,
							VIBRATE_MODE,
							BUS_ALARM_INTERVAL,
							ALARM_SLEEP_TIME_PERIOD};
		Cursor cursor = db.query(TB_FUNCTIONAL_SETTING, columns, null, null, null, null, null);
		List<String> l = new ArrayList<String>();
		if(cursor.moveToNext()){
			l.add(cursor.getString(cursor.getColumnIndex(ALARM_MODE)));
			l.add(cursor.getString(cursor.getColumnIndex(MUSIC_URI_PATH)));
			l.add(cursor.getString(cursor.getColumnIndex(VIBRATE_MODE)));
			l.add(cursor.getString(cursor.getColumnIndex(BUS_ALARM_INTERVAL)));
			l.add(cursor.getString(cursor.getColumnIndex(ALARM_SLEEP_TIME_PERIOD)));
		}
		cursor.close();
		return l;
	}
}
