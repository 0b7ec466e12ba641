/*
 * Changes the wallpaper each time its alarm fires and then sets the next alarm, so the alarms form
 * a chain that repeats itself. A change happens only on an enabled weekday and inside the stored
 * from/to time window. The image is picked by a stored index that WallpaperRepository advances on
 * every read. The id of the last wallpaper set is saved so that the next run can avoid setting it
 * again.
 */
package com.telterex.wallpaper.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telterex.wallpaper.models.Image;
import com.telterex.wallpaper.models.Preferences;
import com.telterex.wallpaper.utils.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static com.telterex.wallpaper.repositories.WallpaperRepository.INSTANCE;

public class WallpaperReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The change comes first and catches its own exceptions, so the next alarm is still set
        // when the change is skipped or fails.
        changeWallpaper(context);
        scheduleAlarm(context);
    }

    /**
     * Arms a one-shot alarm that delivers this receiver again after the stored number of minutes.
     */
    private void scheduleAlarm(Context context) {
        Preferences preferences = INSTANCE.findOnePreferences();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MINUTE, preferences.getMinutes());

        Intent intentAlarm = new Intent(context, WallpaperReceiver.class);
        // The request code is 0 and the intent is always the same, so this PendingIntent matches
        // any earlier one, and setting the alarm replaces the pending alarm rather than adding a
        // second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        // With RTC (not RTC_WAKEUP), an alarm that falls due while the device sleeps is delivered
        // when the device next wakes.
        manager.setExact(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }

    private void changeWallpaper(Context context) {
        Preferences preferences = INSTANCE.findOnePreferences();
        if (!canExecuteWallpaperChange(preferences))
            return;
        try {
            List<Image> images;
            // Mode 0 uses a list that is shuffled on each call; any other mode uses a fixed order,
            // album by album, newest first.
            if (preferences.getSelectionMode() == 0) images = INSTANCE.findAllEnabledImages();
            else images = INSTANCE.findAllEnabledImagesByAlbum();
            if (images.isEmpty()) return;

            // findIndex returns the stored value and stores value+1. Example with 3 images and
            // stored 3: 3 is returned, 3 >= 3, so the index is reset and images[0] is used.
            int index = INSTANCE.findIndex();
            if (index >= images.size()) index = INSTANCE.resetIndex();
            Image image = images.get(index);
            if (image == null) return;

            // Avoid setting the same wallpaper twice in a row
            if (image.getId().equals(preferences.getImageId())) {
                // When images[index] was the last wallpaper set, it is removed and the image that
                // shifts into that slot is used. With only one image, that image is set again.
                if (images.size() > 1) images.remove(image);
                if (index >= images.size()) index = INSTANCE.resetIndex();
                image = images.get(index);
            }

            INSTANCE.updateImageId(image.getId());

            WallpaperManager manager = WallpaperManager.getInstance(context);
            Util.setWallpaper(manager, preferences, image);

            // After the last slot is used, the stored index goes back to 0. Example with 3 images:
            // index 2 leads to a reset.
            if (index == images.size() - 1) INSTANCE.resetIndex();
        } catch (Exception e) {
            Log.e("AlarmReceiver", "changeWallpaper", e);
        }
    }

    private boolean canExecuteWallpaperChange(Preferences preferences) {
        return isValidDay(preferences) && isValidSchedule(preferences);
    }

    private boolean isValidDay(Preferences preferences) {
        // DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, so each real day reaches a case.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        switch (day) {
            case Calendar.SUNDAY:
                return preferences.isSunday();
            case Calendar.MONDAY:
                return preferences.isMonday();
            case Calendar.TUESDAY:
                return preferences.isTuesday();
            case Calendar.WEDNESDAY:
                return preferences.isWednesday();
            case Calendar.THURSDAY:
                return preferences.isThursday();
            case Calendar.FRIDAY:
                return preferences.isFriday();
            case Calendar.SATURDAY:
                return preferences.isSaturday();
        }
        return false;
    }

    /**
     * Both bounds are "H:mm" strings placed on today's date with seconds set to 0. The
     * milliseconds keep the current value. The check is inclusive at both ends. A string without a
     * colon throws here, and the caller makes this check outside its try block.
     */
    private boolean isValidSchedule(Preferences preferences) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(preferences.getFromHour().split(":")[0]));
        calendar.set(Calendar.MINUTE, Integer.valueOf(preferences.getFromHour().split(":")[1]));
        calendar.set(Calendar.SECOND, 0);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.set(Calendar.HOUR_OF_DAY, Integer.valueOf(preferences.getToHour().split(":")[0]));
        calendar2.set(Calendar.MINUTE, Integer.valueOf(preferences.getToHour().split(":")[1]));
        calendar2.set(Calendar.SECOND, 0);

        Date date = new Date();
        return (date.compareTo(calendar.getTime()) >= 0) && (date.compareTo(calendar2.getTime()) <= 0);
    }

}
