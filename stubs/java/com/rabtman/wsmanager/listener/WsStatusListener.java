// Stand-in for com.rabtman.wsmanager.listener.WsStatusListener (WsManager library): the socket's
// events, each a no-op until overridden; WsManager calls them on the main thread.
package com.rabtman.wsmanager.listener;

import okhttp3.Response;

public abstract class WsStatusListener {
    public void onOpen(Response response) {
    }

    public void onMessage(String text) {
    }

    public void onClosing(int code, String reason) {
    }

    public void onClosed(int code, String reason) {
    }

    public void onFailure(Throwable t, Response response) {
    }
}
