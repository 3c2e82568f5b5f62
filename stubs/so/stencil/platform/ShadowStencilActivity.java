package so.stencil.platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library, which is not part of this project: StencilActivity's six native
 * methods print each call on one line and keep it, in order, in {@link #calls} for a run to read.
 */
@Implements(StencilActivity.class)
public class ShadowStencilActivity extends ShadowNativeActivity {
    /** Each call as name(arguments), strings quoted, in the order made. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void nativeEdit(long generation, long seq, int kind, String text, int anchor, int focus) {
        record("nativeEdit", generation, seq, kind, text, anchor, focus);
    }

    @Implementation
    protected static void nativeInsets(boolean keyboardVisible, int backGestureLeft, int backGestureRight) {
        record("nativeInsets", keyboardVisible, backGestureLeft, backGestureRight);
    }

    @Implementation
    protected static void nativeOpenUrl(String url) {
        record("nativeOpenUrl", url);
    }

    @Implementation
    protected static void nativeNotificationClicked(String id, String action) {
        record("nativeNotificationClicked", id, action);
    }

    @Implementation
    protected static void nativeLiveUpdateAnswer(String grant, String ask, String answer) {
        record("nativeLiveUpdateAnswer", grant, ask, answer);
    }

    @Implementation
    protected static void nativePushToken(String token, String error) {
        record("nativePushToken", token, error);
    }

    private static void record(String name, Object... arguments) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < arguments.length; i++) {
            if (i > 0) call.append(", ");
            Object argument = arguments[i];
            call.append(argument instanceof String ? '"' + (String) argument + '"' : String.valueOf(argument));
        }
        String line = call.append(')').toString();
        System.out.println(line);
        calls.add(line);
    }
}
