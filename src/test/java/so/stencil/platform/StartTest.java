/*
 * Launches the activity and checks its first layout: the 1x1 input view, a single insets report,
 * and the draw held until the first frame.
 */
package so.stencil.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithEditorInsetsAndHeldDraw() {
        StencilActivity activity = Stage.launch().get();
        View decor = activity.getWindow().getDecorView();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View editor = decor.findViewWithTag("stencil-input");
        // The input view sits after the native content view as the second child.
        assertSame(editor, content.getChildAt(1));
        assertEquals(1, editor.getWidth());
        assertEquals(1, editor.getHeight());
        // The first layout reports insets once: no keyboard, no back gesture widths.
        assertEquals(List.of("nativeInsets(false, 0, 0)"), Stage.calls());

        // Another layout with the same insets tells the native side nothing.
        decor.requestLayout();
        Stage.idle();
        assertEquals(List.of(), Stage.calls());

        // dispatchOnPreDraw is true while a listener cancels the draw.
        assertTrue(decor.getViewTreeObserver().dispatchOnPreDraw());
        // Once the first frame is presented, the draw is no longer held.
        activity.firstFramePresented();
        assertFalse(decor.getViewTreeObserver().dispatchOnPreDraw());
    }
}
