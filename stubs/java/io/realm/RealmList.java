// Stand-in for io.realm.RealmList (Realm Java): a list field of a model, of values or of model
// objects. A list held by a stored object stores the model objects added to it (as copyToRealmOrUpdate
// would) and holds the stored instances.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {
    /** Set while the list belongs to a stored object. */
    transient Realm realm;

    public RealmList() {
    }

    @Override
    public boolean add(E element) {
        return super.add(stored(element));
    }

    @Override
    public void add(int index, E element) {
        super.add(index, stored(element));
    }

    @Override
    public E set(int index, E element) {
        return super.set(index, stored(element));
    }

    @Override
    public boolean addAll(Collection<? extends E> elements) {
        for (E element : elements) add(element);
        return !elements.isEmpty();
    }

    /** Deletes the model objects of the list from the store and empties the list. */
    @Override
    public boolean deleteAllFromRealm() {
        boolean any = !isEmpty();
        for (E element : new ArrayList<>(this))
            if (element instanceof RealmObject) ((RealmObject) element).deleteFromRealm();
        clear();
        return any;
    }

    @SuppressWarnings("unchecked")
    private E stored(E element) {
        return realm != null && element instanceof RealmObject ? (E) realm.store((RealmObject) element) : element;
    }
}
