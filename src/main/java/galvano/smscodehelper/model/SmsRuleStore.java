package galvano.smscodehelper.model;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Holds the custom rules; rules.bin keeps them with their patterns, SmsModel.txt the SMS and code
 * of each as text.
 */
public class SmsRuleStore {

    private static final String TAG = "SmsRuleStore";

    public final File smsModelFile;

    public final File rulesFile;

    /**
     * load adds to this list, so calling it twice holds every saved rule twice.
     */
    private final List<SmsRule> rules = new ArrayList<>();

    public SmsRuleStore(Context context) {
        smsModelFile = new File(context.getFilesDir(), "SmsModel.txt");
        rulesFile = new File(context.getFilesDir(), "rules.bin");
    }

    public List<SmsRule> getRules() {
        return rules;
    }

    /**
     * Adds the saved rules to the list; without a rules file the list stays as it is.
     */
    @SuppressWarnings("unchecked")
    public void load() {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(rulesFile))) {
            // A corrupt file or changed classes are only logged as well.
            rules.addAll((List<SmsRule>) in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            Log.w(TAG, "no rules loaded from " + rulesFile, e);
        }
    }

    public void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(rulesFile));
             PrintWriter writer = new PrintWriter(smsModelFile, "UTF-8")) {
            // A copy is written as an ArrayList, which is Serializable whatever list type rules
            // is.
            out.writeObject(new ArrayList<>(rules));
            for (SmsRule rule : rules) {
                // Each rule gives two UTF-8 lines, the SMS and then the code. An SMS with line
                // breaks spans more lines.
                writer.println(rule.getSms());
                writer.println(rule.getCode());
            }
        } catch (IOException e) {
            Log.w(TAG, "rules not saved", e);
        }
    }

    public static boolean isValid(SmsRule rule) {
        // A null sms or code throws. prepare relies on this check, since indexOf gives -1 when the
        // code is absent.
        return !rule.getCode().isEmpty() && rule.getSms().contains(rule.getCode());
    }

    /**
     * The SMS becomes a pattern: the code is replaced by a group of as many characters of the same
     * kind (digits, or letters and digits), the rest stays literal.
     */
    public static void prepare(SmsRule rule) {
        String sms = rule.getSms();
        String code = rule.getCode();
        // Only the first occurrence becomes the group. For "Your code is 4821." and "4821" the
        // pattern is \QYour code is \E([0-9]{4})\Q.\E.
        int start = sms.indexOf(code);
        // Any non-digit, as in "AB12CD", widens the kind to ASCII letters and digits. A code
        // holding "-" then does not match its own SMS.
        String kind = code.matches("[0-9]+") ? "[0-9]" : "[0-9A-Za-z]";
        rule.setRegExp(Pattern.quote(sms.substring(0, start)) + "(" + kind + "{" + code.length()
                + "})" + Pattern.quote(sms.substring(start + code.length())));
    }
}
