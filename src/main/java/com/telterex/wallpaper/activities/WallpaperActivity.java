/*
 * Bridges a Flutter UI to native wallpaper storage, alarm scheduling and interstitial ads. Calls
 * on the method channel are matched by name. The three lookups reply at once with Gson JSON, and
 * the alarm and ad calls reply with a boolean. Every other listed call goes to executeAsync, which
 * replies with an id and does the repository work on an IO thread. Finished results collect in the
 * executions map, which the provider event channel drains once a second, while the service event
 * channel reports the cached alarm flag each second. configureFlutterEngine sets alarmManager and
 * alarmScheduled and registers all three channels, so no handler can run before it.
 */
package com.telterex.wallpaper.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.Intent;

import com.google.gson.Gson;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.telterex.wallpaper.models.Album;
import com.telterex.wallpaper.models.Image;
import com.telterex.wallpaper.models.Preferences;
import com.telterex.wallpaper.receivers.WallpaperReceiver;
import com.telterex.wallpaper.repositories.WallpaperRepository;
import com.telterex.wallpaper.utils.Util;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Also serves as the ad SDK's interstitial listener, so an ad requested from Dart is displayed as
 * soon as it has loaded.
 */
public class WallpaperActivity extends FlutterActivity implements InterstitialListener {
    /**
     * These names must match the channels the Dart side opens. CHANNEL carries method calls,
     * PROVIDER_CHANNEL streams async results and SERVICE_CHANNEL streams the alarm flag.
     */
    private static final String CHANNEL = "com.telterex.wallpaper/wallpaper";
    private static final String PROVIDER_CHANNEL = "com.telterex.wallpaper/provider";
    private static final String SERVICE_CHANNEL = "com.telterex.wallpaper/service";
    private static final String APP_KEY = "YOUR_IRONSOURCE_APP_KEY";
    private static final String PLACEMENT_NAME = "Settings";
    /**
     * Compared with call.method in the dispatcher; a Dart call using any name not listed here
     * receives notImplemented.
     */
    private static final String FIND_ALL_IMAGES = "findAllImages";
    private static final String UPDATE_IMAGE = "updateImage";
    private static final String SAVE_IMAGES = "saveImages";
    private static final String STATUS_IMAGE = "statusImage";
    private static final String STATUS_ALL_IMAGES = "statusAllImages";
    private static final String STATUS_SELECTED_IMAGES = "statusSelectedImages";
    private static final String DELETE_ALL_IMAGES = "deleteAllImages";
    private static final String DELETE_SELECTED_IMAGES = "deleteSelectedImages";
    private static final String DOWNLOAD_IMAGE = "downloadImage";
    private static final String FIND_ALL_ALBUMS = "findAllAlbums";
    private static final String SAVE_ALBUM = "saveAlbum";
    private static final String UPDATE_ALBUM = "updateAlbum";
    private static final String STATUS_ALBUM = "statusAlbum";
    private static final String STATUS_ALL_ALBUMS = "statusAllAlbums";
    private static final String STATUS_SELECTED_ALBUMS = "statusSelectedAlbums";
    private static final String DELETE_ALL_ALBUMS = "deleteAllAlbums";
    private static final String DELETE_SELECTED_ALBUMS = "deleteSelectedAlbums";
    private static final String FIND_ONE_PREFERENCES = "findOnePreferences";
    private static final String START_WORKER = "startWorker";
    private static final String STOP_WORKER = "stopWorker";
    private static final String UPDATE_SCHEDULE = "updateSchedule";
    private static final String UPDATE_INTERVAL = "updateInterval";
    private static final String UPDATE_INTERVAL_UNIT = "updateIntervalUnit";
    private static final String UPDATE_SELECTION_MODE = "updateSelectionMode";
    private static final String UPDATE_LOCK_SCREEN = "updateLockScreen";
    private static final String UPDATE_DAY = "updateDay";
    private static final String SET_WALLPAPER = "setWallpaper";
    private static final String SHOW_INTERSTITIAL = "showInterstitial";
    private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
    /**
     * Set in configureFlutterEngine; stopService still checks it for null before cancelling.
     */
    private AlarmManager alarmManager;
    /**
     * Cached view of whether the receiver's PendingIntent exists, refreshed after each start and
     * stop. The service channel reports this value rather than a fresh lookup, and updateInterval
     * and updateIntervalUnit read it to decide whether to restart the alarm.
     */
    private boolean alarmScheduled;
    /**
     * Kept so that onCancel and onDestroy can stop the one-second ticker.
     */
    private Disposable providerSubscription;
    private Disposable serviceSubscription;
    /**
     * Maps each id returned by executeAsync to its boolean outcome. It is written and read only on
     * the main thread, because executeAsync observes on the main thread and so do both tickers, so
     * the plain HashMap is never touched from two threads. Entries wait here until the next
     * provider tick.
     */
    private Map<String, Object> executions = new HashMap<>();

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmScheduled = isAlarmScheduled();

        // Each branch calls result.success once. The async branches reply with the id before the
        // work has run, so Dart learns the real outcome only when that id appears in a provider
        // channel event.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler((call, result) -> {
            if (call.method.equals(FIND_ALL_IMAGES)) {
                // Runs the repository query on the platform thread and puts the JSON list straight
                // into the reply.
                result.success(findAllImages(call));
            } else if (call.method.equals(SAVE_IMAGES)) {
                result.success(executeAsync(() -> saveImages(call)));
            } else if (call.method.equals(STATUS_IMAGE)) {
                result.success(executeAsync(() -> statusImage(call)));
            } else if (call.method.equals(STATUS_ALL_IMAGES)) {
                result.success(executeAsync(() -> statusAllImages(call)));
            } else if (call.method.equals(STATUS_SELECTED_IMAGES)) {
                result.success(executeAsync(() -> statusSelectedImages(call)));
            } else if (call.method.equals(DELETE_ALL_IMAGES)) {
                result.success(executeAsync(() -> deleteAllImages(call)));
            } else if (call.method.equals(DELETE_SELECTED_IMAGES)) {
                result.success(executeAsync(() -> deleteSelectedImages(call)));
            } else if (call.method.equals(DOWNLOAD_IMAGE)) {
                result.success(executeAsync(() -> downloadImage(call)));
            } else if (call.method.equals(UPDATE_IMAGE)) {
                result.success(executeAsync(() -> updateImage(call)));
            } else if (call.method.equals(FIND_ALL_ALBUMS)) {
                result.success(findAllAlbums());
            } else if (call.method.equals(SAVE_ALBUM)) {
                result.success(executeAsync(() -> saveAlbum(call)));
            } else if (call.method.equals(UPDATE_ALBUM)) {
                result.success(executeAsync(() -> updateAlbum(call)));
            } else if (call.method.equals(STATUS_ALBUM)) {
                result.success(executeAsync(() -> statusAlbum(call)));
            } else if (call.method.equals(STATUS_ALL_ALBUMS)) {
                result.success(executeAsync(() -> statusAllAlbums(call)));
            } else if (call.method.equals(STATUS_SELECTED_ALBUMS)) {
                result.success(executeAsync(() -> statusSelectedAlbums(call)));
            } else if (call.method.equals(DELETE_ALL_ALBUMS)) {
                result.success(executeAsync(this::deleteAllAlbums));
            } else if (call.method.equals(DELETE_SELECTED_ALBUMS)) {
                result.success(executeAsync(() -> deleteSelectedAlbums(call)));
            } else if (call.method.equals(FIND_ONE_PREFERENCES)) {
                result.success(findOnePreferences());
            } else if (call.method.equals(START_WORKER)) {
                // The alarm calls run directly and always reply true; Dart reads the resulting
                // alarm state from the service channel.
                result.success(startService());
            } else if (call.method.equals(STOP_WORKER)) {
                result.success(stopService());
            } else if (call.method.equals(UPDATE_INTERVAL)) {
                result.success(executeAsync(() -> updateInterval(call)));
            } else if (call.method.equals(UPDATE_INTERVAL_UNIT)) {
                result.success(executeAsync(() -> updateIntervalUnit(call)));
            } else if (call.method.equals(UPDATE_SELECTION_MODE)) {
                result.success(executeAsync(() -> updateSelectionMode(call)));
            } else if (call.method.equals(UPDATE_LOCK_SCREEN)) {
                result.success(executeAsync(() -> updateLockScreen(call)));
            } else if (call.method.equals(UPDATE_DAY)) {
                result.success(executeAsync(() -> updateDay(call)));
            } else if (call.method.equals(UPDATE_SCHEDULE)) {
                result.success(executeAsync(() -> updateSchedule(call)));
            } else if (call.method.equals(SET_WALLPAPER)) {
                result.success(executeAsync(() -> setWallpaper(call)));
            } else if (call.method.equals(SHOW_INTERSTITIAL)) {
                // Only asks the SDK to load an ad; the ad is displayed later from
                // onInterstitialAdReady.
                result.success(showInterstitial());
            } else {
                result.notImplemented();
            }
        });

        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), PROVIDER_CHANNEL).setStreamHandler(
                new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object arguments, EventChannel.EventSink events) {
                        // An initial delay of 0 makes the first tick fire at once, so a new
                        // listener receives any pending results immediately and then every second.
                        providerSubscription = Observable.interval(0, 1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(item -> sendExecutions(events));
                    }

                    @Override
                    public void onCancel(Object arguments) {
                        // The null check makes a cancel without a prior listen, or a repeated
                        // cancel, do nothing.
                        if (providerSubscription != null) {
                            providerSubscription.dispose();
                            providerSubscription = null;
                        }
                    }
                }
        );

        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), SERVICE_CHANNEL).setStreamHandler(
                new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object arguments, EventChannel.EventSink events) {
                        // Pushes the cached alarmScheduled each second, so the value reflects the
                        // last start or stop rather than a live query.
                        serviceSubscription = Observable.interval(0, 1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(item -> events.success(alarmScheduled));
                    }

                    @Override
                    public void onCancel(Object arguments) {
                        if (serviceSubscription != null) {
                            serviceSubscription.dispose();
                            serviceSubscription = null;
                        }
                    }
                }
        );

        // Initialises the ad SDK for interstitials only and routes its callbacks to this
        // activity's listener methods.
        IronSource.init(this, APP_KEY, IronSource.AD_UNIT.INTERSTITIAL);
        IronSource.setInterstitialListener(this);
    }

    private boolean isAlarmScheduled() {
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent. This therefore checks
        // only whether one with request code 0 for WallpaperReceiver exists; it does not ask
        // AlarmManager whether an alarm is pending.
        return PendingIntent.getBroadcast(this, 0, new Intent(this, WallpaperReceiver.class), PendingIntent.FLAG_NO_CREATE) != null;
    }

    private void sendExecutions(EventChannel.EventSink events) {
        // The whole map is sent and then cleared, so each id is delivered once. On ticks with
        // nothing new an empty map is still sent.
        events.success(executions);
        executions.clear();
    }

    // Runs the callable in the background; its result, or false when it throws, is delivered later through the provider channel under the returned id.
    private String executeAsync(Callable callable) {
        // A random UUID keeps the results of concurrent calls apart in the shared map.
        String id = UUID.randomUUID().toString();

        // Observing on the main thread makes the put run on the same thread as sendExecutions,
        // which is what keeps the map single-threaded.
        Observable.fromCallable(callable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> executions.put(id, result), error -> executions.put(id, false));

        return id;
    }

    private boolean saveImages(MethodCall call) {
        // Arguments are passed through by key. call.argument yields null for a missing key, and
        // the repository decides what that means. If it throws, executeAsync records false.
        return WallpaperRepository.INSTANCE.saveImages(call.argument("albumId"), call.argument("images"));
    }

    private boolean statusImage(MethodCall call) {
        return WallpaperRepository.INSTANCE.statusImage(call.argument("id"));
    }

    private boolean statusAllImages(MethodCall call) {
        return WallpaperRepository.INSTANCE.statusAllImages(call.argument("enabled"), call.argument("albumId"));
    }

    private boolean statusSelectedImages(MethodCall call) {
        return WallpaperRepository.INSTANCE.statusSelectedImages(call.argument("enabled"), call.argument("ids"));
    }

    private boolean deleteAllImages(MethodCall call) {
        return WallpaperRepository.INSTANCE.deleteAllImages(call.argument("albumId"));
    }

    private boolean deleteSelectedImages(MethodCall call) {
        return WallpaperRepository.INSTANCE.deleteSelectedImages(call.argument("ids"));
    }

    private boolean downloadImage(MethodCall call) {
        return WallpaperRepository.INSTANCE.downloadImage(call.argument("albumId"), call.argument("url"));
    }

    private boolean updateImage(MethodCall call) {
        return WallpaperRepository.INSTANCE.updateImage(call.argument("id"), call.argument("path"));
    }

    /**
     * Answered synchronously, unlike most handlers, so the JSON travels in the reply itself
     * instead of through the provider channel.
     */
    private String findAllImages(MethodCall call) {
        List<Image> images = WallpaperRepository.INSTANCE.findAllImages(call.argument("albumId"));
        return new Gson().toJson(images);
    }

    private String findAllAlbums() {
        List<Album> albums = WallpaperRepository.INSTANCE.findAllAlbums();
        return new Gson().toJson(albums);
    }

    private boolean saveAlbum(MethodCall call) {
        return WallpaperRepository.INSTANCE.saveAlbum(call.argument("name"));
    }

    private boolean updateAlbum(MethodCall call) {
        return WallpaperRepository.INSTANCE.updateAlbum(call.argument("id"), call.argument("name"));
    }

    private boolean statusAlbum(MethodCall call) {
        return WallpaperRepository.INSTANCE.statusAlbum(call.argument("id"));
    }

    private boolean statusAllAlbums(MethodCall call) {
        return WallpaperRepository.INSTANCE.statusAllAlbums(call.argument("enabled"));
    }

    private boolean statusSelectedAlbums(MethodCall call) {
        return WallpaperRepository.INSTANCE.statusSelectedAlbums(call.argument("enabled"), call.argument("ids"));
    }

    private boolean deleteAllAlbums() {
        return WallpaperRepository.INSTANCE.deleteAllAlbums();
    }

    private boolean deleteSelectedAlbums(MethodCall call) {
        return WallpaperRepository.INSTANCE.deleteSelectedAlbums(call.argument("ids"));
    }

    private String findOnePreferences() {
        Preferences preferences = WallpaperRepository.INSTANCE.findOnePreferences();
        return new Gson().toJson(preferences);
    }

    private boolean startService() {
        // Example: called at time t, the alarm is set for t plus 5000 ms of wall-clock time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 5);
        Intent intent = new Intent(this, WallpaperReceiver.class);
        // Uses the same request code 0 and the same intent as isAlarmScheduled and stopService, so
        // all three refer to one PendingIntent. FLAG_UPDATE_CURRENT reuses an existing one rather
        // than creating a second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // setExact schedules a single delivery, not a repeating alarm. The RTC type does not wake
        // a sleeping device.
        alarmManager.setExact(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
        // Refreshed by lookup, so the flag turns true once the PendingIntent above exists.
        alarmScheduled = isAlarmScheduled();
        return true;
    }

    /**
     * Stopping first clears the old PendingIntent, and startService then schedules a fresh alarm
     * five seconds out. Both results are ignored, so a restart always reports true.
     */
    private boolean restartService() {
        stopService();
        startService();
        return true;
    }

    private boolean stopService() {
        // AlarmManager.cancel removes only the alarm and leaves the PendingIntent in place.
        // Cancelling the PendingIntent as well is what makes the isAlarmScheduled check below
        // return false.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, WallpaperReceiver.class), PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null && alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
        alarmScheduled = isAlarmScheduled();
        return true;
    }

    private boolean updateInterval(MethodCall call) {
        boolean updated = WallpaperRepository.INSTANCE.updateInterval(call.argument("interval"));
        // This reads as (updated && alarmScheduled) ? restart : updated. If the value is saved and
        // an alarm is set, the alarm restarts and the result is true. If it is saved with no
        // alarm, the result is true and nothing is scheduled. If it is not saved, the result is
        // false and the alarm is left alone.
        return updated && alarmScheduled ? restartService() : updated;
    }

    private boolean updateIntervalUnit(MethodCall call) {
        boolean updated = WallpaperRepository.INSTANCE.updateIntervalUnit(call.argument("intervalUnit"));
        return updated && alarmScheduled ? restartService() : updated;
    }

    private boolean updateSelectionMode(MethodCall call) {
        // Unlike interval changes, this does not restart the alarm, so a scheduled alarm keeps its
        // current timing.
        return WallpaperRepository.INSTANCE.updateSelectionMode(call.argument("selectionMode"));
    }

    private boolean updateLockScreen(MethodCall call) {
        return WallpaperRepository.INSTANCE.updateLockScreen(call.argument("lockScreen"));
    }

    private boolean updateDay(MethodCall call) {
        return WallpaperRepository.INSTANCE.updateDay(call.argument("position"));
    }

    private boolean updateSchedule(MethodCall call) {
        // fromHour and toHour are passed on as given; no range checking is done here.
        return WallpaperRepository.INSTANCE.updateSchedule(call.argument("fromHour"), call.argument("toHour"));
    }

    private boolean setWallpaper(MethodCall call) {
        // result flips to true only after Util.setWallpaper returns. A failure in the image
        // lookup, the preferences lookup or the set step yields false here, so the error never
        // reaches executeAsync's error path.
        boolean result = false;

        try {
            Image image = WallpaperRepository.INSTANCE.findOneImage(call.argument("id"));
            Preferences preferences = WallpaperRepository.INSTANCE.findOnePreferences();
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
            Util.setWallpaper(wallpaperManager, preferences, image);
            result = true;
        } catch (Exception e) {
            // ignore
        }

        return result;
    }

    private boolean showInterstitial() {
        IronSource.loadInterstitial();
        return true;
    }

    @Override
    public void onInterstitialAdReady() {
        // Display follows straight after a successful load, under the Settings placement.
        IronSource.showInterstitial(PLACEMENT_NAME);
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError error) {
        // ignore
    }

    @Override
    public void onInterstitialAdOpened() {
        // ignore
    }

    @Override
    public void onInterstitialAdClosed() {
        // ignore
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError error) {
        // ignore
    }

    @Override
    public void onInterstitialAdClicked() {
        // ignore
    }

    @Override
    public void onInterstitialAdShowSucceeded() {
        // ignore
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards resume and pause to the ad SDK so it can follow the activity lifecycle.
        IronSource.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Dart sends no cancel when the activity goes, so both event channels stop ticking here.
        if (providerSubscription != null) providerSubscription.dispose();
        if (serviceSubscription != null) serviceSubscription.dispose();
        super.onDestroy();
    }

}
