// Stand-in for Realm Java's RealmQuery (see Realm in this folder): filters and sorts the stored
// objects of one model class by their field values.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private final List<Predicate<E>> filters = new ArrayList<>();
    private Comparator<E> order;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String field, Object value) {
        filters.add(object -> Objects.equals(value(object, field), value));
        return this;
    }

    public RealmQuery<E> in(String field, String[] values) {
        List<String> list = Arrays.asList(values);
        filters.add(object -> list.contains(value(object, field)));
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String field, Sort sort) {
        Comparator<E> ascending = Comparator.comparing(object -> (Comparable) value(object, field));
        order = sort == Sort.DESCENDING ? ascending.reversed() : ascending;
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        synchronized (Realm.LOCK) {
            List<E> found = new ArrayList<>();
            for (RealmObject object : Realm.table(clazz)) {
                if (filters.stream().allMatch(filter -> filter.test((E) object))) found.add((E) object);
            }
            if (order != null) found.sort(order);
            // The results are fixed when findAll runs, unlike Realm Java's live results, which
            // follow later changes to the store.
            return new RealmResults<>(clazz, found);
        }
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public long count() {
        return findAll().size();
    }

    private Object value(E object, String name) {
        try {
            // Only a field declared directly in the model class is found here; Realm Java also
            // accepts dotted paths through linked objects.
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field '" + name + "' in " + clazz.getSimpleName(), e);
        }
    }
}
