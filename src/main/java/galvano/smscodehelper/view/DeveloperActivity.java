/*
 * Shows a screen of developer preferences, each displaying its current stored text as its summary.
 * The activity applies the primary theme color. Its nested fragment loads the preference XML and
 * fills the summaries of "sms_contains" and "reg_exp" from the default shared preferences. It then
 * registers itself so each summary follows the user's edits.
 */
package galvano.smscodehelper.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import galvano.sms.code.helper.R;
import galvano.smscodehelper.util.ThemeHelper;

public class DeveloperActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer);
        ThemeHelper th = new ThemeHelper(this);
        th.setColorRes(R.color.colorPrimary);
        th.apply();
    }

    public static class DeveloperFragment extends PreferenceFragment implements
            Preference.OnPreferenceChangeListener {

        private void initSummaries() {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            Preference smsContainsPref = findPreference("sms_contains");
            // When no value has been saved yet, the string-resource default is shown, so the
            // summary never starts empty.
            smsContainsPref.setSummary(preferences.getString("sms_contains",
                    getString(R.string.pref_sms_contains_value)));
            smsContainsPref.setOnPreferenceChangeListener(this);
            Preference regexpPref = findPreference("reg_exp");
            regexpPref.setSummary(preferences.getString("reg_exp",
                    getString(R.string.pref_regexp_value)));
            regexpPref.setOnPreferenceChangeListener(this);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before initSummaries, because findPreference finds nothing until this XML
            // has been inflated.
            addPreferencesFromResource(R.xml.settings_developer);
            initSummaries();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Returning true accepts the value so it gets stored, while the summary mirrors it at
            // once.
            preference.setSummary(newValue.toString());
            return true;
        }
    }
}
