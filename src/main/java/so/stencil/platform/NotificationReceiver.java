package so.stencil.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Receives taps of the buttons StencilNotifications puts on notification
 *  cards and hands them to native code. */
public final class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "stencil";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, or a missing id or button extra, is ignored.
        if (!StencilNotifications.ACTION_BUTTON.equals(intent.getAction())) {
            return;
        }
        String id = intent.getStringExtra(StencilNotifications.EXTRA_ID);
        String button = intent.getStringExtra(StencilNotifications.EXTRA_ACTION);
        if (id == null || button == null) {
            return;
        }
        // On false the card stays in the tray.
        if (StencilActivity.notificationButton(id, button)) {
            /* Native code took the press, so the card goes. */
            StencilNotifications.remove(context, id);
        } else {
            Log.i(TAG, "notification button dropped: native code is not running");
        }
    }
}
