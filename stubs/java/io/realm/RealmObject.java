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
    private transient List<RealmObjectChangeListener<?>> listeners;

    /** False once deleted; unmanaged objects are valid. */
    public final boolean isValid() {
        return realm == null || !deleted;
    }

    public final void deleteFromRealm() {
        if (realm != null) realm.delete(this);
    }

    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(listener);
    }

    public final void removeAllChangeListeners() {
        listeners = null;
    }

    @SuppressWarnings("unchecked")
    final void notifyListeners() {
        if (listeners == null) return;
        for (RealmObjectChangeListener<?> listener : new ArrayList<>(listeners))
            ((RealmObjectChangeListener<RealmModel>) listener).onChange(this, null);
    }
}
