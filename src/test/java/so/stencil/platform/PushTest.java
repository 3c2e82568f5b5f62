/*
 * Checks how the push service and the activity turn Firebase messages and tokens into native calls
 * and tray notifications. Each test calls launch first: it gives grant g1 its key and host, builds
 * the service, and empties the native calls made so far. push builds a message with grant, id and
 * state fields plus any extra pairs, then hands it straight to onMessageReceived. Assertions then
 * read the recorded native calls or the shadowed notification tray, which stores posts by tag and
 * id 0.
 */
package so.stencil.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** The push service: tokens, pushed live updates and pushed panes. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Both sealing the test messages and setPushKeys use this key, so the service can open what
     * the tests seal for g1.
     */
    private static final byte[] KEY = Seal.key(1);

    private ActivityController<StencilActivity> controller;
    private StencilMessagingService service;
    private ShadowNotificationManager tray;

    private void launch() {
        controller = Stage.launch();
        // The three arrays line up by index: grant g1 goes with KEY and host one.example, which
        // the pane test expects as the sub text.
        controller.get().setPushKeys(new String[] { "g1" }, KEY, new String[] { "one.example" });
        service = Robolectric.setupService(StencilMessagingService.class);
        tray = shadowOf(service.getSystemService(NotificationManager.class));
        // Drops the calls made during launch, such as nativeInsets, so each test sees only its
        // own.
        Stage.calls();
    }

    private void push(String id, String state, String... more) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("push@example")
            .addData("grant", "g1").addData("id", id).addData("state", state);
        // Extras are read as key then value, e.g. "event", "end", "dismiss_s", "5" adds two
        // fields; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < more.length; i += 2) message.addData(more[i], more[i + 1]);
        service.onMessageReceived(message.build());
    }

    private static String pane(String id, long seq) {
        String text = "{\"v\": 1, \"seq\": " + seq + ", \"title\": \"Pane\", \"text\": \"Ready\"}";
        return "{\"sealed\": \"" + Seal.seal(KEY, "g1", id, "pane", text) + "\"}";
    }

    @Test
    public void tokensReachTheNativeSide() {
        launch();
        controller.get().registerPush();
        Stage.idle();
        List<String> calls = Stage.calls();
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).matches("nativePushToken\\(\"[^\"]+\", null\\)"));
        controller.get().registerPush();
        Stage.idle();
        // A second registerPush reports the same token line again, not nothing.
        assertEquals(calls, Stage.calls());
        service.onNewToken("token-1");
        // onNewToken forwards the token at once, with no idle needed.
        assertEquals(List.of("nativePushToken(\"token-1\", null)"), Stage.calls());
    }

    @Test
    public void pushedLiveUpdatesPostOnlyWhileTheAppIsNotInFront() {
        launch();
        push("g1.activity", Seal.activity(KEY, "g1", Seal.state("working", 1, "")));
        // Still resumed, so nothing is posted.
        assertEquals(0, tray.size());
        controller.pause();
        push("g1.activity", Seal.activity(KEY, "g1", Seal.state("working", 2, "")));
        assertEquals("An agent is working", tray.getNotification("g1.activity", 0).extras.getString(Notification.EXTRA_TITLE));
        push("g1.activity", Seal.activity(KEY, "g1", Seal.state("finished", 3, "")), "event", "end", "dismiss_s", "5");
        // dismiss_s of 5 becomes a timeout of 5 × 1000 = 5000 ms.
        assertEquals(5000, tray.getNotification("g1.activity", 0).getTimeoutAfter());
        push("g1.activity", Seal.activity(KEY, "g1", Seal.state("finished", 4, "")), "event", "end");
        // An end event without dismiss_s removes the notification.
        assertNull(tray.getNotification("g1.activity", 0));
    }

    @Test
    public void pushedPanesPostOncePerSeq() {
        launch();
        push("g1.pane-1", pane("g1.pane-1", 1));
        Notification card = tray.getNotification("g1.pane-1", 0);
        assertEquals("Pane", card.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("one.example", card.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("Ready", card.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("pane", card.getChannelId());
        // Empties the tray so any later repost would show up.
        service.getSystemService(NotificationManager.class).cancelAll();
        push("g1.pane-1", pane("g1.pane-1", 1));
        push("g2.pane-1", pane("g2.pane-1", 2));
        push("g1.pane-1", pane("g1.pane-2", 2));
        // None posts: seq 1 was already shown, g2 has no key in setPushKeys, and the g1.pane-1
        // message holds text sealed for g1.pane-2.
        assertEquals(0, tray.size());
    }
}
