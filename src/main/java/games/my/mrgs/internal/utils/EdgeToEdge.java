/*
 * Makes an activity's window lay out under its system bars and colours those bars with the styles'
 * scrims. On API 30 (R) and newer it uses setDecorFitsSystemWindows and WindowInsetsController.
 * Older versions fall back to the deprecated decor-view flags.
 */
package games.my.mrgs.internal.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

/**
 * Lets an activity draw behind the status and navigation bars, which get the given styles.
 */
public final class EdgeToEdge {
    private EdgeToEdge() {}

    /**
     * A translucent dark scrim.
     */
    public static int getDefaultDarkScrim() {
        // An alpha of 0x80 out of 0xff makes the dark gray about half opaque.
        return Color.argb(0x80, 0x1b, 0x1b, 0x1b);
    }

    @SuppressWarnings("deprecation")
    public static void enable(Activity activity, SystemBarStyle statusBarStyle, SystemBarStyle navigationBarStyle) {
        Window window = activity.getWindow();
        window.setStatusBarColor(statusBarStyle.scrim);
        window.setNavigationBarColor(navigationBarStyle.scrim);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
            if (controller != null) {
                // A dark bar needs light icons, so its bit is 0. A light bar sets the
                // APPEARANCE_LIGHT_* bit, which draws dark icons.
                int statusIcons = statusBarStyle.dark ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
                int navigationIcons = navigationBarStyle.dark ? 0 : WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                // The mask covers both bits, so when a style is dark, any light appearance set
                // earlier is cleared.
                controller.setSystemBarsAppearance(statusIcons | navigationIcons,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } else {
            // This path sets no light-icon flag, so the dark field has no effect below API 30.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }
}
