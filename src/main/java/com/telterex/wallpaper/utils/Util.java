/*
 * Static helpers for an image-wallpaper app. They copy files, write a half-width JPEG thumbnail,
 * download an image over HTTP and save it as PNG, delete an Image's thumbnail and main file, and
 * apply an Image as the wallpaper. thumbnail and downloadImage each write a new file named by a
 * random UUID in the given directory and return its path. setWallpaper decodes the stored file,
 * sizes it and passes it to setBitmap, which chooses the wallpaper target.
 */
package com.telterex.wallpaper.utils;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.telterex.wallpaper.models.Image;
import com.telterex.wallpaper.models.Preferences;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

public class Util {

    public static void copy(String src, String dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    public static String thumbnail(String imgPath, String path, int maxWidth) throws IOException {

        Bitmap image = BitmapFactory.decodeFile(imgPath);
        Bitmap thumbnail;

        // The target width is half of maxWidth, and the height keeps the aspect ratio. For
        // example, maxWidth 1080 gives 540, and a 2160x1440 image becomes 540x360 (1440*540/2160).
        int width = maxWidth / 2;
        if (image.getWidth() > width) {
            int height = image.getHeight() * width / image.getWidth();
            thumbnail = Bitmap.createScaledBitmap(image, width, height, true);
        } else {
            thumbnail = Bitmap.createBitmap(image);
        }

        // imgPath must contain a dot, or lastIndexOf gives -1 and substring throws. The extension
        // is kept even though the bytes are always JPEG at quality 50.
        String extension = imgPath.substring(imgPath.lastIndexOf("."));
        String destination = path + "/" + UUID.randomUUID().toString() + extension;
        File file = new File(destination);

        OutputStream os = new BufferedOutputStream(
                new FileOutputStream(file));

        thumbnail.compress(Bitmap.CompressFormat.JPEG, 50, os);
        os.close();

        return destination;
    }

    public static String downloadImage(String url, String path) throws IOException {
        URL imgUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) imgUrl.openConnection();
        conn.setDoInput(true);
        conn.connect();
        InputStream in = conn.getInputStream();
        Bitmap image = BitmapFactory.decodeStream(in);
        in.close();
        conn.disconnect();

        // decodeStream returns null for bytes it cannot decode, so the download fails here before
        // any file is written.
        if (image == null) {
            throw new RuntimeException("Invalid image url");
        }

        String destination = path + "/" + UUID.randomUUID().toString() + ".png";
        File file = new File(destination);

        OutputStream os = new BufferedOutputStream(
                new FileOutputStream(file));

        // PNG is lossless, so the quality argument has no effect.
        image.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();

        return destination;
    }

    public static void deleteFiles(List<Image> images) {
        for (Image image : images) {
            deleteFiles(image);
        }
    }

    public static void deleteFiles(Image image) {
        deleteFile(image.getThumbnailPath());
        deleteFile(image.getPath());
    }

    private static void deleteFile(String path) {
        File file = new File(path);
        // The exists check lets images with a missing file pass silently. The result of delete is
        // ignored.
        if (file.exists()) {
            file.delete();
        }
    }

    public static void setWallpaper(WallpaperManager wallpaperManager, Preferences preferences, Image img) throws IOException {
        Bitmap bmp = BitmapFactory.decodeFile(img.getPath());

        // portrait images are used as they are, others are scaled to twice the display width
        if (bmp.getWidth() < bmp.getHeight()) {
            wallpaperManager.setWallpaperOffsetSteps(1, 1);
            wallpaperManager.suggestDesiredDimensions(bmp.getWidth(), bmp.getHeight());
            setBitmap(wallpaperManager, bmp, preferences);
            bmp.recycle();
        } else {
            int width = preferences.getDisplayWidth() * 2;
            // The float division keeps the ratio from truncating to zero. For example, display
            // width 1080 gives width 2160, and a 3000x2000 image gives height 2000*(2160/3000.0) =
            // 1440. Square images take this branch.
            int height = (int) (bmp.getHeight() * (width / (float) bmp.getWidth()));
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, width, height, true);
            wallpaperManager.setWallpaperOffsetSteps(1, 1);
            wallpaperManager.suggestDesiredDimensions(scaled.getWidth(), scaled.getHeight());
            setBitmap(wallpaperManager, scaled, preferences);
            scaled.recycle();
        }
    }

    private static void setBitmap(WallpaperManager wallpaperManager, Bitmap bmp, Preferences preferences) throws IOException {
        // On API 24 and later, when the lock-screen preference is off, FLAG_SYSTEM sets only the
        // home-screen wallpaper. Otherwise the one-argument call leaves the target to the platform
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !preferences.isLockScreen()) {
            wallpaperManager.setBitmap(bmp, null, true, WallpaperManager.FLAG_SYSTEM);
        } else {
            wallpaperManager.setBitmap(bmp);
        }
    }
}
