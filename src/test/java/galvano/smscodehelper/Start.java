/*
 * Boots the app the way a launcher would. It grants both SMS permissions, installs the SmsStore
 * provider, builds the activity the launch intent names, then creates and starts the service that
 * activity asked for. It saves a screenshot of the first screen and prints every visible non-empty
 * text. With -Dsms set, it delivers that message and prints the clipboard and the latest toast.
 */
package galvano.smscodehelper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import phone.Radio;
import phone.SmsStore;

/**
 * Starts the app on Robolectric, doing the phone's part only: mvn -B test -Dtest=Start [-Dsms="..."]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before launch, as if the user had already accepted them.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Class names come from the launch intent and the started-service intent, so this class
        // imports no app class.
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(
                launch.getComponent().getClassName()), launch).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        // Calling create and then startCommand with flags 0 and start id 1 runs the service
        // lifecycle for one start request.
        Robolectric.buildService((Class) Class.forName(service.getComponent().getClassName()), service)
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // The decor view already has its size from setup. NATIVE graphics mode makes draw paint
        // real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png\nThe screen lists:");
        print(screen);

        String sms = System.getProperty("sms");
        if (sms != null) {
            Radio.deliver(app, "+15550100", sms);
            shadowOf(Looper.getMainLooper()).idle();
            ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            // Prints an empty value when nothing was copied.
            System.out.println("Clipboard: " + (cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText() : ""));
            System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * A depth-first walk that prints visible non-empty TextViews, so buttons, which extend
     * TextView, are listed too.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
