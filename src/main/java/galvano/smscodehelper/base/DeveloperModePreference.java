package galvano.smscodehelper.base;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import galvano.sms.code.helper.R;
import galvano.smscodehelper.view.DeveloperActivity;

/**
 * The settings entry that opens DeveloperActivity while developer mode is on.
 */
public class DeveloperModePreference extends Preference {

    public DeveloperModePreference(Context context) {
        super(context);
        // The tests look this entry up by "developer_mode", so a new key must be changed there as
        // well.
        setKey("developer_mode");
        setTitle(R.string.pref_developer_title);
        setIntent(new Intent(context, DeveloperActivity.class));
    }
}
