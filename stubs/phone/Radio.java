/*
 * Stand-in for the phone: its radio. It delivers an SMS as the phone does: a real 3GPP
 * SMS-DELIVER PDU in an SMS_RECEIVED broadcast, and the same message put into the SMS store.
 * The text goes as UCS-2 in one PDU, so up to 70 characters.
 */
package phone;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

public class Radio {

    public static void deliver(Context context, String from, String text) {
        ContentValues values = new ContentValues();
        values.put("address", from);
        values.put("body", text);
        values.put("date", System.currentTimeMillis());
        context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[]{pdu(from, text)});
        intent.putExtra("format", "3gpp");
        context.sendBroadcast(intent);
    }

    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);    // no SMSC address
        pdu.write(0x04); // SMS-DELIVER, no more messages to send
        String digits = from.replace("+", "");
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | digits.charAt(i) - '0');
        }
        pdu.write(0);    // protocol identifier
        pdu.write(0x08); // UCS-2
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int[] stamp = {now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0};
        for (int field : stamp) {
            pdu.write(field % 10 << 4 | field / 10);
        }
        byte[] userData = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(userData.length);
        pdu.write(userData, 0, userData.length);
        return pdu.toByteArray();
    }
}
