/*
 * Pairs a list of product ids with an app id. The list reference is kept as passed, so later
 * changes to that list show through here.
 */
package games.my.mrgs.billing.internal;

import java.util.ArrayList;

public final class ProductBatch {

    public final ArrayList<String> productIds;

    public final String appId;

    public ProductBatch(ArrayList<String> productIds, String appId) {
        this.productIds = productIds;
        this.appId = appId;
    }
}
