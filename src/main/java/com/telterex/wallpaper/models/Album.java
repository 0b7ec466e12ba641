/*
 * Realm row for an album of pictures: a string id, a name, a stored image count, an on/off flag, a
 * creation date and one thumbnail path. Most fields have only setters, so Java callers set them,
 * and other code reads them back.
 */
package com.telterex.wallpaper.models;

import io.realm.RealmObject;

import java.util.Date;

public class Album extends RealmObject {
    private String id;
    private String name;
    /**
     * This count is stored, not computed; the image tests expect it to follow every save and
     * delete.
     */
    private long imagesAmount;
    private boolean enabled;
    private Date date;
    /**
     * The image tests expect this to track the newest image's thumbnail and to be empty once the
     * album holds none.
     */
    private String thumbnailPath;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImagesAmount(long imagesAmount) {
        this.imagesAmount = imagesAmount;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }
}
