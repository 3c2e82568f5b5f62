/*
 * Robolectric tests for the connection given when a native field is mirrored with setTextField,
 * checking both the edits sent back and the text the IME reads. setTextField takes a generation, a
 * seq, the text, its selection and a flag; each edit the IME makes goes out as a kind 7 call
 * setting the range it replaces, then the edit itself.
 */
package so.stencil.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Typing into a mirrored native field: FieldConnection. */
@RunWith(RobolectricTestRunner.class)
public class FieldTest {
    private StencilActivity activity;
    private final EditorInfo info = new EditorInfo();

    /**
     * Each call launches a fresh activity, so the nativeEdit seq starts at 1 in every test.
     */
    private InputConnection connect(String text, int anchor, int focus) {
        activity = Stage.launch().get();
        activity.setTextInput(1, true, false);
        activity.setTextField(1, 0, text, anchor, focus, false);
        InputConnection input = Stage.editor(activity).onCreateInputConnection(info);
        Stage.calls();
        return input;
    }

    private static String edit(long seq, int kind, String text, int anchor, int focus) {
        return "nativeEdit(1, " + seq + ", " + kind + ", \"" + text + "\", " + anchor + ", " + focus + ")";
    }

    private static String text(InputConnection input) {
        return input.getExtractedText(new ExtractedTextRequest(), 0).text.toString();
    }

    @Test
    public void mirrorsTheFieldBothWays() {
        InputConnection input = connect("hello world", 0, 5);
        // The mirrored selection end becomes EditorInfo.initialSelEnd when the connection is
        // created.
        assertEquals(5, info.initialSelEnd);
        input.commitText("hi", 1);
        // Committing "hi" over the selection 0 to 5 becomes selecting 0..5 (kind 7) and committing
        // "hi" (kind 0), seq 1 and 2, leaving "hi world" locally.
        assertEquals(List.of(edit(1, 7, "", 0, 5), edit(2, 0, "hi", 0, 0)), Stage.calls());
        // An update from before the commit's seq is stale.
        activity.setTextField(1, 1, "hello world", 0, 5, false);
        assertEquals("hi world", text(input));
        // The native side selects "world"; the IME reads it.
        activity.setTextField(1, 2, "hi world", 3, 8, false);
        assertEquals("world", input.getSelectedText(0).toString());
        input.setComposingText("earth", 1);
        input.finishComposingText();
        // Composing and finishing each re-send the selection 3..8 first; the preedit "earth"
        // carries its caret 5, and finishing commits it in place of "world".
        assertEquals(List.of(
            edit(3, 7, "", 3, 8), edit(4, 1, "earth", 5, 5),
            edit(5, 7, "", 3, 8), edit(6, 0, "earth", 0, 0)), Stage.calls());
        assertEquals("hi earth", text(input));
    }

    @Test
    public void keepsSurrogatePairsWhole() {
        InputConnection input = connect("a\uD83D\uDE00b\uD83D\uDE00", 3, 3);
        input.deleteSurroundingText(1, 0);
        // The text is a, an emoji pair, b, an emoji pair, with the caret at 3; one unit back would
        // split the first pair, so the range grows to 1..3 and is replaced by an empty commit.
        assertEquals(List.of(edit(1, 7, "", 1, 3), edit(2, 0, "", 0, 0)), Stage.calls());
        assertEquals("ab\uD83D\uDE00", text(input));
        // A selection ending inside the pair grows to cover it.
        input.setSelection(1, 3);
        // In "ab" plus the pair, units 2 and 3 hold the pair, so an end at 3 moves to 4.
        assertEquals(List.of(edit(3, 7, "", 1, 4)), Stage.calls());
    }

    @Test
    public void aNewMirrorEndsTheOldConnection() {
        InputConnection input = connect("one", 3, 3);
        activity.setTextField(1, 0, "two", 3, 3, true);
        // The true flag on the new mirror ends the connection: its commit fails and nothing is
        // recorded.
        assertFalse(input.commitText("x", 1));
        assertEquals(List.of(), Stage.calls());
        // A mirror for the next generation waits for it.
        activity.setTextField(2, 0, "three", 5, 5, false);
        activity.setTextInput(2, true, false);
        input = Stage.editor(activity).onCreateInputConnection(info);
        assertEquals("three", text(input));
        // The next session mirrors a field equal to this one; it still gets a field connection.
        activity.setTextInput(3, true, false);
        activity.setTextField(3, 0, "three", 5, 5, false);
        input = Stage.editor(activity).onCreateInputConnection(info);
        input.commitText("!", 1);
        assertEquals(List.of(
            "nativeEdit(3, 1, 7, \"\", 5, 5)", "nativeEdit(3, 2, 0, \"!\", 0, 0)"), Stage.calls());
    }
}
