package galvano.smscodehelper.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import galvano.sms.code.helper.R;
import galvano.smscodehelper.model.SmsRule;
import galvano.smscodehelper.model.SmsRuleStore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the code in an SMS, custom rules first, then the developer settings, and copies it.
 */
public class CodeFinder {

    private static String find(Context context, String sms) {
        // Rules are read from disk for every SMS, so a saved rule applies from the next message
        // on.
        SmsRuleStore ruleStore = new SmsRuleStore(context);
        ruleStore.load();
        for (SmsRule rule : ruleStore.getRules()) {
            // Every stored rule must have been prepared: a null regExp makes compile throw.
            Matcher matcher = Pattern.compile(rule.getRegExp()).matcher(sms);
            if (matcher.find()) {
                // The first rule that matches wins, in list order, and its group 1 is the code.
                return matcher.group(1);
            }
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The keyword gates only this fallback; rule matches ignore it. With the defaults, "Your
        // code is 1234" passes "code" and [0-9]{4,8} gives 1234.
        if (!sms.contains(sp.getString("sms_contains",
                context.getString(R.string.pref_sms_contains_value)))) {
            return null;
        }
        Matcher matcher = Pattern.compile(sp.getString("reg_exp",
                context.getString(R.string.pref_regexp_value))).matcher(sms);
        // The whole match is the code, not a group, so a custom reg_exp has to match the code
        // alone.
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * Puts the code of the SMS on the clipboard and shows it in a toast; an SMS without a code
     * changes nothing.
     */
    public static void handle(Context context, String sms) {
        String code = find(context, sms);
        if (code == null) {
            return;
        }
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("code", code));
        Toast.makeText(context, context.getString(R.string.code_copied, code), Toast.LENGTH_SHORT)
                .show();
    }
}
