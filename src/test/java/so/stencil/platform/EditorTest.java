/*
 * Robolectric tests that drive the input connection the activity's editor view hands out when no
 * native field is mirrored, and check the nativeEdit calls that Stage records. Each test launches
 * the activity, opens a text-input session for a generation through connect, issues IME calls and
 * compares Stage.calls() against strings built by edit. Calling Stage.calls() between steps
 * discards earlier calls, so each assertion lists only what came since. The seq keeps rising
 * across a session's edits and, as the last test shows, across generations.
 */
package so.stencil.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Typing with no field mirrored: EditorConnection. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Offset the editor's caret positions are counted from: after five units of typing the caret
     * sits at ORIGIN + 5, and setSelection targets are given relative to it.
     */
    private static final int ORIGIN = 65536;
    private StencilActivity activity;

    /**
     * Opens session generation with setTextInput, lets the main looper run, then asks the editor
     * view for a connection; draining Stage.calls() keeps whatever that setup recorded out of
     * every expected list.
     */
    private InputConnection connect(long generation) {
        activity.setTextInput(generation, true, true);
        Stage.idle();
        InputConnection input = Stage.editor(activity).onCreateInputConnection(new EditorInfo());
        Stage.calls();
        return input;
    }

    private static String edit(long seq, int kind, String text, int anchor, int focus) {
        return "nativeEdit(1, " + seq + ", " + kind + ", \"" + text + "\", " + anchor + ", " + focus + ")";
    }

    private static KeyEvent key(int action, int code) {
        return new KeyEvent(action, code);
    }

    @Test
    public void typesComposesDeletesAndMoves() {
        activity = Stage.launch().get();
        InputConnection input = connect(1);
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());

        input.setComposingText("he", 1);
        input.commitText("hello", 1);
        input.deleteSurroundingText(1, 0);
        input.setComposingText("x", 1);
        input.sendKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.sendKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        input.commitText("x", 1);
        // The caret sits at ORIGIN + 5 after "hello", one deletion and "x"; two back is outside.
        input.setSelection(ORIGIN + 3, ORIGIN + 3);
        // Composing sends kind 1 with the preedit and the caret within it, a commit first clears
        // the preedit (kind 1, empty) then sends kind 0, and a deletion is kind 2 with its before
        // and after counts. Keys are kind 4 for down and 5 for up, with the key code in the anchor
        // slot; the move from ORIGIN + 5 to ORIGIN + 3 becomes two left-arrow presses, seq 10 to
        // 13.
        assertEquals(List.of(
            edit(1, 1, "he", 2, 2),
            edit(2, 1, "", 0, 0),
            edit(3, 0, "hello", 0, 0),
            edit(4, 2, "", 1, 0),
            edit(5, 1, "x", 1, 1),
            edit(6, 1, "", 0, 0),
            edit(7, 0, "x", 0, 0),
            edit(8, 4, "", KeyEvent.KEYCODE_ENTER, 0),
            edit(9, 5, "", KeyEvent.KEYCODE_ENTER, 0),
            edit(10, 4, "", KeyEvent.KEYCODE_DPAD_LEFT, 0),
            edit(11, 5, "", KeyEvent.KEYCODE_DPAD_LEFT, 0),
            edit(12, 4, "", KeyEvent.KEYCODE_DPAD_LEFT, 0),
            edit(13, 5, "", KeyEvent.KEYCODE_DPAD_LEFT, 0)), Stage.calls());
    }

    @Test
    public void keepsSurrogatePairsAndClustersWhole() {
        activity = Stage.launch().get();
        InputConnection input = connect(1);
        input.commitText("ae\u0301\uD83D\uDE00", 1);
        Stage.calls();
        // One unit back from the caret lands inside the emoji: the whole pair goes, as one key.
        input.deleteSurroundingText(1, 0);
        // One code point back is the accent: its whole cluster goes.
        input.deleteSurroundingTextInCodePoints(1, 0);
        // Both deletions reach the native side as kind 2 with a count of 1, seq 3 and 4 after the
        // commit's two calls, though each removed two units locally.
        assertEquals(List.of(edit(3, 2, "", 1, 0), edit(4, 2, "", 1, 0)), Stage.calls());
        assertEquals("a", input.getTextBeforeCursor(1, 0).toString());
        // A move into the middle of a committed cluster stops at the cluster's start.
        input.commitText("e\u0301", 1);
        Stage.calls();
        // After committing e and its accent the caret is at ORIGIN + 3; ORIGIN + 2 falls inside
        // that cluster, so the move stops at ORIGIN + 1 and costs one left-arrow press, seq 7 and
        // 8.
        input.setSelection(ORIGIN + 2, ORIGIN + 2);
        assertEquals(List.of(
            edit(7, 4, "", KeyEvent.KEYCODE_DPAD_LEFT, 0),
            edit(8, 5, "", KeyEvent.KEYCODE_DPAD_LEFT, 0)), Stage.calls());
        assertEquals("a", input.getTextBeforeCursor(5, 0).toString().trim());
    }

    @Test
    public void keepsTheCommittedTailSinceTheLastNewline() {
        activity = Stage.launch().get();
        InputConnection input = connect(1);
        input.commitText("first\nsecond", 1);
        // Reads come back padded with leading spaces to the requested length: "second" is six
        // units, so two spaces lead and nothing before the newline is kept.
        assertEquals("  second", input.getTextBeforeCursor(8, 0).toString());
        // 300 units: "a", 149 emoji, "b"; the cut at 44 would split a pair, so 45 go.
        StringBuilder text = new StringBuilder("\na");
        for (int i = 0; i < 149; i++) text.append("\uD83D\uDE00");
        input.commitText(text.append('b'), 1);
        String before = input.getTextBeforeCursor(300, 0).toString();
        // Dropping 45 units leaves 255: the newline, "a" and 22 emoji are gone, as
        // text.substring(46) shows, and the 45 missing units read back as spaces.
        assertEquals(text.substring(46), before.substring(45));
        assertEquals(" ".repeat(45), before.substring(0, 45));
        // Backspace takes one code point off the tail; any other key empties it.
        input.sendKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("\uD83D\uDE00", input.getTextBeforeCursor(2, 0).toString());
        input.sendKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
        assertEquals("  ", input.getTextBeforeCursor(2, 0).toString());
    }

    @Test
    public void oldGenerationsStopEditing() {
        activity = Stage.launch().get();
        InputConnection old = connect(1);
        old.setComposingText("ab", 1);
        Stage.calls();
        // The old session's preedit is cleared under its own generation.
        activity.setTextInput(2, true, true);
        assertEquals(List.of(edit(2, 1, "", 0, 0)), Stage.calls());
        InputConnection current = connect(2);
        assertFalse(old.commitText("late", 1));
        current.commitText("c", 1);
        // Generation 2's edits continue the seq at 3, after the old session's clearing took 2.
        assertEquals(List.of(
            "nativeEdit(2, 3, 1, \"\", 0, 0)",
            "nativeEdit(2, 4, 0, \"c\", 0, 0)"), Stage.calls());
    }
}
