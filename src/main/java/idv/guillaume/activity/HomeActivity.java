/*
 * Home screen where the user picks a bus route and direction, then opens either a stop list or an
 * arrival list for them. Routes reach the route spinner from the full database list, a colour or
 * group list, the saved favourites, the autocomplete box or a voice search. Choosing a route fills
 * the direction spinner through resetRouteDirectionSpinner. The two query buttons do their lookups
 * on worker threads and report failures through the inherited handler. initSpinner must run before
 * any direction refresh, because it creates adapter2. The fromHeart flag, set by the route
 * sources, decides whether a saved direction is restored.
 */
package idv.guillaume.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import idv.guillaume.R;
import idv.guillaume.parser.HtmlParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity whose views are all bound in onCreate; every route source rebuilds the shared route
 * adapter and reattaches it to routeIdSpinner.
 */
public class HomeActivity extends BaseActivity {
	private Spinner routeIdSpinner = null;

	private Spinner routeDirectionSpinner = null;

	private Button qryStopBtn = null;

	private Button qryBusArriveListInfoBtn = null;

	private ArrayAdapter<String> adapter;

	private ArrayAdapter<String> adapter2;

	private ProgressDialog pd;

	private ListView mList;

	private AutoCompleteTextView acBusNo;

	private InputMethodManager imm;

	private ImageView speakImg;

	private ImageView redImg;

	private ImageView greenImg;

	private ImageView blueImg;

	private ImageView orangeImg;

	private ImageView brownImg;

	private ImageView greyImg;
	
	private ImageView heartImg;

	/** Heart Bus Direction */
	private int heartBusDirection = -1;

	/**
	 * True only after the favourites list has been loaded; the colour, group and autocomplete
	 * paths set it back to false, so resetRouteDirectionSpinner restores a saved direction only
	 * for favourites.
	 */
	private boolean fromHeart = false;

	/** Adview */
	private AdView adView;

	/**
	 * Request code for the speech recogniser; onActivityResult acts only on results that carry it.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

	/**
	 * Prefix plusLen adds to single-digit stop order numbers.
	 */
	private static final String ZERO = "0";

	/**
	 * Binds and sizes the views from the inherited display size, then loads the full route list.
	 * The display size is -1 when unknown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		initSetting();

		try {
			// Look up the AdView as a resource and load a request.
			AdView adview = (AdView) this.findViewById(R.id.adView1);
			// The ad's minimum height is a tenth of the screen height, plus a margin on smaller
			// screens: 800 px gives 80, 480 gives 53, and 320 gives 42.
			if (displayHeight != -1) {
				if (displayHeight >= 800) {
					adview.setMinimumHeight(displayHeight / 10);
				} else if (displayHeight > 320
						&& displayHeight < 800) {
					adview.setMinimumHeight((displayHeight / 10) + 5);
				} else if (displayHeight <= 320) {
					adview.setMinimumHeight((displayHeight / 10) + 10);
				}

			}
			// Errors while loading the ad are caught and logged, so setup of the rest of the
			// screen still goes ahead.
			AdRequest re = new AdRequest();
			re.setTesting(true);
			adview.loadAd(re);
		} catch (Exception e) {
			e.printStackTrace();
		}

		qryStopBtn = (Button) super.findViewById(R.id.qryStopBtn);
		qryStopBtn.setOnClickListener(queryStopInfo);

		qryBusArriveListInfoBtn = (Button) super
				.findViewById(R.id.qryBusArriveListInfoBtn);
		qryBusArriveListInfoBtn.setOnClickListener(qryBusArriveListInfo);

		// Each query button takes half the screen width and an eighth of its height: a 480 by 800
		// screen gives buttons of 240 by 100.
		if (displayWidth != -1) {
			qryStopBtn.setWidth(displayWidth / 2);
			qryBusArriveListInfoBtn.setWidth(displayWidth / 2);
		}
		if (displayHeight != -1) {
			qryStopBtn.setHeight(displayHeight / 8);
			qryBusArriveListInfoBtn.setHeight(displayHeight / 8);
		}
		speakImg = (ImageView) this.findViewById(R.id.speakImg);
		speakImg.setOnClickListener(speakListener);

		mList = (ListView) findViewById(R.id.list);
		acBusNo = (AutoCompleteTextView) findViewById(R.id.acBusNo);

		redImg = (ImageView) this.findViewById(R.id.red);
		greenImg = (ImageView) this.findViewById(R.id.green);
		blueImg = (ImageView) this.findViewById(R.id.blue);
		orangeImg = (ImageView) this.findViewById(R.id.orange);
		brownImg = (ImageView) this.findViewById(R.id.brown);
		greyImg = (ImageView) this.findViewById(R.id.grey);
		heartImg = (ImageView) this.findViewById(R.id.heart);
		redImg.setOnClickListener(redLineListener);
		greenImg.setOnClickListener(greenLineListener);
		blueImg.setOnClickListener(blueLineListener);
		orangeImg.setOnClickListener(orangeLineListener);
		brownImg.setOnClickListener(brownLineListener);
		greyImg.setOnClickListener(greyLineListener);
		heartImg.setOnClickListener(heartLineListener);

		// Text size bands by screen height. An unknown height of -1 falls into the last band and
		// gets 12 px.
		if (displayHeight >= 800) {
			acBusNo.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					24.0F);
		} else if (displayHeight > 320
				&& displayHeight < 800) {
			acBusNo.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					16.0F);
		} else if (displayHeight <= 320) {
			acBusNo.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					12.0F);
		}

		routeIdSpinner = (Spinner) super.findViewById(R.id.routdIdSpinner);
		routeDirectionSpinner = (Spinner) super
				.findViewById(R.id.routeDirectionSpinner);

		// The direction refresh below reads adapter2, which initSpinner creates.
		if (routeIdSpinner != null && routeDirectionSpinner != null) {
			// 設定Item
			initSpinner(null, false);
		}
		// Fills the direction spinner for whatever entry is selected first, which is normally the
		// placeholder.
		resetRouteDirectionSpinner();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * With a null route id, this rebuilds the full route list and the autocomplete list, and opens
	 * the dropdown when fromGrey is true. With a route id, it reattaches the current adapter and
	 * selects the entry that equals the id exactly; if none matches, the selection is left as it
	 * was. Both paths end with an empty direction adapter.
	 */
	private void initSpinner(String itemSelRouteId, boolean fromGrey) {
		List<String> routeNoList = new ArrayList<String>();
		routeNoList.add("方式2. 選擇公車號碼");
		// Position 0 always holds the placeholder entry. The query buttons look for its prefix to
		// tell that no route has been chosen.
		if (itemSelRouteId == null) {
			Cursor cursor = db.select(null);
			while (cursor.moveToNext()) {
				routeNoList.add(cursor.getString(cursor
						.getColumnIndex("route_id")));
			}
			cursor.close();

			// 設定Item
			adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, routeNoList);
			adapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			routeIdSpinner.setAdapter(adapter);
			routeIdSpinner.setOnItemSelectedListener(routeIdSelListener);
			if (fromGrey) {
				routeIdSpinner.performClick();
			}

			// The autocomplete box gets the same entries, placeholder included, as a plain array.
			String[] routeNoArr = new String[routeNoList.size()];
			for (int i = 0; i < routeNoList.size(); i++) {
				routeNoArr[i] = routeNoList.get(i);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, routeNoArr);
			acBusNo.setAdapter(adapter);

			// Focusing the box clears any earlier text and brings up the keyboard.
			acBusNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						acBusNo.setText(null);
						imm.showSoftInput(v, 0);
					}
				}
			});

			// A picked suggestion is applied by searching the spinner for that exact text. A count
			// under 100 is taken to mean a colour or favourites list, so the full list is loaded
			// first and the search can succeed.
			acBusNo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Object obj = parent.getItemAtPosition(position);
					if (obj != null && obj instanceof String) {
						fromHeart = false;
						// Reload the full route list if the spinner holds a filtered one
						if (routeIdSpinner.getCount() < 100) {
							initSpinner(null, false);
						}
						initSpinner(obj.toString(), false);
						acBusNo.setText(null);
						imm.hideSoftInputFromWindow(acBusNo.getWindowToken(), 0);
					}
				}
			});
		} else {
			// Reuses the adapter from the last build, so only entries already in the spinner can
			// be selected.
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			routeIdSpinner.setAdapter(adapter);
			for (int i = 0; i < routeIdSpinner.getCount(); i++) {
				Object obj = routeIdSpinner.getItemAtPosition(i);
				if (obj != null && obj.toString().equals(itemSelRouteId)) {
					routeIdSpinner.setSelection(i);
					break;
				}
			}
			routeIdSpinner.setOnItemSelectedListener(routeIdSelListener);
		}

		// 設定Item
		adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, new ArrayList<String>());
		// The direction list starts empty here; resetRouteDirectionSpinner fills it after a route
		// is selected.
		adapter2
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		routeDirectionSpinner.setAdapter(adapter2);
		routeDirectionSpinner.setOnItemSelectedListener(routeDirectionSelListener);
	}

	private AdapterView.OnItemSelectedListener routeIdSelListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			resetRouteDirectionSpinner();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * Fills the direction spinner for the selected route and returns that route's first route_no,
	 * or null when the route has no rows.
	 */
	private String resetRouteDirectionSpinner() {
		String selRouteId = routeIdSpinner.getSelectedItem().toString();
		String tmp = null;
		// Entries holding " (" come from the favourites list, formatted "route_id (direction
		// name)"; a route's own name may hold "(" but not " (". tmp is only the first character
		// after " (", passed as a second filter for the saved setting.
		if (selRouteId.indexOf(" (") > -1) {
			tmp = selRouteId.substring(selRouteId.indexOf(" (") + 2, selRouteId
					.indexOf(" (") + 3);
			selRouteId = trimRouteId(selRouteId);
		}
		// queryRouteNo returns [route_no, route_city] pairs, so list.get(0) is the first matching
		// route number.
		ArrayList<String> list = queryRouteNo(selRouteId.trim());
		if (list != null && list.size() > 0) {
			adapter2.clear();
			String n = "";
			// Directions are added in cursor order; that order is what spinner positions refer to.
			Cursor cursor2 = db.selectRouteDirection(list.get(0));
			while (cursor2.moveToNext()) {
				adapter2
						.add(cursor2.getString(cursor2
								.getColumnIndex("route_direction_name")));
				n += cursor2.getString(cursor2
						.getColumnIndex("route_direction_name"));
			}
			cursor2.close();

			// For favourites, the last matching saved row's route_direction becomes the spinner
			// position. That value must be a valid index into the direction list just loaded.
			heartBusDirection = -1;
			if (fromHeart) {
				if (tmp != null) {
					cursor2 = db.selectEachAlarmSetting(selRouteId.trim(), tmp);
				} else {
					cursor2 = db.selectEachAlarmSetting(selRouteId.trim());
				}
				while (cursor2.moveToNext()) {
					heartBusDirection = Integer.parseInt(cursor2.getString(cursor2
							.getColumnIndex("route_direction")));
				}
				cursor2.close();
			}
			if (heartBusDirection != -1) {
				routeDirectionSpinner.setSelection(heartBusDirection);
			} else {
				routeDirectionSpinner.setSelection(0);
			}
			return list.get(0);
		} else {
			// An unknown route, such as the placeholder text, leaves the direction spinner empty.
			adapter2.clear();
			return null;
		}
	}

	private View.OnClickListener query = new View.OnClickListener() {
		public void onClick(View v) {
			TextView result = (TextView) findViewById(R.id.result);
			String routeIdTmp = routeIdSpinner.getSelectedItem().toString();
			if (null == routeIdTmp || "".equals(routeIdTmp.trim())) {
				Toast.makeText(HomeActivity.this, "請輸入公車路線號碼",
						Toast.LENGTH_LONG).show();
			} else {
				ArrayList<String> list = queryRouteNo(routeIdTmp.trim());
				if (list.size() == 2 && list.get(0) != null
						&& !"".equals(list.get(0).trim())) {
					result.setText(list.get(0));
				} else {
					Toast.makeText(HomeActivity.this, "查無公車路線號碼",
							Toast.LENGTH_SHORT).show();
					result.setText("查無公車路線號碼");
				}
			}
		}
	};

	/**
	 * Cuts everything from the " (" that the favourites format puts after the route: "307 (abc)"
	 * gives "307". Strings without " (", such as "景美-榮總(快)", come back unchanged.
	 */
	public String trimRouteId(String routeId) {
		if (routeId.indexOf(" (") > -1) {
			return routeId.substring(0, routeId.indexOf(" ("));
		} else {
			return routeId;
		}
	}

	private View.OnClickListener resetRouteData = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog alertDialog = getAlertDialog("請選擇", "確定重設資料庫?");
			// 顯示 Dialog
			alertDialog.show();
		}
	};

	/**
	 * Opens the stop list for the selected route and direction. The progress dialog is shown on
	 * the UI thread, and the lookup and any network call run on a new thread.
	 */
	private View.OnClickListener queryStopInfo = new View.OnClickListener() {
		public void onClick(View v) {
			pd = ProgressDialog.show(v.getContext(), "處理中", "網路資料讀取中, 請稍後");
			new Thread() {
				public void run() {
					try {
						// The spinners are read from the worker thread; results and errors go back
						// to the UI only through handler messages and startActivity.
						String selRouteId = routeIdSpinner.getSelectedItem()
								.toString();

						// The placeholder entry added by initSpinner starts with "方式2"; it has no
						// route data, so EMPTY_ROUTEID_OR_DIRECTION is sent instead.
						if (!selRouteId.startsWith("方式2")) {
							selRouteId = trimRouteId(selRouteId);
							ArrayList<String> list = queryRouteNo(selRouteId.trim());
							String selRouteDirectionNm = routeDirectionSpinner
									.getSelectedItem().toString();
							// An unknown route makes list.get(0) throw; the catch logs it and sends
							// EMPTY_ROUTEID_OR_DIRECTION, and finally still dismisses the dialog.
							Cursor cursor2 = db.selectRouteDirection(list.get(0),
									selRouteDirectionNm);
							// If several rows match the direction name, the last row's direction
							// code is kept.
							String selRouteDirection = null;
							while (cursor2.moveToNext()) {
								selRouteDirection = cursor2.getString(cursor2
										.getColumnIndex("route_direction"));
							}
							cursor2.close();
							ArrayList<String> stoplist = getStopInfo(list
									.get(0), selRouteDirection,
									list.get(1));
							// A null stop list means neither the cache nor the network gave any
							// stops.
							if (stoplist != null) {
								Intent intent = new Intent();
								intent.setClass(HomeActivity.this,
										StopInfoActivity.class);

								Bundle bundle = new Bundle();
								bundle.putString("selRouteNo", list
										.get(0));
								bundle.putString("routeDriection",
										selRouteDirection);
								bundle.putString("routeDriectionNm",
										selRouteDirectionNm);
								bundle.putString("city", list
										.get(1));
								// busNo is the trimmed spinner text, while selRouteNo is the
								// database route number. These bundle keys must match, exactly as
								// spelled, wherever they are read.
								bundle.putString("busNo", selRouteId);
								bundle.putStringArrayList("stopList", stoplist);

								intent.putExtras(bundle);
								startActivity(intent);
							} else {
								Message m = new Message();
								m.what = INTERNET_CONNECT_ERROR;
								handler.sendMessage(m);
							}
						} else {
							// Keeps the progress dialog up for a second before
							// EMPTY_ROUTEID_OR_DIRECTION is sent.
							sleep(1000);
							Message m = new Message();
							m.what = EMPTY_ROUTEID_OR_DIRECTION;
							handler.sendMessage(m);
						}

					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(EMPTY_ROUTEID_OR_DIRECTION);
					} finally {
						// The dialog is dismissed on every path, including exceptions, so it
						// cannot stay on screen.
						pd.dismiss();
					}
				}
			}.start();
		}
	};

	/**
	 * Same selection lookup as queryStopInfo, but it opens the arrival list at once, with no stop
	 * list attached and no network step.
	 */
	private View.OnClickListener qryBusArriveListInfo = new View.OnClickListener() {
		public void onClick(View v) {
			pd = ProgressDialog.show(v.getContext(), "處理中", "資料處理中, 請稍後");
			new Thread() {
				public void run() {
					try {
						String selRouteId = routeIdSpinner.getSelectedItem()
								.toString();
						if (!selRouteId.startsWith("方式2")) {
							selRouteId = trimRouteId(selRouteId);
							ArrayList<String> list = queryRouteNo(selRouteId.trim());
							String selRouteDirectionNm = routeDirectionSpinner
									.getSelectedItem().toString();
							Cursor cursor2 = db.selectRouteDirection(list.get(0),
									selRouteDirectionNm);
							String selRouteDirection = null;
							while (cursor2.moveToNext()) {
								selRouteDirection = cursor2.getString(cursor2
										.getColumnIndex("route_direction"));
							}
							cursor2.close();

							Intent intent = new Intent();
							intent.setClass(HomeActivity.this,
									BusArriveInfoListActivity.class);

							Bundle bundle = new Bundle();
							bundle.putString("selRouteNo", list
									.get(0));
							bundle.putString("routeDriection",
									selRouteDirection);
							bundle.putString("routeDriectionNm",
									selRouteDirectionNm);
							bundle.putString("city", list
									.get(1));
							bundle.putString("busNo", selRouteId);

							intent.putExtras(bundle);
							startActivity(intent);
						} else {
							// The shorter 300 ms pause here leaves the progress dialog up briefly
							// before the empty-selection message.
							sleep(300);
							Message m = new Message();
							m.what = EMPTY_ROUTEID_OR_DIRECTION;
							handler.sendMessage(m);
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(EMPTY_ROUTEID_OR_DIRECTION);
					} finally {
						pd.dismiss();
					}
				}
			}.start();
		}
	};

	/**
	 * Flattens every matching row into two entries, route_no then route_city. One match gives
	 * [route_no, city], and no match gives an empty list.
	 */
	private ArrayList<String> queryRouteNo(String routeId) {
		Cursor cursor = db.select(routeId);
		ArrayList<String> list = new ArrayList<String>();
		while (cursor.moveToNext()) {
			list.add(cursor.getString(cursor.getColumnIndex("route_no")));
			list.add(cursor.getString(cursor.getColumnIndex("route_city")));
		}
		cursor.close();
		return list;
	}

	/**
	 * Returns the stop names for a route and direction. Cached rows are used first; otherwise the
	 * stops are fetched with HtmlParser, cached, and returned. A fetch or parse failure returns
	 * null.
	 */
	private ArrayList<String> getStopInfo(String selRouteNo,
			String routeDirection, String city) {
		ArrayList<String> list = new ArrayList<String>();
		boolean noData = true;
		// Any cached row counts as a hit, so no request is made once a route and direction have
		// been stored.
		Cursor cursor3 = db.selectStopInfo(selRouteNo, routeDirection);
		while (cursor3.moveToNext()) {
			noData = false;
			list.add(cursor3.getString(cursor3
					.getColumnIndex("route_stop_name")));
		}
		cursor3.close();
		if (noData) {
			String queryRoute = null;
			String _NOT_SC_OK = "NOT_SC_OK";
			SQLiteDatabase conn = null;
			try {
				// 無站牌資料即發 http 請求站牌資訊
				HtmlParser hp = new HtmlParser();
				String url = "http://www.5284.com.tw/AccessibleBus/WordPlan/WordBus.aspx";
				String keyword = "BusNAME=";
				String keyword1 = "&Go_Back=" + routeDirection;
				String keyword2 = "";
				int j = 0;
				// Makes up to three attempts (j = 0, 1, 2). A NOT_SC_OK reply or an exception
				// moves on to the next try, and any other reply ends the loop through the break.
				while (j <= 2) {
					try {
						queryRoute = hp.getRouteStr(url, keyword, selRouteNo,
								keyword1, keyword2);
						if (_NOT_SC_OK.equals(queryRoute)) {
							j++;
							continue;
						}
					} catch (Exception ed) {
						j++;
						ed.printStackTrace();
						continue;
					}
					break;
				}

				if (queryRoute != null && !_NOT_SC_OK.equals(queryRoute)) {
					list = hp.getRouteStopInfo_5284(queryRoute, routeDirection);

					// Store stop infos
					conn = db.getWritableDatabase();
					// The order number is the list index, zero-padded: index 3 is stored as "03".
					for (int i = 0; i < list.size(); i++) {
						// Caching stops at the first blank name, but the returned list still holds
						// every parsed entry.
						if (list.get(i) == null || "".equals(list.get(i).trim())) {
							break;
						} else {
							db.insertStopInfo(selRouteNo, routeDirection,
									plusLen(String.valueOf(i)), list.get(i), conn);
						}
					}
				} else {
					// A null reply, or NOT_SC_OK after the last try, means no stop list; the
					// caller turns this into INTERNET_CONNECT_ERROR.
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failed parse or cache write gives no stop list either.
				list = null;
			} finally {
				try {
					conn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	/**
	 * Pads one-character strings to two: "7" becomes "07", while "12" and "123" are unchanged.
	 */
	private String plusLen(String order) {
		return (order.length() < 2) ? (ZERO + order) : order;
	}

	/**
	 * Replaces the route list with the routes the database returns for the given colour or group
	 * key. Unlike the full list, it has no placeholder entry.
	 */
	private void setRouteIdSpinner(String color) {
		List<String> routeNoList = new ArrayList<String>();
		Cursor cursor2 = db.selectColor(color);
		while (cursor2.moveToNext()) {
			routeNoList.add(cursor2.getString(cursor2
					.getColumnIndex("route_id")));
		}
		cursor2.close();

		// 設定Item
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, routeNoList);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		routeIdSpinner.setAdapter(adapter);
		// With exactly one route, that route is already selected, so the dropdown is opened only
		// when there is a choice to make.
		if (routeNoList.size() > 1) {
			routeIdSpinner.performClick();
		}
	}

	/**
	 * Voice search first restores the full route list, because the recognised text is later
	 * matched against the spinner entries.
	 */
	private View.OnClickListener speakListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.speakImg) {
				initSpinner(null, false);
				startVoiceRecognitionActivity();
			}
		}
	};

	/**
	 * Each colour button clears fromHeart and loads its colour's routes.
	 */
	private View.OnClickListener redLineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fromHeart = false;
			setRouteIdSpinner("紅");
		}
	};

	private View.OnClickListener greenLineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fromHeart = false;
			setRouteIdSpinner("綠");
		}
	};

	private View.OnClickListener blueLineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fromHeart = false;
			setRouteIdSpinner("藍");
		}
	};

	private View.OnClickListener orangeLineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fromHeart = false;
			setRouteIdSpinner("橘");
		}
	};

	private View.OnClickListener brownLineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fromHeart = false;
			setRouteIdSpinner("棕");
		}
	};

	private View.OnClickListener greyLineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fromHeart = false;
			// The first entry reloads the full list; every other entry is passed unchanged as the
			// key for selectColor.
			final String[] ListStr = new String[] { "所有路線",
					"0", "1", "2",
					"3", "4", "5",
					"6", "7", "8",
					"9", "中山",
					"信義", "內科通勤", "南軟專車",
					"博愛", "和平", "和美",
					"小", "市府線",
					"市民小巴", "幸福接駁",
					"忠孝", "懷恩專車",
					"敦化", "景美-榮總(快)",
					"松江", "水岸公車",
					"瑞芳鼻頭", "花季",
					"貓空", "重慶",
					"花季專車", "黃金福隆" };

			AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
			builder.setTitle("請選擇");
			builder.setItems(ListStr,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							if ("所有路線".equals(ListStr[i])) {
								initSpinner(null, true);
							} else {
								setRouteIdSpinner(ListStr[i]);
							}
						}
					});
			builder.setNeutralButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	/**
	 * Lists the saved favourites as "route_id (direction name)". The " (" separator is what
	 * trimRouteId and resetRouteDirectionSpinner split on.
	 */
	private View.OnClickListener heartLineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fromHeart = true;
			List<String> routeNoList = new ArrayList<String>();
			Cursor cursor = db.selectEachAlarmSetting();
			
			StringBuffer sb = new StringBuffer();
			while (cursor.moveToNext()) {
				sb.append(cursor.getString(cursor.getColumnIndex(	
						"route_id"))).append(" (")
						.append(cursor.getString(cursor.getColumnIndex(	
								"route_direction_name")))
						.append(")");
				
				routeNoList.add(sb.toString());
				// The buffer is cleared after each row, so each entry holds only its own route and
				// direction.
				sb.delete(0, sb.length());
			}
			cursor.close();

			// 設定Item
			adapter = new ArrayAdapter<String>(HomeActivity.this,
					android.R.layout.simple_spinner_item, routeNoList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			routeIdSpinner.setAdapter(adapter);
			
			// No favourites gives an empty spinner and a toast. A single favourite is selected
			// without opening the dropdown.
			if (routeNoList.size() > 1) {
				routeIdSpinner.performClick();
			} else if (routeNoList.size() <= 0) {
				Toast.makeText(
						getApplicationContext(), "尚無設定最愛公車", Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	private AdapterView.OnItemSelectedListener routeDirectionSelListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view,
				int pos, long arg3) {
			String routeIdTmp = routeIdSpinner.getSelectedItem().toString();
			routeIdTmp = trimRouteId(routeIdTmp);
			ArrayList<String> list = queryRouteNo(routeIdTmp.trim());
			String selRouteDirectionNm = parent.getSelectedItem().toString();
			Cursor cursor2 = db.selectRouteDirection(list.get(0), selRouteDirectionNm);
			String selRouteDirection = null;
			while (cursor2.moveToNext()) {
				selRouteDirection = cursor2.getString(cursor2
						.getColumnIndex("route_direction"));
			}
			cursor2.close();
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	/**
	 * Fire an intent to start the voice recognition activity.
	 */
	private void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "請說出公車路線名稱, 例如『紅31』");
		// The recogniser's answer comes back through onActivityResult with this request code.
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	/**
	 * Handle the results from the voice recognition activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The recognised phrases are offered in a dialog; cancelling or a failed recognition
		// leaves the spinner as it was.
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			// Populate the wordsList with the String values the recognition
			// engine thought it heard
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			final CharSequence[] items = new CharSequence[matches.size()];
			for (int i = 0; i < matches.size(); i++) {
				items[i] = matches.get(i);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
			builder.setTitle("請選擇語音辨識結果");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Spaces are removed so that a phrase such as "紅 31" becomes "紅31" and can
					// equal a spinner entry exactly; if nothing matches, the selection stays
					// unchanged.
					String tmp = items[item].toString().replace(" ", "");
					initSpinner(tmp, false);
				}
			});
			builder.setNeutralButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
		// Called for every request code and result, so results meant for the base class still
		// reach it.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
