/*
 * Main settings screen. On creation it applies the theme, asks for RECEIVE_SMS on Android M and
 * later, and starts the background service through ServiceStarter. The nested fragment wires the
 * "compat_mode", "about" and "custom_rules" entries. Compat mode is started from its stored flag
 * and restarted on every pause; switching it triggers a READ_SMS request through the hosting
 * activity. The about entry adds or removes a developer-mode entry. Request codes 0 and 1 link
 * requestSmsPermission to onRequestPermissionsResult, which shows a toast when the matching
 * permission is refused.
 */
package galvano.smscodehelper.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import galvano.sms.code.helper.R;
import galvano.smscodehelper.util.CompatModeController;
import galvano.smscodehelper.util.ServiceStarter;
import galvano.smscodehelper.util.ThemeHelper;
import galvano.smscodehelper.base.AboutPreference;
import galvano.smscodehelper.base.DeveloperModePreference;

public class MainActivity extends Activity implements Runnable {

    @TargetApi(Build.VERSION_CODES.M)
    private void requestSmsPermission(int code) {
        // Code 0 asks for RECEIVE_SMS and code 1 for READ_SMS, and the same code comes back in
        // onRequestPermissionsResult, so both switches must stay in step. Any other code does
        // nothing, and nothing is asked when the permission is already held.
        switch (code) {
            case 0:
                if (checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)
                    requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS}, code);
                break;
            case 1:
                if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_SMS}, code);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ThemeHelper th = new ThemeHelper(this);
        th.setColorRes(R.color.colorPrimary);
        th.apply();
        // onCreate already runs on the UI thread, so runOnUiThread calls run() immediately and the
        // permission request happens during creation.
        runOnUiThread(this);
        ServiceStarter serviceStarter = new ServiceStarter(this);
        serviceStarter.start();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int code, String permissions[], int[] grantResults) {
        switch (code) {
            case 0:
                // 请求 RECEIVE_SMS 权限的结果
                if (grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.require_permission, Toast.LENGTH_LONG).show();
                }
                break;
            case 1:
                // 请求 READ_SMS 权限的结果
                if (grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.compat_mode_need_permission, Toast.LENGTH_LONG)
                            .show();
                }
                break;
        }
    }

    @Override
    public void run() {
        // checkSelfPermission and requestPermissions exist only from M, and below M permissions
        // are granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestSmsPermission(0);
        }
    }

    /**
     * 设置界面.
     */
    public static class SettingsFragment extends PreferenceFragment implements
            Preference.OnPreferenceChangeListener {

        private void initPreferences() {
            // 启动兼容模式.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Restores compat mode on each fragment creation when the stored flag is on; a flag
            // never saved counts as off.
            if (sp.getBoolean("compat_mode", false)) {
                CompatModeController.start(getActivity());
            }
            findPreference("compat_mode").setOnPreferenceChangeListener(this);

            AboutPreference aboutPreference = (AboutPreference) findPreference("about");
            String summary;
            try {
                // The installed versionName is fed into the about summary; if the package lookup
                // fails, the literal text "null" is shown instead.
                String version = getActivity().getPackageManager()
                        .getPackageInfo(getActivity().getPackageName(), 0).versionName;
                summary = getString(R.string.pref_about_summary, version);
            } catch (PackageManager.NameNotFoundException e) {
                summary = getString(R.string.pref_about_summary, "null");
            }
            aboutPreference.setSummary(summary);
            aboutPreference.setOnPreferenceChangeListener(this);

            // Adds the developer entry at startup when AboutPreference reports developer mode,
            // matching what onPreferenceChange does when the about value becomes true.
            if (aboutPreference.isDeveloperMode()) {
                Preference developerPref = new DeveloperModePreference(getActivity());
                getPreferenceScreen().addPreference(developerPref);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            initPreferences();
        }

        @Override
        public void onPause() {
            super.onPause();
            // Stopping first and then starting from the stored flag makes a pause apply the latest
            // toggle. For example, switched off means stop only; switched on means stop, then
            // start again.
            CompatModeController.stop(getActivity());
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (sp.getBoolean("compat_mode", false)) {
                CompatModeController.start(getActivity());
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            switch (preference.getKey()) {
                case "compat_mode":
                    // 启动兼容模式时判断是否已获取 READ_SMS 权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ((MainActivity) getActivity()).requestSmsPermission(1);
                    }
                    break;
                case "about":
                    PreferenceScreen pref = getPreferenceScreen();
                    // The about value arrives as a Boolean. True appends a fresh
                    // DeveloperModePreference; false removes the entry whose key is
                    // "developer_mode".
                    if ((boolean) newValue) {
                        Preference developerPref = new DeveloperModePreference(getActivity());
                        pref.addPreference(developerPref);
                    } else {
                        pref.removePreference(findPreference("developer_mode"));
                    }
                    break;
            }
            // Every change is accepted so that it is persisted.
            return true;
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                             Preference preference) {
            switch (preference.getKey()) {
                // Only "custom_rules" is handled here, by opening the rule editor; other clicks
                // get the default handling.
                case "custom_rules":
                    Intent intent = new Intent(getActivity(), SmsModelActivity.class);
                    getActivity().startActivity(intent);
                    return true;
                default:
                    return super.onPreferenceTreeClick(preferenceScreen, preference);
            }
        }
    }
}
