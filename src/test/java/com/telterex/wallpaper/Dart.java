package com.telterex.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.telterex.wallpaper.activities.WallpaperActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.realm.Realm;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Dart side: launches WallpaperActivity as Android does, calls methods on its wallpaper
 * channel and keeps every map that its provider channel delivers.
 */
public class Dart {
    public static final String NOT_IMPLEMENTED = "notImplemented";
    public final ActivityController<WallpaperActivity> controller = Robolectric.buildActivity(WallpaperActivity.class).setup();
    public final BinaryMessenger messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    public final List<Map<?, ?>> deliveries = new ArrayList<>();

    public interface Action {
        void run() throws Exception;
    }

    public Dart() {
        messenger.listen("com.telterex.wallpaper/provider", null, event -> deliveries.add((Map<?, ?>) event));
    }

    /** Calls a method with its arguments given as key, value, ... and returns the direct answer. */
    public Object call(String method, Object... arguments) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < arguments.length; i += 2) map.put((String) arguments[i], arguments[i + 1]);
        Object[] answer = new Object[1];
        messenger.invokeMethod("com.telterex.wallpaper/wallpaper", method, map, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = NOT_IMPLEMENTED;
            }
        });
        return answer[0];
    }

    /** Calls a method that answers JSON, and parses it. */
    public JsonElement json(String method, Object... arguments) {
        return JsonParser.parseString((String) call(method, arguments));
    }

    /** Runs the main thread's posted work until the condition holds, for 10 seconds at most. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits until the provider channel has delivered the result of the call that answered id. */
    public Object await(Object id) throws InterruptedException {
        until(() -> deliveries.stream().anyMatch(map -> map.containsKey(id)));
        return deliveries.stream().filter(map -> map.containsKey(id)).findFirst().map(map -> map.get(id)).orElse(null);
    }

    /** Calls a method that answers an id, and returns the result delivered for it. */
    public Object run(String method, Object... arguments) throws InterruptedException {
        return await(call(method, arguments));
    }

    /** The Realm instances that were opened and not closed again. */
    public static int openRealms() {
        return Realm.getGlobalInstanceCount(Realm.getDefaultConfiguration());
    }

    /** What the action prints. */
    public static String printed(Action action) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /** Writes a picture, as an image picker would hand its path to Dart. */
    public static String pick(int width, int height) throws IOException {
        File file = File.createTempFile("picked", ".png");
        file.deleteOnExit();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
