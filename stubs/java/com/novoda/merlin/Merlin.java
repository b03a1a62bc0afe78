// Stand-in for com.novoda.merlin.Merlin (Merlin library): from bind() to unbind() it reports the current
// connectivity from ConnectivityManager, then each change announced by CONNECTIVITY_ACTION, on the
// main thread.
package com.novoda.merlin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Merlin {
    public static class Builder {
        private boolean connectable;
        private boolean disconnectable;

        public Builder withConnectableCallbacks() {
            connectable = true;
            return this;
        }

        public Builder withDisconnectableCallbacks() {
            disconnectable = true;
            return this;
        }

        public Merlin build(Context context) {
            return new Merlin(context, connectable, disconnectable);
        }
    }

    private final Context context;
    private final boolean connectableCallbacks;
    private final boolean disconnectableCallbacks;
    private final List<Connectable> connectables = new ArrayList<>();
    private final List<Disconnectable> disconnectables = new ArrayList<>();
    private Boolean connected;
    private BroadcastReceiver receiver;

    private Merlin(Context context, boolean connectableCallbacks, boolean disconnectableCallbacks) {
        this.context = context;
        this.connectableCallbacks = connectableCallbacks;
        this.disconnectableCallbacks = disconnectableCallbacks;
    }

    public void registerConnectable(Connectable connectable) {
        if (!connectableCallbacks) throw new IllegalStateException("Connectable callbacks were not enabled on the Builder");
        connectables.add(connectable);
    }

    public void registerDisconnectable(Disconnectable disconnectable) {
        if (!disconnectableCallbacks) throw new IllegalStateException("Disconnectable callbacks were not enabled on the Builder");
        disconnectables.add(disconnectable);
    }

    public void bind() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                report();
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        new Handler(Looper.getMainLooper()).post(this::report);
    }

    /** Stops reporting: no callback is called after this until bind() is called again. */
    public void unbind() {
        if (receiver == null) return;
        context.unregisterReceiver(receiver);
        receiver = null;
    }

    /** Calls the callbacks when connectivity differs from what was last reported. */
    private void report() {
        if (receiver == null) return;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Up means only that the active network reports itself connected, while Merlin by default
        // also checks that an endpoint can be reached.
        boolean up = info != null && info.isConnected();
        if (connected != null && connected == up) return;
        connected = up;
        if (up) for (Connectable c : connectables) c.onConnect();
        else for (Disconnectable d : disconnectables) d.onDisconnect();
    }
}
