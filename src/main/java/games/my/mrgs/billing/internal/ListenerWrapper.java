package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.HuaweiBilling;

public final class ListenerWrapper {

    public final HuaweiBilling listener;

    public ListenerWrapper(HuaweiBilling listener) {
        this.listener = listener;
    }

}
