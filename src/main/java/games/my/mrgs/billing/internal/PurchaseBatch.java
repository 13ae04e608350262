package games.my.mrgs.billing.internal;

import java.util.ArrayList;

public final class PurchaseBatch {

    public final ArrayList<String> purchases;

    public final String token;

    public PurchaseBatch(ArrayList purchases, String token) {
        this.purchases = purchases;
        this.token = token;
    }
}
