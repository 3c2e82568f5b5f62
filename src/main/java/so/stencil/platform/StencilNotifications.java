package so.stencil.platform;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This file contains the platform notification interface as it is implemented on Android.
 */
final class StencilNotifications {
    private static final String DEFAULT_CHANNEL = "default";
    private static final String ICON = "ic_notification";
    private static final int PERMISSION_SDK = 33;
    private static final int AUTHENTICATION_SDK = 31;
    private static final String PERMISSION = "android.permission.POST_NOTIFICATIONS";
    private static final String[] NO_ACTIONS = new String[0];
    private static final String SCHEME = "stencil-notification";
    private static final String SILENT_GROUP = "silent";
    private static final Map<String, Notification> waiting = new LinkedHashMap<>();
    private static boolean asking;
    private static boolean refused;

    static final String ACTION_OPEN = "so.stencil.platform.action.NOTIFICATION_OPEN";
    static final String ACTION_BUTTON = "so.stencil.platform.action.NOTIFICATION_BUTTON";
    static final String EXTRA_ID = "so.stencil.platform.extra.NOTIFICATION_ID";
    static final String EXTRA_ACTION = "so.stencil.platform.extra.NOTIFICATION_ACTION";
    // immutable PendingIntent
    static final int PENDING = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    // onRequestPermissionsResult() request code
    static final int PERMISSION_REQUEST = 3;

    private StencilNotifications() {}

    /**
     * Constructs and posts an notification with the given parameters. If channel is null, the
     * notification is posted on the default channel, labelled with the application name and
     * without high importance.
     */
    synchronized static boolean post(
            Activity activity,
            String id,
            String title,
            String subText,
            String text,
            String[] actions,
            String[] labels,
            boolean[] authentications,
            boolean silent,
            String channel,
            String label,
            boolean loud) {
        NotificationManager manager =
                activity.getSystemService(NotificationManager.class);
        CharSequence name = label;
        // A null channel always means the default channel, named after the application and never
        // at high importance.
        if (channel == null) {
            channel = DEFAULT_CHANNEL;
            name = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
            loud = false;
        }
        // This runs on every post; an existing channel keeps the importance the user or the first
        // creation gave it.
        manager.createNotificationChannel(channel(channel, name, loud));
        Notification notification =
                build(
                        activity,
                        id,
                        title,
                        subText,
                        text,
                        actions,
                        labels,
                        authentications,
                        silent,
                        channel);

        waiting.remove(id); // a pending previous notification must not override this one
        if (manager.areNotificationsEnabled()) {
            // The tag is the identifier and the numeric id is always 0; remove() must cancel with
            // the same pair.
            manager.notify(id, 0, notification);
            return true;
        }

        // A true result here means only that the notification waits for the user's answer, not
        // that it was shown.
        if (ask(activity)) {
            waiting.put(id, notification);
            return true;
        }
        return false;
    }

    /**
     * Constructs and posts a push notification. In contrast to posted notifications, pushed
     * notifications are never kept waiting for a permission answer.
     */
    synchronized static boolean postPushed(
            Context context,
            String id,
            String title,
            String subText,
            String text,
            String channel,
            String label,
            boolean loud) {
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        // Pushed notifications never trigger a permission request because no Activity is available
        // here.
        if (!manager.areNotificationsEnabled()) {
            return false;
        }

        // Only a missing channel is created, so an existing channel's label and importance stay
        // unchanged.
        if (manager.getNotificationChannel(channel) == null) {
            manager.createNotificationChannel(channel(channel, label, loud));
        }

        waiting.remove(id); // a pending previous notification must not override this one
        manager.notify(
                id,
                0,
                build(
                        context,
                        id,
                        title,
                        subText,
                        text,
                        NO_ACTIONS,
                        NO_ACTIONS,
                        new boolean[0],
                        false,
                        channel));
        return true;
    }

    private static NotificationChannel channel(String identifier, CharSequence label, boolean loud) {
        return new NotificationChannel(
                identifier,
                label,
                loud
                        ? NotificationManager.IMPORTANCE_HIGH
                        : NotificationManager.IMPORTANCE_DEFAULT);
    }

    private static Notification build(
            Context context,
            String id,
            String title,
            String subText,
            String text,
            String[] actions,
            String[] labels,
            boolean[] authentications,
            boolean silent,
            String channel) {
        // FLAG_ACTIVITY_NEW_TASK is needed because postPushed builds with a plain Context rather
        // than an Activity.
        Intent open =
                new Intent(ACTION_OPEN, identity(id, null), context, StencilActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_ID, id);
        Notification.Builder builder =
                new Notification.Builder(context, channel)
                        .setSmallIcon(icon(context))
                        .setContentTitle(title)
                        .setContentText(text)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setShowWhen(true)
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(context, 0, open, PENDING));
        if (subText != null) {
            builder.setSubText(subText);
        }
        // Members of a group with GROUP_ALERT_SUMMARY make no sound or vibration themselves; only
        // a group summary would alert.
        if (silent) {
            builder.setGroup(SILENT_GROUP).setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
        }
        // labels and authentications must be at least as long as actions, or this loop throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < actions.length; i++) {
            Intent button =
                    new Intent(ACTION_BUTTON, identity(id, actions[i]), context, NotificationReceiver.class)
                            .putExtra(EXTRA_ID, id)
                            .putExtra(EXTRA_ACTION, actions[i]);
            Notification.Action.Builder action =
                    new Notification.Action.Builder(
                            null, labels[i], PendingIntent.getBroadcast(context, 0, button, PENDING));
            // setAuthenticationRequired exists only from API 31, so older devices show the button
            // without that requirement.
            if (authentications[i] && Build.VERSION.SDK_INT >= AUTHENTICATION_SDK) {
                action.setAuthenticationRequired(true);
            }
            builder.addAction(action.build());
        }
        return builder.build();
    }

    /**
     * Removes a posted or pushed notification from the tray based on the notification's identifier.
     * <p>
     * This function is synchronized to avoid data races for the notification cache.
     *
     * @param context Android context
     * @param id      the unique notification identifier
     */
    synchronized static void remove(Context context, String id) {
        // Dropping the waiting entry stops a later grant from posting a notification that was
        // already removed.
        waiting.remove(id);
        context.getSystemService(NotificationManager.class).cancel(id, 0);
    }

    /**
     * Issues a permissions request dialog if notifications are disabled, this platform requires it
     * and there is not already a request issued. Posting a notification also asks when notifications
     * are disabled; post() may return true while the notification still waits for the user's answer.
     * <p>
     * This function is synchronized to avoid data races for the notification cache.
     *
     * @param activity Android activity
     */
    synchronized static void request(Activity activity) {
        if (!activity.getSystemService(NotificationManager.class).areNotificationsEnabled()) {
            ask(activity);
        }
    }

    /**
     * Called with the result of this app's notification permission request. Waiting notifications
     * are posted if permission was granted and dropped otherwise.
     * <p>
     * This function is synchronized to avoid data races for the notification cache.
     *
     * @param context      Android context
     * @param grantResults from onRequestPermissionsResult()
     */
    synchronized static void answered(Context context, int[] grantResults) {
        // An empty grantResults means the request was interrupted; refused then stays false, so a
        // later call may ask again, yet waiting notifications are still dropped.
        boolean allowed = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        asking = false;
        refused = grantResults.length > 0 && !allowed;
        if (allowed) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // The LinkedHashMap posts waiting notifications in the order they were queued.
            for (Map.Entry<String, Notification> entry : waiting.entrySet()) {
                manager.notify(entry.getKey(), 0, entry.getValue());
            }
        }
        // Cleared whether or not permission was granted, so each queued notification is posted at
        // most once.
        waiting.clear();
    }

    /**
     * If this platform has runtime permission for notifications, ask the user for them.
     *
     * @param activity Android activity
     */
    private static boolean ask(Activity activity) {
        // A request is already in flight, so returning true lets the caller queue its notification
        // for the coming answer.
        if (asking) {
            return true;
        }
        // Below API 33 there is no runtime permission, so disabled notifications cannot be
        // re-enabled here. The request is also skipped once refused in this process, without
        // window focus, or when the system expects a rationale first.
        if (Build.VERSION.SDK_INT < PERMISSION_SDK
                || refused
                || !activity.hasWindowFocus()
                || activity.shouldShowRequestPermissionRationale(PERMISSION)) {
            return false;
        }
        asking = true;
        // UI interaction needs to happen on the UI thread
        activity.runOnUiThread(
                () -> activity.requestPermissions(new String[]{PERMISSION}, PERMISSION_REQUEST));
        return true;
    }

    /**
     * Constructs a consistent Intent URI based on the notification identifier and possible button.
     *
     * @param id     the unique notification identifier
     * @param action the notification action triggering the PendingIntent
     */
    static Uri identity(String id, String action) {
        // The URI makes each notification's Intent, and each of its buttons' Intents, unequal
        // under Intent.filterEquals; since every PendingIntent uses request code 0 with
        // FLAG_UPDATE_CURRENT, two notifications sharing a URI would share one PendingIntent, and
        // the later one's extras would overwrite the earlier one's.
        return Uri.fromParts(SCHEME, id, action);
    }

    /**
     * Loads the identifier of the notification icon, or the application icon if the notification
     * icon could not be found.
     *
     * @param context Android context
     */
    static int icon(Context context) {
        int icon =
                context
                        .getResources()
                        .getIdentifier(ICON, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable of that name exists, so the application icon is
        // the fallback.
        return icon != 0 ? icon : context.getApplicationInfo().icon;
    }
}
