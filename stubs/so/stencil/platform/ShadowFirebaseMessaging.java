package so.stencil.platform;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for Firebase's registration with Google Play services, which needs a Firebase project and
 * Play services that can't be had here: getToken succeeds with a token made once per process, as a
 * registration issues one per install.
 */
@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    private static final String TOKEN = UUID.randomUUID().toString();

    @Implementation
    protected static FirebaseMessaging getInstance() {
        return Shadow.newInstanceOf(FirebaseMessaging.class);
    }

    @Implementation
    protected Task<String> getToken() {
        return Tasks.forResult(TOKEN);
    }
}
