/*
 * Shows the arrival info for one route number and direction in a grid, and reloads it on a timer.
 * onCreate starts a background thread that calls refreshStopInfo. refreshStopInfo may first run a
 * version check, then queries the stop data, stores it in stopArriveInfoArr and sends a message to
 * StopInfoHandler, which rebuilds the grid on the UI thread. The timer thread calls
 * refreshStopInfo the same way. onPause cancels the timer and releases the wake lock, and onResume
 * takes the lock again and restarts the timer through the checkbox listener. Answers to the update
 * dialog are kept in static BaseActivity flags that later refreshes read.
 */
package idv.guillaume.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import idv.guillaume.R;
import idv.guillaume.parser.HtmlParser;
import idv.guillaume.util.DateTimeUtil;
import idv.guillaume.util.GlobalParams;

import java.util.Timer;
import java.util.TimerTask;

public class BusArriveInfoListActivity extends BaseActivity {
	private GridView myGridView1;
	private ArrayAdapter<Object> aryAdapter1;

	/**
	 * This screen's own refresh timer. It runs only while the screen is in front: onPause cancels
	 * it and onResume starts it again.
	 */
	private Timer timer = null;
	private TimerTask task = null;
	/**
	 * Built together with the activity on the main thread, so its messages are handled on the UI
	 * thread even when a background or timer thread sends them.
	 */
	private StopInfoHandler siHandler = new StopInfoHandler();
	private ProgressDialog pd;
	/**
	 * Written by refreshStopInfo off the UI thread and read by the handler afterwards. An empty
	 * array means the query failed.
	 */
	private Object[] stopArriveInfoArr;
	private Bundle bundle;
	private TextView busNo;
	private String selRouteNo;
	private String routeDirection;
	private StringBuffer sb = new StringBuffer();
	private String refreshPhraseFront = "(最近更新 ";
	private String refreshPhraseRear = ")";
	private String refreshTextFront = "每";
	private String refreshTextRear = "分鐘自動更新";
	/**
	 * In milliseconds. It is recomputed from autoRefreshIntervalMins before each schedule, so 2
	 * minutes gives 2 * 60 * 1000 = 120000.
	 */
	private long refreshInterval = 60 * 1000;
	/**
	 * Counts the calls to refreshStopInfo that got past the version check. While it is 0, the
	 * first load has not started, so the version check is skipped and onResume does not start the
	 * timer.
	 */
	int cnt = 0;

	private TextView refreshText;
	private TextView autoFreshTime;
	private CheckBox autoRefresh;
	private TextView busNoTitle;
	private PowerManager.WakeLock wl;

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		// Releases the screen-bright wake lock taken in onCreate, which keeps the screen on while
		// this list is in front; onPause has released it already.
		if (wl.isHeld()) wl.release();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		wl.release();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Back in front after a pause: the screen is kept on again and, once the list has
		// loaded, auto refresh starts again as when its box is checked.
		if (!wl.isHeld()) {
			wl.acquire();
			if (timer == null && cnt > 0 && autoRefresh.isChecked()) autoRefreshListener.onClick(autoRefresh);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.bus_arrive_info);

		// 取得設定參數
		initSetting();

		// 廣告
		try {
			AdView adview = (AdView) findViewById(R.id.adView2);
			// Sets the ad's minimum height to about a tenth of the display, with a bit added on
			// shorter displays. For example, 800 gives 80, 480 gives 48 + 5 = 53, and 320 gives 32
			// + 10 = 42. A value of -1 leaves the layout height as it is.
			if (displayHeight != -1) {
				if (displayHeight >= 800) {
					adview.setMinimumHeight(displayHeight / 10);
				} else if (displayHeight > 320 && displayHeight < 800) {
					adview.setMinimumHeight((displayHeight / 10) + 5);
				} else if (displayHeight <= 320) {
					adview.setMinimumHeight((displayHeight / 10) + 10);
				}
			}
			AdRequest re = new AdRequest();
			// Requests test ads.
			re.setTesting(true);
			adview.loadAd(re);
		} catch (Exception e) {
			e.printStackTrace();
		}

		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
		wl.acquire();

		bundle = this.getIntent().getExtras();
		selRouteNo = bundle.getString("selRouteNo");
		// The extra is read under exactly this key, so the activity that starts this one must use
		// the same spelling.
		this.routeDirection = bundle.getString("routeDriection");

		busNo = (TextView) findViewById(R.id.busNo);
		busNo.setText(selRouteNo);

		myGridView1 = (GridView) findViewById(R.id.myGridView1);
		myGridView1.setNumColumns(2);
		myGridView1.setSelection(2);
		myGridView1.refreshDrawableState();

		autoRefresh = (CheckBox) findViewById(R.id.autoRefresh);
		autoRefresh.setChecked(true);
		autoRefresh.setOnClickListener(autoRefreshListener);

		autoFreshTime = (TextView) findViewById(R.id.autoFreshTime);
		refreshText = (TextView) findViewById(R.id.refreshText);
		busNoTitle = (TextView) findViewById(R.id.busNoTitle);
		// Stays up until the loading thread below dismisses it in its finally block.
		pd = ProgressDialog.show(this, "處理中", "網路資料讀取中, 請稍後");

		new Thread() {
			public void run() {
				try {
					refreshStopInfo();

					// Not scheduled once the screen has left the front (the wake lock is then
					// released); onResume starts it. The first delay is a full interval because
					// the list was just loaded.
					if (timer == null && wl.isHeld()) {
						timer = new Timer();
						task = getNewTimerTask();
						// autoRefreshIntervalMins is read here and not at field setup, so a
						// changed setting applies to the next schedule.
						refreshInterval = (long) (autoRefreshIntervalMins * 60 * 1000);
						timer.schedule(task, refreshInterval, refreshInterval);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					pd.dismiss();
				}
			}
		}.start();
	}

	/**
	 * Unchecking cancels the timer. Checking creates a timer if there is none, purges cancelled
	 * tasks and schedules a fresh task whose first run comes after 2 seconds. A fresh task is
	 * needed because a TimerTask can be scheduled only once.
	 */
	private View.OnClickListener autoRefreshListener = new View.OnClickListener() {
		public void onClick(View v) {
			CheckBox cb = (CheckBox) v;
			boolean isChecked = cb.isChecked();

			cb.setChecked(isChecked);

			if (!isChecked) {
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
			} else {
				if (timer == null) {
					timer = new Timer();
				}

				timer.purge();
				task = getNewTimerTask();
				refreshInterval = (long) (autoRefreshIntervalMins * 60 * 1000);
				timer.schedule(task, 2000, refreshInterval);
			}
		}
	};

	/**
	 * It is synchronized so that the first-load thread and the timer thread never query at the
	 * same time or interleave their updates of cnt and stopArriveInfoArr.
	 */
	private synchronized void refreshStopInfo() {
		try {
			// The version check runs only after the first load, and only while no new version is
			// known and the user has not refused to update.
			if (cnt > 0 && !BaseActivity.haveNewVersion && !BaseActivity.refuseToUpdate) {
				// The comparisons below expect a two-digit hour, so a time of 08:30 must format as
				// "08" for the check to be skipped.
				String nowHour = GlobalParams.h.format(System.currentTimeMillis());

				// Skip the version check during rush hours
				if (!nowHour.equals("07") && !nowHour.equals("08") && !nowHour.equals("09") && !nowHour.equals("17") && !nowHour.equals("18") && !nowHour.equals("19")) {
					// The update flag is set only when the installed version stored in the
					// database and the fetched latest code are both non-null and differ.
					String installVersion = db.getFunctionalSettingColumn("current_version");
					String latestVersionCode = new HtmlParser().getlatestVersionCode();

					if (installVersion != null && latestVersionCode != null && !installVersion.equals(latestVersionCode)) {
						BaseActivity.haveNewVersion = true;
					}
				}
			}
		} catch (Exception e) {
		}

		// Any failure in the version check is swallowed above, so the count and the query below
		// still run.
		cnt++;
		stopArriveInfoArr = queryStopArriveInfo(this);

		Message m = new Message();
		m.what = BACKGROUND_QUERY_STOP_INFO;
		// The array is stored before the message is sent, so the handler reads this round's
		// result.
		siHandler.sendMessage(m);
	}

	/**
	 * Up to three attempts are made. A later attempt runs only when the previous one returned the
	 * NOT_SC_OK marker or threw. If all three fail, queryRoute still goes to the parser, holding
	 * the marker or null. Any exception there gives an empty array, which the handler shows as a
	 * connection failure.
	 */
	private Object[] queryStopArriveInfo(Context context) {
		try {
			HtmlParser hp = new HtmlParser();
			String queryRoute = null;
			String _NOT_SC_OK = "NOT_SC_OK";

			// Up to three attempts
			for (int j = 0; j <= 2; j++) {
				try {
					queryRoute = hp.getRouteStr("http://www.5284.com.tw/AccessibleBus/WordPlan/WordBus.aspx", "BusNAME=", selRouteNo, "&Go_Back=" + routeDirection, "");

					if (_NOT_SC_OK.equals(queryRoute)) {
						continue;
					} else {
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return hp.getStopArriveInfo_5284(queryRoute);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new String[0];
	}

	class StopInfoHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case BACKGROUND_QUERY_STOP_INFO: {
						// The caption showing the refresh interval is rebuilt on every refresh. An
						// interval of 3 minutes, for example, is shown as 3 because it is cast to
						// int.
						sb.delete(0, sb.length());
						sb.append(refreshTextFront).append(String.valueOf((int) autoRefreshIntervalMins)).append(refreshTextRear);
						refreshText.setText(sb.toString());

						if (stopArriveInfoArr.length > 0) {
							sb.delete(0, sb.length());
							sb.append(refreshPhraseFront).append(DateTimeUtil.getTime()).append(refreshPhraseRear);
							autoFreshTime.setText(sb.toString());
							autoFreshTime.setTextColor(BusArriveInfoListActivity.this.getResources().getColor(R.color.darkblue));

							int viewResourceId = R.layout.bus_arrive_info_list_item;

							// Text sizes and item layout follow the display height. At 800 and
							// above, the text is 20 px with the default item layout. From 321 to
							// 799 it is 14 px with the wvga layout. At 320 and below it is 10 px
							// with the qvga layout.
							if (displayHeight >= 800) {
								refreshText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
								autoFreshTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
								busNoTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
								busNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
							} else if (displayHeight > 320 && displayHeight < 800) {
								refreshText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14);
								autoFreshTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14);
								busNoTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14);
								busNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14);
								viewResourceId = R.layout.bus_arrive_info_list_item_wvga;
							} else if (displayHeight <= 320) {
								refreshText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10);
								autoFreshTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10);
								busNoTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10);
								busNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10);
								viewResourceId = R.layout.bus_arrive_info_list_item_qvga;
							}

							myGridView1.setNumColumns(2);

							aryAdapter1 = new ArrayAdapter<Object>(BusArriveInfoListActivity.this, viewResourceId, stopArriveInfoArr);
							myGridView1.setAdapter(aryAdapter1);
							myGridView1.setSelection(2);
							myGridView1.refreshDrawableState();

							// The update prompt appears only after a successful load, and only
							// while the user has neither accepted nor refused.
							if (haveNewVersion && !refuseToUpdate && !acceptToUpdate) {
								BusArriveInfoListActivity.this.getAlertDialog().show();
							}
						} else {
							int viewResourceId = R.layout.bus_arrive_info_list_item;

							if (displayHeight >= 800) {
								autoFreshTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
							} else if (displayHeight > 320 && displayHeight < 800) {
								autoFreshTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14);
								viewResourceId = R.layout.bus_arrive_info_list_item_wvga;
							} else if (displayHeight <= 320) {
								autoFreshTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10);
								viewResourceId = R.layout.bus_arrive_info_list_item_qvga;
							}

							// On failure the grid switches to a single column holding one failure
							// row. The next successful refresh sets two columns again.
							myGridView1.setNumColumns(1);

							aryAdapter1 = new ArrayAdapter<Object>(BusArriveInfoListActivity.this, viewResourceId, new Object[] { "(連線失敗, 無法更新)" });
							myGridView1.setAdapter(aryAdapter1);
							myGridView1.setSelection(1);
							myGridView1.refreshDrawableState();

							Toast.makeText(getBaseContext(), "連線失敗, 請檢查連線狀態或稍後再試", Toast.LENGTH_LONG).show();
						}
					}

					default:
						break;
				}

				// The base handler is called on both the normal path and the exception path.
				super.handleMessage(msg);
			} catch (Exception e) {
				super.handleMessage(msg);
				e.printStackTrace();
			}
		}
	}

	/**
	 * The new task is also stored in the task field, so the field always refers to the most
	 * recently created task.
	 */
	private TimerTask getNewTimerTask() {
		task = new TimerTask() {
			public void run() {
				refreshStopInfo();
			}
		};

		return task;
	}

	/**
	 * The answer is kept in static BaseActivity flags shared with the checks above. Yes opens the
	 * app's store page and sets acceptToUpdate, which stops the prompt. No sets refuseToUpdate,
	 * which stops both the prompt and the version check.
	 */
	public AlertDialog getAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("新版本更新通知");
		builder.setMessage("您的公車鬧鐘不是最新版本, 是否進行更新");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=idv.guillaume"));
				startActivity(intent);
				BaseActivity.acceptToUpdate = true;
			}
		});
		builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				BaseActivity.refuseToUpdate = true;
			}
		});

		return builder.create();
	}
}
