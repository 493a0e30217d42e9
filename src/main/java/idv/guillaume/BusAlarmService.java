/*
 * Runs one check of the activated bus alarms per start. onStartCommand spawns a worker that calls
 * prepare, which skips the run during a snooze period, queries the route page for each alarm valid
 * today and now, and builds a timestamped arrival text. The worker posts that text to MyHandler,
 * which calls setNotifi to post a status-bar notification shaped by the stored sound and vibration
 * settings. The worker then waits half the configured interval under the service lock and calls
 * stopSelf, and onDestroy removes the notification. The static db is created lazily, and
 * functionalSettings is reloaded before each use.
 */
package idv.guillaume;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import idv.guillaume.activity.BaseActivity;
import idv.guillaume.dao.SqliteDao;
import idv.guillaume.parser.HtmlParser;
import idv.guillaume.util.DateTimeUtil;
import idv.guillaume.util.GlobalParams;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BusAlarmService extends Service {

	/**
	 * Set in onCreate and used by setNotifi and onDestroy.
	 */
	public NotificationManager myNotiManager;
	
	//震動模式，陣列內的參數指定震動/停止的時間長度，單位：毫秒
	public static long[] vibrate_short = { 100, 300, 100, 300, 100, 300 }; // 短促型
	/**
	 * As in any Notification.vibrate pattern, the first value is a delay before vibrating, then on
	 * and off durations alternate. vibrate_short, this one and vibrate_hybrid are chosen by
	 * vibrate mode 1, 2 and any other value.
	 */
	public static long[] vibrate_long = { 100, 1000, 100, 1000, 100, 1000 }; // 緩長型
	public static long[] vibrate_hybrid = { 1000, 2000, 1000, 300, 100, 300, 1000, 2000 }; // hybrid waves
	
	// database instance
	public static SqliteDao db;
	
	// constants
	final String BusErrorConnect = "無法查詢公車到站資訊(遠端伺服器無回應或網路連線不穩定)\r\n";
	/**
	 * Same text as the action constant in HippoCustomIntentReceiver.
	 */
	public static final String HIPPO_SERVICE_IDENTIFIER = "HIPPO_ON_SERVICE_001";
	
	/**
	 * Created while the service is constructed, which Android does on the main thread, so
	 * handleMessage and its setNotifi call run there rather than on the worker.
	 */
	public final MyHandler handler = new MyHandler();
	
	private final IBinder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};

	/**
	 * Returning null means the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("BusAlarmService", "==========================================================");
		Log.i("BusAlarmService", "BusAlarmService onCreate()....................." + DateTimeUtil.getDate(System.currentTimeMillis()));
		myNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("BusAlarmService", "BusAlarmService onStartCommand()..............." + DateTimeUtil.getDate(System.currentTimeMillis()));

		/* Start a new thread for crawler and send request */
		Thread thr = new Thread(null, mTask, BusAlarmService.class.getName());
		// Each start gets its own worker thread, so overlapping starts can run prepare at the same
		// time; they share db and functionalSettings.
		thr.start();

		// START_STICKY asks the system to recreate the service if it is killed after this returns.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Uses the id setNotifi posts with, so the latest arrival notification disappears when the
		// service stops.
		myNotiManager.cancel(R.string.app_name);
		Log.i("BusAlarmService", "BusAlarmService onDestroy()...................." + DateTimeUtil.getDate(System.currentTimeMillis()));
		super.onDestroy();
	}

	/**
	 * 加上狀態列推播機制(由使用者選擇是否要開啟)
	 * 
	 * @param arriveInfo
	 * @param bundle
	 */
	public synchronized void setNotifi(String arriveInfo, Bundle bundle) {

		// Synchronized on the service, the same lock prepare and the worker use around
		// functionalSettings. FLAG_UPDATE_CURRENT replaces the extras of an existing
		// PendingIntent, so tapping opens the latest arrival text with the bundle that came with
		// it.
		Intent notifyIntent = new Intent(BusAlarmService.this, NotificationActivity.class);
		notifyIntent.putExtras(bundle);
		notifyIntent.putExtra("arriveInfo", arriveInfo);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent appIntent = PendingIntent.getActivity(getBaseContext(), 0,
				notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification myNoti = new Notification();

		myNoti.icon = R.drawable.busnobg;
		myNoti.tickerText = arriveInfo;

		try {
			if(db == null) {
				db = new SqliteDao(getApplicationContext());
			}
			if(functionalSettings != null)
				functionalSettings.clear();
			// The list is read by index: 0 alarm mode, 1 sound file path, 2 vibrate mode, 3
			// interval in minutes, 4 snooze end time.
			functionalSettings = db.getFunctionalSettingColumnForAlarmService();
			
			int v_alarmMode = Integer.parseInt(functionalSettings.get(0));
			String v_filePath = functionalSettings.get(1);
			int v_vibrateMode = Integer.parseInt(functionalSettings.get(2));

			Log.i("BusAlarmService", "> alarmMode....." + v_alarmMode);
			Log.i("BusAlarmService", "> filename......" + v_filePath);
			Log.i("BusAlarmService", "> vibrateMode..." + v_vibrateMode);

			if (v_filePath == null || "".equals(v_filePath.trim())) {
				// Without a sound file, the mode is used directly as the Notification.defaults
				// mask: 1 is DEFAULT_SOUND, 2 DEFAULT_VIBRATE and -1 DEFAULT_ALL.
				myNoti.defaults = v_alarmMode;
			}
			else {
				// With a file, mode 2 or -1 adds a vibration pattern and mode 1 or -1 sets the
				// file as the sound. So -1 gives both, and any other mode gives neither.
				Uri uri = Uri.parse(v_filePath);
				// vibrate patterns
				if(v_alarmMode == 2 || v_alarmMode == -1) {
					if(v_vibrateMode == 1)
						myNoti.vibrate = vibrate_short;
					else if(v_vibrateMode == 2)
						myNoti.vibrate = vibrate_long;
					else
						myNoti.vibrate = vibrate_hybrid;
				}
				if(v_alarmMode == 1 || v_alarmMode == -1) {
					myNoti.sound = uri; // notification tone
				}
			}
		} catch (NumberFormatException e) {
			// Reached only before defaults is set, so a non-numeric mode leaves the default
			// vibration alone.
			myNoti.defaults |= Notification.DEFAULT_VIBRATE;
			e.printStackTrace();
		}
		

		// Green light, on for 100 ms and off for 3000 ms. FLAG_SHOW_LIGHTS is needed for these
		// values to take effect.
		myNoti.ledARGB = Color.GREEN;
		myNoti.ledOnMS = 100;
		myNoti.ledOffMS = 3000;
		myNoti.flags |= Notification.FLAG_SHOW_LIGHTS;

		myNoti.setLatestEventInfo(getBaseContext(), "公車到站通知", arriveInfo,
				appIntent);
		// A fixed id means each arrival replaces the previous notification instead of stacking.
		myNotiManager.notify(R.string.app_name, myNoti);
	}
	
	
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case BaseActivity.BACKGROUND_QUERY:
				Bundle bundle2 = msg.getData();
				String arriveInfo = bundle2.getString("busArriveResult");

				// A null or blank result, which prepare returns during a snooze or when nothing is
				// due, posts nothing.
				if (arriveInfo != null && arriveInfo.trim().length() > 0) {
					setNotifi(arriveInfo, bundle2);
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	

	Runnable mTask = new Runnable() {
		public void run() {
			
			try {
				Log.i("BusAlarmService", "Query Start....................." + DateTimeUtil.getDate(System.currentTimeMillis()));
				
				String rtn = prepare(BusAlarmService.this);
				
				Message m = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("busArriveResult", rtn);
				m.setData(bundle);
				m.what = BaseActivity.BACKGROUND_QUERY;
				// Handing the result to the handler moves the notification work off this worker
				// thread.
				handler.sendMessage(m);
				
				Log.i("BusAlarmService", "Query end......................." + DateTimeUtil.getDate(System.currentTimeMillis()));
			
			} catch (Exception e) {
				Log.i("BusAlarmService", "Monitor exception...." + "["+DateTimeUtil.getDate()+"]");
				e.printStackTrace();
			}
			
			
			// Runs even when the query failed. wait releases the service lock while waiting, so
			// setNotifi on the main thread is not blocked. The wait ends at its timeout unless the
			// thread is woken or interrupted, and then stopSelf ends the service.
			synchronized(BusAlarmService.this) {
				try {
					Log.i("BusAlarmService", "Wait processing......................." + DateTimeUtil.getDate(System.currentTimeMillis()));
					BusAlarmService.this.wait(getBusAlarmInterval());
				} catch (Exception e) {
					Log.i("BusAlarmService", "Wait exception........................" + DateTimeUtil.getDate(System.currentTimeMillis()));
					e.printStackTrace();
				}
				try {
					Log.i("BusAlarmService", "Stop processing......................." + DateTimeUtil.getDate(System.currentTimeMillis()));
					BusAlarmService.this.stopSelf();
				} catch (Exception e) {
					Log.i("BusAlarmService", "Stop exception........................" + DateTimeUtil.getDate(System.currentTimeMillis()));
					e.printStackTrace();
				}
			}
			
		}
	};
	
	
	private int getAlarmMode() {
		if(db == null) {
			db = new SqliteDao(getApplicationContext());
		}
		String mode = db.getFunctionalSettingColumn("alarm_mode");
		int alarmMode = -1;	// default mode
		if(mode != null)
			alarmMode = Integer.parseInt(mode);
		return alarmMode;
	}
	
	private long getBusAlarmInterval() {
		// Default of one minute, used when the setting is absent or not a number.
		long l = 1000 * 60;
		try {
			if(db == null) {
				db = new SqliteDao(getApplicationContext());
			}
			if(functionalSettings != null)
				functionalSettings.clear();
			functionalSettings = db.getFunctionalSettingColumnForAlarmService();
			String _interval = functionalSettings.get(3);
			Log.i("BusAlarmService", "*** _interval=" + _interval);
			if(_interval != null) {
				// Half the configured interval in milliseconds: 2 minutes gives (2/2)*60*1000 =
				// 60000 ms, and 5 gives 150000 ms.
				l = (long) ((Double.parseDouble(_interval) / 2) * 60 * 1000);
				Log.i("BusAlarmService", "*** l = " + l);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return l;
	}
	
	/**
	 * Shared by prepare, setNotifi and getBusAlarmInterval; each clears it and reloads it from the
	 * database before reading.
	 */
	List<String> functionalSettings = null;
	public String prepare(Context context) {
		
		// 若仍在暫停通知期間，就不執行排程作業；已經超過睡眠時間則清除設定
		try {
			if(db == null) {
				db = new SqliteDao(context);
			}
			// functionalSettings is shared with setNotifi on the main thread and getBusAlarmInterval
			// on another worker, so it is cleared, replaced and read only under this service's lock.
			synchronized(this) {
				if(functionalSettings != null)
					functionalSettings.clear();
				
				functionalSettings = db.getFunctionalSettingColumnForAlarmService();
				
				// Index 4 is read only when the list has at least five entries.
				if(functionalSettings != null && functionalSettings.size() >= 5) {
					// get ALARM_SLEEP_TIME_PERIOD data
					String sleepTimePeriod = functionalSettings.get(4);
					if(sleepTimePeriod != null) {
						Log.i("BusAlarmService", "### ALARM_SLEEP_TIME_PERIOD="+sleepTimePeriod);
						// Stored as epoch milliseconds by the snooze button in
						// NotificationActivity.
						long sleepTimeMillis = Long.parseLong(sleepTimePeriod);
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(sleepTimeMillis);
						Log.i("BusAlarmService", "### ALARM_SLEEP_TIME_PERIOD="+cal.getTime());
						if(cal.getTime().compareTo(new Date(System.currentTimeMillis())) > 0)
							return null;	// 若設定睡眠時間大於現在時間就不警鈴
						
						// 清空資料庫中的 ALARM_SLEEP_TIME_PERIOD 資料
						if(db == null) {
							db = new SqliteDao(getApplicationContext());
						}
						// Once the snooze time has passed it is cleared, so later runs skip this
						// check.
						db.updateFunctionalSettingColumn("alarm_sleep_time_period", null);
					}
				}
			}
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		
		final String _ERR = "無法查詢公車到站資訊(遠端伺服器無回應或網路連線不穩定)\r\n";
		final String _NOT_SC_OK = "NOT_SC_OK";
		
		StringBuffer sb = new StringBuffer();
		HtmlParser hp = new HtmlParser();
		
		String queryRoute = null;
		String ROUTE_ID = null;
		String ROUTE_DIRECTION = null;
		String ROUTE_DIRECTION_NAME = null;
		String ROUTE_STOP_NAME = null;
		String AL_WEEKDAYS = null;
		String AL_TIME_DURATION = null;
		String AL_PRIOR_MINUTE = null;
		String comingMinute = "";
		
		// 取得設定的鬧鐘資料
		Cursor cursor = null;
		
		Calendar cal= Calendar.getInstance(); 
		int wd = cal.get(Calendar.DAY_OF_WEEK); 
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so wd-1 gives index 0 to 6 into
		// GlobalParams.items. An alarm runs only if its al_weekdays text contains that name.
		String weekday = GlobalParams.items[wd-1].toString();
		
		String rtnStr = null;
		int arriveCnt = 0;
		int currentTime = 0;
		// The result text begins with this timestamp, which the length test at the end and the
		// dialog title in NotificationActivity rely on.
		sb.append(GlobalParams.ymdHms.format(System.currentTimeMillis()));
		
		if(db == null) {
			db = new SqliteDao(context);
		}
		// Rows are read one by one; an exception within a row is logged and the loop goes on to
		// the next row.
		cursor = db.selectActivatedAlarmSetting();
		while(cursor.moveToNext()) {
			try {
				ROUTE_ID = cursor.getString(cursor.getColumnIndex("route_id"));
				ROUTE_DIRECTION = cursor.getString(cursor.getColumnIndex("route_direction"));
				ROUTE_DIRECTION_NAME = cursor.getString(cursor.getColumnIndex("route_direction_name"));
				ROUTE_STOP_NAME = cursor.getString(cursor.getColumnIndex("route_stop_name"));
				AL_WEEKDAYS = cursor.getString(cursor.getColumnIndex("al_weekdays"));
				AL_TIME_DURATION = cursor.getString(cursor.getColumnIndex("al_time_duration"));
				AL_PRIOR_MINUTE = cursor.getString(cursor.getColumnIndex("al_prior_minute"));
				Log.i("BusAlarmService", "* ROUTE_ID="+ROUTE_ID+", ROUTE_DIRECTION_NAME="+ROUTE_DIRECTION_NAME+", ROUTE_STOP_NAME="+ROUTE_STOP_NAME);
				Log.i("BusAlarmService", "* AL_WEEKDAYS="+AL_WEEKDAYS+", AL_TIME_DURATION="+AL_TIME_DURATION+", AL_PRIOR_MINUTE="+AL_PRIOR_MINUTE);
				Log.i("BusAlarmService", "* TODAY is " + weekday);
				
				if(AL_WEEKDAYS.indexOf(weekday) >= 0) {
					
					currentTime = Integer.valueOf(GlobalParams.sdf.format(System.currentTimeMillis()));
					
					// split time
					String[] timeArr = AL_TIME_DURATION.split("~");
					// Colons are removed and the parts parsed as integers, so "07:30~09:00"
					// becomes 730 and 900. These are compared with the integer from
					// GlobalParams.sdf, inclusive at both ends.
					int startTime = Integer.valueOf(timeArr[0].replace(":", ""));
					int endTime = Integer.valueOf(timeArr[1].replace(":", ""));
					Log.i("BusAlarmService", "* currentTime="+currentTime+", startTime="+startTime+", endTime="+endTime);
					if(currentTime >= startTime && currentTime <= endTime) {
						
						queryRoute=null;
						// 如果查詢異常可以嘗試重試2次
						int j=0;
						// At most three attempts, with j at 0, 1 and 2. The finally block
						// increments j on every path, continue and break included, so a first-try
						// success leaves j at 1 and three NOT_SC_OK answers leave it at 3. A
						// thrown exception keeps the previous queryRoute and retries.
						while(j<=2) {
							try {
								queryRoute = hp.getRouteStr("http://www.5284.com.tw/AccessibleBus/WordPlan/WordBus.aspx", "BusNAME=", ROUTE_ID, "&Go_Back="+ROUTE_DIRECTION, "");
								Log.i("BusAlarmService", "* j="+j);
								Log.i("BusAlarmService", "* queryRoute.length()="+queryRoute.length());
								Log.d("BusAlarmService", "* queryRoute="+queryRoute);
								if(_NOT_SC_OK.equals(queryRoute)) {
									continue;
								}
								break;
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								j++;
							}
						}
						
						// 若無法取得公車站序資料
						if(_NOT_SC_OK.equals(queryRoute) && j>=2) {
							// Reached when the retries ended on NOT_SC_OK. If sb already holds
							// text, a per-route message is added and later alarms are still
							// checked; otherwise the generic message ends the row loop.
							if(sb.length() > 0) {
								sb.append("無法查詢[" + ROUTE_ID + "]公車到站資訊(遠端伺服器無回應或網路連線不穩定)\r\n");
							} else {
								sb.append(_ERR);
								break;
							}
						} 
						else if(queryRoute != null && !_NOT_SC_OK.equals(queryRoute)) {
							
							if(AL_PRIOR_MINUTE != null) {
								// For example, "5分內" becomes "5", the number of minutes ahead at
								// which an arrival is reported.
								AL_PRIOR_MINUTE = AL_PRIOR_MINUTE.replace("分內", "");
							}
							
							// 以 5284 網頁查詢到站時間
							comingMinute = hp.getRealTimeRouteInfo_5284(queryRoute, ROUTE_STOP_NAME);
							// For example, "3分" becomes "3", and 3 <= 5 reports the bus. The text
							// labels are tested first; any other non-numeric text throws and skips
							// this alarm.
							comingMinute = comingMinute.replace("分", "");
							Log.i("BusAlarmService", "* comingMinute is " + comingMinute);
							if(!"尚未發車".equals(comingMinute)) {
								if("即將到站".equals(comingMinute)) {
									sb.append("["+ROUTE_ID+"] " + ROUTE_DIRECTION_NAME + ", 即將抵達["+ROUTE_STOP_NAME+"站]" + "\r\n");
									arriveCnt++;
								}
								else if("進站中".equals(comingMinute)) {
									sb.append("["+ROUTE_ID+"] " + ROUTE_DIRECTION_NAME + ", 目前己抵達["+ROUTE_STOP_NAME+"站]" + "\r\n");
									arriveCnt++;
								}
								else if(Integer.valueOf(comingMinute) <= Integer.valueOf(AL_PRIOR_MINUTE)) {
									sb.append("["+ROUTE_ID+"] " + ROUTE_DIRECTION_NAME + ", 將於[" + comingMinute+"分鐘]後到達["+ROUTE_STOP_NAME+"站]" + "\r\n");
									arriveCnt++;
								}
							}
							
						} else {
							// Reached when every attempt threw, leaving queryRoute null. The
							// generic message is added and the remaining alarms are not checked.
							sb.append(_ERR);
							break;
						}
						
					}
				
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} // end while(cursor.moveToNext())
		cursor.close();

		// Text beyond the timestamp means an arrival or error line was added. A bare timestamp
		// returns null, so no notification is posted.
		if(arriveCnt > 0 || sb.length() > 19) { // 字數不能 <= 19(timestamp)
			Log.i("BusAlarmService", "* rtnStr=" + sb.toString());
			rtnStr = sb.toString();
		}
		else {
			Log.i("BusAlarmService", "* rtnStr is null");
			rtnStr = null;
		}

		
		return rtnStr;
	}
	
}
