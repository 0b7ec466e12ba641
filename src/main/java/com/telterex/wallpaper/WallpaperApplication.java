/*
 * Seeds the Realm database with one settings row the first time the app starts. Realm is
 * initialised with the application context, and a default instance is opened only for the length
 * of one transaction. Inside it, an existing row ends the work; otherwise a row is built with the
 * app's files and cache paths, the screen width and default schedule values, and copied in.
 */
package com.telterex.wallpaper;

import android.app.Application;

import com.telterex.wallpaper.models.Preferences;

import io.realm.Realm;

public class WallpaperApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Realm.getDefaultInstance below needs this call to have run first.
        Realm.init(this);

        // Every repository call reads the single settings row, so it is stored on the first start.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                // Restarts find the row and return here, so the table never holds more than this
                // one row.
                if (r.where(Preferences.class).findFirst() != null) return;
                Preferences preferences = new Preferences();
                preferences.setInternalPath(getFilesDir().getAbsolutePath());
                preferences.setCachePath(getCacheDir().getAbsolutePath());
                preferences.setDisplayWidth(getResources().getDisplayMetrics().widthPixels);
                // With unit 0, getMinutes turns these values into an interval of 15 minutes.
                preferences.setInterval(15);
                preferences.setIntervalUnit(0);
                preferences.setSelectionMode(0);
                preferences.setLockScreen(true);
                preferences.setSunday(true);
                preferences.setMonday(true);
                preferences.setTuesday(true);
                preferences.setWednesday(true);
                preferences.setThursday(true);
                preferences.setFriday(true);
                preferences.setSaturday(true);
                // The window from 00:00 to 23:59, with all seven days on, covers the whole week.
                preferences.setFromHour("00:00");
                preferences.setToHour("23:59");
                preferences.setIndex(0);
                r.copyToRealm(preferences);
            });
        }
    }
}
