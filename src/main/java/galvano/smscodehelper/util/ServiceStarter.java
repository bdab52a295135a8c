/*
 * Starts SmsService with the stored context; each start call sends one more start request.
 */
package galvano.smscodehelper.util;

import android.content.Context;
import android.content.Intent;

public class ServiceStarter {

    private Context context;

    public ServiceStarter(Context context) {
        this.context = context;
    }

    public void start() {
        context.startService(new Intent(context, SmsService.class));
    }
}
