// Stand-in for io.realm.RealmObject (Realm Java): the base of the model classes. Its own state is
// transient, so Gson ignores it, and it adds nothing to Parcelable.
package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class RealmObject implements RealmModel {
    /** The store holding this object; null while it is unmanaged. */
    transient Realm realm;
    transient boolean deleted;
    /** Field values at the last commit, to tell whether a commit changed this object. */
    transient Object[] committed;
    /**
     * Listeners by the class that added them. Realm keeps listeners on the object handle a query
     * returned, and each screen holds its own handle; here one instance serves them all.
     */
    private transient Map<String, List<RealmObjectChangeListener<?>>> listeners;

    /** False once deleted; unmanaged objects are valid. */
    public final boolean isValid() {
        return realm == null || !deleted;
    }

    public final void deleteFromRealm() {
        if (realm != null) realm.delete(this);
    }

    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        if (listeners == null) listeners = new LinkedHashMap<>();
        listeners.computeIfAbsent(caller(), c -> new ArrayList<>()).add(listener);
    }

    /** Removes the listeners the calling class added. */
    public final void removeAllChangeListeners() {
        if (listeners != null) listeners.remove(caller());
    }

    @SuppressWarnings("unchecked")
    final void notifyListeners() {
        if (listeners == null) return;
        List<RealmObjectChangeListener<?>> all = new ArrayList<>();
        for (List<RealmObjectChangeListener<?>> some : listeners.values()) all.addAll(some);
        for (RealmObjectChangeListener<?> listener : all)
            ((RealmObjectChangeListener<RealmModel>) listener).onChange(this, null);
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
