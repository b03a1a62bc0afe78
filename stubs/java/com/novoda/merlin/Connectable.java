// Stand-in for com.novoda.merlin.Connectable (Merlin library): told when a network comes up.
package com.novoda.merlin;

public interface Connectable {
    void onConnect();
}
