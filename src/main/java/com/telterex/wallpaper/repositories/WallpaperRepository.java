/*
 * Reads and writes albums, images and the single settings record in the default Realm. Each method
 * opens its own Realm and closes it before returning. Reads hand back detached copies that stay
 * usable after the Realm closes. Writes run inside executeTransaction. Images are stored as files
 * copied into the internal path under random UUID names, each with a thumbnail. Each album keeps a
 * cached image count and the thumbnail of its newest image, and these are recomputed after image
 * changes. The settings row also holds the rotation index and the last image id, which the
 * wallpaper receiver reads and advances.
 */
package com.telterex.wallpaper.repositories;

import com.telterex.wallpaper.models.Album;
import com.telterex.wallpaper.models.Image;
import com.telterex.wallpaper.models.Preferences;
import com.telterex.wallpaper.utils.Util;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class WallpaperRepository {

    /**
     * Shared instance with no fields of its own; all state lives in Realm.
     */
    public static final WallpaperRepository INSTANCE = new WallpaperRepository();

    /**
     * Returns one album's images, newest first. copyFromRealm detaches them, because managed
     * results become unreadable once the Realm closes at the end of the try.
     */
    public List<Image> findAllImages(String albumId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults<Image> results = realm.where(Image.class)
                    .equalTo("albumId", albumId)
                    .sort("date", Sort.DESCENDING)
                    .findAll();
            return realm.copyFromRealm(results);
        }
    }

    public List<Album> findAllAlbums() {
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults<Album> results = realm.where(Album.class)
                    .sort("date", Sort.DESCENDING)
                    .findAll();
            return realm.copyFromRealm(results);
        }
    }

    /**
     * Copies every source file and builds its record before a single transaction inserts them all
     * and refreshes the album. Any exception makes the method return false with no rows inserted.
     * Files copied before the failure are not removed here.
     */
    public boolean saveImages(String albumId, List<String> paths) {
        boolean ret = true;

        try (Realm realm = Realm.getDefaultInstance()) {
            Preferences preferences = realm.where(Preferences.class).findFirst();

            List<Image> images = new ArrayList<>();
            for (String path : paths) {
                // The extension keeps its dot, so "/x/photo.jpg" gives ".jpg". A path with no dot
                // gives substring(-1), which throws, and the method returns false.
                String extension = path.substring(path.lastIndexOf("."));
                String newPath = preferences.getInternalPath() + "/" + UUID.randomUUID().toString() + extension;
                Util.copy(path, newPath);

                String thumbnail = Util.thumbnail(newPath, preferences.getInternalPath(), preferences.getDisplayWidth());

                Image image = new Image();
                // The record id is a second UUID, separate from the one in the file name.
                image.setId(UUID.randomUUID().toString());
                image.setPath(newPath);
                image.setThumbnailPath(thumbnail);
                image.setAlbumId(albumId);
                image.setEnabled(true);
                image.setDate(new Date());

                images.add(image);
            }

            // The album is refreshed in the same transaction, so its count and thumbnail include
            // the new rows.
            realm.executeTransaction(r -> {
                r.copyToRealm(images);
                update(albumId, r);
            });

        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    // Refreshes the album's image count and thumbnail (newest image)
    private void update(String albumId, Realm r) {
        Album album = r.where(Album.class)
                .equalTo("id", albumId)
                .findFirst();
        // This sets fields on a managed Album, so it must run inside a write transaction. An
        // unknown albumId gives a null album and throws, which rolls the caller's transaction
        // back.
        album.setImagesAmount(r.where(Image.class).equalTo("albumId", albumId).sort("date", Sort.DESCENDING).count());
        Image image = r.where(Image.class).equalTo("albumId", albumId).sort("date", Sort.DESCENDING).findFirst();
        // An album with no images has its thumbnail cleared.
        if (image != null) album.setThumbnailPath(image.getThumbnailPath());
        else album.setThumbnailPath(null);
    }

    /**
     * Flips the enabled flag of one image. An unknown id throws inside the transaction, and the
     * method returns false.
     */
    public boolean statusImage(String id) {
        boolean ret = false;

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                Image image = r.where(Image.class)
                        .equalTo("id", id)
                        .findFirst();
                image.setEnabled(!image.isEnabled());
            });

            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Downloads into the cache path and then imports the file through saveImages, which copies it
     * into internal storage. The result is false if either step throws. This Realm is opened only
     * to read the cache path and is closed in finally.
     */
    public boolean downloadImage(String albumId, String url) {
        Realm realm = Realm.getDefaultInstance();
        Preferences preferences = realm.where(Preferences.class).findFirst();

        boolean ret = false;

        try {
            String imagePath = Util.downloadImage(url, preferences.getCachePath());
            List<String> list = new ArrayList<>();
            list.add(imagePath);
            ret = saveImages(albumId, list);
        } catch (Exception e) {
        } finally {
            realm.close();
        }

        return ret;
    }

    /**
     * Replaces the files behind an existing image. The new copy and its thumbnail are made before
     * the transaction. Inside it, the old files are deleted, the record is pointed at the new
     * ones, and the album is refreshed. The image keeps its date, so its place in the newest-first
     * order does not change.
     */
    public boolean updateImage(String id, String path) {
        Realm realm = Realm.getDefaultInstance();
        Preferences preferences = realm.where(Preferences.class).findFirst();

        boolean ret = false;

        try {
            String extension = path.substring(path.lastIndexOf("."));
            String newPath = preferences.getInternalPath() + "/" + UUID.randomUUID().toString() + extension;
            Util.copy(path, newPath);

            String thumbnail = Util.thumbnail(newPath, preferences.getInternalPath(), preferences.getDisplayWidth());

            realm.executeTransaction(r -> {
                Image image = r.where(Image.class)
                        .equalTo("id", id)
                        .findFirst();

                String albumId = image.getAlbumId();

                Image oldImage = r.copyToRealm(image);
                Util.deleteFiles(oldImage);

                image.setPath(newPath);
                image.setThumbnailPath(thumbnail);

                // If this image is the album's newest, the refresh also gives the album the new
                // thumbnail.
                update(albumId, r);
            });

            ret = true;
        } catch (Exception e) {
        } finally {
            realm.close();
        }

        return ret;
    }

    /**
     * Creates an empty album that is enabled, with a count of 0 and no thumbnail. It returns false
     * only if creation or the insert throws.
     */
    public boolean saveAlbum(String name) {
        boolean ret = true;

        try (Realm realm = Realm.getDefaultInstance()) {
            Album album = new Album();
            album.setId(UUID.randomUUID().toString());
            album.setName(name);
            album.setImagesAmount(0L);
            album.setEnabled(true);
            album.setDate(new Date());

            realm.executeTransaction(r -> {
                r.copyToRealm(album);
            });
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    /**
     * Flips one album's enabled flag. An unknown id throws and returns false.
     */
    public boolean statusAlbum(String id) {
        boolean ret = false;

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                Album album = r.where(Album.class)
                        .equalTo("id", id)
                        .findFirst();
                album.setEnabled(!album.isEnabled());
            });

            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Sets every album to the given value rather than flipping it.
     */
    public boolean statusAllAlbums(boolean enabled) {
        boolean ret = false;

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                for (Album album : r.where(Album.class)
                        .findAll()) {
                    album.setEnabled(enabled);
                }
            });

            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Sets the flag on albums whose ids are in the list. Ids with no match are ignored.
     */
    public boolean statusSelectedAlbums(boolean enabled, List<String> ids) {
        boolean ret = false;

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                for (Album album : r.where(Album.class)
                        .in("id", ids.toArray(new String[0]))
                        .findAll()) {
                    album.setEnabled(enabled);
                }
            });

            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Deletes every image file, then every image row, then every album, all in one transaction.
     * Because executeTransaction cancels on an exception, a failure keeps all rows and returns
     * false.
     */
    public boolean deleteAllAlbums() {
        boolean ret = false;

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                RealmResults<Image> images = r.where(Image.class)
                        .findAll();
                // The file list is taken while the rows still exist, because the rows are deleted
                // on the next lines.
                List<Image> deleteImages = r.copyToRealm(images);
                Util.deleteFiles(deleteImages);
                images.deleteAllFromRealm();

                r.where(Album.class)
                        .findAll()
                        .deleteAllFromRealm();
            });
            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Removes the listed albums together with their images and image files. No album refresh is
     * needed, because the albums themselves are deleted.
     */
    public boolean deleteSelectedAlbums(List<String> ids) {
        boolean ret = false;

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                RealmResults<Image> images = r.where(Image.class)
                        .in("albumId", ids.toArray(new String[0]))
                        .findAll();
                List<Image> deleteImages = r.copyToRealm(images);
                Util.deleteFiles(deleteImages);
                images.deleteAllFromRealm();

                r.where(Album.class)
                        .in("id", ids.toArray(new String[0]))
                        .findAll()
                        .deleteAllFromRealm();
            });
            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Sets the enabled flag of every image in one album.
     */
    public boolean statusAllImages(boolean enabled, String albumId) {
        boolean ret = false;

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                for (Image image : r.where(Image.class)
                        .equalTo("albumId", albumId)
                        .findAll()) {
                    image.setEnabled(enabled);
                }
            });

            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Sets the enabled flag of the images with the given ids. Their albums' counts are not
     * affected.
     */
    public boolean statusSelectedImages(boolean enabled, List<String> ids) {
        boolean ret = false;

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                for (Image image : r.where(Image.class)
                        .in("id", ids.toArray(new String[0]))
                        .findAll()) {
                    image.setEnabled(enabled);
                }
            });

            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Empties one album but keeps it. The refresh then sets its count to 0 and clears its
     * thumbnail.
     */
    public boolean deleteAllImages(String albumId) {
        boolean ret = false;

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                RealmResults<Image> images = r.where(Image.class)
                        .equalTo("albumId", albumId)
                        .findAll();
                List<Image> deleteImages = r.copyToRealm(images);
                Util.deleteFiles(deleteImages);
                images.deleteAllFromRealm();

                update(albumId, r);
            });
            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Deletes the given images and their files. Only the album of the first match is refreshed, so
     * the ids are expected to share one album. An empty or unmatched list makes first() throw, and
     * the method returns false.
     */
    public boolean deleteSelectedImages(List<String> ids) {
        boolean ret = false;

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                RealmResults<Image> images = r.where(Image.class)
                        .in("id", ids.toArray(new String[0]))
                        .findAll();

                String albumId = images.first().getAlbumId();
                List<Image> deleteImages = r.copyToRealm(images);
                Util.deleteFiles(deleteImages);
                images.deleteAllFromRealm();

                update(albumId, r);
            });
            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Renames an album. An unknown id throws and returns false.
     */
    public boolean updateAlbum(String id, String name) {
        boolean ret = false;

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                r.where(Album.class)
                        .equalTo("id", id)
                        .findFirst()
                        .setName(name);
            });
            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Returns a detached copy of the first settings row. This method has no catch, so any
     * exception reaches the caller.
     */
    public Preferences findOnePreferences() {
        try (Realm realm = Realm.getDefaultInstance()) {
            Preferences preferences = realm.where(Preferences.class).findFirst();
            return realm.copyFromRealm(preferences);
        }
    }

    /**
     * Each update method below opens its own transaction to write fields on the first settings
     * row. Each returns true unless that transaction throws.
     */
    public boolean updateInterval(int interval) {
        boolean ret = false;

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                Preferences preferences = r.where(Preferences.class).findFirst();
                preferences.setInterval(interval);
            });
            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    public boolean updateIntervalUnit(int intervalUnit) {
        boolean ret = false;

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                Preferences preferences = r.where(Preferences.class).findFirst();
                preferences.setIntervalUnit(intervalUnit);
            });
            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    public boolean updateSelectionMode(int selectionMode) {
        boolean ret = false;

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                Preferences preferences = r.where(Preferences.class).findFirst();
                preferences.setSelectionMode(selectionMode);
            });
            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    public boolean updateLockScreen(boolean lockScreen) {
        boolean ret = false;

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                Preferences preferences = r.where(Preferences.class).findFirst();
                preferences.setLockScreen(lockScreen);
            });
            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Positions 0–6 toggle Sunday to Saturday, the same days the receiver checks. Any other
     * position changes nothing but still returns true.
     */
    public boolean updateDay(int position) {
        boolean ret = false;

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                Preferences preferences = r.where(Preferences.class).findFirst();
                switch (position) {
                    case 0:
                        preferences.setSunday(!preferences.isSunday());
                        break;
                    case 1:
                        preferences.setMonday(!preferences.isMonday());
                        break;
                    case 2:
                        preferences.setTuesday(!preferences.isTuesday());
                        break;
                    case 3:
                        preferences.setWednesday(!preferences.isWednesday());
                        break;
                    case 4:
                        preferences.setThursday(!preferences.isThursday());
                        break;
                    case 5:
                        preferences.setFriday(!preferences.isFriday());
                        break;
                    case 6:
                        preferences.setSaturday(!preferences.isSaturday());
                        break;
                }
            });
            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Stores both bounds as given. The receiver later splits each one on ':' into hour and minute.
     */
    public boolean updateSchedule(String from, String to) {
        boolean ret = false;

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                Preferences preferences = r.where(Preferences.class).findFirst();
                preferences.setFromHour(from);
                preferences.setToHour(to);
            });
            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Gathers the enabled images of enabled albums and shuffles them. The order therefore differs
     * from one call to the next, and the same stored index can point at a different image each
     * time.
     */
    public List<Image> findAllEnabledImages() {
        try (Realm realm = Realm.getDefaultInstance()) {
            List<Album> albums = realm.copyFromRealm(realm.where(Album.class)
                    .equalTo("enabled", true)
                    .findAll());

            List<Image> images = new ArrayList<>();
            for (Album a : albums) {
                images.addAll(realm.copyFromRealm(realm.where(Image.class)
                        .equalTo("albumId", a.getId())
                        .equalTo("enabled", true)
                        .findAll()));
            }
            Collections.shuffle(images);
            return images;
        }
    }

    /**
     * Albums come newest first and their enabled images newest first, joined into one list. The
     * order stays the same between calls as long as the data does not change.
     */
    public List<Image> findAllEnabledImagesByAlbum() {
        try (Realm realm = Realm.getDefaultInstance()) {
            List<Album> albums = realm.copyFromRealm(realm.where(Album.class)
                    .equalTo("enabled", true)
                    .sort("date", Sort.DESCENDING)
                    .findAll());

            List<Image> images = new ArrayList<>();
            for (Album a : albums) {
                images.addAll(realm.copyFromRealm(realm.where(Image.class)
                        .equalTo("albumId", a.getId())
                        .equalTo("enabled", true)
                        .sort("date", Sort.DESCENDING)
                        .findAll()));
            }
            return images;
        }
    }

    // Returns the stored index and advances it for the next call
    public int findIndex() {
        // The read and the increment run as two separate Realm operations. Example: stored 4 gives
        // a return of 4 and a stored value of 5.
        Preferences preferences = findOnePreferences();
        int index = preferences.getIndex();
        incrementIndex();
        return index;
    }

    private void incrementIndex() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                Preferences preferences = r.where(Preferences.class).findFirst();
                preferences.setIndex(preferences.getIndex() + 1);
            });
        }
    }

    /**
     * Returns 0 so that callers can assign the reset index in one step.
     */
    public int resetIndex() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                Preferences preferences = r.where(Preferences.class).findFirst();
                preferences.setIndex(0);
            });
            return 0;
        }
    }

    /**
     * Records the id of the wallpaper just set. The receiver compares the next pick against it.
     */
    public void updateImageId(String imageId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                Preferences preferences = r.where(Preferences.class).findFirst();
                preferences.setImageId(imageId);
            });
        }
    }

    /**
     * Returns a detached copy of one image. Exceptions are not caught here.
     */
    public Image findOneImage(String imageId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            Image image = realm.where(Image.class).equalTo("id", imageId).findFirst();
            return realm.copyFromRealm(image);
        }
    }

}
