/*
 * Shows the bus-arrival text from the notification of BusAlarmService as a dialog, after clearing
 * that notification. The first 19 characters, the timestamp that prepare writes first, become the
 * title. The leave button just closes the activity. The snooze button stores now plus 30 minutes,
 * in epoch milliseconds, as alarm_sleep_time_period; prepare skips queries until that moment and
 * then clears the value.
 */
package idv.guillaume;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import idv.guillaume.dao.SqliteDao;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NotificationActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifiy);
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Same id that setNotifi posts with, so this removes the arrival notification that opened
		// the activity.
		manager.cancel(R.string.app_name);

		String AllArrivedInfo = getIntent().getStringExtra( "arriveInfo" ); // 取出intent資料
        // The length check guards substring(0, 19); shorter or missing text shows no dialog and
        // leaves a blank screen.
        if(AllArrivedInfo != null && AllArrivedInfo.length() >= 19) { // 字數不能 <= 19(timestamp)
        	String dialogTitle = AllArrivedInfo.substring(0, 19);
        	// The text ends with "\r\n", which is dropped; a text of 19 or 20 characters shows none.
        	String arriveInfo = AllArrivedInfo.substring(19, Math.max(19, AllArrivedInfo.length()-2));
        	new AlertDialog.Builder(this)
                    .setTitle("公車到站通知\r\n("+dialogTitle+")")
                    .setMessage(arriveInfo)
                    .setPositiveButton("離開", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton){
                            //按下按鈕要做的事
                        	NotificationActivity.this.finish();
                        }
                    })
                    .setNegativeButton("30分鐘內暫停通知", new DialogInterface.OnClickListener() {  
		            public void onClick(DialogInterface dialog, int which) {  
		                //按下按鈕要做的事  
		            	
		            	try {
		            		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		            		SqliteDao db = new SqliteDao(NotificationActivity.this);
		            		// plus 30 minutes
		            		Calendar cal = Calendar.getInstance();
		            		Date startTime = cal.getTime();
		            		Log.i("BusAlarmService", "Notification current time" + startTime);
		            		// 1000*60*30 = 1,800,000 ms, which moves the calendar 30 minutes
		            		// ahead, rolling over the hour or day as needed.
		            		cal.add(Calendar.MILLISECOND, 1000*60*30);
		            		Log.i("BusAlarmService", "Notification current time" + cal.getTime());
		            		
		            		Log.i("BusAlarmService", "Notification alarm_sleep time period 1- " + db.getFunctionalSettingColumn("alarm_sleep_time_period"));
		            		// Stored as a decimal string of epoch milliseconds, because prepare
		            		// parses it with Long.parseLong and compares it with the current time.
		            		db.updateFunctionalSettingColumn("alarm_sleep_time_period", String.valueOf(cal.getTimeInMillis()));
		            		Log.i("BusAlarmService", "Notification alarm_sleep time period 2- " + db.getFunctionalSettingColumn("alarm_sleep_time_period"));

		            		Toast.makeText(NotificationActivity.this, "公車鬧鐘於["+sdf.format(startTime)+"]起暫停通知30分鐘", Toast.LENGTH_LONG).show();
		            		
		            	} catch (Exception e) {
		            		e.printStackTrace();
		            	} finally {
		            		// Closes the activity whether or not the update succeeded.
		            		NotificationActivity.this.finish();
		            	}
		            }  
		        }).show();
        }
		

	}

}
