/*
 * Stand-in for the phone's system framework class miui.provider.ExtraSettings, which only the
 * phone's firmware provides. It holds just the call that the app makes: whether the device asks
 * for the user's consent before the network is used, read from the device's secure setting
 * "cta_supported" (off unless set).
 */
package miui.provider;

import android.content.ContentResolver;
import android.provider.Settings;

public class ExtraSettings {
    public static class Secure {
        public static final String CTA_SUPPORTED = "cta_supported";

        public static boolean isCtaSupported(ContentResolver resolver) {
            return Settings.Secure.getInt(resolver, CTA_SUPPORTED, 0) != 0;
        }
    }
}
