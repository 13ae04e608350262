/*
 * Holds a HuaweiBilling instance for a listener to call back into.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.HuaweiBilling;

public final class ListenerWrapper {

    public final HuaweiBilling billing;

    public ListenerWrapper(HuaweiBilling billing) {
        this.billing = billing;
    }

}
