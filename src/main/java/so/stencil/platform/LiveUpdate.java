package so.stencil.platform;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.io.IOException;
import java.util.Map;

/** Shows a live-update push as the tray's one running notification. */
final class LiveUpdate {
    /** The notification group every live update joins. */
    private static final String GROUP = "live-update";

    /** The outcomes of show. */
    static final int SHOWN = 0;
    static final int DISABLED = 1;
    static final int MALFORMED = 2;

    /** The intent action an answer button opens the app with, and its extras. */
    static final String ACTION_ANSWER = "so.stencil.platform.action.LIVE_UPDATE_ANSWER";
    static final String EXTRA_ANSWER = "so.stencil.platform.extra.LIVE_UPDATE_ANSWER";
    static final String EXTRA_GRANT = "so.stencil.platform.extra.LIVE_UPDATE_GRANT";
    static final String EXTRA_ASK = "so.stencil.platform.extra.LIVE_UPDATE_ASK";

    private static final String TAG = "stencil";
    private static final String CHANNEL = "live-update";
    private static final String CHANNEL_NAME = "Live Update";
    /** No timeout: a live update stays until it is updated or ended. */
    private static final long LIVE = -1;
    /** The short critical text shown while an ask is pending. */
    private static final String ASKS = "Allow?";
    /** The API level that promotes ongoing notifications. */
    private static final int PROMOTED_SDK = 36;
    /** The extra that requests promotion. */
    private static final String REQUEST_PROMOTED = "android.requestPromotedOngoing";

    private LiveUpdate() { }

    /** Whether the app's updates post at all: the runtime permission and the
     *  user's channel setting, either of which the user can turn off. */
    static boolean enabled(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) {
            return false;
        }
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        // A channel not yet created counts as on, because post creates it at high importance on
        // first use.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /** Shows a live-update push. An update that is not newer for its activity
     *  is dropped and counts as shown; returns a constant naming the outcome.
     */
    static synchronized int show(Context context, String grant, String state, boolean alert) {
        // Checked before anything is read or recorded, so an update refused while disabled does
        // not use up its seq.
        if (!enabled(context)) {
            return DISABLED;
        }
        PushStore store = StencilActivity.pushStore(context);
        LiveUpdateState update = read(store, grant, state);
        if (update == null) {
            return MALFORMED;
        }
        // A stale or duplicate seq posts nothing but still returns SHOWN, the same as a post.
        if (newer(store, grant, update)) {
            post(context, grant, update, alert, LIVE);
        }
        return SHOWN;
    }

    /** Leaves the activity in the tray as a result for dismissS seconds the
     *  user can dismiss sooner, or removes it at once when dismissS is 0 or
     *  negative. The result re-posts the shown notification, or the state
     *  opened from state when the end carries a newer one for this grant.
     */
    static synchronized void end(Context context, String grant, String state, long dismissS) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String id = LiveUpdateState.id(grant);
        // A grace of 0 or less removes the card even when the end carries a newer state.
        if (dismissS <= 0) {
            manager.cancel(id, 0);
            return;
        }
        // With nothing in the tray there is no result to leave, so an end never brings back a card
        // the user dismissed.
        Notification shown = shown(manager, id);
        if (shown == null) {
            return;
        }
        PushStore store = StencilActivity.pushStore(context);
        LiveUpdateState update = state == null ? null : read(store, grant, state);
        if (update != null && newer(store, grant, update)) {
            // Seconds become milliseconds: a dismissS of 5 times out after 5000 ms. A positive
            // timeout never equals LIVE, so the result is neither ongoing nor timed by a
            // chronometer.
            post(context, grant, update, false, dismissS * 1000);
            return;
        }
        /* The end carries no newer state, so the shown content stays and
         * dismisses itself after the grace. */
        manager.notify(id, 0, builder(
            context,
            id,
            shown.extras.getCharSequence(Notification.EXTRA_TITLE),
            shown.extras.getCharSequence(Notification.EXTRA_TEXT),
            shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT),
            shown.when)
            .setOnlyAlertOnce(true)
            .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
            .setTimeoutAfter(dismissS * 1000)
            .build());
    }

    /** Shows a live-update push that arrived while the app is not in front.
     *  A current state raises the single running one; end dismisses the
     *  running one, or re-posts the newest state as the result while the
     *  grace runs.
     */
    static synchronized void pushed(Context context, String grant, Map<String, String> data) {
        // Dropped before anything is read or recorded.
        if (StencilActivity.inFront()) {
            Log.i(TAG, "pushed live update dropped: the app is in front");
            return;
        }
        PushStore store = StencilActivity.pushStore(context);
        String wire = data.get("state");
        LiveUpdateState update = wire == null ? null : read(store, grant, wire);
        if (update == null) {
            Log.w(TAG, "pushed live update dropped: its state does not open as its grant's");
            return;
        }
        // An end is deduplicated like any update, so an end whose seq is not newer neither cancels
        // nor re-posts.
        if (!newer(store, grant, update)) {
            Log.i(TAG, "pushed live update dropped: a newer one was shown");
            return;
        }
        // Unlike show, the seq is recorded before this check. An update that arrives while
        // notifications are off counts as shown, and a later copy of it is dropped.
        if (!enabled(context)) {
            Log.i(TAG, "pushed live update not shown: the app's notifications are off");
            return;
        }
        // Only the exact string "1" alerts; an absent or any other value posts silently.
        boolean alert = "1".equals(data.get("alert"));
        // Any event other than "end", including none, is a live update.
        if (!"end".equals(data.get("event"))) {
            post(context, grant, update, alert, LIVE);
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String id = LiveUpdateState.id(grant);
        // An absent or non-numeric dismiss_s reads as 0 and removes the card at once.
        long dismissS = seconds(data.get("dismiss_s"));
        if (dismissS <= 0) {
            manager.cancel(id, 0);
        } else if (shown(manager, id) != null) {
            /* The running one becomes the result under the grace. */
            post(context, grant, update, alert, dismissS * 1000);
        }
    }

    /** Opens a push state under the grant's stored key, as of this moment. */
    private static LiveUpdateState read(PushStore store, String grant, String state) {
        // Seconds, the unit ask expiry is compared in.
        return LiveUpdateState.read(store, grant, state, System.currentTimeMillis() / 1000);
    }

    /** Whether the open state is newer than anything shown for its activity,
     *  recording it when it is. */
    private static boolean newer(PushStore store, String grant, LiveUpdateState update) {
        try {
            return update.newer(store, grant);
        } catch (IOException error) {
            Log.w(TAG, "cannot record the live update's seq", error);
            // A storage failure never suppresses an update, though a repeat of it may then show
            // again.
            return true;
        }
    }

    /** A dismiss_s wire value read as seconds, 0 when absent or ill-formed. */
    private static long seconds(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // An optional sign is accepted: "5" reads as 5, and "-1" reads as -1, which removes
            // the card at once.
            return Long.parseLong(value);
        } catch (NumberFormatException error) {
            return 0;
        }
    }

    /** The app's currently shown notification for id, null when absent. */
    private static Notification shown(NotificationManager manager, String id) {
        // Matches on the tag alone, whatever the notification's int id.
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            if (id.equals(posted.getTag())) {
                return posted.getNotification();
            }
        }
        return null;
    }

    /**
     * Posts the live notification for a grant, creating its channel first.
     *
     * @param timeout how long until the notification removes itself, LIVE for
     *                never
     */
    private static void post(Context context, String grant, LiveUpdateState state, boolean alert, long timeout) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating an existing channel again keeps the importance the user set.
        manager.createNotificationChannel(new NotificationChannel(
            CHANNEL, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH));
        String id = LiveUpdateState.id(grant);
        /* Only a running activity without a timeout stays ongoing and shows a
         * chronometer. */
        boolean live = timeout == LIVE && state.running();

        // since is in seconds, while setWhen and the chronometer count in milliseconds.
        Notification.Builder builder = builder(
            context, id, state.title, state.text, state.host, state.since * 1000)
            .setUsesChronometer(live)
            .setOngoing(live)
            /* Alerts again only when the push asks to. */
            .setOnlyAlertOnce(!alert);
        // Group children under GROUP_ALERT_SUMMARY do not alert, so a non-alerting update stays
        // silent even on its first post, which setOnlyAlertOnce alone does not cover.
        if (!alert) {
            builder.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
        }
        if (timeout != LIVE) {
            builder.setTimeoutAfter(timeout);
        }
        // Buttons go only on a live card. An expired ask is already null, and a result card under
        // a grace gets none.
        if (live && state.ask != null) {
            /* A pending ask answers from the shade too. */
            builder.addAction(answer(context, grant, state.ask, "allow-once", "Allow"))
                .addAction(answer(context, grant, state.ask, "deny", "Deny"));
        }
        // Promotion applies only to a card that is ongoing.
        if (live && Build.VERSION.SDK_INT >= PROMOTED_SDK) {
            Promoted.request(builder, state);
        }
        manager.notify(id, 0, builder.build());
    }

    /** A notification builder with the fields every native-posted update shares,
     *  opening the app with the notification id when tapped.
     */
    private static Notification.Builder builder(
            Context context, String id, CharSequence title, CharSequence text,
            CharSequence subText, long when) {
        /* One identity per id, so an update replaces the previous intent and
         * its tap reflects the new content. */
        Intent intent = new Intent(StencilNotifications.ACTION_OPEN,
            StencilNotifications.identity(id, null),
            context, StencilActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(StencilNotifications.EXTRA_ID, id);
        // Every card shares request code 0. The distinct data from identity keeps each id's
        // PendingIntent separate, and FLAG_UPDATE_CURRENT refreshes its extras on each re-post.
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
            .setSmallIcon(StencilNotifications.icon(context))
            .setContentTitle(title)
            .setWhen(when)
            .setShowWhen(true)
            .setAutoCancel(true)
            .setGroup(GROUP)
            .setContentIntent(PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // An empty body leaves the card with a title only.
        if (text != null && text.length() != 0) {
            builder.setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text));
        }
        if (subText != null && subText.length() != 0) {
            builder.setSubText(subText);
        }
        return builder;
    }

    /** An answer button: opens the app's activity with the grant, the ask,
     *  and the answer.
     */
    private static Notification.Action answer(
            Context context, String grant, String ask, String answer, String label) {
        // The answer is part of the data, so Allow and Deny get distinct PendingIntents. With one
        // shared intent, FLAG_UPDATE_CURRENT would give both buttons the last answer's extras.
        Intent intent = new Intent(ACTION_ANSWER,
            StencilNotifications.identity(LiveUpdateState.id(grant), answer),
            context, StencilActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_GRANT, grant)
            .putExtra(EXTRA_ASK, ask)
            .putExtra(EXTRA_ANSWER, answer);
        return new Notification.Action.Builder(
            null,
            label,
            PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
            .build();
    }

    /**
     * Promotion to the status bar and the short critical text. Confined to
     * this class so one Build.VERSION check guards it.
     *
     * <p>An ask shortens to the asking line; a working state gets an
     * indeterminate progress track.
     */
    private static final class Promoted {
        static void request(Notification.Builder builder, LiveUpdateState state) {
            builder.getExtras().putBoolean(REQUEST_PROMOTED, true);
            if (state.ask != null) {
                builder.setShortCriticalText(ASKS);
            }
            // This style replaces the BigTextStyle set in builder.
            if (state.phase == LiveUpdateState.Phase.WORKING) {
                builder.setStyle(new Notification.ProgressStyle()
                    .setProgressIndeterminate(true));
            }
        }
    }
}
