/*
 * Gives static access to a TmgsHolder that subclasses store in instance; getInstance returns null
 * until one has been stored.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.events.EventReceiver;

public abstract class TmgsHolder implements EventReceiver {

    protected static TmgsHolder instance;

    public static TmgsHolder getInstance() {
        return instance;
    }

}
