/*
 * On boot completion, reads the bus-alarm interval and on/off status from the stored functional
 * settings. When the alarm is on, it starts BusAlarmService once and schedules it to repeat
 * through AlarmManager at that interval. Nothing is scheduled when the status is off, blank or any
 * text other than true.
 */
package idv.guillaume;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import idv.guillaume.dao.SqliteDao;

import java.util.List;

/**
 * 
 * 用來監聽開機完成事件，在裝置重新開機後，自動重新啟動鬧鐘定時器。
 *
 */
public class BootCompletedIntentReceiver extends BroadcastReceiver {

	public SqliteDao db;

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i("BootCompletedIntentReceiver", "onReceive() starting...");
		
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			
			Log.i("BootCompletedIntentReceiver", "receive action '" + Intent.ACTION_BOOT_COMPLETED + "'");
			
			double busAlarmIntervalMins = 2; // 鬧鐘間隔時間預設為2分鐘
			boolean BusAlarmEnabled = false;
			String busAlarmInterval = null;	 // unit:分鐘
			String busAlarmStatus = null; 	 
			
			try {
				db = new SqliteDao(context);
				List<String> l = db.getFunctionalSettingColumns();
				if(l != null && l.size() > 0) {
					// Index 1 holds the interval in minutes and index 2 the on/off flag. Only a
					// NumberFormatException from parsing is caught below, and it leaves the
					// defaults in place.
					busAlarmInterval = l.get(1);
					busAlarmStatus = l.get(2);
				}
				if(busAlarmStatus != null && !"".equals(busAlarmStatus.trim())) {
					// Boolean.valueOf yields true only for "true" in any letter case, so any other
					// text keeps the alarm off.
					BusAlarmEnabled = Boolean.valueOf(busAlarmStatus).booleanValue();
				}
				if(busAlarmInterval != null && !"".equals(busAlarmInterval.trim())) {
					busAlarmIntervalMins = Double.parseDouble(busAlarmInterval);
				}
				
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} 
			
			// 如果有開鬧鐘才需要重新註冊定時鬧鐘
			if(BusAlarmEnabled) {
				Intent pushIntent = new Intent(context, BusAlarmService.class);
				context.startService(pushIntent);
				
				// attach AlarmManager
				PendingIntent mAlarmSender = PendingIntent.getService(context, 0, new Intent(context, BusAlarmService.class), 0);
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				long firstTime = SystemClock.elapsedRealtime();
				// firstTime is now, so the alarm also fires at once, besides the direct start
				// above. Minutes become milliseconds: the default 2 gives 2*60*1000 = 120000 ms,
				// and 1.5 gives 90000 ms.
				am.setRepeating(
						AlarmManager.ELAPSED_REALTIME_WAKEUP,         // 開機自動喚醒行動裝置
						firstTime,                                	  // first run
						(long)(busAlarmIntervalMins*60*1000), 		  // elapsed specified minutes	
						mAlarmSender); 
			}
		}
		      
	}

	
}
