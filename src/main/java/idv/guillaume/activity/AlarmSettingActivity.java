/*
 * Shows each stored alarm setting as one row of a list screen, loaded from SqliteDao into ten
 * parallel lists that feed MyAdapter. A tap sends the row's fields to TimeDurationActivity for
 * editing. onActivityResult then writes the returned time duration, prior minutes and weekdays
 * back at the row's position, or appends them, and installs a fresh adapter. A long press copies
 * the row's key fields into the del_ fields and shows a confirmation dialog. Confirming deletes
 * the row in the database, clears every list and reloads them through initListData.
 */
package idv.guillaume.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import idv.guillaume.R;
import idv.guillaume.dao.SqliteDao;
import idv.guillaume.pojo.EachAlarmSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * List screen for stored alarm settings. The ten lists are parallel: index i in each holds one
 * field of the same row, and MyAdapter and every click handler rely on that, so they must always
 * be added to or cleared together.
 */
public class AlarmSettingActivity extends ListActivity implements AdapterView.OnItemLongClickListener {
	/**
	 * Replaced by a new SqliteDao on each initListData call; the delete dialog uses the instance
	 * from the most recent load.
	 */
	public SqliteDao db;
	private ListView lv;
	private MyAdapter ma;
	
	private List<String> routeId = new ArrayList<String>();
	private List<String> routeNo = new ArrayList<String>();
	private List<String> routeDirection = new ArrayList<String>();
	private List<String> routeDirectionName = new ArrayList<String>();
	private List<String> routeStopName = new ArrayList<String>();
	private List<String> item = new ArrayList<String>();
	private List<String> value=new ArrayList<String>();
	private List<String> value2=new ArrayList<String>();
	private List<String> function=new ArrayList<String>();
	private List<String> activate=new ArrayList<String>();
	public Button createAlarmSettingBtn;
	
	// long hold delete variable
	String del_route_id = null;
	/**
	 * Together with del_route_id, these hold the key of the row chosen by a long press between
	 * onItemLongClick and the dialog buttons. Both buttons set all five back to null.
	 */
	String del_route_no = null;
	String del_route_direction = null;
	String del_route_stopName = null;
	String del_route_function = null;

	/**
	 * Orientation is locked to portrait before the layout is set. Any exception during setup is
	 * printed and swallowed, so if loading throws, the long-press listener below is never
	 * attached.
	 */
	public void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.alarm_list);
			
			initListData();
			
			// The long-press listener goes on the list view that the layout provides under the
			// android.R.id.list id.
			lv = (ListView) findViewById(android.R.id.list);
			lv.setOnItemLongClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends every stored alarm row to the lists and installs a new adapter. It never clears the
	 * lists, so a reload must clear all ten first or rows are duplicated.
	 */
	private void initListData(){
		// Retrive alarm setting data from db
		db = new SqliteDao(this);
		// Each cursor row becomes one index across all ten lists, in cursor order. The cursor is
		// closed once it has been fully read.
		Cursor cursor = db.selectEachAlarmSetting();
		
		while(cursor.moveToNext()){
			routeId.add(cursor.getString(cursor.getColumnIndex("route_id")));
			routeNo.add(cursor.getString(cursor.getColumnIndex("route_no")));
			routeDirection.add(cursor.getString(cursor.getColumnIndex("route_direction")));
			routeDirectionName.add(cursor.getString(cursor.getColumnIndex("route_direction_name")));
			routeStopName.add(cursor.getString(cursor.getColumnIndex("route_stop_name")));
			item.add(cursor.getString(cursor.getColumnIndex("al_time_duration")));
			value.add(cursor.getString(cursor.getColumnIndex("al_prior_minute")));
		    value2.add(cursor.getString(cursor.getColumnIndex("al_weekdays")));
			function.add(cursor.getString(cursor.getColumnIndex("al_function")));
			activate.add(cursor.getString(cursor.getColumnIndex("al_activate")));
		}
		cursor.close();
		
		ma=new MyAdapter(this,routeId,routeNo,routeDirection,routeDirectionName,routeStopName,item,value,value2,function,activate);
		setListAdapter(ma);
		
		// With zero rows, a dialog appears whose confirm button finishes the activity, so
		// confirming it closes the screen instead of leaving an empty list.
		if(routeId.size()<=0){
			new AlertDialog.Builder(AlarmSettingActivity.this).setTitle("提醒").setMessage("無鬧鈴設定")
			.setPositiveButton("確定", new DialogInterface.OnClickListener() { 
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}})
					.show();
		}
	}

	/**
	 * Reads the EachAlarmSetting returned under the "eachAlarmSetting" extra. For an edit result
	 * with RESULT_OK and a position of 0 or more, the three time fields at that index are
	 * replaced; for example, position 2 overwrites item, value and value2 at index 2. Otherwise
	 * the three values are appended. A null intent throws on the first line and is caught, so the
	 * lists stay unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try{
			Bundle extras = intent.getExtras();
			EachAlarmSetting eas = (EachAlarmSetting)extras.getSerializable("eachAlarmSetting");
			String timeDuration = eas.getAlTimeDuration();
			String priorMinutes = eas.getAlPriorMinute();
			String weekdays = eas.getAlWeekdays();
			
			if (requestCode == StopInfoActivity.ALARM_SETTING_MODIFY_CODE && resultCode == RESULT_OK) {
				// go into item modifying part
				if(eas.getPosition() > -1){
					int p = eas.getPosition();
					item.set(p, timeDuration);
					value.set(p, priorMinutes);
					value2.set(p, weekdays);
				} else{
					item.add(timeDuration);
					value.add(priorMinutes);
					value2.add(weekdays);
				}
			}else{
				item.add(timeDuration);
				value.add(priorMinutes);
				value2.add(weekdays);
			}
			
			// A new adapter is built over the same lists so the list view redraws with the updated
			// values.
			setListAdapter(new MyAdapter(AlarmSettingActivity.this, routeId, routeNo, routeDirection, routeDirectionName, routeStopName, item, value, value2, function, activate));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the time editor for the tapped row. Action "modify" plus the row position lets
	 * onActivityResult write the result back at the same index.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes every parallel list, so the identifying fields copied here all belong
		// to the tapped row.
		String route_id = routeId.get(position);
		String route_direction = routeDirection.get(position);
		String route_stopName = routeStopName.get(position);
		String route_function = function.get(position);

		EachAlarmSetting eas = new EachAlarmSetting();
		eas.setRouteId(route_id);
		eas.setRouteNo(routeNo.get(position));
		eas.setRouteDirection(route_direction);
		eas.setRouteDirectionName(routeDirectionName.get(position));
		eas.setRouteStopName(route_stopName);
		eas.setAlFunction(route_function);
		eas.setAction("modify");
		eas.setPosition(position);
		
		Bundle bundle = new Bundle();
		bundle.putSerializable("eachAlarmSetting", eas);

		// Setting Up Intent
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(this, TimeDurationActivity.class);
		// onActivityResult checks this request code for an edit result.
		startActivityForResult(intent, StopInfoActivity.ALARM_SETTING_MODIFY_CODE);
	}

	//long hold to delete an alarm setting
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		// Only these five fields are kept, because they are what the confirm button passes to
		// deleteSelectedAlarmSetting.
		del_route_id = routeId.get(position);
		del_route_no = routeNo.get(position);
		del_route_direction = routeDirection.get(position);
		del_route_stopName = routeStopName.get(position);
		del_route_function = function.get(position);
		
		AlertDialog delDialog = getDeleteDialog("請選擇", "確定刪除此鬧鈴設定?");
		delDialog.show();
		// Returning true marks the long press as handled, so onListItemClick is not also called
		// for it.
		return true; 
	}
	
	/**
	 * Both buttons read or reset the del_ fields, so the row must be recorded before this dialog
	 * is shown.
	 */
	public AlertDialog getDeleteDialog(String title, String message) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(title);
	    builder.setMessage(message);
	    builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The database row is deleted first. The lists are then cleared and rebuilt from
				// storage instead of one index being removed in memory. The reload also replaces
				// db and shows the empty-list dialog if this was the last row.
				db.deleteSelectedAlarmSetting(del_route_id, del_route_no, del_route_direction, del_route_stopName, del_route_function);
								
				// Reset deletion variable
				del_route_id = null;
				del_route_no = null;
				del_route_direction = null;
				del_route_stopName = null;
				del_route_function = null;
				
				routeId.clear();
				routeNo.clear();
				routeDirection.clear();
				routeDirectionName.clear();
				routeStopName.clear();
				item.clear();
				value.clear();
				value2.clear();
				function.clear();
				activate.clear();
				initListData();
			}
		});
	    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reset deletion variable
				del_route_id = null;
				del_route_no = null;
				del_route_direction = null;
				del_route_stopName = null;
				del_route_function = null;
			}
		});
	    return builder.create();
	}
	

	/**
	 * Asks ActivityManager for up to 30 running services and returns true at the first one whose
	 * component class name equals className exactly. An empty list returns false at once. Each
	 * name it inspects is printed to standard output.
	 */
	public static boolean isServiceRunning(Context mContext,String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);
        if (!(serviceList.size()>0)) {
            return false;
        }
        for (int i=0; i<serviceList.size(); i++) {
        	System.out.println("serviceList.get(i).service.getClassName() -:> "+serviceList.get(i).service.getClassName());
            if (serviceList.get(i).service.getClassName().equals(className) == true) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
	
    /**
     * Ids differ from display order: id 1 is the back item shown first, and id 0 is the help item
     * shown second. onOptionsItemSelected switches on these ids.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(Menu.NONE, 1, 0, R.string.back);
    	menu.add(Menu.NONE, 0, 1, R.string.about2);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Callback that is invoked when an option menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Id 0 opens an information dialog whose button only dismisses it, and id 1 closes the
        // screen. Every selection returns true, including unknown ids.
        switch (item.getItemId()) {
            case 0:{
            	new AlertDialog.Builder(this)
        		.setTitle("刪除說明").setMessage("長按住某列鬧鈴設定後, APP將出現刪除提示畫面")
        		.setPositiveButton("確定", new DialogInterface.OnClickListener() { 
        				@Override
        				public void onClick(DialogInterface dialog, int which) {
        				}})
        				.show();
            	
                break;
            }
            case 1:{
            	this.finish();
                break;
            }
        }
        return true;
    }
}
