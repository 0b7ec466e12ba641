/*
 * Exercises the album methods on the wallpaper channel through Dart: saving, listing, renaming,
 * switching on and off, and deleting. Each call made with run() waits for its true or false result
 * on the provider channel. The tests then read the state back through findAllAlbums. Albums are
 * listed newest first, so the tests find an album by its position, and several steps check that no
 * Realm instance is left open.
 */
package com.telterex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {
    /**
     * JUnit builds a new instance for every test, so each test launches its own activity through a
     * new Dart.
     */
    private final Dart dart = new Dart();

    private JsonArray albums() {
        return dart.json("findAllAlbums").getAsJsonArray();
    }

    private String albumId(int position) {
        return albums().get(position).getAsJsonObject().get("id").getAsString();
    }

    @Test
    public void albumsAreListedNewestFirstRenamedAndSwitched() throws Exception {
        // The first assertion needs an empty table, so each test starts with no albums.
        assertEquals(0, albums().size());
        assertEquals(0, Dart.openRealms());
        assertEquals(true, dart.run("saveAlbum", "name", "Old"));
        // The sleep keeps the two creation dates apart, so the newest-first order (New at 0, Old
        // at 1) is fixed.
        Thread.sleep(5);
        assertEquals(true, dart.run("saveAlbum", "name", "New"));
        String newId = albumId(0);
        String oldId = albumId(1);
        assertEquals("New", albums().get(0).getAsJsonObject().get("name").getAsString());

        assertEquals(true, dart.run("updateAlbum", "id", oldId, "name", "Renamed"));
        assertEquals("Renamed", albums().get(1).getAsJsonObject().get("name").getAsString());
        // An id with no row gives false rather than an error.
        assertEquals(false, dart.run("updateAlbum", "id", "unknown", "name", "Lost"));

        // statusAlbum takes only an id, so it flips the flag: the old album goes from on to off,
        // and the new one is left as it was.
        assertEquals(true, dart.run("statusAlbum", "id", oldId));
        assertFalse(albums().get(1).getAsJsonObject().get("enabled").getAsBoolean());
        assertTrue(albums().get(0).getAsJsonObject().get("enabled").getAsBoolean());

        assertEquals(true, dart.run("statusAllAlbums", "enabled", false));
        assertFalse(albums().get(0).getAsJsonObject().get("enabled").getAsBoolean());

        // Only the listed id is set; the old album stays off from the statusAllAlbums call before
        // it.
        assertEquals(true, dart.run("statusSelectedAlbums", "enabled", true, "ids", Collections.singletonList(newId)));
        assertTrue(albums().get(0).getAsJsonObject().get("enabled").getAsBoolean());
        assertFalse(albums().get(1).getAsJsonObject().get("enabled").getAsBoolean());
        assertEquals(0, Dart.openRealms());
    }

    @Test
    public void deletingAlbumsDeletesTheirImagesRowsAndFiles() throws Exception {
        dart.run("saveAlbum", "name", "First");
        dart.run("saveAlbum", "name", "Second");
        String secondId = albumId(0);
        String firstId = albumId(1);
        dart.run("saveImages", "albumId", firstId, "images", Collections.singletonList(Dart.pick(300, 200)));
        dart.run("saveImages", "albumId", secondId, "images", Collections.singletonList(Dart.pick(300, 200)));
        JsonObject first = dart.json("findAllImages", "albumId", firstId).getAsJsonArray().get(0).getAsJsonObject();
        JsonObject second = dart.json("findAllImages", "albumId", secondId).getAsJsonArray().get(0).getAsJsonObject();

        // Deleting the first album takes its image rows and both of its files with it. The second
        // album's files must survive.
        assertEquals(true, dart.run("deleteSelectedAlbums", "ids", Collections.singletonList(firstId)));
        assertEquals(1, albums().size());
        assertEquals(secondId, albumId(0));
        assertEquals(0, dart.json("findAllImages", "albumId", firstId).getAsJsonArray().size());
        for (String key : Arrays.asList("path", "thumbnailPath")) {
            assertFalse(new File(first.get(key).getAsString()).exists());
            assertTrue(new File(second.get(key).getAsString()).exists());
        }

        // Deleting every album also clears the images and files left over from the step above.
        assertEquals(true, dart.run("deleteAllAlbums"));
        assertEquals(0, albums().size());
        assertEquals(0, dart.json("findAllImages", "albumId", secondId).getAsJsonArray().size());
        assertFalse(new File(second.get("path").getAsString()).exists());
    }
}
