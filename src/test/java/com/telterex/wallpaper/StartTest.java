/*
 * Runs StartExample with System.out captured and checks the printed lines. They must show the
 * provider's true result, the saved album's JSON, the paths and width that WallpaperApplication
 * stored, and the worker's start.
 */
package com.telterex.wallpaper;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startPrintsTheSavedAlbumTheSettingsAndItsResult() throws Exception {
        String text = Dart.printed(() -> new StartExample().start());
        Context context = RuntimeEnvironment.getApplication();
        // (?s) lets .* match across the printed lines; \S+ stands for the generated id.
        assertTrue(text, text.matches("(?s).*provider: \\S+ = true.*"));
        // The expected JSON has no thumbnailPath key, since a new album holds no images.
        assertTrue(text, text.matches("(?s).*findAllAlbums: \\[\\{\"id\":\"[^\"]+\",\"name\":\"Holidays\",\"imagesAmount\":0,\"enabled\":true,\"date\":\"[^\"]+\"}].*"));
        assertTrue(text, text.contains("\"internalPath\":\"" + context.getFilesDir().getAbsolutePath() + "\""));
        assertTrue(text, text.contains("\"cachePath\":\"" + context.getCacheDir().getAbsolutePath() + "\""));
        // The trailing comma ties the match to the whole number, so a longer width that starts
        // with the same digits cannot match.
        assertTrue(text, text.contains("\"displayWidth\":" + context.getResources().getDisplayMetrics().widthPixels + ","));
        assertTrue(text, text.contains("startWorker: true"));
    }
}
