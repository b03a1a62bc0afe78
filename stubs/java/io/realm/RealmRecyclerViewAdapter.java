// Stand-in for io.realm.RealmRecyclerViewAdapter (realm-android-adapters): a RecyclerView adapter
// over a Realm collection. With autoUpdate it redraws the whole list whenever the results change;
// the store reports no finer change sets, so updateOnModification makes no difference.
package io.realm;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T extends RealmModel, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate, boolean updateOnModification) {
        if (autoUpdate && data instanceof RealmResults)
            ((RealmResults<T>) data).addChangeListener((RealmChangeListener<RealmResults<T>>) results -> notifyDataSetChanged());
    }
}
