// Stand-in for com.novoda.merlin.Disconnectable (Merlin library): told when the network goes away.
package com.novoda.merlin;

public interface Disconnectable {
    void onDisconnect();
}
