/*
 * Stand-in for the phone's system framework class miui.v5.app.MiuiActivity, which only the
 * phone's firmware provides: a plain activity whose getActionBar() gives its action bar as a
 * MiuiActionBar.
 */
package miui.v5.app;

import android.app.ActionBar;
import android.app.Activity;

public class MiuiActivity extends Activity {
    private MiuiActionBar mActionBar;

    @Override
    public ActionBar getActionBar() {
        if (mActionBar == null && super.getActionBar() != null) {
            mActionBar = new MiuiActionBar(this);
        }
        return mActionBar;
    }
}
