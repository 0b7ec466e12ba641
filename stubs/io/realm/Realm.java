// Stand-in for Realm Java: a small object store kept in one file under the app's files folder.
// The served Realm AAR carries only Android-native libraries, which do not load under Robolectric.
// Queries return the stored objects themselves; one lock serialises every read and transaction,
// so the store is safe across threads, and a transaction that throws leaves the store as it was.
// Each getDefaultInstance is counted until it is closed, and a closed instance can't be used.
package io.realm;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    static final Object LOCK = new Object();
    private static final RealmConfiguration CONFIGURATION = new RealmConfiguration();
    private static int instances;
    private static File file;
    private static HashMap<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private boolean closed;

    public static void init(Context context) {
        synchronized (LOCK) {
            file = new File(context.getFilesDir(), "default.realm");
            try {
                tables = file.exists() ? read(Files.readAllBytes(file.toPath())) : new HashMap<>();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Nothing here checks that init ran first, unlike Realm Java, whose getDefaultInstance throws
     * before Realm.init.
     */
    public static Realm getDefaultInstance() {
        synchronized (LOCK) {
            instances++;
        }
        return new Realm();
    }

    public static RealmConfiguration getDefaultConfiguration() {
        return CONFIGURATION;
    }

    // The instances handed out and not yet closed, on all threads.
    public static int getGlobalInstanceCount(RealmConfiguration configuration) {
        // The configuration is ignored, since this stub has one store; Realm Java counts the
        // instances of the configuration given.
        synchronized (LOCK) {
            return instances;
        }
    }

    @Override
    public void close() {
        synchronized (LOCK) {
            if (!closed) instances--;
            closed = true;
        }
    }

    private void checkIfValid() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(clazz);
    }

    static List<RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    public void executeTransaction(Transaction transaction) {
        checkIfValid();
        synchronized (LOCK) {
            byte[] before = write(tables);
            try {
                transaction.execute(this);
                Files.write(file.toPath(), write(tables));
            } catch (IOException e) {
                tables = read(before);
                throw new UncheckedIOException(e);
            } catch (Throwable t) {
                tables = read(before);
                throw t;
            }
        }
    }

    /**
     * No open transaction is required here, unlike Realm Java, where copyToRealm outside a
     * transaction throws IllegalStateException.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        synchronized (LOCK) {
            List<RealmObject> table = table(object.getClass());
            for (RealmObject stored : table) {
                if (stored == object) return object;
            }
            E copy = copyFromRealm(object);
            table.add(copy);
            return copy;
        }
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) stored.add(copyToRealm(object));
        return stored;
    }

    /**
     * Any non-null object is copied, even one never stored, unlike Realm Java, which throws
     * IllegalArgumentException for an unmanaged object.
     */
    public <E extends RealmObject> E copyFromRealm(E object) {
        checkIfValid();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        synchronized (LOCK) {
            return read(write(object));
        }
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        checkIfValid();
        ArrayList<E> list = new ArrayList<>();
        objects.forEach(list::add);
        synchronized (LOCK) {
            return read(write(list));
        }
    }

    private static byte[] write(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static <T> T read(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (T) in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
