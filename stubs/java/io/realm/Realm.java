// Stand-in for io.realm.Realm (Realm Java), whose engine is a native Android library: an in-memory
// object store. Each model class has a table of managed instances keyed by its @PrimaryKey field, in
// insertion order. Copying into the store writes into the managed instance already stored under the
// key, so every holder of it sees the update. A commit compares each row with its state at the last
// commit and calls the change listeners of changed rows, of rows copied in, and of results that
// changed (at once on the main thread, posted to it from others). Transactions are lenient: a nested
// begin does nothing, and writes outside one are allowed.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import io.realm.annotations.PrimaryKey;
import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Realm {
    public interface Transaction {
        void execute(Realm realm);
    }

    static File filesDir;
    private static RealmConfiguration defaultConfiguration;
    /** One store per file path, kept as long as the process, as a file on disk would be. */
    private static final Map<String, Realm> stores = new HashMap<>();
    private static final Map<Class<?>, List<Field>> fieldsByClass = new HashMap<>();

    private final Map<Class<?>, Map<Object, RealmObject>> tables = new HashMap<>();
    /** Rows changed or deleted by commits whose listeners have not been told yet. */
    private final Set<RealmObject> pending = identitySet();
    private final List<WeakReference<RealmResults<?>>> watched = new ArrayList<>();
    private boolean inTransaction;
    /** Commits so far; an object listener hears only of commits made after it was added. */
    long commits;
    /** Raised by every commit and every insert, update or delete, so results know to re-run. */
    long version;

    public static void init(Context context) {
        filesDir = context.getFilesDir();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) throw new IllegalStateException("No default RealmConfiguration set");
        Realm realm = stores.get(defaultConfiguration.path);
        if (realm == null) {
            realm = new Realm();
            stores.put(defaultConfiguration.path, realm);
        }
        return realm;
    }

    /** Realm gives back the instance; the in-memory store stays, as the file on disk would. */
    public void close() {
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void beginTransaction() {
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
        commits++;
        for (Map<Object, RealmObject> table : tables.values()) {
            for (RealmObject row : table.values()) {
                Object[] state = state(row);
                if (!Arrays.deepEquals(state, row.committed)) {
                    pending.add(row);
                    row.changedAt = commits;
                }
                row.committed = state;
            }
        }
        version++;
        // Realm calls the listeners within a commit made on their (main) thread, and posts them from others.
        if (pending.isEmpty()) return;
        if (Looper.myLooper() == Looper.getMainLooper()) deliver();
        else new Handler(Looper.getMainLooper()).post(this::deliver);
    }

    /** Runs the block in a transaction, or in the one already open. Writes made before an exception stay. */
    public void executeTransaction(Transaction transaction) {
        if (inTransaction) {
            transaction.execute(this);
            return;
        }
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    /** Returns the row stored under primaryKeyValue, or stores a new default one. */
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        RealmObject row = table(clazz).get(key(primaryKeyValue));
        if (row != null) return clazz.cast(row);
        E object = newInstance(clazz);
        Field pk = primaryKey(clazz);
        Object value = primaryKeyValue;
        if (value instanceof Number) {
            Class<?> t = pk.getType();
            if (t == int.class || t == Integer.class) value = ((Number) value).intValue();
            else if (t == long.class || t == Long.class) value = ((Number) value).longValue();
        }
        write(pk, object, value);
        return copyToRealmOrUpdate(object);
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        return copyToRealmOrUpdate(object);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return (E) store((RealmObject) object);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        if (objects != null) for (E object : objects) stored.add(copyToRealmOrUpdate(object));
        return stored;
    }

    /**
     * Copies an unmanaged object's fields into the managed row with its key (a new row if none),
     * storing linked objects and the model objects of its lists too. Managed objects are returned as they are.
     */
    RealmObject store(RealmObject source) {
        if (source.realm == this) return source;
        Class<?> type = source.getClass();
        Map<Object, RealmObject> table = table(type);
        Field pk = primaryKey(type);
        Object key = pk == null ? new Object() : key(read(pk, source));
        RealmObject row = table.get(key);
        if (row == null) {
            row = (RealmObject) newInstance(type);
            row.realm = this;
            table.put(key, row);
        }
        for (Field f : fields(type)) {
            Object value = read(f, source);
            if (value instanceof RealmObject) {
                value = store((RealmObject) value);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                list.realm = this;
                list.addAll((RealmList<?>) value);
                value = list;
            }
            write(f, row, value);
        }
        // Realm reports an object copied in as changed even when every value is the same.
        pending.add(row);
        row.changedAt = commits + 1;
        version++;
        return row;
    }

    /** Removes the row, marks it invalid, and clears links and list entries that point at it. */
    void delete(RealmObject object) {
        if (object.realm != this || object.deleted) return;
        table(object.getClass()).values().removeIf(row -> row == object);
        object.deleted = true;
        object.changedAt = commits + 1;
        pending.add(object);
        for (Map<Object, RealmObject> table : tables.values()) {
            for (RealmObject row : table.values()) {
                for (Field f : fields(row.getClass())) {
                    Object value = read(f, row);
                    if (value == object) write(f, row, null);
                    else if (value instanceof RealmList) ((RealmList<?>) value).removeIf(e -> e == object);
                }
            }
        }
        version++;
    }

    Collection<RealmObject> rows(Class<?> type) {
        return table(type).values();
    }

    void watch(RealmResults<?> results) {
        watched.add(new WeakReference<>(results));
    }

    private void deliver() {
        if (pending.isEmpty()) return;
        Set<RealmObject> changed = identitySet();
        changed.addAll(pending);
        pending.clear();
        for (RealmObject object : changed) object.notifyListeners();
        for (WeakReference<RealmResults<?>> ref : new ArrayList<>(watched)) {
            RealmResults<?> results = ref.get();
            if (results == null) watched.remove(ref);
            else results.notifyIfChanged(changed);
        }
    }

    private Map<Object, RealmObject> table(Class<?> type) {
        return tables.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    private static Object[] state(RealmObject row) {
        List<Field> fields = fields(row.getClass());
        Object[] state = new Object[fields.size()];
        for (int i = 0; i < state.length; i++) {
            Object value = read(fields.get(i), row);
            state[i] = value instanceof List ? new ArrayList<>((List<?>) value) : value;
        }
        return state;
    }

    private static Object key(Object value) {
        return value instanceof Number ? (Object) ((Number) value).longValue() : value;
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName() + " needs a no-argument constructor", e);
        }
    }

    /** The stored fields of a model class: every non-static, non-transient field below RealmObject. */
    static List<Field> fields(Class<?> type) {
        List<Field> fields = fieldsByClass.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = type; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) continue;
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
            fieldsByClass.put(type, fields);
        }
        return fields;
    }

    static Field field(Class<?> type, String name) {
        for (Field f : fields(type)) if (f.getName().equals(name)) return f;
        throw new IllegalArgumentException("No field '" + name + "' in " + type.getName());
    }

    private static Field primaryKey(Class<?> type) {
        for (Field f : fields(type)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    static Object read(Field f, Object object) {
        try {
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field f, Object object, Object value) {
        try {
            f.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Set<RealmObject> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }
}
