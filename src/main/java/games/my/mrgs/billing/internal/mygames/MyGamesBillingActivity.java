/*
 * Runs a MyGames web store purchase in a WebView and reports the outcome by a package-scoped
 * broadcast with action games.my.mrgs.mygames.billing.PURCHASES_UPDATED. onCreate builds a signed
 * store URL from the product.data bundle. The page calls back into BillingResultListener through
 * the MRGSBilling JavaScript object, and the listener records a response code and purchase JSON.
 * The broadcast is sent once, either from reportInvalidWebParams or from onDestroy when finishing,
 * and resultSent stops a second send. lastResponseCode, purchaseData and productData survive
 * recreation through onSaveInstanceState.
 */
package games.my.mrgs.billing.internal.mygames;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.R;
import games.my.mrgs.billing.internal.BillingResponse;
import games.my.mrgs.billing.internal.BillingResponseBuilder;
import games.my.mrgs.billing.internal.BillingWebChromeClient;
import games.my.mrgs.billing.internal.BillingWebViewClient;
import games.my.mrgs.billing.internal.PurchaseDataBuilder;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.utils.EdgeToEdge;
import games.my.mrgs.internal.utils.SystemBarStyle;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
final public class MyGamesBillingActivity extends AppCompatActivity {

    public static final int RESULT_OK = 0;

    private WebView webView;

    /**
     * Holds the launching extras (URL, ids, tokens, title); it is also passed to
     * PurchaseDataBuilder together with the page's payload.
     */
    private Bundle productData;

    /**
     * -1 means no result yet; on restore it is used to recompute hasPurchaseResult.
     */
    private int lastResponseCode = -1;

    /**
     * This is the JSON from PurchaseDataBuilder for the latest recorded result, sent as
     * inapp_purchase_data.
     */
    private String purchaseData;

    private boolean hasPurchaseResult;

    /**
     * Set once the single broadcast goes out, by either path.
     */
    private boolean resultSent;

    @Override
    final protected void onCreate(@Nullable Bundle savedInstanceState) {
        SystemBarStyle style = SystemBarStyle.dark(EdgeToEdge.getDefaultDarkScrim());
        EdgeToEdge.enable(this, style, style);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.mrgs_activty_my_games_billing);

        webView = findViewById(R.id.web_view);
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();
        CookieManager.getInstance().acceptThirdPartyCookies(webView);
        webView.setWebViewClient(new BillingWebViewClient(this));
        webView.setWebChromeClient(new BillingWebChromeClient());
        // Exposes BillingResultListener to page scripts as the global MRGSBilling object.
        webView.addJavascriptInterface(new BillingResultListener(), "MRGSBilling");
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        if(savedInstanceState == null){
            Intent intent = getIntent();
            // A missing intent or an empty bundle finishes at once; since no result was recorded,
            // onDestroy then broadcasts USER_CANCELED.
            if(intent == null){
                MRGSLog.d("MyGamesBilling intent cannot be null.");
                finish();
                return;
            }
            productData = intent.getBundleExtra("product.data");
            if(productData == null || productData.isEmpty()){
                MRGSLog.d("MyGamesBilling extra data cannot be null or empty.");
                finish();
                return;
            }

            Bundle param = productData;

            String storeUrl = param.getString("market_url");
            String appId = param.getString("app_id");
            String userId = param.getString("user_id");
            String developerPayload = param.getString("developer_payload");
            String myGamesAuthToken = param.getString("mygames_auth_token");
            String deviceId = param.getString("device_id");
            String country = param.getString("country");
            String language = param.getString("language");
            String appVersionName = param.getString("app_version_name");
            String appVersionCode = param.getString("app_version_code");
            String appsflyerId = param.getString("app_appsflyer_id");
            String promoCode = param.getString("promo_code");

            Uri uri = Uri.parse(storeUrl);
            MRGSMap data = new MRGSMap();

            // The store URL's own query parameters go into the map first, then the app, user and
            // platform fields; optional fields are added only when non-empty.
            for (String key : uri.getQueryParameterNames()){
                String value = uri.getQueryParameter(key);
                data.put(key, value);
            }

            data.put("appId", appId);
            data.put("userId", userId);
            data.put("platform", "Android");
            if (MRGSStringUtils.isNotEmpty(developerPayload))
                data.put("developerPayload", developerPayload);
            if (MRGSStringUtils.isNotEmpty(myGamesAuthToken))
                data.put("mygamesAccessToken", myGamesAuthToken);
            if (MRGSStringUtils.isNotEmpty(deviceId))
                data.put("deviceId", deviceId);
            if (MRGSStringUtils.isNotEmpty(country))
                data.put("country", country);
            if (MRGSStringUtils.isNotEmpty(language))
                data.put("language", language);
            if (MRGSStringUtils.isNotEmpty(appVersionName))
                data.put("appVersion", appVersionName);
            if (MRGSStringUtils.isNotEmpty(appVersionCode))
                data.put("appBuild", appVersionCode);
            if (MRGSStringUtils.isNotEmpty(appsflyerId))
                data.put("appsflyerId", appsflyerId);
            if (MRGSStringUtils.isNotEmpty(promoCode))
                data.put("promocode", promoCode);

            data.put("t", MRGS.timeUnix());

            // urlData is both the signed text and the query that is sent, so the hash covers the
            // parameters the server receives.
            String urlData = MRGS.formatForHTTP(data, null);

            // The query is signed with the server key and the app secret.
            String url = urlData + "&" + MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT) + "&" + MRGSApplication.getInstance().getAppSecret();

            url = MRGS.md5(url);

            // The final URL keeps the part of the store URL before the ?, replaces the query with
            // urlData and appends the hash; for example base?x=1 becomes
            // base?<urlData>&hash=<md5>, where x=1 was copied into the map above.
            url = storeUrl.split("\\?")[0] + "?" + urlData + "&hash=" + url;
            webView.loadUrl(url);
        }
        else{
            productData = savedInstanceState.getBundle("product.data");
            lastResponseCode = savedInstanceState.getInt("last_response_code");
            purchaseData = savedInstanceState.getString("purchase_data");
            // Only the code is saved, so a result counts as present whenever the restored code is
            // not -1.
            hasPurchaseResult = lastResponseCode != -1;
        }


        // Falls back to the default title when product.data or its title entry is missing or
        // empty.
        String title = productData != null ? productData.getString("app_store_title_key") : null;
        if(MRGSStringUtils.isEmpty(title)){
            title = "Market | MyGames";
        }
        setTitle(title);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.mrgs_ic_close);
        }
    }

    @Override
    final protected void onDestroy() {
        super.onDestroy();
        // Only a real finish sends the result; a destroy for a configuration change keeps it for
        // the recreated activity.
        if(isFinishing()) {
            Intent responseIntent = new Intent("games.my.mrgs.mygames.billing.PURCHASES_UPDATED");
            responseIntent.setPackage(getApplicationContext().getPackageName());

            if (!resultSent) {
                resultSent = true;

                // A recorded result (OK or code 5) is sent with its purchase JSON; otherwise the
                // user closed the page without one, and USER_CANCELED goes out.
                if (hasPurchaseResult) {
                    responseIntent.putExtra("response_code", lastResponseCode);
                    responseIntent.putExtra("inapp_purchase_data", purchaseData);
                } else {
                    final String error = "Billing dialog closed.";
                    responseIntent.putExtra("response_code", BillingClient.BillingResponseCode.USER_CANCELED);
                    responseIntent.putExtra("response_message", error);
                }

                sendBroadcast(responseIntent);
            }
        }
    }

    @Override
   final protected void onSaveInstanceState(Bundle outState) {
        // hasPurchaseResult and resultSent are not saved; the first is rebuilt from
        // last_response_code.
        outState.putBundle("product.data", productData);
        outState.putInt("last_response_code", lastResponseCode);
        outState.putString("purchase_data", purchaseData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // The close icon in the toolbar finishes the activity, which makes onDestroy send the
        // result.
        finish();
        return true;
    }

    /**
     * Sends ERROR with the message Invalid web params. and finishes; resultSent makes the later
     * onDestroy skip its own broadcast, and a repeated call does nothing.
     */
    @UiThread
    public final void reportInvalidWebParams() {

        if (!resultSent) {
            resultSent = true;
            final String error = "Invalid web params.";

            Intent responseIntent = new Intent("games.my.mrgs.mygames.billing.PURCHASES_UPDATED");
            responseIntent.setPackage(getApplicationContext().getPackageName());
            responseIntent.putExtra("response_code", BillingClient.BillingResponseCode.ERROR);
            responseIntent.putExtra("response_message", error);

            sendBroadcast(responseIntent);

            finish();
        }
    }

    /**
     * Opens the URL in an external app; if starting it fails, an alert with a single OK button is
     * shown instead.
     */
    public final void openInBrowser(String url){
        try{
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }
        catch (Exception e){
            MRGSLog.error("MRGSMyGamesBillingActivity, couldn't open browser: " + e.getMessage(), e);
            AlertDialog dialog = new AlertDialog.Builder(MyGamesBillingActivity.this)
                    .setTitle(R.string.mrg_billing_browser_not_found_title)
                    .setMessage(R.string.mrg_billing_browser_not_found_message)
                    .setPositiveButton(R.string.mrg_billing_browser_not_found_ok, (dialog1, which) ->{
                        dialog1.dismiss();
                    }).create();
            dialog.show();
        }
    }

    /**
     * Wraps a code and message in a BillingResponse through its builder; only the code is read
     * below.
     */
    private static BillingResponse billingResponse(int code, String message) {
        BillingResponseBuilder builder = new BillingResponseBuilder();
        builder.code = code;
        builder.message = message;
        return new BillingResponse(builder);
    }

    /**
     * Instances are created only inside this activity and read and write its fields directly.
     */
    public class BillingResultListener{
        private BillingResultListener() {}

        @SuppressWarnings({"unused"})
        @JavascriptInterface
        public void mrgsMarketPaymentCallback(String purchase)
        {
            MRGSLog.d("BillingResultListener#callback: " + purchase);
            BillingResponse resultInfo;

            // Null or empty text gives ERROR, which changes nothing below because only OK and code
            // 5 are recorded.
            if (purchase == null || purchase.length() == 0) {
                resultInfo = billingResponse(BillingClient.BillingResponseCode.ERROR, "Purchase result is empty.");
            }
            else {
                try {
                    JSONObject result_json = new JSONObject(purchase);
                    String status = result_json.optString("status", "");
                    // Status successfulPurchase maps to OK, and failedPurchase maps to code 5,
                    // with the page's detail as the message when present. Anything else, or
                    // unparsable JSON, maps to ERROR.
                    if("successfulPurchase".equals(status)){
                        resultInfo = billingResponse(BillingClient.BillingResponseCode.OK, "OK");
                    }
                    else if("failedPurchase".equals(status)){
                        String error = "An internal error occurred.";
                        String detail = result_json.optString("detail", null);
                        if(detail != null && detail.length() != 0){
                            error = detail;
                        }
                        resultInfo = billingResponse(5, error);
                    }
                    else{
                        String error = "An internal error occurred.";
                        resultInfo = billingResponse(BillingClient.BillingResponseCode.ERROR, error);
                    }
                } catch (JSONException e) {
                    String error = "BillingHelper#purchaseResult: Received an invalid purchase data: " + purchase;
                    MRGSLog.d(error);
                    resultInfo = billingResponse(BillingClient.BillingResponseCode.ERROR, "Received an invalid purchase data.");
                }
            }

            // OK is recorded and always wins; the page is then closed, if it is not already
            // closing, so onDestroy broadcasts it.
            if(resultInfo.code == BillingClient.BillingResponseCode.OK){
                hasPurchaseResult = true;
                lastResponseCode = BillingClient.BillingResponseCode.OK;
                // The purchase JSON is built from productData plus the raw page text, which is why
                // productData is saved across recreation.
                purchaseData = PurchaseDataBuilder.createPurchaseResultJson(productData, purchase);

                if(!isFinishing()){
                    finish();
                }
            }
            else if(resultInfo.code == 5 && lastResponseCode != BillingClient.BillingResponseCode.OK){
                hasPurchaseResult = true;
                lastResponseCode = 5;
                purchaseData = PurchaseDataBuilder.createPurchaseResultJson(productData, purchase);
            }
        }
    }
}
