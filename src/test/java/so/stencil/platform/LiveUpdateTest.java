/*
 * Robolectric tests for live-update cards, from setPushKeys through showLiveUpdate and
 * endLiveUpdate to the answers their buttons send. launch stores keys for grants g1 and g2, passed
 * concatenated in grant order beside a parallel list of hosts. A grant's card is posted under the
 * tag "grant.activity" with id 0, which card reads back from the shadow tray. showLiveUpdate
 * answers SHOWN, MALFORMED or DISABLED.
 */
package so.stencil.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push keys, live updates from native, and their answers. */
@RunWith(RobolectricTestRunner.class)
public class LiveUpdateTest {
    private static final byte[] KEY = Seal.key(1);
    private static final String ASK = ", \"ask\": {\"id\": \"ask1\", \"expires\": 4102444800}";

    private ActivityController<StencilActivity> controller;
    private StencilActivity activity;
    private ShadowNotificationManager tray;

    private void launch() {
        controller = Stage.launch();
        activity = controller.get();
        tray = shadowOf(activity.getSystemService(NotificationManager.class));
        assertTrue(activity.setPushKeys(new String[] { "g1", "g2" }, concat(KEY, Seal.key(2)),
            new String[] { "one.example", "two.example" }));
        Stage.calls();
    }

    /**
     * Joins two keys into one array; the store hands them back per grant in that order, as the g2
     * key read at the start of the first test shows.
     */
    private static byte[] concat(byte[] first, byte[] second) {
        byte[] both = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    private int show(String state) {
        return activity.showLiveUpdate("g1", Seal.activity(KEY, "g1", state), false);
    }

    private Notification card() {
        return tray.getNotification("g1.activity", 0);
    }

    @Test
    public void setPushKeysStoresKeysAndDropsOtherGrantsRecords() throws Exception {
        launch();
        PushStore store = StencilActivity.pushStore(activity);
        assertArrayEquals(Seal.key(2), store.key("g2").key);
        assertEquals("one.example", store.key("g1").host);
        assertTrue(store.advance("g1", "g1.activity", 5));
        assertTrue(store.advance("g2", "g2.activity", 5));
        // Leaving g1 out drops its key; g2's seq 5 stays recorded, so advancing to 5 again fails.
        activity.setPushKeys(new String[] { "g2" }, Seal.key(2), new String[] { "two.example" });
        assertNull(store.key("g1"));
        assertFalse(store.advance("g2", "g2.activity", 5));
        activity.setPushKeys(new String[] { "g1" }, KEY, new String[] { "one.example" });
        // Re-adding g1 starts it with no records, so seq 5 is new again.
        assertTrue(store.advance("g1", "g1.activity", 5));
    }

    @Test
    public void showsUpdatesAndEndsThem() {
        launch();
        assertEquals(LiveUpdate.SHOWN, show(Seal.state("working", 1, "")));
        Notification card = card();
        assertTrue((card.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(card.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertEquals("one.example", card.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("An agent is working", card.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1000_000, card.when);

        assertEquals(LiveUpdate.SHOWN, show(Seal.state("waiting", 2, ASK)));
        assertEquals("Allow", card().actions[0].title);
        assertEquals("Deny", card().actions[1].title);

        // An end with no state and a delay of 5 keeps the card, no longer ongoing, with a 5000 ms
        // timeout, and titles it from the waiting state as "An agent needs you".
        activity.endLiveUpdate("g1", null, 5);
        card = card();
        assertEquals(0, card.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(5000, card.getTimeoutAfter());
        assertEquals("An agent needs you", card.extras.getString(Notification.EXTRA_TITLE));
        // A delay of 0 removes the card at once.
        activity.endLiveUpdate("g1", null, 0);
        assertNull(card());
    }

    @Test
    public void dropsRepeatsForeignTextAndUpdatesWhileDisabled() {
        launch();
        show(Seal.state("working", 2, ""));
        activity.getSystemService(NotificationManager.class).cancelAll();
        // Seq 2 was already shown, so the repeat still answers SHOWN but posts nothing into the
        // cleared tray.
        assertEquals(LiveUpdate.SHOWN, show(Seal.state("working", 2, "")));
        assertNull(card());
        String foreign = Seal.activity(Seal.key(2), "g2", Seal.state("working", 3, ""));
        // A state sealed with g2's key for g2 does not open under g1.
        assertEquals(LiveUpdate.MALFORMED, activity.showLiveUpdate("g1", foreign, false));
        assertEquals(LiveUpdate.MALFORMED, activity.showLiveUpdate("g1", "{}", false));
        tray.setNotificationsEnabled(false);
        assertEquals(LiveUpdate.DISABLED, show(Seal.state("working", 3, "")));
        tray.setNotificationsEnabled(true);
        // Seq 3 was refused while disabled, so it is shown once notifications are on again, as the
        // only card.
        show(Seal.state("working", 3, ""));
        assertEquals(1, tray.size());
        // An end with a newer state leaves that state as the result.
        activity.endLiveUpdate("g1", Seal.activity(KEY, "g1", Seal.state("finished", 4, "")), 5);
        assertEquals("An agent finished", card().extras.getString(Notification.EXTRA_TITLE));
        // The finished state has no ask, so the card loses its Allow and Deny buttons.
        assertEquals(0, card().actions == null ? 0 : card().actions.length);
    }

    @Test
    public void enabledFollowsTheChannel() {
        launch();
        assertTrue(activity.liveUpdatesEnabled());
        show(Seal.state("working", 1, ""));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Setting the live-update channel's importance to none is enough for liveUpdatesEnabled to
        // turn false.
        manager.getNotificationChannel("live-update").setImportance(NotificationManager.IMPORTANCE_NONE);
        assertFalse(activity.liveUpdatesEnabled());
    }

    @Test
    public void allowReachesTheNativeSideOnceReady() throws Exception {
        launch();
        show(Seal.state("waiting", 1, ASK));
        // The Allow button starts the activity; delivering that intent records nothing until
        // notificationClicksReady, which then sends the answer allow-once for ask1.
        card().actions[0].actionIntent.send();
        Stage.idle();
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of(), Stage.calls());
        activity.notificationClicksReady();
        assertEquals(List.of("nativeLiveUpdateAnswer(\"g1\", \"ask1\", \"allow-once\")"), Stage.calls());
    }
}
