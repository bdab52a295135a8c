package galvano.smscodehelper.base;

import android.content.Context;
import android.os.SystemClock;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * The about entry. Tapping it TAPS times in a row, each within TAP_INTERVAL ms of the last,
 * toggles developer mode, which is stored under the preference's own key and reported to the
 * change listener as a Boolean.
 */
public class AboutPreference extends Preference {

    /**
     * The fifth tap must come within 1000 ms of the fourth. uptimeMillis ignores changes to the
     * wall clock, so a time change cannot join or split a run of taps.
     */
    private static final int TAPS = 5;

    private static final long TAP_INTERVAL = 1000;

    private int taps;

    private long lastTap;

    public AboutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isDeveloperMode() {
        return getPersistedBoolean(false);
    }

    @Override
    protected void onClick() {
        long now = SystemClock.uptimeMillis();
        if (now - lastTap > TAP_INTERVAL) {
            taps = 0;
        }
        lastTap = now;
        if (++taps == TAPS) {
            taps = 0;
            Boolean developerMode = !isDeveloperMode();
            // A listener that returns false vetoes the toggle and nothing is stored, but the count
            // still restarts.
            if (callChangeListener(developerMode)) {
                persistBoolean(developerMode);
            }
        }
    }
}
