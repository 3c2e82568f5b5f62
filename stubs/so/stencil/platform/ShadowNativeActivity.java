package so.stencil.platform;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for Android's part of NativeActivity, which Robolectric cannot run: its onCreate casts the
 * class loader to BaseDexClassLoader and loads the native library. This one does what it does on a
 * device minus the library: a focusable plain view as the content view, focused, then
 * Activity.onCreate.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity activity;

    @Implementation
    protected void onCreate(Bundle state) {
        View content = new View(activity);
        content.setFocusable(true);
        content.setFocusableInTouchMode(true);
        activity.setContentView(content);
        content.requestFocus();
        reflector(ActivityReflector.class, activity).onCreate(state);
    }

    /** Activity's own onCreate, past the subclass. */
    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle state);
    }
}
