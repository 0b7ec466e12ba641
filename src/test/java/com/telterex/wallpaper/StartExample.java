package com.telterex.wallpaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric starts the app as Android does, and this example plays Dart. It saves an
 * album, waits for its id on the provider channel, lists the albums, reads the settings and starts
 * the worker, printing each answer. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws InterruptedException {
        Dart dart = new Dart();
        Object id = dart.call("saveAlbum", "name", "Holidays");
        System.out.println("saveAlbum: " + id);
        System.out.println("provider: " + id + " = " + dart.await(id));
        System.out.println("findAllAlbums: " + dart.call("findAllAlbums"));
        System.out.println("findOnePreferences: " + dart.call("findOnePreferences"));
        System.out.println("startWorker: " + dart.call("startWorker"));
    }
}
