package so.stencil.platform;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches StencilActivity under Robolectric as Android's launcher would, with window
 * focus; the native-side stand-in prints each call it gets. Run with {@code mvn test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(StencilActivity.class, launcher).setup().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("launched " + StencilActivity.class.getName());
    }
}
