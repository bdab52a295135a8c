/*
 * Holds one activity and one colour. setColorRes must be called before apply, or apply paints with
 * colour 0, which is transparent.
 */
package galvano.smscodehelper.util;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;

/**
 * Colours the action bar and, from API 21, the status bar of an activity.
 */
public class ThemeHelper {

    private Activity activity;

    private int color;

    public ThemeHelper(Activity activity) {
        this.activity = activity;
    }

    public void setColorRes(int colorRes) {
        color = activity.getResources().getColor(colorRes);
    }

    public void apply() {
        ActionBar actionBar = activity.getActionBar();
        // An activity without an action bar gets only the status bar colour.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
        // setStatusBarColor exists only from API 21, so older devices keep their status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
