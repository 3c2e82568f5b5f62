/*
 * Robolectric tests for the floating edit menu and the magnifier the activity shows, reading its
 * private editMenu and loupe fields through Stage.get.
 */
package so.stencil.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.ActionMode;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Magnifier;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Test
    public void editMenuSendsCommandsWithTheMenuSession() {
        StencilActivity activity = Stage.launch().get();
        // With the second and fourth flags set, the menu holds exactly copy and select-all, in
        // that order.
        activity.showEditMenu(10.5f, 20, 30, 40.2f, false, true, false, true);
        ActionMode mode = (ActionMode) Stage.get(StencilActivity.class, activity, "editMenu");
        assertEquals(ActionMode.TYPE_FLOATING, mode.getType());
        Menu menu = mode.getMenu();
        assertEquals(2, menu.size());
        assertEquals(android.R.id.copy, menu.getItem(0).getItemId());
        assertEquals(android.R.id.selectAll, menu.getItem(1).getItemId());
        Stage.calls();
        menu.performIdentifierAction(android.R.id.copy, 0);
        // A menu choice is sent as kind 3 with the item id in the anchor slot, under generation -1
        // and seq 0 rather than a session's numbers.
        assertEquals(List.of("nativeEdit(-1, 0, 3, \"\", " + android.R.id.copy + ", 0)"), Stage.calls());

        activity.showEditMenu(0, 0, 10, 10, true, false, false, false);
        activity.hideEditMenu();
        // hideEditMenu sets the editMenu field back to null.
        assertNull(Stage.get(StencilActivity.class, activity, "editMenu"));

        activity.setTextInput(1, true, false);
        InputConnection input = Stage.editor(activity).onCreateInputConnection(new EditorInfo());
        // Paste as plain text reaches the native side under the plain paste id, with session 1's
        // generation and first seq.
        input.performContextMenuAction(android.R.id.pasteAsPlainText);
        assertEquals(List.of("nativeEdit(1, 1, 3, \"\", " + android.R.id.paste + ", 0)"), Stage.calls());
    }

    @Test
    public void loupeShowsAndDismisses() {
        StencilActivity activity = Stage.launch().get();
        activity.showLoupe(true, 40, 50);
        Magnifier loupe = (Magnifier) Stage.get(StencilActivity.class, activity, "loupe");
        assertNotNull(loupe.getPosition());
        // Robolectric has no surface for the magnifier's window to destroy, so dismissing is only
        // seen to return.
        activity.showLoupe(false, 0, 0);
    }
}
