/*
 * Shows one bus route and direction with a spinner of its stops, all taken from the launching
 * intent's extras. From the chosen stop the user can fetch a real-time arrival estimate, start a
 * new alarm, or open the alarm list. The arrival query runs on a worker thread that hands its text
 * to handler and dismisses the progress dialog. The route fields that onCreate sets from the
 * extras are read later by the click handlers. New alarms are capped at five stored settings, and
 * a successful creation result opens AlarmSettingActivity.
 */
package idv.guillaume.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import idv.guillaume.R;
import idv.guillaume.parser.HtmlParser;
import idv.guillaume.pojo.EachAlarmSetting;

import java.util.ArrayList;
import java.util.List;

public class StopInfoActivity extends BaseActivity {

	private ListView mList;
	private ArrayAdapter<String> adapter, adapter2, adapter3;
	private Spinner routeIdSpinner, routeDirectionSpinner, stopNameSpinner;
	private Button qryArriveTimeBtn, alarmSettingBtn, qryAlarmSettingBtn;
	private ProgressDialog pd;
	
	/**
	 * These request codes tell results apart in onActivityResult.
	 */
	public static final int ALARM_SETTING_REQUEST_CODE = 2345, ALARM_SETTING_MODIFY_CODE = 2346;
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	private static final String ZERO = "0";
	
	/**
	 * Set once from the intent extras in onCreate; the alarm builder and the arrival query read
	 * them later.
	 */
	String routeDirection, routeDirectionNm, city, selRouteNo, routeId;
	Bundle bundle;
	ArrayList<String> stoplist;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_info);
		
		initSetting();
		
		// Ad setup sits in its own try block, so a failure there only prints a trace and the rest
		// of onCreate still runs.
		try{
			AdView adview = (AdView)findViewById(R.id.adView2);
			// The three branches cover every height, so exactly one applies: 800 gives 80, 480
			// gives 48+5=53, and 320 gives 32+10=42.
			if(displayHeight != -1) {
				if(displayHeight >= 800) {
					adview.setMinimumHeight(displayHeight/10);
				}else if(displayHeight > 320 && displayHeight < 800) {
					adview.setMinimumHeight(displayHeight/10+5);
				}else if(displayHeight <= 320) {
					adview.setMinimumHeight(displayHeight/10+10);
				}
			}
			AdRequest re =new AdRequest();
			re.setTesting(true);
			adview.loadAd(re);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// The extras must exist and carry these keys exactly as spelled, "routeDriection"
		// included, or the sender's values never arrive.
		bundle = this.getIntent().getExtras();
		TextView busNo = (TextView)findViewById(R.id.busNo);
		TextView busDirection = (TextView)findViewById(R.id.busDirection);
		selRouteNo = bundle.getString("selRouteNo");
		routeDirection = bundle.getString("routeDriection");
		routeDirectionNm = bundle.getString("routeDriectionNm");
		city = bundle.getString("city");
		stoplist = bundle.getStringArrayList("stopList");
		// The label shows the "busNo" extra, while the arrival query sends selRouteNo.
		routeId = bundle.getString("busNo");
		busNo.setText(routeId);
		busDirection.setText(routeDirectionNm);
		adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stoplist);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stopNameSpinner = (Spinner) findViewById(R.id.stopNameSpinner);
		stopNameSpinner.setAdapter(adapter3);
		stopNameSpinner.setOnItemSelectedListener(routeStopNameSelListener);
        // The first stop is preselected and the dropdown opened at once, so the user picks a stop
        // right away.
        stopNameSpinner.setSelection(0);
        stopNameSpinner.performClick();
         
		qryArriveTimeBtn = (Button) this.findViewById(R.id.qryArriveTimeBtn);
		qryArriveTimeBtn.setOnClickListener(queryArriveTime);

		alarmSettingBtn = (Button) this.findViewById(R.id.alarmSettingBtn);
		alarmSettingBtn.setOnClickListener(alarmSetting);
		
		qryAlarmSettingBtn = (Button) this.findViewById(R.id.qryAlarmSettingBtn);
		qryAlarmSettingBtn.setOnClickListener(toAlarmSetting);

		// Each button takes an eighth of the screen height, so 800 gives 100 pixels.
		if(displayHeight != -1) {
			qryArriveTimeBtn.setHeight(displayHeight/8);
			alarmSettingBtn.setHeight(displayHeight/8);
			qryAlarmSettingBtn.setHeight(displayHeight/8);
		}
	}
	
	/**
	 * A null id fills a new route adapter with every route_id from the database. A non-null id
	 * reuses the existing adapter and selects the first entry equal to that id, leaving the
	 * selection unchanged if none match. Either way the direction and stop spinners then get empty
	 * adapters, which drops the stop list that onCreate set.
	 */
	private void initSpinner(String itemSelRouteId) {
		List<String> routeNoList = new ArrayList<String>();
		if(itemSelRouteId == null) {	
			Cursor cursor = db.select(null);
			while (cursor.moveToNext()) {
				routeNoList.add(cursor.getString(cursor.getColumnIndex("route_id")));
			}
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, routeNoList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			routeIdSpinner.setAdapter(adapter);
			routeIdSpinner.setOnItemSelectedListener(routeIdSelListener);
		}else {	// 語音辨識帶入 spinner
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			routeIdSpinner.setAdapter(adapter); 
			for(int i = 0; i < routeIdSpinner.getCount(); i++) {
				Object obj = routeIdSpinner.getItemAtPosition(i);
				if(obj != null && obj.toString().equals(itemSelRouteId)) {
					routeIdSpinner.setSelection(i);
					break;
				}
			}
			routeIdSpinner.setOnItemSelectedListener(routeIdSelListener);
		}
		adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		routeDirectionSpinner.setAdapter(adapter2);
		routeDirectionSpinner.setOnItemSelectedListener(routeDirectionSelListener);
		
		adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stopNameSpinner.setAdapter(adapter3);
		stopNameSpinner.setOnItemSelectedListener(routeStopNameSelListener);
	}

	/**
	 * The selection listeners do nothing; handlers read the stop spinner's current item when they
	 * need it.
	 */
	private AdapterView.OnItemSelectedListener routeIdSelListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		}
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	private AdapterView.OnItemSelectedListener routeDirectionSelListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		}
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	private AdapterView.OnItemSelectedListener routeStopNameSelListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		}
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};
	
	private View.OnClickListener query = new View.OnClickListener() {
		public void onClick(View arg0) {
			
		}
	};
	
	private View.OnClickListener resetRouteData = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog alertDialog = getAlertDialog("確定重設資料庫?", "請選擇......");
			alertDialog.show();
		}
	};

	/**
	 * The network query runs off the UI thread. The result goes to the handler as
	 * BUS_ARRIVE_RESULT, and the dialog is dismissed in finally even when the query throws.
	 */
	private View.OnClickListener queryArriveTime = new View.OnClickListener() {
		public void onClick(View v) {
			// pd is kept in a field so the worker thread can dismiss it when done.
			pd = ProgressDialog.show(StopInfoActivity.this, "處理中", "資料查詢中, 請稍後");
			new Thread() {
				public void run() {
					try {
						// commonQueryArriveTime catches its own failures and returns an error text
						// instead, so the handler still gets a message when the network fails.
						String ArriveResult = commonQueryArriveTime(StopInfoActivity.this);
						Message m = new Message();
						// This local bundle shadows the field that holds the intent extras.
						Bundle bundle = new Bundle();
						bundle.putString("busArriveResult", ArriveResult);
						m.setData(bundle);
						m.what = BUS_ARRIVE_RESULT;
						handler.sendMessage(m);
					}catch (Exception e) {
						e.printStackTrace();
					} finally {
						pd.dismiss();
					}
				}
			}.start();	
		}
	};
	
	private View.OnClickListener alarmSetting = new View.OnClickListener() {
		public void onClick(final View v) {
			// Only when the stored count is exactly five does the user get the choice to open the
			// alarm list instead of creating a new alarm.
			if(db.selectAlarmSettingTotCnt() == 5) {
				new AlertDialog.Builder(StopInfoActivity.this)
				.setTitle("新增鬧鐘通知")
				.setMessage("鬧鐘設定最多五筆, 請先移除原有資料, 是否前往鬧鐘提醒設定畫面?")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						goToAlarmSettingActivity(v);
					}
				}).setNegativeButton("否", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						
					}
				}).show();
			}else {
				Intent intent = new Intent();
				intent.setClass(v.getContext(), TimeDurationActivity.class);
		        // The "create" setting carries the route, direction, city and selected stop to
		        // TimeDurationActivity, whose result returns under ALARM_SETTING_REQUEST_CODE.
		        EachAlarmSetting eas = new EachAlarmSetting();
		        eas.setRouteId(routeId);
		        eas.setRouteNo(selRouteNo);
		        eas.setRouteDirection(routeDirection);
		        eas.setRouteDirectionName(routeDirectionNm);
		        eas.setRouteStopName(stopNameSpinner.getSelectedItem().toString());
		        eas.setRouteCity(city);
		        eas.setAction("create");
		        Bundle bundle = new Bundle();
		        bundle.putSerializable("eachAlarmSetting", eas);
		        intent.putExtras(bundle);
		        startActivityForResult(intent, ALARM_SETTING_REQUEST_CODE);
			}
		}
	};
	
	private View.OnClickListener toAlarmSetting = new View.OnClickListener() {
		public void onClick(View v) {
			goToAlarmSettingActivity(v);
		}
	};
	
	private View.OnClickListener speakListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.speakImg) {
				startVoiceRecognitionActivity();
			}
		}
	};
	
	private AdapterView.OnItemClickListener vrResultListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			// Spaces are stripped from the spoken text, so "2 6 5" becomes "265" before it is
			// matched against the route spinner.
			String routeid = (String) ((TextView) v).getText();
			routeid = routeid.replace(" ", "");
			initSpinner(routeid);
		}
	};
	
	/**
	 * Returns a flat list that alternates route_no and route_city for each matching row, so two
	 * rows give [no1, city1, no2, city2].
	 */
	private ArrayList<String> queryRouteNo(String routeId) {
		Cursor cursor = db.select(routeId);
		ArrayList<String> list = new ArrayList<String>();
		while (cursor.moveToNext()) {
			list.add(cursor.getString(cursor.getColumnIndex("route_no")));
			list.add(cursor.getString(cursor.getColumnIndex("route_city")));
		}
		return list;
	}
	
	/**
	 * Returns either one of three fixed status strings, the minute value wrapped between the
	 * ArriveTimeF and ArriveTimeR resources, or error_network when any step throws, including when
	 * no stop is selected.
	 */
	private String commonQueryArriveTime(Context context) {
		String comingMinute = "";
		try {
			String stopName = stopNameSpinner.getSelectedItem().toString();
			// 取得資料
			HtmlParser hp = new HtmlParser();
			String queryRoute = null;
			String _NOT_SC_OK = "NOT_SC_OK";
			// Tries at most three times, j = 0, 1 and 2, and stops early once the result differs
			// from the NOT_SC_OK marker. After three misses the last value, the marker or null if
			// every attempt threw, still goes to the parser.
			for(int j = 0; j <= 2; j++) {
				try {
					queryRoute = hp.getRouteStr("http://www.5284.com.tw/AccessibleBus/WordPlan/WordBus.aspx", "BusNAME=", selRouteNo, "&Go_Back="+routeDirection, "");
					if(!_NOT_SC_OK.equals(queryRoute)) break;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			comingMinute = hp.getRealTimeRouteInfo_5284(queryRoute, stopName);
			
			// The three fixed status strings are returned unchanged; any other value is treated as
			// a minute count and wrapped.
			if(comingMinute.equals("即將到站") || comingMinute.equals("進站中") || comingMinute.equals("尚未發車")) {
				
			}else {
				// 組合到站時間字串
				StringBuffer sb = new StringBuffer();
				sb.append(getString(R.string.ArriveTimeF)).append(comingMinute);
				sb.append(getString(R.string.ArriveTimeR));
				comingMinute = sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			comingMinute = getString(R.string.error_network);
		} 
		return comingMinute;
	}
	
	/**
	 * Pads a one-character string with a leading zero, so "7" gives "07" and "" gives "0"; longer
	 * strings come back unchanged.
	 */
	private String plusLen(String order) {
		String plusOrder = order;
		if(order.length()<2) {
			plusOrder = ZERO+order;
		}
		return plusOrder;
	}
	
	/**
	 * Opens the alarm list without waiting for a result.
	 */
	private void goToAlarmSettingActivity(View v) {
		Intent intent = new Intent();
        intent.setClass(v.getContext(), AlarmSettingActivity.class);
        startActivity(intent);
	}
	
	/**
	 * Asks for free-form speech; the matches come back under VOICE_RECOGNITION_REQUEST_CODE.
	 */
	private void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Google Speech Recognition");
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The recognized phrases are listed in mList, and tapping one passes it to
		// vrResultListener to pick a route.
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked, matches));
			mList.setOnItemClickListener(vrResultListener);
		}else if(requestCode == ALARM_SETTING_REQUEST_CODE && resultCode == RESULT_OK) {
			Intent intent = new Intent();
	        intent.setClass(this, AlarmSettingActivity.class);
	        startActivity(intent);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
