/*
 * Robolectric tests for postNotification and removeNotification, the permission request made while
 * notifications are off, and taps on cards. post gives every card the same subtext and text and
 * the buttons Reply and Done, the second needing authentication. While notifications are disabled,
 * posts wait for the permission result: a grant posts what waited, a refusal drops it. Taps come
 * back through the activity's intent and reach the native side as nativeNotificationClicked only
 * after notificationClicksReady.
 */
package so.stencil.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private static final String[] BUTTONS = { "reply", "done" };
    private static final String[] LABELS = { "Reply", "Done" };
    private static final boolean[] AUTHENTICATIONS = { false, true };
    private static final String[] NONE = {};

    private ActivityController<StencilActivity> controller;
    private StencilActivity activity;
    private NotificationManager manager;
    private ShadowNotificationManager tray;

    private void launch() {
        controller = Stage.launch();
        activity = controller.get();
        manager = activity.getSystemService(NotificationManager.class);
        tray = shadowOf(manager);
        Stage.calls();
    }

    /**
     * postNotification takes the id, title, subtext, text, button ids, labels, authentication
     * flags, silent, channel id, channel label and loud, in that order.
     */
    private boolean post(String id, String channel, String label, boolean loud, boolean silent) {
        return activity.postNotification(id, "Title " + id, "Sub", "Text", BUTTONS, LABELS, AUTHENTICATIONS,
            silent, channel, label, loud);
    }

    @Test
    public void postsAndRemovesCards() {
        launch();
        assertTrue(post("n1", null, null, true, false));
        Notification card = tray.getNotification("n1", 0);
        assertEquals("Title n1", card.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sub", card.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("Text", card.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, card.actions.length);
        assertEquals("Done", card.actions[1].title);
        assertTrue(card.actions[1].isAuthenticationRequired());
        assertFalse(card.actions[0].isAuthenticationRequired());
        assertNotNull(card.getSmallIcon());
        // A null channel is the default one, named after the app and never loud.
        assertEquals("default", card.getChannelId());
        // Loud is true here, yet the default channel keeps IMPORTANCE_DEFAULT.
        assertEquals("Stencil", manager.getNotificationChannel("default").getName());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("default").getImportance());

        post("n2", "alerts", "Alerts", true, false);
        assertEquals("alerts", tray.getNotification("n2", 0).getChannelId());
        // A loud post to a named channel creates that channel at IMPORTANCE_HIGH.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("alerts").getImportance());
        post("n3", "alerts", "Alerts", false, true);
        assertEquals("silent", tray.getNotification("n3", 0).getGroup());
        // A silent post goes in the group "silent" with GROUP_ALERT_SUMMARY, so as a child it
        // makes no alert.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, tray.getNotification("n3", 0).getGroupAlertBehavior());

        activity.removeNotification("n1");
        assertNull(tray.getNotification("n1", 0));
        assertEquals(2, tray.size());
    }

    @Test
    public void asksOnceAndPostsWhatWaitedWhenGranted() {
        launch();
        tray.setNotificationsEnabled(false);
        // With notifications off the post still returns true, but it asks for POST_NOTIFICATIONS
        // and waits.
        assertTrue(post("a", null, null, false, false));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { "android.permission.POST_NOTIFICATIONS" }, request.requestedPermissions);
        // Clearing the shadow's last request lets the test see whether a later call asks again.
        Stage.set(ShadowActivity.class, shadowOf(activity), "lastRequestedPermission", null);
        assertTrue(post("b", null, null, false, false));
        // A re-post replaces the waiting one.
        activity.postNotification("b", "Again", null, "Text", NONE, NONE, new boolean[0], false, null, null, false);
        activity.requestNotificationPermission();
        // A request is already pending, so neither the second post nor
        // requestNotificationPermission asks again.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(0, tray.size());

        tray.setNotificationsEnabled(true);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] { PackageManager.PERMISSION_GRANTED });
        // The grant posts both waiting cards, b with its later title.
        assertEquals(2, tray.size());
        assertEquals("Again", tray.getNotification("b", 0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void dropsWhatWaitedWhenRefusedAndStopsAsking() {
        launch();
        tray.setNotificationsEnabled(false);
        post("a", null, null, false, false);
        activity.onRequestPermissionsResult(3, new String[] { "android.permission.POST_NOTIFICATIONS" },
            new int[] { PackageManager.PERMISSION_DENIED });
        tray.setNotificationsEnabled(true);
        // After the refusal nothing that waited is posted, even once notifications are on.
        assertEquals(0, tray.size());
        tray.setNotificationsEnabled(false);
        Stage.set(ShadowActivity.class, shadowOf(activity), "lastRequestedPermission", null);
        // Once refused, a post with notifications off returns false and asks nothing.
        assertFalse(post("b", null, null, false, false));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void tapsReachTheNativeSideOnceReady() throws Exception {
        launch();
        post("n1", null, null, false, false);
        Notification card = tray.getNotification("n1", 0);
        card.contentIntent.send();
        Stage.idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        controller.newIntent(opened);
        // A button before native clicks are ready leaves the card.
        send(card.actions[0].actionIntent);
        assertNotNull(tray.getNotification("n1", 0));
        assertEquals(List.of(), Stage.calls());

        activity.notificationClicksReady();
        // Only the body tap from before readiness comes through, with a null button; the earlier
        // Reply press is not reported.
        assertEquals(List.of("nativeNotificationClicked(\"n1\", null)"), Stage.calls());
        send(card.actions[1].actionIntent);
        assertEquals(List.of("nativeNotificationClicked(\"n1\", \"done\")"), Stage.calls());
        // Done removes its card as well as reporting the press.
        assertNull(tray.getNotification("n1", 0));
    }

    /**
     * Idling the main looper after send lets the delivery run before the next assertion.
     */
    private static void send(PendingIntent button) throws PendingIntent.CanceledException {
        button.send();
        Stage.idle();
    }
}
