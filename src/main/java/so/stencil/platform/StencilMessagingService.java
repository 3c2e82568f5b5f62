package so.stencil.platform;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Receives push tokens and pushes from Firebase Cloud Messaging. */
public final class StencilMessagingService extends FirebaseMessagingService {
    private static final String TAG = "stencil";
    /** The kind a pane's sealed text is bound to, and the channel panes post on. */
    private static final String PANE = "pane";
    private static final String PANE_CHANNEL_NAME = "Panes";

    /** Asks for the push token; StencilActivity.registerPush finds this by name. */
    static void requestToken() {
        FirebaseMessaging.getInstance().getToken()
            .addOnSuccessListener(token -> StencilActivity.pushToken(token, null))
            .addOnFailureListener(failure -> StencilActivity.pushToken(null, failure.getMessage()));
    }

    @Override
    public void onNewToken(String token) {
        StencilActivity.pushToken(token, null);
    }

    /** A push names its grant and id: the grant's activity id is a live update, a pane id a card. */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String grant = data.get("grant");
        String id = data.get("id");
        if (grant != null && id != null && LiveUpdateState.owns(grant, id)) {
            LiveUpdate.pushed(this, grant, data);
        } else if (grant != null && id != null && PushPayload.owns(grant, id)) {
            pane(grant, id, data.get("state"));
        } else {
            Log.w(TAG, "push dropped: it names no id of its grant");
        }
    }

    /** Opens a pane's state under the grant's key and posts it unless a newer one was shown. */
    private void pane(String grant, String id, String wire) {
        PushStore store = StencilActivity.pushStore(this);
        PushStore.Key stored = store.key(grant);
        try {
            String text = stored == null || wire == null ? null
                : PushPayload.open(stored.key, grant, id, PANE, new JSONObject(wire).getString("sealed"));
            if (text == null) {
                Log.w(TAG, "pushed pane dropped: its state does not open as its grant's");
                return;
            }
            JSONObject pane = new JSONObject(text);
            if (pane.getInt("v") != 1) {
                throw new JSONException("the text is not version 1");
            }
            if (!newer(store, grant, id, pane.getLong("seq"))) {
                Log.i(TAG, "pushed pane dropped: a newer one was shown");
                return;
            }
            StencilNotifications.postPushed(this, id, pane.getString("title"), stored.host,
                pane.getString("text"), PANE, PANE_CHANNEL_NAME, true);
        } catch (JSONException error) {
            Log.w(TAG, "pushed pane dropped: its state is malformed", error);
        }
    }

    /** Whether seq is newer than what the pane showed, recording it when it is. */
    private static boolean newer(PushStore store, String grant, String id, long seq) {
        try {
            return store.advance(grant, id, seq);
        } catch (IOException error) {
            // As for live updates, a storage failure never suppresses a pane.
            Log.w(TAG, "cannot record the pane's seq", error);
            return true;
        }
    }
}
