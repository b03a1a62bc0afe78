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
    /**
     * Listeners with the class that added them and the commits made before. Realm keeps listeners
     * on the object handle a query returned, and each screen holds its own handle; here one instance
     * serves them all.
     */
    private transient List<Listener> listeners;

    private static final class Listener {
        final String owner;
        final RealmObjectChangeListener<?> listener;
        final long since;

        Listener(String owner, RealmObjectChangeListener<?> listener, long since) {
            this.owner = owner;
            this.listener = listener;
            this.since = since;
        }
    }

    /** False once deleted; unmanaged objects are valid. */
    public final boolean isValid() {
        return realm == null || !deleted;
    }

    public final void deleteFromRealm() {
        if (realm != null) realm.delete(this);
    }

    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(new Listener(caller(), listener, realm == null ? 0 : realm.commits));
    }

    /** Removes the listeners the calling class added. */
    public final void removeAllChangeListeners() {
        if (listeners == null) return;
        String caller = caller();
        listeners.removeIf(entry -> entry.owner.equals(caller));
    }

    @SuppressWarnings("unchecked")
    final void notifyListeners() {
        if (listeners == null) return;
        for (Listener entry : new ArrayList<>(listeners))
            if (entry.since < changedAt) ((RealmObjectChangeListener<RealmModel>) entry.listener).onChange(this, null);
    }

    /** The outer class of the code that called into this object. */
    private static String caller() {
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            String name = frame.getClassName();
            if (!name.equals(RealmObject.class.getName())) return name.split("\\$")[0];
        }
        return "";
    }
}
