/*
 * Watches navigation inside the billing activity's web view. A redirect to the known error page on
 * either host makes the activity report invalid web parameters, and links to the payment QR host
 * are handed to an external browser. Both cases return true so the web view does not load them
 * itself, and every other URL loads normally.
 */
package games.my.mrgs.billing.internal;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingActivity;

public final class BillingWebViewClient extends WebViewClient {

    public final MyGamesBillingActivity activity;

    public BillingWebViewClient(MyGamesBillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        MRGSLog.error("MyGamesBillingWebViewClient#onReceivedSslError: " + error.toString());
        if (!MRGS.isISRGSupported()) {
            MRGSLog.error("MyGamesBillingWebViewClient#onReceivedSslError - problems with ssl are error ignored.");
            handler.proceed();
        }
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && (url.startsWith("https://mrgs.my.games/pub/400.html")
                || url.startsWith("https://mrgs-dev.my.games/pub/400.html"))) {
            activity.reportInvalidWebParams();
            return true;
        }
        if (url != null && url.contains("qr.nspk.ru")) {
            activity.openInBrowser(url);
            return true;
        }
        return false;
    }
}
