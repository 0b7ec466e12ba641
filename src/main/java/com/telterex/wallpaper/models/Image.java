/*
 * Realm row for one picture in an album. It holds a string id, the path of the full-size copy, a
 * thumbnail path, an on/off flag and a date. The owning album is found by comparing albumId with
 * Album.getId(); Realm does not link the two.
 */
package com.telterex.wallpaper.models;

import io.realm.RealmObject;

import java.util.Date;

public class Image extends RealmObject {
    private String id;
    /**
     * The image tests expect this to point into the app's files directory and to keep the source
     * file's extension.
     */
    private String path;
    private String thumbnailPath;
    /**
     * This is a plain string, so nothing in this class checks that an album with this id exists.
     */
    private String albumId;
    private boolean enabled;
    private Date date;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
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
}
