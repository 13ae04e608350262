/*
 * Parcelable creator that rebuilds StatusFix objects from a parcel and allocates StatusFix arrays
 * of the requested size when the platform unparcels them.
 */
package games.my.mrgs.billing.internal;

import android.os.Parcel;
import android.os.Parcelable;

import games.my.mrgs.billing.internal.huawei.StatusFix;

public final class StatusFixCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel parcel) {
        return new StatusFix(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return new StatusFix[size];
    }
}
