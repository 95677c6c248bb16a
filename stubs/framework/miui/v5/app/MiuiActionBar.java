/*
 * Stand-in for the phone's system framework class miui.v5.app.MiuiActionBar, which only the
 * phone's firmware provides: the platform's own action bar of an activity, under the framework's
 * name.
 */
package miui.v5.app;

import android.app.Activity;

import com.android.internal.app.WindowDecorActionBar;

public class MiuiActionBar extends WindowDecorActionBar {
    public MiuiActionBar(Activity activity) {
        super(activity);
    }
}
