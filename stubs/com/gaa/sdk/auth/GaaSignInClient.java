/*
 * Stand-in for the ONE store auth SDK's GaaSignInClient: a sign-in flow that answers later on the
 * main thread, signed in. After it the PurchaseClient stand-in's next connection no longer asks
 * for a login.
 */
package com.gaa.sdk.auth;

import android.app.Activity;
import android.content.Context;

import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseClient;

import standin.Store;

public final class GaaSignInClient {
  public interface SignInListener {
    void onSignInResult(SignInResult result);
  }

  private GaaSignInClient() {
  }

  public static GaaSignInClient getClient(Context context) {
    return new GaaSignInClient();
  }

  public void launchSignInFlow(Activity activity, SignInListener listener) {
    Store.later(() -> {
      if (PurchaseClient.connectionAnswer == IapResult.RESULT_NEED_LOGIN) {
        PurchaseClient.connectionAnswer = IapResult.RESULT_OK;
      }
      // This stub always answers signed in and never shows a screen, while the SDK's flow shows
      // the ONE store login, which the user can cancel.
      listener.onSignInResult(new SignInResult(true));
    });
  }
}
