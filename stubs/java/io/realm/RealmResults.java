// Stand-in for io.realm.RealmResults (Realm Java): the live result of a query. It re-runs the query
// when the store has changed since it last ran; iteration walks a snapshot, so a loop may write the
// very fields the query filters on. Listeners are told after a commit that changed its rows, any
// object in them or any object those link to.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final Realm realm;
    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort sortOrder;
    private List<E> rows;
    private long version = -1;
    /** RealmChangeListener or OrderedRealmCollectionChangeListener instances. */
    private List<Object> listeners;
    /** The rows as the listeners last saw them. */
    private List<E> notified;

    RealmResults(Realm realm, RealmQuery<E> query, String sortField, Sort sortOrder) {
        this.realm = realm;
        this.query = query;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    public RealmResults<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String field, Sort order) {
        return new RealmResults<>(realm, query, field, order);
    }

    @Override
    public boolean deleteAllFromRealm() {
        List<E> doomed = new ArrayList<>(rows());
        for (E row : doomed) ((RealmObject) row).deleteFromRealm();
        return !doomed.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listen(listener);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        listen(listener);
    }

    public void removeAllChangeListeners() {
        if (listeners != null) listeners.clear();
    }

    private void listen(Object listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
            notified = new ArrayList<>(rows());
            realm.watch(this);
        }
        listeners.add(listener);
    }

    @SuppressWarnings("unchecked")
    void notifyIfChanged(Set<RealmObject> changed) {
        List<E> now = rows();
        boolean differs = now.size() != notified.size();
        for (int i = 0; !differs && i < now.size(); i++)
            differs = now.get(i) != notified.get(i) || touched(now.get(i), changed, 4);
        if (!differs) return;
        notified = new ArrayList<>(now);
        for (Object listener : new ArrayList<>(listeners)) {
            if (listener instanceof RealmChangeListener)
                ((RealmChangeListener<RealmResults<E>>) listener).onChange(this);
            else
                ((OrderedRealmCollectionChangeListener<RealmResults<E>>) listener).onChange(this, null);
        }
    }

    /** Realm counts a row as changed when it, or an object it links to (a few links deep), changed. */
    private static boolean touched(Object row, Set<RealmObject> changed, int depth) {
        if (changed.contains(row)) return true;
        if (depth > 0) for (java.lang.reflect.Field f : Realm.fields(row.getClass())) {
            Object value = Realm.read(f, row);
            if (value instanceof RealmObject && touched(value, changed, depth - 1)) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private List<E> rows() {
        if (version != realm.version) {
            rows = query.evaluate();
            if (sortField != null) {
                Comparator<E> order = (a, b) -> {
                    Object x = RealmQuery.value(a, sortField), y = RealmQuery.value(b, sortField);
                    if (x == null || y == null) return x == y ? 0 : x == null ? -1 : 1;
                    return ((Comparable<Object>) x).compareTo(y);
                };
                rows.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
            }
            version = realm.version;
        }
        return rows;
    }
}
