/*
 * Exercises the image methods on the wallpaper channel: saving picked files, downloading from a
 * URL, replacing an image's file, switching images on and off, and deleting them. The constructor
 * creates the one album that each test works in. Results are read back through findAllImages and
 * findAllAlbums; both list newest first, so save() can return element 0 as the image it just
 * stored. Each assertion on the album also checks that the album's stored count and thumbnail keep
 * pace with its images.
 */
package com.telterex.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    private final Dart dart = new Dart();
    private final String albumId;

    /**
     * JUnit builds a new instance per test, so every test starts with exactly one fresh album.
     */
    public ImagesTest() throws InterruptedException {
        dart.run("saveAlbum", "name", "Album");
        albumId = album().get("id").getAsString();
    }

    private JsonObject album() {
        return dart.json("findAllAlbums").getAsJsonArray().get(0).getAsJsonObject();
    }

    private JsonArray images() {
        return dart.json("findAllImages", "albumId", albumId).getAsJsonArray();
    }

    private JsonObject save(int width, int height) throws Exception {
        // The pause keeps each image's date distinct, so element 0 is always the image just saved.
        Thread.sleep(5);
        assertEquals(true, dart.run("saveImages", "albumId", albumId, "images", Collections.singletonList(Dart.pick(width, height))));
        return images().get(0).getAsJsonObject();
    }

    private static boolean exists(JsonObject image, String key) {
        return new File(image.get(key).getAsString()).exists();
    }

    @Test
    public void savedImagesAreCopiedWithThumbnailsAndCounted() throws Exception {
        String picked = Dart.pick(400, 200);
        assertEquals(true, dart.run("saveImages", "albumId", albumId, "images", Collections.singletonList(picked)));
        JsonObject first = images().get(0).getAsJsonObject();
        String path = first.get("path").getAsString();
        // The copy goes into the app's files directory, keeps the .png extension and matches the
        // picked file byte for byte.
        assertTrue(path.startsWith(RuntimeEnvironment.getApplication().getFilesDir().getPath() + "/"));
        assertTrue(path.endsWith(".png"));
        assertArrayEquals(Files.readAllBytes(Paths.get(picked)), Files.readAllBytes(Paths.get(path)));
        byte[] thumbnail = Files.readAllBytes(Paths.get(first.get("thumbnailPath").getAsString()));
        assertEquals((byte) 0xFF, thumbnail[0]);
        assertEquals((byte) 0xD8, thumbnail[1]);
        Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
        // Thumbnails are 160 wide and keep the source ratio: 400x200 scales by 0.4 to 160x80.
        assertEquals(160, bitmap.getWidth());
        assertEquals(80, bitmap.getHeight());

        JsonObject second = save(100, 100);
        assertEquals(Arrays.asList(second.get("id"), first.get("id")),
                Arrays.asList(images().get(0).getAsJsonObject().get("id"), images().get(1).getAsJsonObject().get("id")));
        assertEquals(2, album().get("imagesAmount").getAsLong());
        // The album's thumbnail follows the newest image, here the second save.
        assertEquals(second.get("thumbnailPath"), album().get("thumbnailPath"));

        // A path without an extension, or an unknown album, saves nothing.
        assertEquals(false, dart.run("saveImages", "albumId", albumId, "images", Arrays.asList(Dart.pick(10, 10), "/tmp/picked")));
        assertEquals(false, dart.run("saveImages", "albumId", "unknown", "images", Collections.singletonList(Dart.pick(10, 10))));
        assertEquals(0, dart.json("findAllImages", "albumId", "unknown").getAsJsonArray().size());
        assertEquals(2, images().size());
        assertEquals(2, album().get("imagesAmount").getAsLong());
        assertEquals(0, Dart.openRealms());
    }

    @Test
    public void downloadedImagesAreSavedAndOthersRefused() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get(Dart.pick(300, 200)));
        // Port 0 lets the system choose a free port. Only /image answers with the PNG; every other
        // path answers plain text.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/image") ? png : "no image".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals(true, dart.run("downloadImage", "albumId", albumId, "url", url + "/image"));
            // The text body is not an image, so the download gives false and adds no row.
            assertEquals(false, dart.run("downloadImage", "albumId", albumId, "url", url + "/text"));
        } finally {
            server.stop(0);
        }
        assertEquals(1, images().size());
        assertEquals(1, album().get("imagesAmount").getAsLong());
        assertTrue(exists(images().get(0).getAsJsonObject(), "thumbnailPath"));
        // After the two downloads, exactly one .png file remains in the cache directory.
        File[] cached = RuntimeEnvironment.getApplication().getCacheDir().listFiles((dir, name) -> name.endsWith(".png"));
        assertEquals(1, cached.length);
        Bitmap bitmap = BitmapFactory.decodeFile(images().get(0).getAsJsonObject().get("path").getAsString());
        // The stored picture keeps its full 300-pixel width; only the thumbnail is scaled down.
        assertEquals(300, bitmap.getWidth());
        assertEquals(0, Dart.openRealms());
    }

    @Test
    public void updatedImagesSwapTheirFiles() throws Exception {
        JsonObject old = save(400, 200);
        String id = old.get("id").getAsString();

        // The update keeps the row's id but points it at a new copy. It deletes both old files.
        assertEquals(true, dart.run("updateImage", "id", id, "path", Dart.pick(200, 400)));
        JsonObject updated = images().get(0).getAsJsonObject();
        assertEquals(id, updated.get("id").getAsString());
        assertNotEquals(old.get("path"), updated.get("path"));
        assertFalse(exists(old, "path"));
        assertFalse(exists(old, "thumbnailPath"));
        // The portrait source of 200x400 gives a thumbnail of 160x320.
        assertEquals(320, BitmapFactory.decodeFile(updated.get("thumbnailPath").getAsString()).getHeight());
        assertEquals(updated.get("thumbnailPath"), album().get("thumbnailPath"));

        assertEquals(false, dart.run("updateImage", "id", "unknown", "path", Dart.pick(10, 10)));
        assertEquals(0, Dart.openRealms());
    }

    @Test
    public void imagesAreSwitchedOneAllOrSelected() throws Exception {
        String a = save(10, 10).get("id").getAsString();
        String b = save(10, 10).get("id").getAsString();

        // Image a, saved first, sits at position 1; statusImage flips only that one.
        assertEquals(true, dart.run("statusImage", "id", a));
        assertFalse(images().get(1).getAsJsonObject().get("enabled").getAsBoolean());
        assertTrue(images().get(0).getAsJsonObject().get("enabled").getAsBoolean());

        // statusAllImages is limited to the given albumId.
        assertEquals(true, dart.run("statusAllImages", "enabled", false, "albumId", albumId));
        assertFalse(images().get(0).getAsJsonObject().get("enabled").getAsBoolean());

        assertEquals(true, dart.run("statusSelectedImages", "enabled", true, "ids", Collections.singletonList(b)));
        assertTrue(images().get(0).getAsJsonObject().get("enabled").getAsBoolean());
        assertFalse(images().get(1).getAsJsonObject().get("enabled").getAsBoolean());
    }

    @Test
    public void deletedImagesLeaveTheAlbumCountedRight() throws Exception {
        JsonObject a = save(10, 10);
        JsonObject b = save(10, 10);
        JsonObject c = save(10, 10);

        // Deleting the newest image, c, makes b the newest, so the album's thumbnail falls back to
        // b's.
        assertEquals(true, dart.run("deleteSelectedImages", "ids", Collections.singletonList(c.get("id").getAsString())));
        assertFalse(exists(c, "path"));
        assertFalse(exists(c, "thumbnailPath"));
        assertEquals(2, images().size());
        assertEquals(2, album().get("imagesAmount").getAsLong());
        assertEquals(b.get("thumbnailPath"), album().get("thumbnailPath"));
        // A list holding only unknown ids deletes nothing and gives false.
        assertEquals(false, dart.run("deleteSelectedImages", "ids", Collections.singletonList("unknown")));

        assertEquals(true, dart.run("deleteAllImages", "albumId", albumId));
        assertFalse(exists(a, "path"));
        assertFalse(exists(b, "thumbnailPath"));
        assertEquals(0, images().size());
        assertEquals(0, album().get("imagesAmount").getAsLong());
        // With no images left, the album JSON has no thumbnailPath key at all.
        assertFalse(album().has("thumbnailPath"));
    }
}
