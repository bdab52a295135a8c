/*
 * Robolectric tests that drive the app end to end. They build activities, tap settings, fill
 * dialogs and press buttons, then read the results from the clipboard, toasts, started intents and
 * the rule list. SMS arrive through Radio.deliver, which both broadcasts SMS_RECEIVED and inserts
 * into the SmsStore provider, so the receiver path and the compat-mode observer path can both be
 * tested. Most steps post work to the main looper, so each delivery or button press is followed by
 * idle before anything is checked. Rules are written either through the UI or with saveRule, which
 * goes through SmsRuleStore as the app does.
 */
package galvano.smscodehelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.provider.Telephony;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import galvano.sms.code.helper.R;
import galvano.smscodehelper.model.SmsRule;
import galvano.smscodehelper.model.SmsRuleStore;
import galvano.smscodehelper.util.CodeFinder;
import galvano.smscodehelper.util.CompatModeController;
import galvano.smscodehelper.util.SmsService;
import galvano.smscodehelper.view.DeveloperActivity;
import galvano.smscodehelper.view.MainActivity;
import galvano.smscodehelper.view.SmsModelActivity;
import phone.Radio;
import phone.SmsStore;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static final String FROM = "+15550100";

    private final Application app = RuntimeEnvironment.getApplication();

    private final ClipboardManager clipboard =
            (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

    /**
     * Runs everything queued on the main looper, so posted work such as broadcast delivery has
     * finished before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null when nothing has been copied yet; otherwise the text of the first item of the primary
     * clip.
     */
    private String clip() {
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Assumes the activity's first fragment is its PreferenceFragment.
     */
    private static PreferenceFragment fragment(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /**
     * Each performClick goes through the preference's own click handling, so AboutPreference
     * counts the taps. Calls in a row come milliseconds apart, well inside its tap interval.
     */
    private static void tap(PreferenceFragment fragment, String key, int times) {
        for (int i = 0; i < times; i++) {
            fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        }
    }

    /**
     * Clicks a button of the most recent dialog, then runs the looper so the dialog's handlers
     * have finished.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /**
     * The dialog is returned so a test can check what stays in it when confirming does not close
     * it.
     */
    private static AlertDialog fill(String sms, String code) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText_sms)).setText(sms);
        ((EditText) dialog.findViewById(R.id.editText_code)).setText(code);
        press(DialogInterface.BUTTON_POSITIVE);
        return dialog;
    }

    private static AlertDialog addRule(Activity activity, String sms, String code) {
        activity.findViewById(R.id.btn_add).performClick();
        return fill(sms, code);
    }

    /**
     * Opens a menu item whose dialog asks for a folder path, enters dir and confirms.
     */
    private static void menu(Activity activity, int id, File dir) {
        shadowOf(activity).clickMenuItem(id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_et)).setText(dir.getPath());
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The fresh store is never loaded, so save writes a list holding only this rule. Each call
     * therefore replaces any rules saved before.
     */
    private void saveRule(String sms, String code) {
        SmsRuleStore store = new SmsRuleStore(app);
        SmsRule rule = new SmsRule(sms, code);
        SmsRuleStore.prepare(rule);
        store.getRules().add(rule);
        store.save();
    }

    private void assertToast(int resId) {
        assertEquals(app.getString(resId), ShadowToast.getTextOfLatestToast());
    }

    /** The last permission request asked for permission under code; denying it shows toast. */
    private void denyRequest(Activity activity, int code, String permission, int toast) {
        // Fails unless the last request used exactly this code and asked only for this permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        activity.onRequestPermissionsResult(code, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertToast(toast);
    }

    @Test
    public void startShowsSettingsAsksForReceiveSmsAndStartsService() {
        // Launching the main screen shows the about summary, starts SmsService and asks for
        // RECEIVE_SMS under request code 0.
        MainActivity activity = main();
        assertEquals("Version 1.0", fragment(activity).findPreference("about").getSummary());
        assertEquals(SmsService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        denyRequest(activity, 0, Manifest.permission.RECEIVE_SMS, R.string.require_permission);
    }

    @Test
    public void smsCodeGoesToClipboardCustomRulesFirst() {
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        MainActivity activity = main();
        // The service is created by hand from the intent main() asked to start, because
        // Robolectric only records started services.
        Robolectric.buildService(SmsService.class, shadowOf(activity).getNextStartedService()).create();
        // This text contains the default keyword "code", and the default pattern [0-9]{4,8} finds
        // 482913.
        Radio.deliver(app, FROM, "Your verification code is 482913, valid for 5 minutes");
        idle();
        assertEquals("482913", clip());
        assertEquals("Code 482913 copied to the clipboard", ShadowToast.getTextOfLatestToast());
        // This text lacks "code", so 1930 is never matched and the clip stays.
        Radio.deliver(app, FROM, "See you at 1930 at the station");
        idle();
        assertEquals("482913", clip());
        // The second message also contains "code", and the default pattern would give 1111. The
        // custom rule is tried first and its [0-9A-Za-z]{6} group gives XY34ZW.
        saveRule("Order 1111: your code is AB12CD", "AB12CD");
        Radio.deliver(app, FROM, "Order 1111: your code is XY34ZW");
        idle();
        assertEquals("XY34ZW", clip());
    }

    @Test
    public void preparedRuleFindsOnlyCodeOfSameKindAndLengthInSameMessage() {
        // The pattern becomes the quoted "Ihr Kennwort (1/2): ", then ([0-9]{4}), then the quoted
        // ". Gilt 5 Min.". Quoting keeps the brackets and dots literal. The text lacks "code", so
        // only the rule can match.
        saveRule("Ihr Kennwort (1/2): 4821. Gilt 5 Min.", "4821");
        CodeFinder.handle(app, "Ihr Kennwort (1/2): 7300. Gilt 5 Min.");
        assertEquals("7300", clip());
        // Five digits, a letter inside the code, and "Minx" in place of "Min." each break the
        // pattern, so the clip keeps 7300.
        CodeFinder.handle(app, "Ihr Kennwort (1/2): 73001. Gilt 5 Min.");
        CodeFinder.handle(app, "Ihr Kennwort (1/2): 73A1. Gilt 5 Min.");
        CodeFinder.handle(app, "Ihr Kennwort (1/2): 7311. Gilt 5 Minx");
        assertEquals("7300", clip());
        // This replaces the first rule. The code A1B2 is not all digits, so the group becomes
        // [0-9A-Za-z]{4} and ZZ99 matches.
        saveRule("Token A1B2 for login", "A1B2");
        CodeFinder.handle(app, "Token ZZ99 for login");
        assertEquals("ZZ99", clip());
    }

    @Test
    public void compatModeHandlesEachNewInboxMessageOnce() {
        // SmsService is never created in this test, so nothing receives the broadcast. Every clip
        // here comes from the compat-mode observer.
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        tap(fragment(activity), "compat_mode", 1);
        // Tapping compat_mode asks for READ_SMS under code 1, and denying it shows a toast.
        denyRequest(activity, 1, Manifest.permission.READ_SMS, R.string.compat_mode_need_permission);
        controller.pause();
        Radio.deliver(app, FROM, "Your verification code is 482913");
        idle();
        assertEquals("482913", clip());
        clipboard.setPrimaryClip(ClipData.newPlainText("", "x"));
        // Another change notification for the same newest row is skipped, because its id is not
        // above the last one handled.
        app.getContentResolver().notifyChange(Telephony.Sms.CONTENT_URI, null);
        idle();
        assertEquals("x", clip());
        CompatModeController.stop(activity);
        // After stop the observer is gone, so the new inbox row copies nothing.
        Radio.deliver(app, FROM, "Your verification code is 777111");
        idle();
        assertEquals("x", clip());
    }

    @Test
    public void aboutTapsInARowToggleDeveloperEntry() {
        MainActivity activity = main();
        PreferenceFragment settings = fragment(activity);
        tap(settings, "about", 4);
        // Advancing the clock by 2 s moves uptimeMillis past the 1000 ms limit, so the next tap
        // restarts the count. After the next four taps the count is 4, not 8, and developer mode
        // stays off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tap(settings, "about", 4);
        assertNull(settings.findPreference("developer_mode"));
        // The fifth tap in a row turns developer mode on and shows the entry.
        tap(settings, "about", 1);
        tap(settings, "developer_mode", 1);
        assertEquals(DeveloperActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A new main screen shows the entry too, because the mode is stored in preferences.
        assertNotNull(fragment(main()).findPreference("developer_mode"));
        tap(settings, "about", 5);
        assertNull(settings.findPreference("developer_mode"));
    }

    @Test
    public void developerSettingsShowValuesAndDecideWhatIsACode() {
        DeveloperActivity activity = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
        PreferenceFragment developer = fragment(activity);
        // The defaults are [0-9]{4,8} and the keyword "code".
        assertEquals("[0-9]{4,8}", developer.findPreference("reg_exp").getSummary());
        EditTextPreference smsContains = (EditTextPreference) developer.findPreference("sms_contains");
        assertEquals("code", smsContains.getSummary());
        tap(developer, "sms_contains", 1);
        smsContains.getEditText().setText("OTP");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("OTP", smsContains.getSummary());
        // With the keyword now OTP, this text lacks it and nothing is copied. The next text
        // contains OTP, and 5678 matches the pattern.
        CodeFinder.handle(app, "Your code is 1234");
        assertNull(clip());
        CodeFinder.handle(app, "Your OTP is 5678");
        assertEquals("5678", clip());
    }

    @Test
    public void customRulesAddEditDeleteAndKeepAfterReopen() {
        MainActivity main = main();
        tap(fragment(main), "custom_rules", 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<SmsModelActivity> controller =
                Robolectric.buildActivity(SmsModelActivity.class, intent).setup();
        // "Hello there" does not contain 4821, so the rule is rejected with a toast and the dialog
        // keeps the text.
        AlertDialog dialog = addRule(controller.get(), "Hello there", "4821");
        assertToast(R.string.sms_has_no_code_like_this);
        assertEquals("Hello there", ((EditText) dialog.findViewById(R.id.editText_sms)).getText().toString());
        addRule(controller.get(), "Your code is 4821.", "4821");
        // Destroying and rebuilding the activity checks that the valid rule was saved to disk.
        controller.pause().stop().destroy();

        SmsModelActivity activity = Robolectric.buildActivity(SmsModelActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Editing through an item click replaces the rule in place.
        fill("Your code is 777.", "777");
        assertEquals("Your code is 777.\n777", list.getAdapter().getItem(0).toString());
        list.performItemClick(null, 0, 0);
        // Neutral in the item dialog deletes the rule. Below, a long click followed by positive
        // deletes it too.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, list.getAdapter().getCount());
        addRule(activity, "Your code is 4821.", "4821");
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void exportedRulesComeBackOnImport() throws Exception {
        ActivityController<SmsModelActivity> controller =
                Robolectric.buildActivity(SmsModelActivity.class).setup();
        SmsModelActivity activity = controller.get();
        addRule(activity, "Your code is 4821.", "4821");
        // A folder under the cache directory, which needs no storage setup.
        File dir = new File(app.getCacheDir(), "rules");
        menu(activity, R.id.menu_export_rules, dir);
        assertToast(R.string.export_success);
        // SmsRuleStore.save writes the SMS and then the code, one per line, for each rule.
        assertEquals("Your code is 4821.\n4821\n",
                new String(Files.readAllBytes(new File(dir, "SmsModel.txt").toPath()), "UTF-8"));
        ListView list = activity.findViewById(R.id.list_view);
        ((ArrayAdapter<?>) list.getAdapter()).clear();
        controller.pause().resume();
        menu(activity, R.id.menu_import_rules, dir);
        assertToast(R.string.import_success);
        assertEquals("Your code is 4821.\n4821", list.getAdapter().getItem(0).toString());
        // A folder without exported files makes the import fail.
        menu(activity, R.id.menu_import_rules, new File(app.getCacheDir(), "empty"));
        assertToast(R.string.import_fail);
    }
}
