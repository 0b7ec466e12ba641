/*
 * Robolectric tests that act as the Dart side of the app through the Dart helper: they save albums
 * and images, set preferences, start the worker, then fire its alarm and read the shadow
 * wallpapers. Each image is made with its own height, so the height of the wallpaper bitmap tells
 * which image the worker chose. fire is the one step that moves the worker on, and it idles the
 * main looper so the alarm's work finishes before the bitmap is read.
 */
package com.telterex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkerTest {
    /**
     * Bitmap heights that stand for the images; NONE is what height answers when no wallpaper
     * bitmap has been set.
     */
    private static final int NONE = 0, RED = 200, BLUE = 210, GREEN = 220;
    private final Dart dart = new Dart();
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final ShadowWallpaperManager wallpapers = shadowOf(WallpaperManager.getInstance(context));

    private String album(String name) throws InterruptedException {
        // The id is read from the first entry of findAllAlbums, taken to be the album just saved,
        // so saves made in a row are kept a few milliseconds apart.
        Thread.sleep(5);
        dart.run("saveAlbum", "name", name);
        return dart.json("findAllAlbums").getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
    }

    private String image(String albumId, int height) throws Exception {
        Thread.sleep(5);
        dart.run("saveImages", "albumId", albumId, "images", Collections.singletonList(Dart.pick(100, height)));
        return dart.json("findAllImages", "albumId", albumId).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
    }

    // Fires the pending alarm and answers the height of the home screen's wallpaper afterwards.
    private int fire() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return height(WallpaperManager.FLAG_SYSTEM);
    }

    // Portrait images are set at their own size, so the height tells them apart.
    private int height(int which) {
        Bitmap bitmap = wallpapers.getBitmap(which);
        return bitmap == null ? NONE : bitmap.getHeight();
    }

    @Test
    public void startAndStopShowOnTheServiceChannel() throws Exception {
        List<Object> running = new ArrayList<>();
        dart.messenger.listen("com.telterex.wallpaper/service", null, running::add);
        Dart.until(() -> !running.isEmpty());
        // Before startWorker, the latest state sent on the channel is false, meaning not running.
        assertEquals(false, running.get(running.size() - 1));

        long now = System.currentTimeMillis();
        assertEquals(true, dart.call("startWorker"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // startWorker arms an RTC alarm about 5 s out: trigger time minus now must be within 1 s
        // of 5_000 ms.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 5_000) < 1_000);
        Dart.until(() -> running.get(running.size() - 1).equals(true));
        assertEquals(true, running.get(running.size() - 1));

        assertEquals(true, dart.call("stopWorker"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        Dart.until(() -> running.get(running.size() - 1).equals(false));
        assertEquals(false, running.get(running.size() - 1));
    }

    @Test
    public void theAlarmSetsAnotherEnabledImageEachTimeAndRearms() throws Exception {
        String albumId = album("Shown");
        String red = image(albumId, RED);
        String blue = image(albumId, BLUE);
        String hidden = album("Hidden");
        image(hidden, GREEN);
        // This turns off the Hidden album, so GREEN never appears, and blue, so red is the only
        // image left to show.
        dart.run("statusAlbum", "id", hidden);
        dart.run("statusImage", "id", blue);
        dart.call("startWorker");

        assertEquals(RED, fire());
        assertEquals(RED, height(WallpaperManager.FLAG_LOCK));
        assertEquals(red, dart.json("findOnePreferences").getAsJsonObject().get("imageId").getAsString());
        assertEquals(RED, fire());

        // Calling statusImage on blue a second time turns it back on.
        dart.run("statusImage", "id", blue);
        dart.run("updateLockScreen", "lockScreen", false);
        assertEquals(BLUE, fire());
        // With lockScreen off, the lock screen keeps red while the home screen moves to blue; the
        // next fires then alternate red and blue.
        assertEquals(RED, height(WallpaperManager.FLAG_LOCK));
        assertEquals(RED, fire());
        assertEquals(BLUE, fire());

        long now = System.currentTimeMillis();
        // After a fire the next alarm is set 15 minutes out: 15 × 60_000 = 900_000 ms, within 2 s.
        assertTrue(Math.abs(alarms.peekNextScheduledAlarm().getTriggerAtMs() - now - 15 * 60_000) < 2_000);
        // Every Realm instance the worker opened must have been closed again.
        assertEquals(0, Dart.openRealms());
    }

    @Test
    public void albumOrderStepsThroughTheImagesNewestFirst() throws Exception {
        String older = album("Older");
        image(older, RED);
        String newer = album("Newer");
        image(newer, GREEN);
        image(newer, BLUE);
        // Album order shows the newer album first, its newest image first, then the older album,
        // then wraps round: BLUE, GREEN, RED, BLUE.
        dart.run("updateSelectionMode", "selectionMode", 1);
        dart.call("startWorker");

        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < 4; i++) shown.add(fire());
        assertEquals(List.of(BLUE, GREEN, RED, BLUE), shown);
    }

    @Test
    public void nothingChangesOutsideTheChosenDaysAndHours() throws Exception {
        image(album("Album"), RED);
        // Interval 2 with unit 1 must give the 120-minute rearm checked below: 2 × 60 × 60_000 =
        // 7_200_000 ms.
        dart.run("updateInterval", "interval", 2);
        dart.run("updateIntervalUnit", "intervalUnit", 1);
        dart.call("startWorker");

        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives the 0–6 position;
        // updateDay switches today off, so fire sets nothing but still rearms.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        dart.run("updateDay", "position", today);
        assertEquals(NONE, fire());
        long now = System.currentTimeMillis();
        assertTrue(Math.abs(alarms.peekNextScheduledAlarm().getTriggerAtMs() - now - 120 * 60_000) < 2_000);

        // This turns today back on, then sets a window that leaves out the current hour:
        // 23:00–23:59 before noon, 00:00–00:59 from noon on.
        dart.run("updateDay", "position", today);
        boolean morning = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12;
        dart.run("updateSchedule", "fromHour", morning ? "23:00" : "00:00", "toHour", morning ? "23:59" : "00:59");
        assertEquals(NONE, fire());

        dart.run("updateSchedule", "fromHour", "00:00", "toHour", "23:59");
        assertEquals(RED, fire());
    }
}
