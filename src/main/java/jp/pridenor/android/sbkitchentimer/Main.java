/*
 * Runs a countdown timer screen. Key presses from the input panel arrive in OnInput, which builds
 * a digit entry, then starts or stops a countdown and schedules the alarm through AlarmManager so
 * it fires even when this screen is gone. A running countdown is held only as atTime, a target on
 * the elapsedRealtime clock. A 100 ms handler loop turns that target into the digits shown and
 * stops a ringing alarm after the configured time. Settings are copied by loadConfig into the
 * static Prefs holder, which the input, alarm and display code all read; skin, ads and the handler
 * loop start only after the first layout pass.
 */
package jp.pridenor.android.sbkitchentimer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.solvavex.android.common.SNSManager;

/**
 * Registered as the input panel's listener, so every key arrives as an integer id in OnInput.
 */
public class Main extends Activity implements InputPanel.OnInputListener {

    /**
     * Static holder for settings copied in by loadConfig; being static, its values outlive a
     * single Main instance, and onResume reads them before a new instance's loadConfig has run.
     */
    private static class Prefs {
        static String alarm_item;
        /**
         * Raw resource id of the alarm sound; after loadConfig it is not 0, because an unknown
         * name falls back to the default sound.
         */
        static int alarm_item_res;
        static boolean alarm_vibration;
        static boolean alarm_led;
        static boolean click_beep;
        static String skin_color;
        static boolean twitter_on_tweet;
        static boolean screen_always_on;
        /**
         * Seconds after the countdown target at which a ringing alarm is stopped; 0 means it is
         * not stopped automatically.
         */
        static int alarm_stop_time;
        static boolean use_preset_time;
        static boolean prealarm_enable;
    }

    private static final int DIGIT_PANEL_SENSITIVE = 100;

    /**
     * Page numbers for InputPanel.setPage; SKIN_PAGE_INPUT also equals the id of the OK/stop key,
     * which OnInput compares against.
     */
    private static final int SKIN_PAGE_NORMAL = 0;
    private static final int SKIN_PAGE_COUNT = 30;
    private static final int SKIN_PAGE_INPUT = 10;
    private static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
    private static final String ADMOB_ID_BANNER = "YOUR_ADMOB_BANNER_ID";
    private static final String ADMOB_ID_IS = "YOUR_ADMOB_INTERSTITIAL_ID";
    private static final int AD_HIDDEN_TIME = 20 * 1000;
    /**
     * With a loaded ad, every fifth call to showInterstitialAd shows it.
     */
    private static final int INTERSTITIAL_AD_COUNT = 5;

    private InputPanel inputPanel;
    private DigitPanel digitPanel;

    private SkinManager skinManager;
    private SkinManager.SkinData skinData = new SkinManager.SkinData();

    private Vibrator vibrator;
    private MediaPlayer mediaPlayerClick;

    /**
     * -1 when no countdown runs; otherwise the moment the countdown ends, in
     * SystemClock.elapsedRealtime milliseconds; onResume replaces the initial 0 with the saved
     * value or -1.
     */
    private long atTime = 0;
    /**
     * elapsedRealtime at which the handler loop stops the ringing alarm; 0 when no automatic stop
     * is pending.
     */
    private long atAlarmStopTime = 0;

    /**
     * The pre-alarm fires this long (300000 ms, 5 minutes) before the target, and only for
     * countdowns longer than that.
     */
    private static final int PREALARM_MS = 5 * 60 * 1000;

    // ハンドラタスク用定義
    private final Handler timerHandler = new Handler() {
        // Each message reschedules the next one with what 0 after 100 ms, so the loop runs until
        // stopTimerHandle removes the pending message.
        @Override
        public void handleMessage(Message msg) {
            // The display is refreshed only while counting and once a skin is loaded, since the
            // panels draw from skin data.
            if (atTime >= 0) {
                if (skinManager != null && skinManager.isLoaded()) {
                    updateDigitPanel();
                }
            }

            // アラーム停止判定
            if (atAlarmStopTime > 0 && atAlarmStopTime <= SystemClock.elapsedRealtime()) {
                // After an automatic stop the screen returns to the normal page and, if presets
                // are on, shows the last started time again.
                stopAlarm();
                inputPanel.setPage(SKIN_PAGE_NORMAL);
                loadLastTime();
            }

            sendMessageDelayed(obtainMessage(0), 100);
        }
    };

    private PowerManager.WakeLock wakeLock = null;
    /**
     * Records whether lockScreen last asked for the lock, so repeated enables do not acquire it
     * twice and disables release only what was taken.
     */
    private boolean wakeLockFlag = false;

    // BeepServiceコネクションの定義
    // -- アラームビープ音なる
    private BeepServicePre beepServicePre = null;
    /**
     * Bound in onCreate; the field is null until the binding connects and again after a
     * disconnect, so every use checks it first.
     */
    private final ServiceConnection beepServicePreConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            beepServicePre = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            beepServicePre = ((BeepServicePre.BeepServiceBinder) service).getService();
        }
    };

    private BeepServiceMain beepServiceMain = null;
    /**
     * Same pattern for the main alarm service; stopAlarm can silence the alarm only while this
     * field is set.
     */
    private final ServiceConnection beepServiceMainConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            beepServiceMain = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            beepServiceMain = ((BeepServiceMain.BeepServiceBinder) service).getService();
        }
    };

    // Firebase
    private FirebaseAnalytics firebaseAnalytics;

    // AdMob
    private AdView adView = null;
    private Boolean adHiddenMode = false;
    /**
     * Counts showInterstitialAd calls that found a loaded ad; saved in onPause and restored in
     * onResume, so the count carries across restarts.
     */
    private int interstitialAdCount = 0;
    private InterstitialAd interstitialAd;

    // Preset
    private boolean isPresetTime = false;
    /**
     * isPresetTime is true while the digits show a loaded preset, so the next key other than OK or
     * clear replaces the preset instead of extending it; isFirstInput decides whether the next
     * start is saved as the preset.
     */
    private boolean isFirstInput = true;

    // Review manager
    ReviewManager reviewManager;

    /** 起動時の処理 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With readAgain false, the defaults from the config XML are written only the first time,
        // so later launches keep the stored values.
        PreferenceManager.setDefaultValues(this, R.xml.config, false);

        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main);

        inputPanel = findViewById(R.id.input_panel);
        digitPanel = findViewById(R.id.digit_panel);
        digitPanel.setInputPanel(inputPanel);

        inputPanel.setClickable(true);

        // One player serves every key click, rewound to 0 before each start, and is released in
        // onDestroy.
        mediaPlayerClick = MediaPlayer.create(this, R.raw.click_wave);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Screen-dim wake lock that lockScreen takes and releases according to the
        // screen_always_on setting.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "wakelock");
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Alarm beep service の登録
        Intent serviceMain = new Intent(this, BeepServiceMain.class);
        // Both beep services are bound with auto-create so their instances are reachable from
        // stopAlarm and onDestroy.
        bindService(serviceMain, beepServiceMainConnection, Context.BIND_AUTO_CREATE);

        Intent servicePre = new Intent(this, BeepServicePre.class);
        bindService(servicePre, beepServicePreConnection, Context.BIND_AUTO_CREATE);

        // NotificationManager (Android 8.0 以降の NotificationChannel 設定)
        setUpChannelSetting();

        // ReviewManager
        reviewManager = ReviewManagerFactory.create(this);

        // Firebase Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The empty listener means nothing here waits for ad initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Ad requests from the listed device ids are served as test ads.
        List<String> testDeviceIds = new ArrayList<String>();
        testDeviceIds.add("YOUR_TEST_DEVICE_ID");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        // 各種ビュー更新は非同期で
        inputPanel.post(new Runnable() {
            // Posted so it runs after the first layout pass, when inputPanel has its real width
            // and height for SkinManager. Order matters: loadConfig needs skinManager to apply the
            // skin, and startTimerHandle and loadLastTime need the settings it loads.
            @Override
            public void run() {
                // タイマースキン読込
                skinManager = new SkinManager(getResources(), inputPanel.getWidth(), inputPanel.getHeight());
                // Keys reach OnInput only from here on.
                inputPanel.setOnInputListener(Main.this);

                // Admob 初期化
                LinearLayout rootLayout = findViewById(R.id.ad_layout);
                adView = new AdView(Main.this);
                adView.setAdUnitId(ADMOB_ID_BANNER);
                adView.setAdSize(AdSize.BANNER);
                rootLayout.addView(adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

                // Adモビル広告非表示設定判定
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                // 高さ 320 以下は非表示切替有効
                adHiddenMode = point.y <= 320;

                // The interstitial field is set only on a successful load, so showInterstitialAd
                // does nothing while it stays null.
                InterstitialAd.load(Main.this, ADMOB_ID_IS, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd adLoadedInterstitialAd) {
                        super.onAdLoaded(adLoadedInterstitialAd);
                        interstitialAd = adLoadedInterstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                    }
                });

                // AppLovin 初期化
                AppLovinSdk.initializeSdk(Main.this);

                // 設定読み込み
                loadConfig();

                // 各種ハンドラタスク始動
                startTimerHandle();

                loadLastTime();
            }
        });

        // 設定ボタン
        ImageButton optionButton = findViewById(R.id.option_button);
        // Request code 1 lets onActivityResult reload the settings when the settings screen
        // closes.
        optionButton.setOnClickListener(view -> startActivityForResult(new Intent(Main.this, Config.class), 1));
    }

    /** Android 8.0 以降の NotificationChannel 設定 */
    private void setUpChannelSetting() {
        // Channels exist only from Android 8.0 (API 26); the channel id is "Alarm", and its
        // user-visible name comes from a string resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannelAlarm = new NotificationChannel(
                    "Alarm", getString(R.string.alarm_notification_channel_id),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannelAlarm);
        }
    }

    @Override
    protected void onStart() {
        // Start and stop of the screen are logged as analytics events.
        super.onStart();

        // 起動時ログ
        firebaseAnalytics.logEvent("Main_Start", null);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // 終了時ログ
        firebaseAnalytics.logEvent("Main_Stop", null);
    }

    /** 解放処理 */
    @Override
    protected void onDestroy() {
        // A ringing alarm is silenced and the handler loop ended before resources are released.
        stopAlarm();

        stopTimerHandle();

        // Released only if lockScreen still records the lock as taken.
        if (wakeLockFlag) {
            wakeLock.release();
        }

        mediaPlayerClick.release();

        // Services are unbound only if they connected.
        if (beepServiceMain != null) {
            unbindService(beepServiceMainConnection);
            // stopSelf is called only when no countdown is pending (atTime is -1); during a
            // countdown the services are only unbound.
            if (atTime == -1) {
                beepServiceMain.stopSelf();
            }
        }
        if (beepServicePre != null) {
            unbindService(beepServicePreConnection);
            if (atTime == -1) {
                beepServicePre.stopSelf();
            }
        }

        skinData = null;

        adView = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The screen lock is dropped while hidden; onResume takes it again if the setting asks for
        // it.
        lockScreen(false);

        // 現在のタイマー時刻を保存
        SharedPreferences pref = getSharedPreferences("Timer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The target is on the elapsedRealtime clock, so it stays meaningful across activity
        // restarts while the device keeps running; -1 is saved when idle.
        editor.putLong("atTime", atTime);
        editor.putInt("interstitialAdCount", interstitialAdCount);
        editor.apply();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a fresh instance this uses the static Prefs value from any earlier loadConfig in the
        // process, since this instance's loadConfig runs later in the posted startup task.
        lockScreen(Prefs.screen_always_on);

        // レビュー要求の可否を判定
        countReviewConfirmation();

        // 途中タイマー時刻があれば読み出し
        SharedPreferences pref = getSharedPreferences("Timer", Context.MODE_PRIVATE);
        // The default -1 means no countdown when nothing was saved; a restored target that has
        // already passed becomes a finished count on the next updateDigitPanel.
        atTime = pref.getLong("atTime", -1);
        interstitialAdCount = pref.getInt("interstitialAdCount", 0);

        // Posted to a later pass of the main thread; each resume counts toward
        // INTERSTITIAL_AD_COUNT once an ad is loaded.
        inputPanel.post(this::showInterstitialAd);

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        // A size above LARGE is lowered to LARGE only for the superclass call, then the original
        // screenLayout is put back so other code sees the real configuration.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the settings screen; settings are reloaded whatever the result code.
        if (requestCode == 1) {
            loadConfig();
        }
    }

    private void setAlarmStopTime() {
        // Example: alarm_stop_time 30 with atTime 1000000 gives 1030000, stopping the alarm 30 s
        // after the countdown ends; an idle timer or a stop time of 0 clears it.
        if (Prefs.alarm_stop_time > 0 && atTime > 0) {
            // 設定されていればその時刻を設定
            atAlarmStopTime = atTime + Prefs.alarm_stop_time * 1000L;
        } else {
            // 停止しない
            atAlarmStopTime = 0;
        }
    }

    /**
     * OnInputListener インターフェース実装
     */
    @Override
    public boolean OnInput(InputPanel panel, int id) {
        // Ids: 0-9 digits, 10 OK/stop, 11 clear or tweet, 12-14 add 10 min, 1 min or 10 s. While
        // idle (atTime -1) the keys edit or start; while counting only 10 and 11 act.
        if (atTime == -1) {
            if (Prefs.click_beep) {
                mediaPlayerClick.seekTo(0);
                mediaPlayerClick.start();
            }

            // プリセット時間から入力されたら時間を0にクリア
            if (isPresetTime && id != SKIN_PAGE_INPUT && id != 11) {
                // The first digit key starts a fresh entry instead of extending the preset; OK and
                // clear leave the preset in place.
                digitPanel.setDigits(0);
                isPresetTime = false;
            }

            vibrator.vibrate(50);

            // Any idle key also silences an alarm that is still ringing.
            stopAlarm();

            if (id >= 0 && id < 10) {
                // 数字入力
                int digits = digitPanel.getDigits();
                // Shifts in the new digit: digits 12 with key 5 become 125; the page changes only
                // once the value is nonzero, so leading zeros keep the normal page.
                digits = digits * 10 + id;
                digitPanel.setDigits(digits);
                if (digits > 0) {
                    inputPanel.setPage(SKIN_PAGE_INPUT);
                }
            } else if (id == 12) {
                // 時間チャージ ＋10分
                long digits = digitPanel.getDigits();
                // The digits are converted to seconds, 600 s is added, and the result is converted
                // back, so the carry into higher fields comes from the time conversion rather than
                // from adding to the digits.
                long timer = digitPanel.digitToTime(digits);
                timer += 10 * 60;
                timer = digitPanel.timeToDigit(timer);
                digitPanel.setDigits((int) timer);
                inputPanel.setPage(SKIN_PAGE_INPUT);
            } else if (id == 13) {
                // 時間チャージ ＋1分
                long digits = digitPanel.getDigits();
                // Same conversion, adding 60 s.
                long timer = digitPanel.digitToTime(digits);
                timer += 1 * 60;
                timer = digitPanel.timeToDigit(timer);
                digitPanel.setDigits((int) timer);
                inputPanel.setPage(SKIN_PAGE_INPUT);
            } else if (id == 14) {
                // 時間チャージ ＋10秒
                long digits = digitPanel.getDigits();
                // Same conversion, adding 10 s.
                long timer = digitPanel.digitToTime(digits);
                timer += 10;
                timer = digitPanel.timeToDigit(timer);
                digitPanel.setDigits((int) timer);
                inputPanel.setPage(SKIN_PAGE_INPUT);
            } else if (id == SKIN_PAGE_INPUT) {
                // OKボタン タイマー起動
                long digits = digitPanel.getDigits();
                // A zero entry starts nothing and goes to the else branch below.
                if (digits != 0) {
                    // ログ送信
                    long timer = digitPanel.digitToTime(digits);
                    // The event records the device country and the duration in seconds, for
                    // example "US 180" for three minutes.
                    Bundle params = new Bundle();
                    Locale locale = getResources().getConfiguration().locale;
                    String s = locale.getCountry() + " " + timer;
                    params.putString("time", s);
                    firebaseAnalytics.logEvent("Timer_Start", params);

                    // Only the first start after launch or after a preset load is saved as
                    // lastTime, the seconds that loadLastTime restores.
                    if (isFirstInput) {
                        SharedPreferences pref = getSharedPreferences("Timer", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putLong("lastTime", timer);
                        editor.apply();
                        isFirstInput = false;
                    }

                    // Example: 180 s entered at elapsedRealtime 5000000 gives atTime 5180000.
                    atTime = SystemClock.elapsedRealtime() + timer * 1000;

                    // Must follow the atTime update so the stop time is measured from the new
                    // target.
                    setAlarmStopTime();

                    // Removes alarms left from an earlier start so only one set is pending.
                    cancelAlarmIntent();

                    int pendingFlag;
                    // FLAG_IMMUTABLE exists from API 23; FLAG_UPDATE_CURRENT keeps one
                    // PendingIntent per request code and refreshes its extras.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT |PendingIntent.FLAG_IMMUTABLE;
                    } else {
                        pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT ;
                    }

                    // アラームを設定
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                    // Request code 0 brings this activity up at the target; the exact, wake-up,
                    // while-idle variant is used where available so Doze does not delay it.
                    Intent intentMain = new Intent(this, Main.class);
                    PendingIntent pendingIntentMain = PendingIntent.getActivity(this, 0, intentMain, pendingFlag);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, atTime, pendingIntentMain);
                    } else {
                        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, atTime, pendingIntentMain);
                    }

                    // Request code 1 hands the sound, vibration and LED settings to the main beep
                    // service at the same moment.
                    Intent intent = new Intent(this, BeepServiceMain.class);
                    intent.putExtra("alarm_sound", Prefs.alarm_item_res);
                    intent.putExtra("alarm_vibration", Prefs.alarm_vibration);
                    intent.putExtra("alarm_led", Prefs.alarm_led);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On Android 8.0 and later a foreground service runs during the countdown.
                        // stopAlarm and the stop key stop it.
                        Intent serviceIntent = new Intent(this, ForegroundService.class);
                        startForegroundService(serviceIntent);
                    }
                    PendingIntent pendingIntent = PendingIntent.getService(this, 1, intent, pendingFlag);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, atTime, pendingIntent);
                    } else {
                        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, atTime, pendingIntent);
                    }

                    // プリアラームの設定
                    if (Prefs.prealarm_enable && timer * 1000 > PREALARM_MS) {
                        Intent intentPre = new Intent(this, BeepServicePre.class);
                        // FLAG_CANCEL_CURRENT replaces any earlier pre-alarm PendingIntent.
                        PendingIntent pendingIntentPre = PendingIntent.getService(this, 2, intentPre, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, atTime - PREALARM_MS, pendingIntentPre);
                        } else {
                            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, atTime - PREALARM_MS, pendingIntentPre);
                        }
                    }

                    inputPanel.setPage(SKIN_PAGE_COUNT);
                } else {
                    // OK on an empty entry returns to the normal screen, restores the preset and
                    // may ask for a review.
                    inputPanel.setPage(SKIN_PAGE_NORMAL);
                    loadLastTime();

                    // レビュー評価確認
                    confirmReview();
                }
            } else if (id == 11) {
                // Clear
                inputPanel.setPage(SKIN_PAGE_NORMAL);
                long digits = digitPanel.getDigits();
                // With nothing entered, the clear key opens the tweet dialog instead.
                if (digits == 0) {
                    // Twitter 投稿
                    tweet();
                } else {
                    // 入力桁クリア
                    digitPanel.setDigits(0);
                }
            }
        } else {
            // While counting, key 10 stops the countdown but keeps the remaining digits shown.
            if (id == SKIN_PAGE_INPUT) {
                // クリック音再生
                if (Prefs.click_beep) {
                    mediaPlayerClick.seekTo(0);
                    mediaPlayerClick.start();
                }

                vibrator.vibrate(50);

                // Stop
                atTime = -1;
                cancelAlarmIntent();
                stopService(new Intent(this, ForegroundService.class));
                long digits = digitPanel.getDigits();
                // Remaining digits of 0 return to the normal page; otherwise the input page lets
                // OK start again from the time left, and the stop counts toward the interstitial.
                if (digits == 0) {
                    inputPanel.setPage(SKIN_PAGE_NORMAL);
                } else {
                    showInterstitialAd();
                    inputPanel.setPage(SKIN_PAGE_INPUT);
                }

            } else if (id == 11) {
                // Tweet
                tweet();
            }
        }
        // The key is always reported as handled, even an id that matches no branch.
        return true;
    }

    /** アラームキャンセル */
    private void cancelAlarmIntent() {
        // Rebuilds PendingIntents that match those set at start: same target classes with request
        // codes 0, 1 and 2. Extras take no part in matching, so the plain BeepServiceMain intent
        // still cancels the one that carried settings.
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        int pendingFlag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlag = PendingIntent.FLAG_IMMUTABLE;
        } else {
            pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        Intent intentMain = new Intent(this, Main.class);
        PendingIntent pendingIntentMain = PendingIntent.getActivity(this, 0, intentMain, pendingFlag);
        alarmManager.cancel(pendingIntentMain);

        Intent intent = new Intent(this, BeepServiceMain.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 1, intent, pendingFlag);
        alarmManager.cancel(pendingIntent);

        Intent intentPre = new Intent(this, BeepServicePre.class);
        PendingIntent pendingIntentPre = PendingIntent.getService(this, 2, intentPre, pendingFlag);
        alarmManager.cancel(pendingIntentPre);
    }

    // タイマー表示更新
    private void updateDigitPanel() {
        if (atTime >= 0) {
            // タイマーカウント
            long dt = atTime - SystemClock.elapsedRealtime();
            // Zero or less means the target has passed, which also covers a target restored after
            // a pause that has since expired.
            if (!(dt > 0)) {
                // カウント終了
                if (Prefs.twitter_on_tweet && atTime != -1) {
                    tweet();
                }
                atTime = -1;
                digitPanel.setDigits(0);
            } else {
                // Whole seconds plus one, so the display rounds up: 2500 ms left shows 3 s, and 1
                // ms shows 1, so 0 appears only at the end.
                dt /= 1000;
                dt++;
                // Converts remaining seconds to the panel's digit form.
                long digit = digitPanel.timeToDigit(dt);
                digitPanel.setDigits((int) digit);
            }
        }
    }

    /** twitter 投稿 */
    private void tweet() {
        // Text is posted through SNSManager only when the field is not empty; tapping the field
        // also silences a ringing alarm.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        edittext.setHint(R.string.dialog_tweet_hint);
        edittext.setOnClickListener(view -> stopAlarm());
        edittext.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The height is given in pixels.
        edittext.setHeight(96);
        edittext.setMaxLines(2);
        edittext.setGravity(Gravity.TOP);
        alert.setTitle(R.string.dialog_title_tweet);
        alert.setPositiveButton(R.string.label_ok, (dialog, whichButton) -> {
            final String s = edittext.getText().toString();
            if (!s.equals("")) {
                SNSManager.tweet(Main.this, s);
                firebaseAnalytics.logEvent("Tweet", null);
            }
        });
        alert.setNegativeButton(R.string.label_cancel, null);
        alert.setView(edittext);
        alert.show();
    }

    private void startTimerHandle() {
        // Call once: each handled message posts the next, so a second call would start a second
        // loop.
        timerHandler.sendMessage(timerHandler.obtainMessage(0));
    }

    private void stopTimerHandle() {
        // Removing the pending what-0 message ends the loop, because ticks are created only by the
        // previous tick.
        timerHandler.removeMessages(0);
    }

    /** スキン読込 (読込失敗時は white) */
    private void setSkin(String skin) {
        // A skin that fails to load falls back to "white"; if that fails too, the panels keep
        // their previous skin data.
        if (!skinManager.loadSkin(skinData, skin)) {
            skinManager.loadSkin(skinData, "white");
        }
        if (skinManager.isLoaded()) {
            digitPanel.setSkinData(skinData);
            inputPanel.setSkinData(skinData);
            // The skin also fixes the screen orientation.
            setRequestedOrientation(skinData.orientation);
        }
    }

    /** 設定反映 */
    private void loadConfig() {
        // Runs at startup and when the settings screen returns; besides filling Prefs, it
        // re-applies the skin, the screen lock and the alarm stop time.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Prefs.alarm_item = sp.getString("alarm_item", "");
        Prefs.alarm_vibration = sp.getBoolean("alarm_vibration", false);
        // The LED is switched on here rather than read from the preferences.
        Prefs.alarm_led = true;
        Prefs.click_beep = sp.getBoolean("click_beep", false);
        Prefs.prealarm_enable = sp.getBoolean("prealarm_enable", false);
        Prefs.skin_color = sp.getString("skin_color", "");
        Prefs.screen_always_on = sp.getBoolean("screen_always_on", false);

        setSkin(Prefs.skin_color);

        // The raw resources are the app's, so they are looked up under its package name.
        // getIdentifier returns 0 when no raw resource has that name. The default sound is then
        // used and written back to the setting.
        int id = getResources().getIdentifier(Prefs.alarm_item, "raw", getPackageName());
        Prefs.alarm_item_res = id;
        if (id == 0) {
            id = R.raw.alarm_000_midi;
            Prefs.alarm_item_res = id;
            final SharedPreferences.Editor editor = sp.edit();
            editor.putString("alarm_item", "alarm_000_midi");
            editor.apply();
        }
        lockScreen(Prefs.screen_always_on);

        Prefs.twitter_on_tweet = sp.getBoolean("twitter_on_tweet", false);
        // The stop time is stored as a string; a value that is not an integer makes parseInt
        // throw.
        Prefs.alarm_stop_time = Integer.parseInt(sp.getString("alarm_stop_time", "0"));

        Prefs.use_preset_time = sp.getBoolean("use_preset_time", false);

        // Recomputed so a change made during a countdown applies to that countdown.
        setAlarmStopTime();
    }

    // アラームを止める
    private void stopAlarm() {
        // The main beep service can be silenced only while bound, and only then is a pending
        // automatic stop cleared; the foreground service is stopped either way.
        if (beepServiceMain != null) {
            beepServiceMain.stopAlarm();
            atAlarmStopTime = 0;
        }
        Intent intent = new Intent(this, ForegroundService.class);
        stopService(intent);
    }

    /** ロック制御 */
    private void lockScreen(boolean ena) {
        if (ena) {
            if (!wakeLockFlag) {
                // Taken with a 10-minute timeout, so the lock lapses after that even though the
                // flag stays set.
                wakeLock.acquire(10 * 60 * 1000L);
            }
            wakeLockFlag = true;
        } else {
            // The lock's timeout may have released it already.
            if (wakeLockFlag && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLockFlag = false;
        }
    }

    /** Interstitial Ad 表示ロジックと、表示回数更新 */
    private void showInterstitialAd() {
        // The counter moves only while an ad is loaded; for example, 4 becomes 5, reaches
        // INTERSTITIAL_AD_COUNT, resets to 0, and the ad is shown.
        if (interstitialAd != null) {
            interstitialAdCount++;
            Log.e( "debug", "icnt: " + interstitialAdCount );
            if (interstitialAdCount >= INTERSTITIAL_AD_COUNT) {
                interstitialAdCount = 0;
                interstitialAd.show(this);
            }
        }
    }

    private void loadLastTime() {
        // With presets on, shows the duration saved at the last first start, or 0 when none was
        // saved; isPresetTime lets the next digit key replace it, and isFirstInput lets the next
        // start become the new preset.
        if (Prefs.use_preset_time) {
            SharedPreferences pref = getSharedPreferences("Timer", Context.MODE_PRIVATE);
            long timer = pref.getLong("lastTime", 0);
            timer = digitPanel.timeToDigit(timer);
            digitPanel.setDigits((int) timer);
            isPresetTime = true;
            isFirstInput = true;
        }
    }

    /**
     * A review is requested only after more than 10 resumes and more than 10 days (864000 s) since
     * the first recorded resume.
     */
    private static final int REVIEW_CONFIRM_STARTUP_COUNT = 10;
    private static final int REVIEW_CONFIRM_STARTUP_TIME = 10 * 24 * 60 * 60; // 10 day in sec

    private void countReviewConfirmation() {
        // 起動回数と初回起動時刻を記録
        SharedPreferences reviewPref = getSharedPreferences("Review", Context.MODE_PRIVATE);
        // The first call stores the current time in seconds; later calls keep that value, so
        // startupTime marks the first resume while the count grows by one on each onResume.
        long startupTime = reviewPref.getLong("startupTime", System.currentTimeMillis() / 1000);
        int startupCount = reviewPref.getInt("startupCount", 0);
        startupCount++;

        SharedPreferences.Editor editor = reviewPref.edit();
        editor.putInt("startupCount", startupCount);
        editor.putLong("startupTime", startupTime);
        editor.apply();
    }

    /**
     * Called when OK is pressed on an empty entry; for example, 11 resumes and 864001 seconds
     * since the first resume pass both checks.
     */
    private void confirmReview() {
        SharedPreferences reviewPref = getSharedPreferences("Review", Context.MODE_PRIVATE);
        boolean isReviewed = reviewPref.getBoolean("isReviewed", false);

        if (isReviewed) {
            return;
        }

        long startupTime = reviewPref.getLong("startupTime", System.currentTimeMillis() / 1000);
        int startupCount = reviewPref.getInt("startupCount", 0);

        long curTime = System.currentTimeMillis() / 1000;

        if (curTime - startupTime > REVIEW_CONFIRM_STARTUP_TIME
                && startupCount > REVIEW_CONFIRM_STARTUP_COUNT) {
            // 使用期間と回数の条件を満たしていればレビュー要求

            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
                    // Marked as reviewed once the flow completes, whether or not a review was
                    // left, so later calls return early; a failed request is not marked and is
                    // tried again next time.
                    flow.addOnCompleteListener(task2 -> reviewPref.edit().putBoolean("isReviewed", true).apply());
                }
            });
        }
    }
}
