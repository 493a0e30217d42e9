/*
 * Runs the functional settings screen: five spinners for the bus arrival alarm interval, the auto
 * refresh interval, the alarm mode, the notification sound and the vibration pattern. Each spinner
 * starts at a position taken from setting fields inherited from BaseActivity, and its listener
 * writes the choice to a SqliteDao column and to that field. The sound spinner acts as an action
 * menu that opens either the system ringtone picker, whose result comes back through
 * onActivityResult, or a dialog of music files read from MediaStore, which previews each tapped
 * song through one shared MediaPlayer. textView8 shows the short file name of the current sound.
 * Changing the bus alarm interval while that alarm is enabled reschedules the repeating
 * AlarmManager alarm.
 */
package idv.guillaume.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import idv.guillaume.BusAlarmService;
import idv.guillaume.R;
import idv.guillaume.dao.SqliteDao;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能性設定
 */
public class FunctionSettingActivity extends BaseActivity {
    /**
     * Created in onCreate before any listener runs; every listener and getNotificationSoundName
     * read or write settings through it.
     */
    public SqliteDao db;
    private TextView textView0, textView1, textView2, textView3, textView4,
            textView5, textView6, textView7, textView8, textView9;
    private Spinner busAlarmIntervalMinSpinner, autoRefreshIntervalMinSpinner,
            alarmModeSpinner, notificationSoundSpinner, vibrateModeSpinner;
    private ArrayAdapter<String> busAlarmIntervalAdapter,
            autoRefreshIntervalAdapter, alarmModeAdapter,
            notificationSoundAdapter, vibrateModeAdapter;
    /**
     * Each label is a number followed by "分鐘"; the listener strips that suffix and parses the
     * rest, so new entries must keep this form and their position must match the selection mapping
     * in onCreate.
     */
    private String[] busAlarmMinArr = new String[]{"2分鐘", "3分鐘", "4分鐘",
            "5分鐘", "7分鐘", "10分鐘", "15分鐘", "20分鐘", "30分鐘"};
    private String[] autoRefreshMinArr = new String[]{"1分鐘", "2分鐘", "3分鐘",
            "4分鐘", "5分鐘"};
    /**
     * Index order matches the stored alarm_mode values: index 0 is stored as -1, index 1 as 1 and
     * index 2 as 2.
     */
    private String[] alarmModeArr = new String[]{"鈴聲+震動", "鈴聲", "震動"};
    private String[] notificationSoundArr = new String[]{"請選擇",
            "Android標準鈴聲", "其它音樂"};
    /**
     * Position plus one is the stored vibrate_mode value, so "長震動" at index 1 is stored as 2.
     */
    private String[] vibrateModeArr = new String[]{"短震動", "長震動", "混合震動"};
    /**
     * The one preview player; stopMusicPlayer releases it and sets it back to null before a new
     * one is created.
     */
    private MediaPlayer mplayer;
    /**
     * Path of the last song tapped in the music dialog; the dialog's positive button stores it.
     */
    private String musicPath = null;
    private CharSequence songChoices[];// 儲存歌曲名稱的陣列
    /**
     * Holds file paths that run parallel to songsDisplayName: the same index gives a song's path
     * and its label, and musicListener relies on this.
     */
    private List<String> songsData = new ArrayList<String>();
    private List<String> songsDisplayName = new ArrayList<String>();
    /**
     * Reused for each cursor row and emptied before a row is appended, so no label carries text
     * from the previous song.
     */
    private StringBuffer songNameBuffer = null;
    private boolean allowVibrate = false;// 為了解決啟動程式時 Spinner#onItemSelected 就會執行震動的問題
    /**
     * Ties the ringtone picker launch to the check in onActivityResult.
     */
    private static final int NOTIFICATION_SOUND_REQUEST_CODE = 4321;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.functional_setting);

        // Must exist before the spinner listeners fire, because each of them writes to the
        // database.
        db = new SqliteDao(this);

        // Called before the spinners are built, since their starting positions below are read from
        // the inherited setting fields.
        initSetting();

        // 往公車到站通知的下拉選單加入要設定的時間
        busAlarmIntervalAdapter = new ArrayAdapter<String>(getBaseContext(),
                android.R.layout.simple_spinner_item, busAlarmMinArr);
        busAlarmIntervalAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        busAlarmIntervalMinSpinner = (Spinner) findViewById(R.id.busAlarmIntervalMinSpinner);
        busAlarmIntervalMinSpinner.setAdapter(busAlarmIntervalAdapter);
        // Maps the stored minutes to a spinner index, e.g. 15 goes to the else branch and gives 6
        // ("15分鐘"); a value not in the list, such as 6 or 12, leaves sel at 0, which is "2分鐘".
        int sel = 0;
        if (busAlarmIntervalMins == 2) {
            sel = 0;
        } else if (busAlarmIntervalMins < 8) {
            if (busAlarmIntervalMins == 3)
                sel = 1;
            else if (busAlarmIntervalMins == 4)
                sel = 2;
            else if (busAlarmIntervalMins == 5)
                sel = 3;
            else if (busAlarmIntervalMins == 7)
                sel = 4;
        } else {
            if (busAlarmIntervalMins == 10)
                sel = 5;
            else if (busAlarmIntervalMins == 15)
                sel = 6;
            else if (busAlarmIntervalMins == 20)
                sel = 7;
            else if (busAlarmIntervalMins == 30)
                sel = 8;
        }
        // The position is set before the listener is attached, and the bus listener compares with
        // the current value, so the spinner's first callback does not reschedule the alarm.
        busAlarmIntervalMinSpinner.setSelection(sel);
        busAlarmIntervalMinSpinner
                .setOnItemSelectedListener(busAlarmIntervalMinListener);

        autoRefreshIntervalAdapter = new ArrayAdapter<String>(getBaseContext(),
                android.R.layout.simple_spinner_item, autoRefreshMinArr);
        autoRefreshIntervalAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        autoRefreshIntervalMinSpinner = (Spinner) findViewById(R.id.autoRefreshIntervalMinSpinner);
        autoRefreshIntervalMinSpinner.setAdapter(autoRefreshIntervalAdapter);
        // Stored values 1 to 5 map to indexes 0 to 4; any other value falls back to 0 ("1分鐘").
        sel = 0;
        if (autoRefreshIntervalMins == 1) {
            sel = 0;
        } else if (autoRefreshIntervalMins == 2) {
            sel = 1;
        } else if (autoRefreshIntervalMins == 3) {
            sel = 2;
        } else if (autoRefreshIntervalMins == 4) {
            sel = 3;
        } else if (autoRefreshIntervalMins == 5) {
            sel = 4;
        }
        autoRefreshIntervalMinSpinner.setSelection(sel);
        autoRefreshIntervalMinSpinner
                .setOnItemSelectedListener(autoRefreshIntervalMinListener);

        alarmModeAdapter = new ArrayAdapter<String>(getBaseContext(),
                android.R.layout.simple_spinner_item, alarmModeArr);
        alarmModeAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        alarmModeSpinner = (Spinner) findViewById(R.id.alarmModeSpinner);
        alarmModeSpinner.setAdapter(alarmModeAdapter);
        // A stored -1 (ring and vibrate) maps to index 0; 1 and 2 are used directly as indexes.
        alarmModeSpinner.setSelection(alarmMode == -1 ? 0 : alarmMode);
        alarmModeSpinner.setOnItemSelectedListener(alarmModeListener);

        notificationSoundAdapter = new ArrayAdapter<String>(getBaseContext(),
                android.R.layout.simple_spinner_item, notificationSoundArr);
        notificationSoundAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        notificationSoundSpinner = (Spinner) findViewById(R.id.notificationSoundSpinner);
        notificationSoundSpinner.setAdapter(notificationSoundAdapter);
        // No position is set, so this spinner rests on "請選擇" at index 0, which its listener treats
        // as no action.
        notificationSoundSpinner
                .setOnItemSelectedListener(notificationSoundListener);

        vibrateModeAdapter = new ArrayAdapter<String>(getBaseContext(),
                android.R.layout.simple_spinner_item, vibrateModeArr);
        vibrateModeAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vibrateModeSpinner = (Spinner) findViewById(R.id.vibrateModeSpinner);
        vibrateModeSpinner.setAdapter(vibrateModeAdapter);
        // Turns the stored 1..3 into index 0..2; a stored 0 also selects index 0.
        vibrateModeSpinner.setSelection(vibrateMode == 0 ? 0 : vibrateMode - 1);
        vibrateModeSpinner.setOnItemSelectedListener(vibrateModeListener);

        // 取得字型
        textView0 = (TextView) findViewById(R.id.textView0);
        textView1 = (TextView) findViewById(R.id.textView1);
        textView2 = (TextView) findViewById(R.id.textView2);
        textView3 = (TextView) findViewById(R.id.textView3);
        textView4 = (TextView) findViewById(R.id.textView4);
        textView5 = (TextView) findViewById(R.id.textView5);
        textView6 = (TextView) findViewById(R.id.textView6);
        textView7 = (TextView) findViewById(R.id.textView7);
        textView8 = (TextView) findViewById(R.id.textView8);
        textView9 = (TextView) findViewById(R.id.textView9);
        // Text sizes are in pixels by screen height: 800 or more gives 24, 321 to 799 gives 16,
        // and 320 or less gives 12.
        if (displayHeight >= 800) {
            textView0.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
            textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
            textView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
            textView4.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
            textView5.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
            textView6.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
            textView7.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
            textView8.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
            textView9.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
        } else if (displayHeight > 320 && displayHeight < 800) {
            textView0.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
            textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
            textView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
            textView4.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
            textView5.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
            textView6.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
            textView7.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
            textView8.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
            textView9.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
        } else if (displayHeight <= 320) {
            textView0.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
            textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
            textView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
            textView4.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
            textView5.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
            textView6.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
            textView7.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
            textView8.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
            textView9.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);
        }
        // Passing null makes the label show the stored sound or, when none is stored, the default
        // notification sound.
        textView8.setText(getNotificationSoundName(null));
    }

    /**
     * <pre>
     * 功能:建立選擇音樂對話窗
     * </pre>
     */
    public AlertDialog getAlertDialog(String title, CharSequence songsDisplayName[]) {
        // Builds the music choice dialog from the given labels; an item's position is the index
        // into songsData that musicListener reads.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title); // 建立對話窗的標題
        // -1 starts with no item checked. Each tap plays a preview at once, and only the positive
        // button saves musicPath, once a song has been tapped.
        builder.setSingleChoiceItems(songsDisplayName, -1, musicListener);// 設定選項-1為預設值無動作
        // Stopping the preview first means no song keeps playing once the dialog is closed.
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                stopMusicPlayer();
                if (musicPath != null) {
                    Uri uri = Uri.parse(musicPath);
                    db.updateFunctionalSettingColumn("music_uri_path", uri.toString());
                }
            }
        });
        // Nothing is written to the database on this path.
        builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                stopMusicPlayer();
                // The label goes back to the stored sound, which a preview did not change.
                textView8.setText(getNotificationSoundName(null));
            }
        });
        return builder.create();
    }

    /** 選擇音樂 */
    private DialogInterface.OnClickListener musicListener = new DialogInterface.OnClickListener() {
        // 設定選項下的OnClickListener事件處理常式
        public void onClick(DialogInterface dialog, int which) {
            // which is the tapped position; it indexes songsData, which was filled in the same
            // order as the labels shown.
            String path = songsData.get(which);
            musicPath = path;
            Uri uri = Uri.parse(path);
            textView8.setText(getNotificationSoundName(uri));
            // 播放音樂
            stopMusicPlayer();
            // stopMusicPlayer above releases any earlier preview, so only one song plays at a
            // time.
            mplayer = MediaPlayer.create(getBaseContext(), uri);
            // create gives null for a song that cannot be opened; it is then not previewed.
            if (mplayer != null) mplayer.start();
        }
    };

    /** 公車到站通知的下拉選單 OnItemSelectedListener */
    private OnItemSelectedListener busAlarmIntervalMinListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int position,
                                   long id) {
            // The listener reads the spinner's selected text rather than position, so the label
            // text decides the stored value.
            String tmp = busAlarmIntervalMinSpinner.getSelectedItem().toString();
            if (tmp == null || "".equals(tmp))
                return;

            // "15分鐘" becomes "15". The alarm is rescheduled only while the bus alarm is on and the
            // value has changed.
            tmp = tmp.replaceAll("分鐘", "");
            // 如果是在公車到站鬧鐘設定中途開啟此設定畫面，並且有更動一些設定則需要重新設定鬧鐘時間
            if (BusAlarmEnabled && Integer.parseInt(tmp) != busAlarmIntervalMins) {
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                am.cancel(mAlarmSender);
                // The first alarm fires at once, then repeats every tmp minutes in milliseconds,
                // e.g. "15" gives 15 * 60 * 1000 = 900000 ms.
                long firstTime = SystemClock.elapsedRealtime();
                am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        firstTime, (long) (Double.parseDouble(tmp) * 60 * 1000),
                        mAlarmSender);
            }
            // Stored as the bare number string, then kept in the inherited field as a double.
            db.updateFunctionalSettingColumn("bus_alarm_interval", tmp);
            busAlarmIntervalMins = Double.parseDouble(tmp);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /** 自動更新時間的下拉選單 OnItemSelectedListener */
    private OnItemSelectedListener autoRefreshIntervalMinListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int position,
                                   long id) {
            String tmp = autoRefreshIntervalMinSpinner.getSelectedItem().toString();
            if (tmp == null || "".equals(tmp))
                return;

            // "3分鐘" is stored as "3" and kept as 3.0.
            tmp = tmp.replaceAll("分鐘", "");
            db.updateFunctionalSettingColumn("auto_refresh_interval", tmp);
            autoRefreshIntervalMins = Double.parseDouble(tmp);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /** 運作模式的下拉選單 OnItemSelectedListener */
    private OnItemSelectedListener alarmModeListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int position,
                                   long id) {
            String tmp = alarmModeSpinner.getSelectedItem().toString();
            if (tmp == null || "".equals(tmp))
                return;

            // Converts the label to the stored code: "鈴聲" is 1, "震動" is 2 and "鈴聲+震動" is -1, the
            // order used by setSelection in onCreate.
            if ("鈴聲".equals(tmp)) {
                tmp = "1";
            } else if ("震動".equals(tmp)) {
                tmp = "2";
            } else if ("鈴聲+震動".equals(tmp)) {
                tmp = "-1";
            }
            db.updateFunctionalSettingColumn("alarm_mode", tmp);
            alarmMode = Integer.parseInt(tmp);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /** 到站通知鈴聲的下拉選單 OnItemSelectedListener */
    private OnItemSelectedListener notificationSoundListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int position,
                                   long id) {
            // "請選擇" matches neither branch, so only the last two items start an action.
            String tmp = notificationSoundSpinner.getSelectedItem().toString();
            if (tmp != null && !"".equals(tmp)) {
                if ("Android標準鈴聲".equals(tmp)) {
                    // The current default notification sound is passed to the picker as the
                    // existing choice, so the picker can open with it marked.
                    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(
                            getBaseContext(), RingtoneManager.TYPE_NOTIFICATION);
                    Intent intent = new Intent(
                            RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                            RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                            "選擇鈴聲");
                    if (uri != null) {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                uri);
                    } else {
                        // The cast picks the Parcelable overload of putExtra, which the null
                        // argument alone would not select.
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                (Parcelable) null);
                    }
                    startActivityForResult(intent, NOTIFICATION_SOUND_REQUEST_CODE);
                } else if ("其它音樂".equals(tmp)) {
                    // Lists only entries flagged as music; columns are read below by their place
                    // in projection: 1 artist, 3 file path, 4 display name.
                    String selection = "is_music != 0";
                    String[] projection = {MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.DATA,
                            MediaStore.Audio.Media.DISPLAY_NAME,
                            MediaStore.Audio.Media.DURATION};
                    // A null cursor goes to the else branch, which shows a toast that the SD card
                    // cannot be read.
                    Cursor cursor = managedQuery(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            projection, selection, null, null);

                    // Both lists are emptied before each query so the dialog indexes line up with
                    // this query's rows.
                    songsData.clear();
                    songsDisplayName.clear();

                    if (cursor != null) {
                        if (songNameBuffer == null) {
                            songNameBuffer = new StringBuffer();
                        }
                        String temp = null;
                        String s = " - ";
                        while (cursor.moveToNext()) {
                            songNameBuffer.delete(0, songNameBuffer.length());

                            // The label is "artist - display name", or the display name alone when
                            // the artist is null.
                            temp = cursor.getString(1);
                            if (temp != null) {
                                songNameBuffer.append(temp).append(s);
                            }
                            temp = cursor.getString(4);
                            if (temp != null) {
                                songNameBuffer.append(temp);
                            }
                            // The path and the label are added in the same step, which keeps the
                            // two lists at the same index.
                            songsData.add(cursor.getString(3));// 添加音频文件路径
                            songsDisplayName.add(songNameBuffer.toString());// 添加要显示的音频文件信息
                        }

                        // Copies the labels into the array form that setSingleChoiceItems takes.
                        songChoices = new CharSequence[songsDisplayName.size()];
                        for (int i = 0; i < songsDisplayName.size(); i++) {
                            songChoices[i] = songsDisplayName.get(i);
                        }

                        AlertDialog alertDialog = getAlertDialog("選擇音樂", songChoices);
                        alertDialog.show();
                    } else {
                        Toast.makeText(getBaseContext(), "無法讀取SD卡", Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Resetting to index 0 lets the same item be chosen again later, since a spinner gives
            // no callback for a reselect of its current position.
            notificationSoundSpinner.setSelection(0);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or another request code changes nothing.
        if (requestCode == NOTIFICATION_SOUND_REQUEST_CODE
                && resultCode == Activity.RESULT_OK) {
            // A null pick, as when no sound is chosen, is not saved and the label is left as is.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                db.updateFunctionalSettingColumn("music_uri_path", uri.toString());
                textView8.setText(getNotificationSoundName(uri));
            }
        }
    }

    /**
     * Looks up the _data column for the URI and returns the file path from the first row. A null
     * cursor or an empty result makes this throw, and the caller catches it.
     */
    private String getRealPathFromURI(Uri contentUri) throws Exception {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Gives a short name for a sound URI, or for the stored sound when uri is null.
     */
    private String getNotificationSoundName(Uri uri) {
        String filename;
        // With no URI given, the stored setting is used; when that is blank, the system default
        // notification sound is used.
        if (uri == null) {
            filename = db.getFunctionalSettingColumn("music_uri_path");
            if (filename != null && !"".equals(filename.trim())) {
                uri = Uri.parse(filename);
            } else {
                uri = RingtoneManager.getActualDefaultRingtoneUri(
                        getBaseContext(), RingtoneManager.TYPE_NOTIFICATION);
            }
        } else {
            // Kept as the fallback name when the path lookup below fails.
            filename = uri.toString();
        }
        // On failure filename keeps its earlier value: the URI string or the stored setting.
        try {
            filename = getRealPathFromURI(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 為了讓名稱顯示較簡潔，做以下處理
        // With no sound stored (NULL) and no file path, the name stays null and shows as empty.
        if(filename != null && filename.indexOf("/") > -1) {
            // Keeps the text after the last "/" and before its first ".", e.g.
            // "/sdcard/music/my.song.mp3" becomes "my", and a URI string ending in "/media/12"
            // becomes "12".
            String tmp[] = filename.split("/");
            filename = tmp[tmp.length-1];
            if(filename.indexOf(".") > -1)
                filename = filename.substring(0, filename.indexOf("."));
        }
        return filename;
    }

    /** 震動模式的下拉選單 OnItemSelectedListener */
    private OnItemSelectedListener vibrateModeListener = new OnItemSelectedListener() {
        public void onItemSelected(
                AdapterView<?> parent, View v, int position, long id) {
            String tmp = vibrateModeSpinner.getSelectedItem().toString();
            if (tmp == null || "".equals(tmp))
                return;

            // Each label plays its matching pattern from BusAlarmService once (repeat -1), as a
            // preview, and maps to the stored code 1, 2 or 3.
            Vibrator myVibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
            if ("短震動".equals(tmp)) {
                if (allowVibrate)
                    myVibrator.vibrate(BusAlarmService.vibrate_short, -1);
                tmp = "1";
            } else if ("長震動".equals(tmp)) {
                if (allowVibrate)
                    myVibrator.vibrate(BusAlarmService.vibrate_long, -1);
                tmp = "2";
            } else if ("混合震動".equals(tmp)) {
                if (allowVibrate)
                    myVibrator.vibrate(BusAlarmService.vibrate_hybrid, -1);
                tmp = "3";
            }
            // Set only after the first call, so that call stores the value without vibrating and
            // every later choice also plays its preview.
            allowVibrate = true;
            db.updateFunctionalSettingColumn("vibrate_mode", tmp);
            vibrateMode = Integer.parseInt(tmp);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /** 停止放音樂 */
    private synchronized void stopMusicPlayer() {
        // Does nothing when no preview exists, so it can be called from any dialog button.
        if (null != mplayer) {
            if (mplayer.isPlaying()) {
                mplayer.stop();
            }
            // After release the player cannot be reused, so the field is cleared and the next
            // preview creates a new one.
            mplayer.release();
            mplayer = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single Back item whose id, Menu.FIRST, is handled in onOptionsItemSelected.
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.back);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true lets the menu show every time.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Back item closes this screen; each setting was already saved when it was chosen.
            case Menu.FIRST:
                finish();
                break;
        }
        return true;
    }
}
