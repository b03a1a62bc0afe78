// Stand-in for io.realm.RealmObject (Realm Java): the base of the model classes. Its own state is
// transient, so Gson ignores it, and it adds nothing to Parcelable.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public abstract class RealmObject implements RealmModel {
    /** The store holding this object; null while it is unmanaged. */
    transient Realm realm;
    transient boolean deleted;
    /** Field values at the last commit, to tell whether a commit changed this object. */
    transient Object[] committed;
    /** The commit that last changed this object. */
    transient long changedAt;
    private transient List<RealmObjectChangeListener<?>> listeners;
    /** For each listener, the commits made before it was added. */
    private transient List<Long> since;

    /** False once deleted; unmanaged objects are valid. */
    public final boolean isValid() {
        return realm == null || !deleted;
    }

    public final void deleteFromRealm() {
        if (realm != null) realm.delete(this);
    }

    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
            since = new ArrayList<>();
        }
        listeners.add(listener);
        since.add(realm == null ? 0 : realm.commits);
    }

    public final void removeAllChangeListeners() {
        listeners = null;
        since = null;
    }

    @SuppressWarnings("unchecked")
    final void notifyListeners() {
        if (listeners == null) return;
        List<RealmObjectChangeListener<?>> all = new ArrayList<>(listeners);
        List<Long> added = new ArrayList<>(since);
        for (int i = 0; i < all.size(); i++)
            if (added.get(i) < changedAt) ((RealmObjectChangeListener<RealmModel>) all.get(i)).onChange(this, null);
    }
}
