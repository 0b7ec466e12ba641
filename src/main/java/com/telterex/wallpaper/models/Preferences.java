/*
 * Realm row holding the app's settings. It stores storage paths, the screen width, the change
 * interval with its unit, a selection mode, the lock-screen flag, one flag per weekday, a daily
 * time window, an index and an image id. WallpaperApplication creates the single row on first
 * start. getMinutes is the one member that derives a value: it folds the interval and its unit
 * into minutes.
 */
package com.telterex.wallpaper.models;

import io.realm.RealmObject;

/**
 * The single settings row. intervalUnit 0 counts the interval in minutes, 1 in hours, 2 in days;
 * fromHour and toHour are "HH:mm".
 */
public class Preferences extends RealmObject {
    private String internalPath;
    private String cachePath;
    /**
     * This is set from the display's pixel width when the row is first stored.
     */
    private int displayWidth;
    private int interval;
    private int intervalUnit;
    private int selectionMode;
    private boolean lockScreen;
    /**
     * Sunday comes first here; in SettingsTest, updateDay position 0 turns off this flag and
     * position 6 turns off saturday.
     */
    private boolean sunday;
    private boolean monday;
    private boolean tuesday;
    private boolean wednesday;
    private boolean thursday;
    private boolean friday;
    private boolean saturday;
    private String fromHour;
    private String toHour;
    private int index;
    private String imageId;

    // The alarm's interval in minutes.
    public int getMinutes() {
        // For example, interval 30 with unit 2 gives 30 * 60 * 24 = 43200 minutes. Unit 1 with the
        // same interval gives 1800. Any unit other than 1 or 2 falls through to default and
        // returns the interval unchanged. The product is an int, so for unit 2 an interval above
        // 1491308 passes Integer.MAX_VALUE and wraps.
        switch (intervalUnit) {
            case 1:
                return interval * 60;
            case 2:
                return interval * 60 * 24;
            default:
                return interval;
        }
    }

    public String getInternalPath() {
        return internalPath;
    }

    public void setInternalPath(String internalPath) {
        this.internalPath = internalPath;
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setIntervalUnit(int intervalUnit) {
        this.intervalUnit = intervalUnit;
    }

    public int getSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
    }

    public boolean isLockScreen() {
        return lockScreen;
    }

    public void setLockScreen(boolean lockScreen) {
        this.lockScreen = lockScreen;
    }

    public boolean isSunday() {
        return sunday;
    }

    public void setSunday(boolean sunday) {
        this.sunday = sunday;
    }

    public boolean isMonday() {
        return monday;
    }

    public void setMonday(boolean monday) {
        this.monday = monday;
    }

    public boolean isTuesday() {
        return tuesday;
    }

    public void setTuesday(boolean tuesday) {
        this.tuesday = tuesday;
    }

    public boolean isWednesday() {
        return wednesday;
    }

    public void setWednesday(boolean wednesday) {
        this.wednesday = wednesday;
    }

    public boolean isThursday() {
        return thursday;
    }

    public void setThursday(boolean thursday) {
        this.thursday = thursday;
    }

    public boolean isFriday() {
        return friday;
    }

    public void setFriday(boolean friday) {
        this.friday = friday;
    }

    public boolean isSaturday() {
        return saturday;
    }

    public void setSaturday(boolean saturday) {
        this.saturday = saturday;
    }

    public String getFromHour() {
        return fromHour;
    }

    public void setFromHour(String fromHour) {
        this.fromHour = fromHour;
    }

    public String getToHour() {
        return toHour;
    }

    public void setToHour(String toHour) {
        this.toHour = toHour;
    }

    /**
     * WallpaperApplication starts this at 0; this class gives it no further meaning.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }
}
