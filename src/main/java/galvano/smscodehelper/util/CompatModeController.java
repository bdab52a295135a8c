/*
 * Compatibility mode keeps one process-wide content observer on the SMS store while it is started:
 * start registers it once on the application context, and stop unregisters it and clears it. On
 * each change notification the observer queries the inbox newest first. It passes a message to
 * CodeFinder.handle only if that message's id is greater than the last id it handled.
 */
package galvano.smscodehelper.util;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;

/**
 * Compatibility mode: watches the phone's SMS store and hands each new inbox message once to
 * CodeFinder, for phones whose SMS_RECEIVED broadcast does not reach the app.
 */
public class CompatModeController {

    /**
     * Shared by start and stop; null means compat mode is off, so repeated start calls register
     * only one observer.
     */
    private static SmsObserver observer;

    public static void start(Context context) {
        if (observer == null) {
            // The application context outlives the activity passed in, so the observer holds no
            // activity.
            observer = new SmsObserver(context.getApplicationContext());
            observer.context.getContentResolver()
                    .registerContentObserver(Telephony.Sms.CONTENT_URI, true, observer);
        }
    }

    public static void stop(Context context) {
        if (observer != null) {
            context.getApplicationContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    private static class SmsObserver extends ContentObserver {

        private Context context;

        /**
         * -1 lets the first message be handled. For example, after id 5 is handled, a second
         * notification for the same row compares 5 > 5 and is skipped.
         */
        private long lastId = -1;

        SmsObserver(Context context) {
            // Notifications run on the main thread, where CodeFinder can show its toast.
            super(new Handler(Looper.getMainLooper()));
            this.context = context;
        }

        @Override
        public void onChange(boolean selfChange) {
            Cursor cursor = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                    new String[]{Telephony.Sms._ID, Telephony.Sms.BODY}, null, null,
                    Telephony.Sms._ID + " DESC");
            if (cursor == null) {
                return;
            }
            try {
                // 只处理最新且未处理过的一条
                if (cursor.moveToFirst() && cursor.getLong(0) > lastId) {
                    lastId = cursor.getLong(0);
                    CodeFinder.handle(context, cursor.getString(1));
                }
            } finally {
                cursor.close();
            }
        }
    }
}
