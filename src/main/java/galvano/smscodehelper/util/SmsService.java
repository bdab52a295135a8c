/*
 * The receiver is registered in onCreate and removed in onDestroy, so SMS are caught only while
 * the service exists. It joins all parts of a multipart SMS into one text and passes that text to
 * CodeFinder.handle.
 */
package galvano.smscodehelper.util;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Keeps the SMS_RECEIVED receiver registered while it runs.
 */
public class SmsService extends Service {

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 长短信由多段组成
            StringBuilder sms = new StringBuilder();
            for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                sms.append(message.getMessageBody());
            }
            CodeFinder.handle(context, sms.toString());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver stays registered until onDestroy, which unregisters it before the service
        // goes away.
        registerReceiver(receiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null, because the service is only started, never bound.
        return null;
    }
}
