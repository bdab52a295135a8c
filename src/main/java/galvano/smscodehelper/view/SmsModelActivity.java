/*
 * Lets the user view, add, edit, delete, import and export SMS code rules. initRuleList loads an
 * SmsRuleStore and hands its rule list to an ArrayAdapter, which works on that same list, so
 * adapter changes are what onPause saves. Two listener classes own reusable dialogs:
 * EditRuleListener edits or deletes a tapped rule, and AddRuleListener appends new ones. Both
 * check rules with SmsRuleStore.isValid and call SmsRuleStore.prepare before storing them. Import
 * copies SmsModel.txt and rules.bin from a chosen directory into the store's folders and reloads;
 * export saves first and then copies both files out.
 */
package galvano.smscodehelper.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import galvano.sms.code.helper.R;
import galvano.smscodehelper.model.SmsRule;
import galvano.smscodehelper.model.SmsRuleStore;
import galvano.smscodehelper.util.RuleFiles;
import galvano.smscodehelper.util.ThemeHelper;
import galvano.smscodehelper.util.ToastHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

public class SmsModelActivity extends Activity {

    /**
     * Created in initRuleList, so onPause and both menu dialogs rely on onCreate having run first.
     */
    private SmsRuleStore ruleStore;

    /**
     * Wraps the store's own list, so add and remove calls here change what save() writes.
     */
    private ArrayAdapter<SmsRule> adapter;

    // 强制显示溢出菜单按钮
    private void disablePermanentMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Sets the private flag to false on this configuration so an overflow button appears
            // even on devices with a hardware menu key. Any reflection failure is ignored and
            // leaves the flag as it was.
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ignored) {
        }
    }

    private void initRuleList() {
        ruleStore = new SmsRuleStore(this);
        ruleStore.load();
        List<SmsRule> list = ruleStore.getRules();
        ListView lv = (ListView) findViewById(R.id.list_view);
        // ArrayAdapter renders each row from SmsRule.toString into the list_item_text view.
        adapter = new ArrayAdapter<>(this, R.layout.list_item, R.id.list_item_text, list);
        lv.setAdapter(adapter);
        // A single listener handles both taps and long presses and keeps its own cached edit
        // dialog.
        EditRuleListener rel = new EditRuleListener(this, adapter);
        lv.setOnItemClickListener(rel);
        lv.setOnItemLongClickListener(rel);
        findViewById(R.id.btn_add).setOnClickListener(new AddRuleListener(this, adapter));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_model);
        ThemeHelper th = new ThemeHelper(this);
        th.setColorRes(R.color.colorPrimary);
        th.apply();
        initRuleList();

        // The reflection tweak is applied only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            disablePermanentMenuKey();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sms_model, menu);
        return true;
    }

    @SuppressLint("InflateParams")
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_import_rules) {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_et, null);
            final EditText pathEditText = (EditText) dialogView.findViewById(R.id.dialog_et);
            File dir = RuleFiles.getDefaultDir(this);
            pathEditText.setText(dir.getAbsolutePath());
            new AlertDialog.Builder(this).setView(dialogView).setTitle(R.string.import_dir)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the rules.bin copy decides the outcome; the SmsModel.txt copy
                            // result does not affect the toast or the reload.
                            File smsModelFile = new File(pathEditText.getText().toString(), "SmsModel.txt");
                            RuleFiles.copy(smsModelFile,ruleStore.smsModelFile.getParentFile());
                            File rulesFile = new File(pathEditText.getText().toString(), "rules.bin");
                            if(RuleFiles.copy(rulesFile,ruleStore.rulesFile.getParentFile())) {
                                ToastHelper.show(SmsModelActivity.this, R.string.import_success, Toast.LENGTH_SHORT);
                                // Clears and reloads the very list the adapter wraps, so the
                                // adapter stays bound to it and notifyDataSetChanged redraws the
                                // new contents.
                                ruleStore.getRules().clear();
                                ruleStore.load();
                                adapter.notifyDataSetChanged();
                            } else {
                                ToastHelper.show(SmsModelActivity.this, R.string.import_fail, Toast.LENGTH_SHORT);
                            }
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
        } else if (id == R.id.menu_export_rules) {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_et, null);
            final EditText pathEditText = ((EditText) dialogView.findViewById(R.id.dialog_et));
            File dir = RuleFiles.getDefaultDir(this);
            pathEditText.setText(dir.getAbsolutePath());
            new AlertDialog.Builder(this).setView(dialogView).setTitle(R.string.export_dir)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saving first makes the exported files include edits made since the
                            // last pause.
                            ruleStore.save();
                            // The destination is the typed directory itself, whereas import reads
                            // from it by joining the fixed file names.
                            RuleFiles.copy(ruleStore.smsModelFile, new File(pathEditText.getText().toString()));
                            if(RuleFiles.copy(ruleStore.rulesFile, new File(pathEditText.getText().toString())))
                                ToastHelper.show(SmsModelActivity.this, R.string.export_success, Toast.LENGTH_SHORT);
                            else
                                ToastHelper.show(SmsModelActivity.this, R.string.export_fail, Toast.LENGTH_SHORT);
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
        }
        // Both menu actions and any other item still pass to the superclass afterwards.
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes out every add, edit and delete made through the adapter, because those change
        // only the in-memory list.
        ruleStore.save();
    }

    /**
     * Remembers the tapped rule in selectedRule and reuses one dialog, refilling its two fields on
     * each tap. OK, Cancel and Delete all route back to onClick.
     */
    private static class EditRuleListener implements DialogInterface.OnClickListener,
            AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Runnable {

        private Activity activity;

        private ArrayAdapter<SmsRule> adapter;

        private AlertDialog dialog;

        private EditText smsEditText;
        private EditText codeEditText;

        private SmsRule selectedRule;

        EditRuleListener(Activity activity, ArrayAdapter<SmsRule> adapter) {
            this.activity = activity;
            this.adapter = adapter;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Ignores button events that arrive before any rule has been tapped.
            if (selectedRule == null) {
                return;
            }
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    String sms = smsEditText.getText().toString();
                    // Newlines are stripped from the sample SMS before validation; for example
                    // "Code\n1234" becomes "Code1234".
                    sms = sms.replaceAll("\n", "");
                    SmsRule newRule = new SmsRule(sms, codeEditText.getText().toString());
                    // An invalid entry leaves the existing rule untouched. A valid one updates the
                    // selected rule in place, keeping its list position, and is prepared again for
                    // the new text.
                    if (!SmsRuleStore.isValid(newRule)) {
                        Toast.makeText(activity, R.string.sms_has_no_code_like_this, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    selectedRule.setSms(newRule.getSms());
                    selectedRule.setCode(newRule.getCode());
                    SmsRuleStore.prepare(selectedRule);
                    adapter.notifyDataSetChanged();
                    break;
                // Neutral is the Delete button; Cancel matches no case and simply lets the dialog
                // close.
                case DialogInterface.BUTTON_NEUTRAL:
                    adapter.remove(selectedRule);
                    break;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedRule = adapter.getItem(position);

            if (selectedRule == null) {
                return;
            }
            // The dialog is built on the first tap only; later taps just reload the fields with
            // the newly selected rule.
            if (dialog == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_sms_model, null);
                smsEditText = (EditText) dialogView.findViewById(R.id.editText_sms);
                codeEditText = (EditText) dialogView.findViewById(R.id.editText_code);
                smsEditText.setText(selectedRule.getSms());
                codeEditText.setText(selectedRule.getCode());
                dialog = new AlertDialog.Builder(activity).setView(dialogView)
                        .setPositiveButton(R.string.ok, this).setNegativeButton(R.string.cancel, this)
                        .setNeutralButton(R.string.delete, this).create();
            } else {
                smsEditText.setText(selectedRule.getSms());
                codeEditText.setText(selectedRule.getCode());
            }
            dialog.show();
            // Posting waits until the dialog's views are attached, then run() focuses the SMS
            // field with the cursor at the end of its text.
            smsEditText.post(this);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            new AlertDialog.Builder(activity).setTitle(R.string.delete_confirm)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The position captured at the long press is looked up again only when
                            // deletion is confirmed.
                            adapter.remove(adapter.getItem(position));
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
            // Returning true consumes the long press, so onItemClick does not also open the edit
            // dialog.
            return true;
        }

        @Override
        public void run() {
            smsEditText.requestFocus();
            smsEditText.setSelection(selectedRule.getSms().length());
        }
    }

    /**
     * Handles the add button with one reused dialog. Its fields are cleared after a successful add
     * or a cancel, and the SMS field is focused with the keyboard each time the dialog opens.
     */
    private static class AddRuleListener implements DialogInterface.OnCancelListener,
            View.OnClickListener, DialogInterface.OnClickListener, Runnable {

        private Activity activity;

        private ArrayAdapter<SmsRule> adapter;

        private AlertDialog dialog;

        private EditText smsEditText;
        private EditText codeEditText;

        AddRuleListener(Activity activity, ArrayAdapter<SmsRule> adapter) {
            this.activity = activity;
            this.adapter = adapter;
        }

        private void postFocusRequest() {
            smsEditText.post(this);
        }

        @Override
        public void onClick(View v) {
            // The dialog is created on the first click and reused afterwards, keeping the same two
            // fields.
            if (dialog == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_sms_model, null);
                smsEditText = (EditText) dialogView.findViewById(R.id.editText_sms);
                codeEditText = (EditText) dialogView.findViewById(R.id.editText_code);
                dialog = new AlertDialog.Builder(activity).setView(dialogView)
                        .setPositiveButton(R.string.ok, this)
                        .setNegativeButton(R.string.cancel, this).create();
                // A back press or an outside tap cancels the dialog, which routes to onCancel to
                // clear the fields.
                dialog.setOnCancelListener(this);
            }
            dialog.show();
            postFocusRequest();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    String sms = smsEditText.getText().toString();
                    sms = sms.replaceAll("\n", "");
                    SmsRule rule = new SmsRule(sms, codeEditText.getText().toString());
                    if (!SmsRuleStore.isValid(rule)) {
                        Toast.makeText(activity, R.string.sms_has_no_code_like_this, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    SmsRuleStore.prepare(rule);
                    adapter.add(rule);
                    // Fields are cleared only after a successful add, so an invalid entry stays in
                    // place and reappears the next time the dialog opens.
                    smsEditText.setText("");
                    codeEditText.setText("");
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // Cancelling the stored dialog goes through onCancel, so the Cancel button
                    // also clears the fields.
                    this.dialog.cancel();
                    break;
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            smsEditText.setText("");
            codeEditText.setText("");
        }

        @Override
        public void run() {
            smsEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the soft keyboard as a result of the focus request just made.
            imm.showSoftInput(smsEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
