/*
 * Tests the activity's wallpaper channel beyond data handling. It checks the wallpaper bitmap
 * handed to WallpaperManager, that the provider channel delivers each result exactly once by its
 * id, and that the provider and service channels both stop sending once the activity is destroyed.
 * It also checks the interstitial and SDK lifecycle lines printed to System.out, and the
 * notImplemented answer to an unknown method.
 */
package com.telterex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WallpaperActivityTest {
    private final Dart dart = new Dart();

    private String setWallpaper(String id) throws InterruptedException {
        assertEquals(true, dart.run("setWallpaper", "id", id));
        // This reads back the bitmap set for the system wallpaper through Robolectric's shadow.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication())).getBitmap(WallpaperManager.FLAG_SYSTEM);
        return wallpaper.getWidth() + "x" + wallpaper.getHeight();
    }

    @Test
    public void setWallpaperKeepsPortraitAndWidensLandscape() throws Exception {
        dart.run("saveAlbum", "name", "Album");
        String albumId = dart.json("findAllAlbums").getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
        dart.run("saveImages", "albumId", albumId, "images", Collections.singletonList(Dart.pick(200, 400)));
        Thread.sleep(5);
        dart.run("saveImages", "albumId", albumId, "images", Collections.singletonList(Dart.pick(400, 200)));
        JsonArray images = dart.json("findAllImages", "albumId", albumId).getAsJsonArray();

        // Element 0 is the newest image, the 400x200 landscape. It comes out 640x320, still at
        // 2:1, while the 200x400 portrait is set unchanged.
        assertEquals("640x320", setWallpaper(images.get(0).getAsJsonObject().get("id").getAsString()));
        assertEquals("200x400", setWallpaper(images.get(1).getAsJsonObject().get("id").getAsString()));
        assertEquals(false, dart.run("setWallpaper", "id", "unknown"));
    }

    @Test
    public void eachResultIsDeliveredOnceByItsId() throws Exception {
        Object id = dart.call("saveAlbum", "name", "Album");
        assertEquals(true, dart.await(id));
        int delivered = dart.deliveries.size();
        // The provider keeps sending further maps. The test waits for at least two more before
        // checking that the id still appears only once.
        Dart.until(() -> dart.deliveries.size() > delivered + 1);
        assertEquals(1, dart.deliveries.stream().filter(map -> map.containsKey(id)).count());

        // Once the activity is gone, neither event channel ticks on.
        List<Object> running = new ArrayList<>();
        dart.messenger.listen("com.telterex.wallpaper/service", null, running::add);
        // The activity is paused, stopped and destroyed in that order. Both counts are taken
        // afterwards, then compared again after 1.5 seconds of idle main-thread work.
        dart.controller.pause().stop().destroy();
        int sent = dart.deliveries.size() + running.size();
        Thread.sleep(1_500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, dart.deliveries.size() + running.size());
    }

    @Test
    public void theInterstitialIsShownAtSettingsAndTheSdkFollowsTheActivity() throws Exception {
        assertEquals("IronSource: interstitial shown at placement Settings\n", Dart.printed(() -> assertEquals(true, dart.call("showInterstitial"))));
        // The SDK lines must appear in the same order as the activity's pause and resume.
        assertEquals("IronSource: onPause\nIronSource: onResume\n", Dart.printed(() -> dart.controller.pause().resume()));
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        assertEquals(Dart.NOT_IMPLEMENTED, dart.call("formatDisk"));
    }
}
