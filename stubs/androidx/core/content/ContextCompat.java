/*
 * Stand-in for androidx.core's ContextCompat: registerReceiver with the export flag where the
 * framework takes it (API 33 and up); older framework versions take no flag.
 */
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class ContextCompat {
  public static final int RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED;

  public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return context.registerReceiver(receiver, filter, flags);
    }
    // Flags are dropped here; AndroidX instead guards a not-exported receiver with a permission.
    return context.registerReceiver(receiver, filter);
  }
}
