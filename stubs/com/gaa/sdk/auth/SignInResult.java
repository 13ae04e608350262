/*
 * Stand-in for the ONE store auth SDK's SignInResult: whether a sign-in flow of the
 * GaaSignInClient stand-in ended signed in.
 */
package com.gaa.sdk.auth;

public final class SignInResult {
  private final boolean successful;

  public SignInResult(boolean successful) {
    this.successful = successful;
  }

  public boolean isSuccessful() {
    return successful;
  }
}
