/*
 * Lets the user edit one bus-stop alarm: the daily window it tracks, how many minutes ahead it
 * warns, and the weekdays it runs on. onCreate reads an EachAlarmSetting from the launching intent
 * and shows its route, direction and stop. When that setting carries a direction and a function,
 * onCreate restores the saved values from the database row; otherwise it preselects Monday to
 * Friday. The spinners are then filled and set to the restored values or to defaults.
 * checkedWeekday is shared by the restore code, the weekday dialog and the save handler, which
 * checks the window, writes the setting through db and returns it to the caller with RESULT_OK.
 */
package idv.guillaume.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import idv.guillaume.R;
import idv.guillaume.pojo.EachAlarmSetting;
import idv.guillaume.util.CommonUtil;
import idv.guillaume.util.GlobalParams;

import java.util.ArrayList;

public class TimeDurationActivity extends BaseActivity {
	private ArrayAdapter<String> adapter;
	private ArrayAdapter<String> adapter2;
	private ArrayAdapter<String> adapter3;
	private ArrayAdapter<String> adapter4;
	private ArrayAdapter<String> adapter5;
	
	private Intent intent;
	private Bundle bundle;
	private EachAlarmSetting eas;
	
	private Spinner alarmStartTimeSpinner;
	private Spinner alarmStartMinTimeSpinner;
	private Spinner alarmEndTimeSpinner;
	private Spinner alarmEndMinTimeSpinner;
	private Spinner alarmPriorMinutesSpinner;
	
	private Button weekdaySettingBtn;
	private Button createAlarmSettingBtn;
	
	private TextView sun;
	private TextView mon;
	private TextView tue;
	private TextView wed;
	private TextView thu;
	private TextView fri;
	private TextView sat;
	
	/**
	 * Hour entries for the start and end spinners; both adapters share this one list.
	 */
	private ArrayList<String> AlHourDuration = new ArrayList<String>();
	private ArrayList<String> AlMinuteDuration = new ArrayList<String>();
	private ArrayList<String> AlPriorMinute = new ArrayList<String>();
	/**
	 * Index 0 is Sunday through 6 Saturday, matching the TextViews sun to sat; the weekday dialog
	 * reads and writes this same array, so its checks and the highlighted labels stay in step.
	 */
	boolean[] checkedWeekday = new boolean[7];
	
	/**
	 * Values restored from the saved row; null leaves the matching spinner on its default.
	 */
	private String startHourTime = null;
	private String startMinTime = null;
	private String endHourTime = null;
	private String endMinTime = null;
	private String priorMinutes = null;
	private String[] weekdayArr = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_duration);
        
        initSetting();
        
        // google ads
        try{
			AdView adview = (AdView)findViewById(R.id.adView3);
			// A displayHeight of -1 skips sizing. Smaller screens get a larger share: 800 gives
			// 80, 480 gives 48+5 = 53, and 320 gives 32+10 = 42.
			if(displayHeight != -1){
				if(displayHeight >= 800){
					adview.setMinimumHeight(displayHeight/10);
				}else if(displayHeight > 320 && displayHeight < 800){
					adview.setMinimumHeight(displayHeight/10+5);
				}else if(displayHeight <= 320){
					adview.setMinimumHeight(displayHeight/10+10);
				}
			}
			AdRequest adrequest = new AdRequest();
			adrequest.setTesting(true);
			
			adview.loadAd(adrequest);
        } catch(Exception e){
        	e.printStackTrace();
        }
        
        sun = (TextView)findViewById(R.id.sun);
        mon = (TextView)findViewById(R.id.mon);
        tue = (TextView)findViewById(R.id.tue);
        wed = (TextView)findViewById(R.id.wed);
        thu = (TextView)findViewById(R.id.thu);
        fri = (TextView)findViewById(R.id.fri);
        sat = (TextView)findViewById(R.id.sat);

        // get bundle msg from entry
    	intent = getIntent();
		bundle= intent.getExtras();
		// The setting passed in by the launching screen; it is updated in place and sent back on
		// save.
		eas = (EachAlarmSetting)bundle.getSerializable("eachAlarmSetting");
		if(eas != null){
			TextView busNo = (TextView)findViewById(R.id.busNo);
        	TextView busDirection = (TextView)findViewById(R.id.busDirection);
        	TextView stopName = (TextView)findViewById(R.id.stopName);
			busNo.setText(eas.getRouteId());
			busDirection.setText(eas.getRouteDirectionName());
			stopName.setText(eas.getRouteStopName());
			// A direction and a function identify an existing saved row to load; without them the
			// screen starts from defaults.
			if(eas.getRouteDirection() != null && eas.getAlFunction() != null){
				// Load the saved alarm setting
				Cursor resultCursor = db.selectEachAlarmSetting(eas.getRouteId(), eas.getRouteNo(), eas.getRouteDirection(), 
						eas.getRouteStopName(), eas.getAlFunction());
				// Only the first matching row is used.
				if(resultCursor.moveToNext()){ 
					String tmp = resultCursor.getString(resultCursor.getColumnIndex("al_weekdays"));	
					// Saved weekdays are names joined with commas and ending with a comma, as the
					// save handler writes them, e.g. "星期一,星期三,"; split drops the trailing empty
					// entry and each name then marks its day.
					if(tmp != null && tmp.indexOf(",") > -1){
						weekdayArr = tmp.split(",");
						if(weekdayArr != null && weekdayArr.length > 0){
							for(String weekday : weekdayArr){
								refillCheckedWeekday(weekday);
							}
						}
					}
					
					// Get the tracking time duration setting
					tmp = resultCursor.getString(resultCursor.getColumnIndex("al_time_duration"));
					// The window is stored as start~end with hour:minute on each side, e.g.
					// "07:30~23:59", which gives start 07 and 30 and end 23 and 59.
					if(tmp != null && tmp.indexOf("~") > -1){
						String[] timeDuration = tmp.split("~");
						if(timeDuration[0] != null && timeDuration[0].indexOf(":") > -1){
							String[] temp = timeDuration[0].split(":");
							if(temp != null){
								startHourTime = temp[0];
								startMinTime = temp[1];
							}
						}
						if(timeDuration[1] != null && timeDuration[1].indexOf(":") > -1){
							String[] temp = timeDuration[1].split(":");
							if(temp != null){
								endHourTime = temp[0];
								endMinTime = temp[1];
							}
						}
					}
					// Get the prior minutes to inform user that the coming bus is arriving.
					priorMinutes = resultCursor.getString(resultCursor.getColumnIndex("al_prior_minute"));
				}
				resultCursor.close();
			}else{
				// Default to Monday through Friday
				for(int i=1;i <6;i++){
					checkedWeekday[i] = true;
					refillCheckedWeekday(GlobalParams.items[i].toString());
				}
				mon.setTextColor(Color.RED);
				tue.setTextColor(Color.RED);
				wed.setTextColor(Color.RED);
				thu.setTextColor(Color.RED);
				fri.setTextColor(Color.RED);
			}
		}
        
		// Hours 5 to 23, 19 entries; no earlier hour can be chosen.
		for (int i=5; i<24; i++) {
			AlHourDuration.add(CommonUtil.plusZero(String.valueOf(i)));
		}
		
		for (int i=0; i<60; i++) {
			AlMinuteDuration.add(CommonUtil.plusZero(String.valueOf(i)));
		}
		
		// Each configured minute value becomes a label followed by 分內; this label text is what
		// gets saved.
		String[] minutes = GlobalParams.pAlPriorMinute.split(",");
		for(int i=0;i<minutes.length;i++){
			AlPriorMinute.add(minutes[i]+"分"+"內");
		}
		
        alarmStartTimeSpinner = (Spinner)findViewById(R.id.alarmStartTimeSpinner);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, AlHourDuration);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		alarmStartTimeSpinner.setAdapter(adapter);
		// Restored values are matched by exact text; if none matches, the spinner stays on its
		// first entry.
		if(startHourTime != null){
			for(int i=0;i<alarmStartTimeSpinner.getCount();i++){
				Object obj = alarmStartTimeSpinner.getItemAtPosition(i);
				if(obj!=null && obj.toString().equals(startHourTime)){
					alarmStartTimeSpinner.setSelection(i);
					break;
				}
			}
		}else{
			// The default start hour is the third entry, hour 7.
			alarmStartTimeSpinner.setSelection(2);
		}
		
		alarmStartMinTimeSpinner = (Spinner)findViewById(R.id.alarmStartMinTimeSpinner);
		adapter4 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, AlMinuteDuration);
		adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		alarmStartMinTimeSpinner.setAdapter(adapter4);
		if(startMinTime != null){
			for(int i=0;i<alarmStartMinTimeSpinner.getCount();i++){
				Object obj = alarmStartMinTimeSpinner.getItemAtPosition(i);
				if(obj!=null && obj.toString().equals(startMinTime)){
					alarmStartMinTimeSpinner.setSelection(i);
					break;
				}
			}
		}else{
			// The default start minute is index 30, minute 30.
			alarmStartMinTimeSpinner.setSelection(30);
		}
		
		alarmEndTimeSpinner = (Spinner)findViewById(R.id.alarmEndTimeSpinner);
		adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, AlHourDuration);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		alarmEndTimeSpinner.setAdapter(adapter2);
		if(endHourTime != null){
			for(int i=0;i<alarmEndTimeSpinner.getCount();i++){
				Object obj = alarmEndTimeSpinner.getItemAtPosition(i);
				if(obj!=null && obj.toString().equals(endHourTime)){
					alarmEndTimeSpinner.setSelection(i);
					break;
				}
			}
		}else{
			// The default end is the last entry, hour 23; with the minute default below, the
			// window ends at 23:59.
			alarmEndTimeSpinner.setSelection(alarmEndTimeSpinner.getCount()-1);
		}
		
		alarmEndMinTimeSpinner = (Spinner)findViewById(R.id.alarmEndMinTimeSpinner);
		adapter5 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, AlMinuteDuration);
		adapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		alarmEndMinTimeSpinner.setAdapter(adapter5);
		if(endMinTime != null){
			for(int i=0;i<alarmEndMinTimeSpinner.getCount();i++){
				Object obj = alarmEndMinTimeSpinner.getItemAtPosition(i);
				if(obj!=null && obj.toString().equals(endMinTime)){
					alarmEndMinTimeSpinner.setSelection(i);
					break;
				}
			}
		}else{
			alarmEndMinTimeSpinner.setSelection(alarmEndMinTimeSpinner.getCount()-1);
		}
		
		alarmPriorMinutesSpinner = (Spinner)findViewById(R.id.alarmPriorMinutesSpinner);
		adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, AlPriorMinute);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		alarmPriorMinutesSpinner.setAdapter(adapter3);
		if(priorMinutes != null){
			for(int i=0;i<alarmPriorMinutesSpinner.getCount();i++){
				Object obj = alarmPriorMinutesSpinner.getItemAtPosition(i);
				if(obj!=null && obj.toString().equals(priorMinutes)){
					alarmPriorMinutesSpinner.setSelection(i);
					break;
				}
			}
		}else{
			// The default warning is the fourth configured value.
			alarmPriorMinutesSpinner.setSelection(3);
		}
		
		weekdaySettingBtn = (Button)findViewById(R.id.weekdaySettingBtn);
		weekdaySettingBtn.setOnClickListener(weekdaySettingListener);
		
		createAlarmSettingBtn = (Button)findViewById(R.id.createAlarmSettingBtn);
		createAlarmSettingBtn.setOnClickListener(createAlarmSettingListener);
		if(displayHeight != -1){
			// The save button is an eighth of the screen height, e.g. 100 on an 800-pixel display.
			createAlarmSettingBtn.setHeight(displayHeight/8);
		}
    }
    
    
    
    View.OnClickListener weekdaySettingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext()); 
  		    builder.setTitle("請選擇週期");
  		
  		    // Multi-choice list of weekdays
  		    builder.setMultiChoiceItems(GlobalParams.items, checkedWeekday, 
  				  new DialogInterface.OnMultiChoiceClickListener() {
  				@Override
  				public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
  					if (isChecked) {
  						// Days are found by comparing the item label, not its position, so each
  						// label sets its own slot and text color.
  						if(GlobalParams.items[whichButton].equals("星期日")){
  							sun.setTextColor(Color.RED);
  							checkedWeekday[0] = true;
  						}else if(GlobalParams.items[whichButton].equals("星期一")){
  							mon.setTextColor(Color.RED);
  							checkedWeekday[1] = true;
  						}else if(GlobalParams.items[whichButton].equals("星期二")){
  							tue.setTextColor(Color.RED);
  							checkedWeekday[2] = true;
  						}else if(GlobalParams.items[whichButton].equals("星期三")){
  							wed.setTextColor(Color.RED);
  							checkedWeekday[3] = true;
  						}else if(GlobalParams.items[whichButton].equals("星期四")){
  							thu.setTextColor(Color.RED);
  							checkedWeekday[4] = true;
  						}else if(GlobalParams.items[whichButton].equals("星期五")){
  							fri.setTextColor(Color.RED);
  							checkedWeekday[5] = true;
  						}else if(GlobalParams.items[whichButton].equals("星期六")){
  							sat.setTextColor(Color.RED);
  							checkedWeekday[6] = true;
  						}
  					} else {	
  						if(GlobalParams.items[whichButton].equals("星期日")){
  							sun.setTextColor(Color.BLACK);
  							checkedWeekday[0] = false;
  						}else if(GlobalParams.items[whichButton].equals("星期一")){
  							mon.setTextColor(Color.BLACK);
  							checkedWeekday[1] = false;
  						}else if(GlobalParams.items[whichButton].equals("星期二")){
  							tue.setTextColor(Color.BLACK);
  							checkedWeekday[2] = false;
  						}else if(GlobalParams.items[whichButton].equals("星期三")){
  							wed.setTextColor(Color.BLACK);
  							checkedWeekday[3] = false;
  						}else if(GlobalParams.items[whichButton].equals("星期四")){
  							thu.setTextColor(Color.BLACK);
  							checkedWeekday[4] = false;
  						}else if(GlobalParams.items[whichButton].equals("星期五")){
  							fri.setTextColor(Color.BLACK);
  							checkedWeekday[5] = false;
  						}else if(GlobalParams.items[whichButton].equals("星期六")){
  							sat.setTextColor(Color.BLACK);
  							checkedWeekday[6] = false;
  						}
  					}
  				}
  		    });
        
  		    // Both buttons only close the dialog; toggles have already taken effect, so 返回 does
  		    // not undo them.
  		    builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
  		    }); 
        
            builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
  		    }); 
  		
  		    AlertDialog alert = builder.create();   
	        alert.show();
		}
    };
    
    View.OnClickListener createAlarmSettingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String startTime = alarmStartTimeSpinner.getSelectedItem().toString();
	        String startMinTime = alarmStartMinTimeSpinner.getSelectedItem().toString();
	        String endTime = alarmEndTimeSpinner.getSelectedItem().toString();
	        String endMinTime = alarmEndMinTimeSpinner.getSelectedItem().toString();
	        String priorMinutes = alarmPriorMinutesSpinner.getSelectedItem().toString();
	        Log.i("choose", startTime +":"+ startMinTime);
	        Log.i("choose", endTime +":"+ endMinTime);
	        Log.i("choose...", String.valueOf((endTime + endMinTime).compareTo(startTime + startMinTime)));
	        // Start and end are compared as joined text. For example, start 07:30 gives "0730" and
	        // end 23:59 gives "2359", a positive result, so the setting is accepted. An end equal
	        // to or before the start is rejected with a toast, and nothing is saved.
	        if((endTime + endMinTime).compareTo(startTime + startMinTime) <= 0){
	        	Toast.makeText(v.getContext(), "結束時間不得大於或等於起始時間", Toast.LENGTH_LONG).show();
	        }else{
	        	StringBuffer timeDuration = new StringBuffer();
		        // This window format is the one onCreate parses when restoring.
		        timeDuration.append(startTime).append(":").append(startMinTime).append("~")
		        			.append(endTime).append(":").append(endMinTime);
        
		        eas.setAlTimeDuration(timeDuration.toString());
		        eas.setAlPriorMinute(priorMinutes);
		        if(checkedWeekday!=null && checkedWeekday.length>0){
		        	// The buffer is reused for the weekday list. Each checked day adds its name
		        	// and a comma, Sunday first, so Monday and Wednesday give "星期一,星期三,". With no
		        	// day checked the result is an empty string.
		        	timeDuration.delete(0, timeDuration.length());
		        	if(checkedWeekday[0]){
		        		timeDuration.append("星期日").append(",");
		        	}
		        	if(checkedWeekday[1]){
		        		timeDuration.append("星期一").append(",");
		        	}
		        	if(checkedWeekday[2]){
		        		timeDuration.append("星期二").append(",");
		        	}
		        	if(checkedWeekday[3]){
		        		timeDuration.append("星期三").append(",");
		        	}
		        	if(checkedWeekday[4]){
		        		timeDuration.append("星期四").append(",");
		        	}
		        	if(checkedWeekday[5]){
		        		timeDuration.append("星期五").append(",");
		        	}
		        	if(checkedWeekday[6]){
		        		timeDuration.append("星期六").append(",");
		        	}
		        	eas.setAlWeekdays(timeDuration.toString());
		        } 
		        
		        try{
		        	eas.setAlActivate("yes");
		        	// An action of "modify" updates the existing row; any other action, including
		        	// null, inserts a new one.
		        	if(eas.getAction() != null && eas.getAction().equals("modify")){
		        		db.updateEachAlarmSetting(eas);
		        	}else{
		        		eas.setAlActivate("yes");
		        		db.insertEachAlarmSetting(eas);
		        	}
		        }catch(Exception e){
		        	e.printStackTrace();
		        	// Not saved: the editor stays open rather than report success.
		        	Toast.makeText(v.getContext(), "鬧鐘設定儲存失敗", Toast.LENGTH_LONG).show();
		        	return;
		        }
		        
		        // The updated setting is put back into the launching intent's extras and returned
		        // with RESULT_OK before the screen closes.
		        bundle.putSerializable("eachAlarmSetting", eas);
		        intent.putExtras(bundle);
		        TimeDurationActivity.this.setResult(RESULT_OK, intent);
		        TimeDurationActivity.this.finish();
	        }
		}
    };
    
	/**
	 * Marks one day by its label, setting its slot and red text. Null or unknown labels are
	 * ignored, and this method only sets days, never clears them.
	 */
	private void refillCheckedWeekday(String weekday){
		if(weekday != null){
			if(weekday.equals("星期日")){
				sun.setTextColor(Color.RED);
				checkedWeekday[0] = true;
			}else if(weekday.equals("星期一")){
				mon.setTextColor(Color.RED);
				checkedWeekday[1] = true;
			}else if(weekday.equals("星期二")){
				tue.setTextColor(Color.RED);
				checkedWeekday[2] = true;
			}else if(weekday.equals("星期三")){
				wed.setTextColor(Color.RED);
				checkedWeekday[3] = true;
			}else if(weekday.equals("星期四")){
				thu.setTextColor(Color.RED);
				checkedWeekday[4] = true;
			}else if(weekday.equals("星期五")){
				fri.setTextColor(Color.RED);
				checkedWeekday[5] = true;
			}else if(weekday.equals("星期六")){
				sat.setTextColor(Color.RED);
				checkedWeekday[6] = true;
			}
		}
	}
}
