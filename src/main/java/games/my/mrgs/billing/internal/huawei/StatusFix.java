/*
 * Copies a Huawei Status into a Parcelable so it can travel in an Intent extra and in a
 * saved-instance Bundle to HuaweiBillingProxyActivity. That activity then calls startResolution to
 * open the store UI. writeToParcel and the Parcel constructor must keep the same field order:
 * code, message, intent, pending intent.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

import games.my.mrgs.billing.internal.StatusFixCreator;

public final class StatusFix extends Result implements Parcelable {
    public final int statusCode;
    public final String statusMessage;
    public final Intent resolutionIntent;
    public final PendingIntent resolution;

    public StatusFix(Status status) {
        this.statusCode = status.getStatusCode();
        this.statusMessage = status.getStatusMessage();
        this.resolutionIntent = status.getResolutionIntent();
        this.resolution = status.getResolution();
    }

    public final void startResolution(HuaweiBillingProxyActivity activity) throws IntentSender.SendIntentException {
        // The PendingIntent is preferred over the plain Intent; with neither set, nothing starts
        // and no result is returned to the activity.
        if(pendingIntentNotEmpty() || intentNotEmpty()) {
            if(pendingIntentNotEmpty()) {
                // Request code 100 is the value HuaweiBillingProxyActivity checks in
                // onActivityResult; the null and zeros mean no fill-in intent, no flag mask or
                // values, and no extra flags.
                activity.startIntentSenderForResult(
                        resolution.getIntentSender(),
                        100,
                        null,
                        0,
                        0,
                        0
                );
            } else {
                activity.startActivityForResult(resolutionIntent, 100);
            }
        }
    }

    private boolean pendingIntentNotEmpty() {
        return resolution != null;
    }

    private boolean intentNotEmpty() {
        return resolutionIntent != null;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeInt(statusCode);
        out.writeString(statusMessage);
        out.writeParcelable(resolutionIntent, flags);
        out.writeParcelable(resolution, flags);
    }

    public StatusFix(Parcel in) {
        this.statusCode = in.readInt();
        this.statusMessage = in.readString();
        // Each Parcelable is read with its own class loader, in the same order writeToParcel wrote
        // them.
        this.resolutionIntent = in.<Intent>readParcelable(Intent.class.getClassLoader());
        this.resolution = in.<PendingIntent>readParcelable(PendingIntent.class.getClassLoader());
    }

    public final static Parcelable.Creator<StatusFix> CREATOR = new StatusFixCreator();
}
