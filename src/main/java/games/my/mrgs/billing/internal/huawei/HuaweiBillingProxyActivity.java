/*
 * Hosts a Huawei IAP resolution and hands its outcome back to the billing module. onCreate takes a
 * StatusFix from the launching intent and calls its startResolution, which opens the store UI with
 * request code 100. onActivityResult parses that result, passes it to the HuaweiBilling inside the
 * MRGSBilling wrapper, and finishes. The StatusFix is kept across recreation through
 * onSaveInstanceState, so the flow is not started twice.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.BillingWrapper;
import games.my.mrgs.billing.HuaweiBilling;
import games.my.mrgs.billing.MRGSBilling;

public class HuaweiBillingProxyActivity extends Activity {
    /**
     * This is the success value of the IAP response code, not the Activity result, and it hides
     * Activity.RESULT_OK inside this class; that is why the result-code check below names
     * Activity.RESULT_OK explicitly.
     */
    public static final int RESULT_OK = 0;
    private StatusFix pendingResolution;

    @Override
    final protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code that StatusFix.startResolution uses, so any other result is only
        // logged.
        if(requestCode == 100) {
            final int responseCode = IapClientHelper.parseRespCodeFromIntent(data);
            // A mismatch is only logged; the parsed result is still forwarded, so HuaweiBilling
            // decides the outcome.
            if(resultCode != Activity.RESULT_OK || responseCode != RESULT_OK) {
                MRGSLog.vp("HuaweiBillingProxyActivity Activity finished with resultCode " + resultCode + " and billing's responseCode: " + responseCode);
            }
            final PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(this)
                    .parsePurchaseResultInfoFromIntent(data);
            final BillingWrapper wrapper = (BillingWrapper) MRGSBilling.getInstance();
            final HuaweiBilling billing = (HuaweiBilling) wrapper.getBase();
            billing.handlePurchaseUpdate(responseCode, purchaseResultInfo);
        } else {
            MRGSLog.vp("HuaweiBillingProxyActivity Got onActivityResult with wrong requestCode: " + requestCode + "; skipping...");
        }
        finish();
    }

   @Override
    final protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store UI is launched only on first creation; after recreation it is already running
        // and its result still arrives at onActivityResult.
        if(savedInstanceState == null) {
            MRGSLog.vp("HuaweiBillingProxyActivity Launching Huawei Store billing flow");
            pendingResolution = getIntent().getParcelableExtra("resolution");
            try {
                pendingResolution.startResolution(this);
            } catch (IntentSender.SendIntentException e) {
                MRGSLog.vp("HuaweiBillingProxyActivity Got exception while trying to start a purchase flow: " + e);
                final BillingWrapper wrapper = (BillingWrapper) MRGSBilling.getInstance();
                final HuaweiBilling billing = (HuaweiBilling) wrapper.getBase();
                // -1 with no purchase info reports the failed launch.
                billing.handlePurchaseUpdate(-1, null);
                finish();
            }
        } else {
            MRGSLog.vp("HuaweiBillingProxyActivity Launching Play Store billing flow from savedInstanceState");
            pendingResolution = savedInstanceState.getParcelable("resolution");
        }
    }


   @Override
    final protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("resolution", pendingResolution);
    }
}
