// Stand-in for io.realm.RealmQuery (Realm Java): conditions on a model class's table. Field names
// are the Java field names of the model, and "link.field" reads through a linked object (a null
// link matches nothing). Conditions joined by or() group as (A and B) or (C and D).
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private static final Object NO_LINK = new Object();

    private final Realm realm;
    private final Class<E> type;
    /** Alternatives (or) of conditions that must all hold (and). */
    private final List<List<Predicate<Object>>> alternatives = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
        alternatives.add(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return condition(field, value, true);
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return condition(field, value, true);
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return condition(field, value, true);
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return condition(field, value, true);
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return condition(field, value, false);
    }

    public RealmQuery<E> or() {
        alternatives.add(new ArrayList<>());
        return this;
    }

    /** The largest value of an integer field among the matches, or null when nothing matches. */
    public Number max(String field) {
        Long max = null;
        for (E row : evaluate()) {
            Object value = value(row, field);
            if (value instanceof Number && (max == null || ((Number) value).longValue() > max))
                max = ((Number) value).longValue();
        }
        return max;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this, null, Sort.ASCENDING);
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The matching rows, in table (insertion) order. */
    List<E> evaluate() {
        List<E> rows = new ArrayList<>();
        for (RealmObject row : realm.rows(type)) {
            for (List<Predicate<Object>> conditions : alternatives) {
                if (conditions.stream().allMatch(c -> c.test(row))) {
                    rows.add(type.cast(row));
                    break;
                }
            }
        }
        return rows;
    }

    private RealmQuery<E> condition(String path, Object expected, boolean equal) {
        alternatives.get(alternatives.size() - 1).add(row -> {
            Object value = value(row, path);
            return value != NO_LINK && same(value, expected) == equal;
        });
        return this;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).longValue() == ((Number) b).longValue();
        return Objects.equals(a, b);
    }

    /** Reads a field, following "link.field" paths; NO_LINK when a link on the way is null. */
    static Object value(Object row, String path) {
        Object value = row;
        for (String name : path.split("\\.")) {
            if (value == null) return NO_LINK;
            value = Realm.read(Realm.field(value.getClass(), name), value);
        }
        return value;
    }
}
