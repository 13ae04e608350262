/*
 * Forwards web page console output to the debug log, tagging each message with its level, then
 * defers to the default WebChromeClient handling.
 */
package games.my.mrgs.billing.internal;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import games.my.mrgs.MRGSLog;

public final class BillingWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        final ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
        final String message = consoleMessage.message();
        MRGSLog.d("MyGamesBillingWebChromeClient#onConsoleMessage "+ (level + " - " + message));
        // Returning the superclass result keeps the platform's default answer on whether the
        // message counts as handled.
        return super.onConsoleMessage(consoleMessage);
    }
}
