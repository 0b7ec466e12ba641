// Stand-in for Realm Java's RealmResults (see Realm in this folder): the stored objects that a
// query found, in its order.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Class<E> clazz;
    private final List<E> objects;

    RealmResults(Class<E> clazz, List<E> objects) {
        this.clazz = clazz;
        this.objects = objects;
    }

    @Override
    public E get(int index) {
        return objects.get(index);
    }

    @Override
    public int size() {
        return objects.size();
    }

    public E first() {
        if (objects.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return objects.get(0);
    }

    public boolean deleteAllFromRealm() {
        synchronized (Realm.LOCK) {
            List<RealmObject> table = Realm.table(clazz);
            boolean deleted = table.removeIf(stored -> objects.stream().anyMatch(object -> object == stored));
            objects.clear();
            return deleted;
        }
    }
}
