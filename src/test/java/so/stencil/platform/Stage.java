package so.stencil.platform;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts StencilActivity as Android would, after clearing what an earlier test left behind. */
final class Stage {
    private Stage() {}

    /** Launches the activity with window focus, its first layout done. */
    static ActivityController<StencilActivity> launch(Intent intent) {
        // Static state outlives a test in Robolectric's shared sandbox.
        set(StencilActivity.class, "clicksReady", false);
        set(StencilActivity.class, "pushWanted", false);
        set(StencilNotifications.class, "asking", false);
        set(StencilNotifications.class, "refused", false);
        ((Map<?, ?>) get(StencilNotifications.class, "waiting")).clear();
        ShadowStencilActivity.calls.clear();
        ActivityController<StencilActivity> controller =
            Robolectric.buildActivity(StencilActivity.class, intent).setup().windowFocusChanged(true);
        idle();
        return controller;
    }

    static ActivityController<StencilActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** The 1x1 view that holds IME focus. */
    static View editor(StencilActivity activity) {
        return activity.getWindow().getDecorView().findViewWithTag("stencil-input");
    }

    /** Runs what the main looper has waiting. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The native calls so far, emptied for the next step. */
    static List<String> calls() {
        List<String> calls = new ArrayList<>(ShadowStencilActivity.calls);
        ShadowStencilActivity.calls.clear();
        return calls;
    }

    static Object get(Class<?> type, String name) {
        return get(type, null, name);
    }

    /** A private field of owner, or a static one when owner is null. */
    static Object get(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    static void set(Class<?> type, String name, Object value) {
        set(type, null, name, value);
    }

    /** Sets a private field of owner, or a static one when owner is null. */
    static void set(Class<?> type, Object owner, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }
}
