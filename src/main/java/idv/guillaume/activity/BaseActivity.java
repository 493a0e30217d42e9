/*
 * Keeps app-wide settings in static fields, loads them from SqliteDao and provides the main
 * options menu for screens that extend it. initSetting reads the functional-setting columns by
 * position and parses each non-blank one into its static field, so other code can read settings
 * without a database call. It relies on db, which onCreate sets. onCreate also builds
 * mAlarmSender, a PendingIntent that starts BusAlarmService; the menu schedules it on a repeating
 * AlarmManager alarm or cancels it, flipping BusAlarmEnabled and saving the new state. MyHandler
 * turns message codes into dialogs, and the reset dialog wipes every table and then reloads route
 * data from bundled text files in one transaction.
 */
package idv.guillaume.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import idv.guillaume.BusAlarmService;
import idv.guillaume.R;
import idv.guillaume.dao.SqliteDao;
import idv.guillaume.parser.RouteDirectionParser;

import java.util.List;

public class BaseActivity extends Activity {
	/**
	 * Message codes for MyHandler. Only INTERNET_CONNECT_ERROR, EMPTY_ROUTEID_OR_DIRECTION and
	 * BUS_ARRIVE_RESULT have a case there; any other code goes straight to the default handling.
	 */
	public static final int BACKGROUND_QUERY = 9997;
	public static final int BUS_ARRIVE_RESULT = 9998;
	public static final int INTERNET_CONNECT_ERROR = 9999;
	public static final int EMPTY_ROUTEID_OR_DIRECTION = 9996;
	public static final int BACKGROUND_QUERY_STOP_INFO = 9995;
	public static final String HIPPO_SERVICE_IDENTIFIER = "HIPPO_ON_SERVICE_001";

	/**
	 * Static, so it is shared by every BaseActivity instance and replaced by each onCreate.
	 */
	public static NotificationManager myNotiManager;
	public static SqliteDao db2;
	/**
	 * Constructed with no looper argument, so it binds to the thread that creates the activity,
	 * which is the thread its dialogs are shown on.
	 */
	final public MyHandler handler = new MyHandler();
	
	public static boolean haveNewVersion = false;
	public static String currentversion, release_date = "2012年06月03日";
	public static boolean refuseToUpdate = false;
	public static boolean acceptToUpdate = false;
	
	public static String go = "go";
	public static String AllArrivedInfo = null;
	public static int notGoCnt = 0;
	
	/**
	 * These statics hold the parsed settings. The defaults shown stay in effect until initSetting
	 * finds a non-blank stored value for them.
	 */
	public static double autoRefreshIntervalMins = 1; 	// default 1 minute
	public static double busAlarmIntervalMins = 2; 	// default 2 minute
	public static boolean BusAlarmEnabled = false; 	// default false
	public static boolean wifiOnly = false; 	// Default false
	
	public static int alarmMode;
	public static String musicUriPath; // Default null will use default alarm sound
	public static String bgpicUriPath; // Default null will use default background pic
	/**
	 * Raw strings read from the database; initSetting parses them into the static fields.
	 */
	public String autoRefreshInterval = null;
	public String busAlarmInterval = null;
	public String busAlarmStatus = null;
	public String alarmModeStr = null;
	public String allowWifiOnly = null;
	public String musicUriPathStr = null;
	public String bgpicUriPathStr = null;
	
	public SqliteDao db;
	public static int vibrateMode;
	public String vibrateModeStr = null;
	
	/**
	 * Both stay -1 until initSetting reads the display metrics.
	 */
	public int displayWidth = -1;
	public int displayHeight = -1;
	
	public Button alarmFunctionalBtn;
	
	/**
	 * Requires db, as set in onCreate. Column positions are fixed: 0 auto-refresh interval, 1
	 * alarm interval, 2 alarm status, 3 alarm mode, 4 Wi-Fi only, 5 music URI, 6 background
	 * picture URI, 7 current version, 8 vibrate mode. Only NumberFormatException is caught, so a
	 * malformed number stops parsing at that field and leaves the later statics at their earlier
	 * values.
	 */
	public void initSetting() {
		try{
			//display
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			displayWidth = dm.widthPixels;
			displayHeight = dm.heightPixels;
			
			List<String> functionalSettings = db.getFunctionalSettingColumns();
			if(functionalSettings != null && functionalSettings.size() > 0){
				autoRefreshInterval = functionalSettings.get(0);
				busAlarmInterval = functionalSettings.get(1);
				busAlarmStatus = functionalSettings.get(2);
				alarmModeStr = functionalSettings.get(3);
				allowWifiOnly = functionalSettings.get(4);
				musicUriPathStr = functionalSettings.get(5);
				bgpicUriPathStr = functionalSettings.get(6);
				currentversion = functionalSettings.get(7);
				vibrateModeStr = functionalSettings.get(8);
			}
					
			// A null or blank string keeps the earlier static value. For example, "1.5" sets
			// autoRefreshIntervalMins to 1.5.
			if(autoRefreshInterval != null && !"".equals(autoRefreshInterval.trim())){
				autoRefreshIntervalMins = Double.parseDouble(autoRefreshInterval);
			}
			if(busAlarmInterval != null && !"".equals(busAlarmInterval.trim())){
				busAlarmIntervalMins = Double.parseDouble(busAlarmInterval);
			}
			if(busAlarmStatus != null && !"".equals(busAlarmStatus.trim())){
				// Boolean.valueOf yields true only for "true", ignoring case; any other text gives
				// false.
				BusAlarmEnabled = Boolean.valueOf(busAlarmStatus);
			}
	
			if(alarmModeStr != null && !"".equals(alarmModeStr.trim())){
				alarmMode = Integer.parseInt(alarmModeStr);
			}
			
			if(allowWifiOnly != null && !"".equals(allowWifiOnly.trim())){
				wifiOnly = Boolean.valueOf(allowWifiOnly);
			}
			
			// With no stored sound, the system default notification ringtone is used and written
			// back to music_uri_path, so later loads find it already stored.
			if(musicUriPathStr != null && !"".equals(musicUriPathStr.trim())){
				musicUriPath = musicUriPathStr;
			}else{
				Uri uri = RingtoneManager.getActualDefaultRingtoneUri(getBaseContext(), RingtoneManager.TYPE_NOTIFICATION);
				if(uri != null){
					musicUriPath = uri.toString();
					db.updateFunctionalSettingColumn("music_uri_path", musicUriPath);
				}
			}
			if(bgpicUriPathStr != null && !"".equals(bgpicUriPathStr.trim())){
				bgpicUriPath = bgpicUriPathStr;
			}
			
			if(vibrateModeStr != null && !"".equals(vibrateModeStr.trim())){
				vibrateMode = Integer.valueOf(vibrateModeStr);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.home);
		
		// db and myNotiManager must be set here before initSetting or the menu handlers use them.
		// mAlarmSender always wraps the same service intent with request code 0, so cancel in the
		// menu handler matches the alarm set by setRepeating.
		db = new SqliteDao(this);
		myNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mAlarmSender = PendingIntent.getService(BaseActivity.this,
	            0, new Intent(BaseActivity.this, BusAlarmService.class), 0);
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The first number is the id that onOptionsItemSelected switches on. The order argument
		// sets display position separately.
		menu.add(Menu.NONE, 5, 0, R.string.enableAlarm);
		menu.add(Menu.NONE, 4, 1, R.string.alarmSetting);
		menu.add(Menu.NONE, 6, 2, R.string.blog);
        menu.add(Menu.NONE, 2, 3, R.string.back);
        menu.add(Menu.NONE, 1, 4, R.string.about);
        menu.add(Menu.NONE, 7, 5, R.string.functionalSetting); // Start activity
        
        return super.onCreateOptionsMenu(menu);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Item 5 is relabeled each time the menu opens so that it reflects the current
	    // BusAlarmEnabled.
	    MenuItem alarmBtn = menu.findItem(5);
	    if(BusAlarmEnabled){
	    	alarmBtn.setTitle(R.string.disableAlarm);
	    }else{
	    	alarmBtn.setTitle(R.string.enableAlarm);
	    }
	    return super.onPrepareOptionsMenu(menu);
	}

	
    // Callback that is invoked when an option menu item is selected.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
        	// Asks for confirmation before the database is reset.
        	case 0:{
        		AlertDialog alertDialog = getAlertDialog("請選擇", "確定重設資料庫?");
        		alertDialog.show();
        		
        		break;
        	}
            case 1:{
            	new AlertDialog.Builder(this)
        		.setTitle("關於").setMessage("提供大台北地區公車到站資訊查詢, 並可設定指定路線/站牌之到站提醒\r\n\r\n版本: v"+currentversion+"\r\n\r\n更新日期: "+release_date+"\r\n\r\n★★★ Especially thanks to Mira ★★★")
        		.setPositiveButton("確定", new DialogInterface.OnClickListener() { 
        				@Override
        				public void onClick(DialogInterface dialog, int which) {
        				}})
        				.show();
        		
                break;
            }
            case 2:{
            	this.finish();
                break;
            }
            // Ids 3 and 4 both open AlarmSettingActivity.
            case 3:
            case 4:{ // 鬧鈴設定
            	Intent intent = new Intent();
            	intent.setClass(this, AlarmSettingActivity.class);
    			startActivity(intent);
                break;
            }
            case 5:{ // 啟動/停止鬧鈴功能
            	// Disabling cancels mAlarmSender and clears alarm_sleep_time_period. Enabling
            	// schedules it to fire now and then every busAlarmIntervalMins on elapsed time,
            	// waking the device; for example, 2 minutes gives 2*60*1000 = 120000 ms. Either
            	// way, the new state is saved as "true" or "false" in bus_alarm_status.
            	if (BusAlarmEnabled) {
    	            // Cancel the repeating alarm that starts the service
    	            BusAlarmEnabled = false;
    	            
    	            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
    	            am.cancel(mAlarmSender);
    	            Toast.makeText(BaseActivity.this, "已停用鬧鈴", Toast.LENGTH_LONG).show();
    	            try{
    	            	// alarmFunctionalBtn is not assigned in this class; the catch lets the
    	            	// toggle continue if it is null.
    	            	alarmFunctionalBtn.setText(R.string.enableAlarm);
    	            }catch (Exception e) {
						e.printStackTrace();
					}
    	            try{
    	            	db.updateFunctionalSettingColumn("alarm_sleep_time_period", null);
    	            }catch (Exception e) {
						e.printStackTrace();
					}
    	            
		            
    	        }else {
    	            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
    	            BusAlarmEnabled = true;
    	            long firstTime = SystemClock.elapsedRealtime();
    	            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, (long)(busAlarmIntervalMins*60.0*1000.0), mAlarmSender);
    	            Toast.makeText(BaseActivity.this, "已啟用鬧鈴", Toast.LENGTH_LONG).show();
    	            
    	            try{
    	            	alarmFunctionalBtn.setText(R.string.disableAlarm);
    	            }catch (Exception e) {
						e.printStackTrace();
					}
    	            
    	        }
            	db.updateFunctionalSettingColumn("bus_alarm_status", String.valueOf(BusAlarmEnabled));
            	
                break;
            }
            case 6:{ //計畫筆記
            	Intent blogIntent = new Intent();
            	blogIntent.setClass(getBaseContext(), BlogWebViewActivity.class);
            	startActivity(blogIntent);
                break;
            }
            case 7:{ // Start activity for Setting Activity
            	Intent settingIntent = new Intent();
            	settingIntent.setClass(getBaseContext(), FunctionSettingActivity.class);
            	startActivity(settingIntent);
                break;
            }
            
        }
        return true;
    }
    
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case INTERNET_CONNECT_ERROR:{
					new AlertDialog.Builder(BaseActivity.this).setTitle("通知")
						.setMessage("[連線失敗] 遠端伺服器無回應, 請檢查連線狀態或稍後再試")
						.setPositiveButton("關閉", new DialogInterface.OnClickListener() { 
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}})
								.show();
					break;
				}
				case EMPTY_ROUTEID_OR_DIRECTION:{
					new AlertDialog.Builder(BaseActivity.this).setTitle("提示")
						.setMessage("請重新選取公車號碼後, 再進行查詢")
						.setPositiveButton("關閉", new DialogInterface.OnClickListener() { 
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}})
								.show();
					break;
				}
				case BUS_ARRIVE_RESULT:{
					Bundle bundle = msg.getData();  
					String arriveResult = bundle.getString("busArriveResult");

					new AlertDialog.Builder(BaseActivity.this).setTitle("查詢結果")
						.setMessage(arriveResult)
						.setPositiveButton("確定", new DialogInterface.OnClickListener() { 
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}})
								.show();
					break;
				}
			}
	  		super.handleMessage(msg);
	  	}
	}

    /**
     * Confirming runs resetAllTable and then reloads route data through processResetRouteData; the
     * other button does nothing.
     */
    public AlertDialog getAlertDialog(String title, String message) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(title);
	    builder.setMessage(message);
	    builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				db.resetAllTable();
				processResetRouteData(db);
			}
		});
	    builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	    return builder.create();
	}
    
    /**
     * Confirming sends the task to the back without finishing the activity; with false,
     * moveTaskToBack does so only when this is the task's root activity.
     */
    public AlertDialog getExitDialog(String title, String message) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(title);
	    builder.setMessage(message);
	    builder.setPositiveButton("確定", new DialogInterface.OnClickListener() { //"YES"
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BaseActivity.this.moveTaskToBack(false); 
			}
		});
	    builder.setNegativeButton("返回", new DialogInterface.OnClickListener() { //"NO"
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	    return builder.create();
	}
    
	/**
	 * Reads two bundled text resources, then renews the route id map and route directions inside
	 * one transaction. If either step throws, the transaction is never marked successful, so
	 * endTransaction rolls both back. The connection is closed afterwards.
	 */
	public void processResetRouteData(SqliteDao db) {
		RouteDirectionParser rdp = new RouteDirectionParser();
		String routeIdData = db.getSqlData("/idv/guillaume/data/RouteID.txt");
		String allRouteDirection = db.getSqlData("/idv/guillaume/data/RouteID_Direction.txt");
		
		SQLiteDatabase conn = db.getWritableDatabase();
		conn.beginTransaction();
		
		try {
			rdp.renewRouteIdNoMap(routeIdData, "", conn, db);
			rdp.renewRouteDirection(allRouteDirection, conn, db);
			
			conn.setTransactionSuccessful();
		} catch(Exception e){
			e.printStackTrace();
		}finally {
			try{
				conn.endTransaction();
				conn.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
    public PendingIntent mAlarmSender;
    
    /**
     * Setter for the shared static alarmMode, which initSetting also assigns.
     */
    public static void setAlarmMode(int alarmModeInt){
    	alarmMode = alarmModeInt;
    }
    
    public static int getAlarmMode(){
    	return alarmMode;
    }
}
