// Stand-in for com.rabtman.wsmanager.WsManager (WsManager library): one OkHttp WebSocket with extra
// request headers, its status, and listener calls posted to the main looper.
package com.rabtman.wsmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.rabtman.wsmanager.listener.WsStatusListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class WsManager {
    private static final int CONNECTED = 1;
    private static final int CONNECTING = 0;
    private static final int DISCONNECTED = -1;
    /**
     * The same fixed delay comes before every retry, while the library's delay grows with each
     * retry up to a cap.
     */
    private static final long RECONNECT_DELAY_MS = 5000;

    public static class Builder {
        private final Context context;
        private final Request.Builder request = new Request.Builder();
        private boolean needReconnect;
        private OkHttpClient client;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder wsUrl(String url) {
            request.url(url);
            return this;
        }

        public Builder needReconnect(boolean needReconnect) {
            this.needReconnect = needReconnect;
            return this;
        }

        public Builder wsAddHeader(String name, String value) {
            request.addHeader(name, value);
            return this;
        }

        public Builder client(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public WsManager build() {
            return new WsManager(this);
        }
    }

    private final Context context;
    private final Request request;
    private final boolean needReconnect;
    private final OkHttpClient client;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable reconnect = this::startConnect;
    private volatile int status = DISCONNECTED;
    private volatile WebSocket socket;
    /** The listener of the newest socket; events of older sockets are dropped. */
    private volatile WebSocketListener current;
    private WsStatusListener listener;

    private WsManager(Builder builder) {
        context = builder.context;
        request = builder.request.build();
        needReconnect = builder.needReconnect;
        client = builder.client != null ? builder.client : new OkHttpClient();
    }

    public void setWsStatusListener(WsStatusListener listener) {
        this.listener = listener;
    }

    public boolean isWsConnected() {
        return status == CONNECTED;
    }

    public void setCurrentStatus(int status) {
        this.status = status;
    }

    /** Opens the socket unless it is open or opening, or no network is up. A previous socket is cancelled and its events dropped. */
    public void startConnect() {
        if (status == CONNECTED || status == CONNECTING || !networkUp()) return;
        status = CONNECTING;
        WebSocket old = socket;
        if (old != null) old.cancel();
        // OkHttp may call back before newWebSocket returns, so a socket is known by its listener.
        current = new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                if (this != current || status != CONNECTING) return;
                status = CONNECTED;
                post(l -> l.onOpen(response));
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                if (this == current) post(l -> l.onMessage(text));
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(code, reason);
                if (this == current) post(l -> l.onClosing(code, reason));
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                if (this != current) return;
                status = DISCONNECTED;
                post(l -> l.onClosed(code, reason));
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                if (this != current) return;
                status = DISCONNECTED;
                post(l -> l.onFailure(t, response));
                if (needReconnect) main.postDelayed(reconnect, RECONNECT_DELAY_MS);
            }
        };
        socket = client.newWebSocket(request, current);
    }

    /** Closes normally; if the socket can no longer be closed, reports it closed at once. */
    public void stopConnect() {
        status = DISCONNECTED;
        main.removeCallbacks(reconnect);
        WebSocket ws = socket;
        if (ws != null && !ws.close(1000, "normal close") && listener != null) {
            listener.onClosed(1000, "normal close");
        }
    }

    /** Sends only while connected. */
    public boolean sendMessage(String text) {
        WebSocket ws = socket;
        return status == CONNECTED && ws != null && ws.send(text);
    }

    private boolean networkUp() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private interface Call {
        void on(WsStatusListener listener);
    }

    private void post(Call call) {
        main.post(() -> {
            if (listener != null) call.on(listener);
        });
    }
}
