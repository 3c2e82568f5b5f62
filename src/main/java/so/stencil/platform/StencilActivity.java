/*
 * Hosts native content and connects it to Android text input, window insets, launch URLs,
 * notifications, push, the floating edit menu and the magnifier. An invisible one-pixel EditorView
 * holds input focus and gives the input method one of two connections. FieldConnection edits an
 * Editable copy of a native text field, which setTextField keeps in step. EditorConnection holds
 * only a composing buffer and a short committed tail, placed at an absolute offset. Both turn
 * input method calls into numbered edits sent through nativeEdit, each tagged with the session
 * generation from setTextInput and a rising sequence number that lets setTextField drop stale
 * updates. URLs, notification clicks and live update answers that arrive before the native side is
 * ready are queued and delivered from the matching ready method.
 */
package so.stencil.platform;

import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableString;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.SurroundingText;
import android.view.inputmethod.TextAttribute;
import android.view.inputmethod.TextSnapshot;
import android.widget.Magnifier;

import java.io.File;
import java.io.IOException;
import java.text.BreakIterator;
import java.util.ArrayList;

/** The native activity that bridges native text input, notifications and push to Android. */
public final class StencilActivity extends NativeActivity {
    /**
     * Class name that registerPush looks up by reflection; when the class is absent, push requests
     * end in an error report instead of a crash.
     */
    private static final String PUSH_SERVICE = "so.stencil.platform.StencilMessagingService";
    private static final String TAG = "stencil";
    /**
     * Session value passed with floating edit menu commands, which go straight to nativeEdit with
     * sequence 0 and so never move lastSeq.
     */
    private static final long MENU_SESSION = -1;
    /**
     * Filler character for positions before or after the cursor whose text the Java side does not
     * hold, so that the length the input method asked for still comes back.
     */
    private static final char PAD = ' ';
    // Edit kinds sent to the native side.
    private static final int COMMIT = 0;
    /**
     * The preedit text goes in the text slot, and its selection, relative to the preedit, in the
     * anchor and focus slots; empty text clears the preedit.
     */
    private static final int PREEDIT = 1;
    /**
     * DELETE carries counts instead of offsets: units or clusters before the caret in the anchor
     * slot and units after it in the focus slot.
     */
    private static final int DELETE = 2;
    /**
     * The anchor slot of a COMMAND edit carries a menu item id such as android.R.id.copy.
     */
    private static final int COMMAND = 3;
    /**
     * Key edits carry the key code in the anchor slot and the meta state in the focus slot, with
     * any printable text in the text slot.
     */
    private static final int KEY_DOWN = 4;
    private static final int KEY_UP = 5;
    private static final int KEY_REPEAT = 6;
    /**
     * SELECT carries anchor and focus as offsets into the native text, in UTF-16 units.
     */
    private static final int SELECT = 7;
    /** Most committed units kept as context for the IME. */
    private static final int COMMITTED_TAIL = 256;
    /** Absolute offset the composing buffer starts at in a fresh session. */
    private static final int ORIGIN = 65536;
    /**
     * Static and volatile so that the static inFront sees the latest lifecycle state from any
     * thread.
     */
    private static volatile boolean resumed;
    /**
     * Stays false until registerPush runs, and until then pushToken drops every token and error.
     */
    private static volatile boolean pushWanted;

    /**
     * Holds the first frame back, places the input view, starts reporting insets and forwards the
     * launch intent. The order matters because the layout listener and applyTextInput both need
     * editor to be set.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        View decor = getWindow().getDecorView();
        // Returning false from onPreDraw cancels that drawing pass, so the window shows nothing
        // until firstFramePresented sets presented. After that the listener removes itself and
        // lets the frame through.
        decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!presented) return false;
                decor.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
        // The first child of the content frame is the native content view; it takes focus back
        // when text input is turned off.
        nativeContent = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        editor = new EditorView();
        // A 1x1 view can hold focus and an input connection without covering the native content.
        addContentView(editor, new ViewGroup.LayoutParams(1, 1));
        // Runs on every layout pass but calls nativeInsets only when keyboard visibility or a back
        // gesture width changes, or on the first pass.
        editor.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            WindowInsets insets = editor.getRootWindowInsets();
            boolean visible = false;
            if (insets != null) {
                // Before Android R there is no IME inset type. A bottom system inset larger than
                // the stable one (for example 900 against 48 pixels) is taken to mean the keyboard
                // is showing.
                visible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? insets.isVisible(WindowInsets.Type.ime())
                    : insets.getSystemWindowInsetBottom() > insets.getStableInsetBottom();
            }
            int left = 0, right = 0;
            // Gesture insets exist from Android Q on; earlier versions report zero widths.
            if (insets != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Insets gestures = insets.getSystemGestureInsets();
                left = gestures.left;
                right = gestures.right;
            }
            // insetsPushed makes the first pass report even when every value still equals its
            // false or zero default.
            if (insetsPushed && visible == keyboardVisible
                && left == backGestureLeft && right == backGestureRight) return;
            insetsPushed = true;
            keyboardVisible = visible;
            backGestureLeft = left;
            backGestureRight = right;
            nativeInsets(visible, left, right);
        });
        // inputEnabled starts false, so this clears the editor's focus, gives it to the native
        // content, restarts input and hides the keyboard.
        applyTextInput(true);
        // A saved state means the activity was recreated, and the launch intent is not forwarded
        // again.
        if (state == null) {
            forwardUrl(getIntent());
            forwardClick(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent.
        setIntent(intent);
        forwardUrl(intent);
        forwardClick(intent);
    }

    /** Forwards the URL of a VIEW intent to the native side, or queues it until it is ready. */
    private void forwardUrl(Intent intent) {
        // The identity check stops the same Intent object from being forwarded twice, for example
        // from onCreate and again later.
        if (intent == null || intent == forwarded) return;
        // Only VIEW intents count, and one relaunched from the recent apps list is skipped so an
        // old link does not open again.
        if (!Intent.ACTION_VIEW.equals(intent.getAction())
            || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
        Uri uri = intent.getData();
        if (uri == null) return;
        // Recorded before delivery, so a repeated call with this intent returns early even while
        // its URL is only queued.
        forwarded = intent;
        String url = uri.toString();
        // Only one URL is queued: a second URL that arrives before nativeOpenUrlReady overwrites
        // the first.
        if (nativeReady) {
            nativeOpenUrl(url);
        } else {
            pendingUrl = url;
        }
    }

    /** Called once the native side can open URLs; delivers a queued URL. */
    public void nativeOpenUrlReady() {
        // The flag is set before the queued URL is delivered, so a URL forwarded from here on goes
        // straight to nativeOpenUrl.
        nativeReady = true;
        String url = pendingUrl;
        if (url != null) {
            pendingUrl = null;
            nativeOpenUrl(url);
        }
    }

    /** Forwards a notification click or a live update answer to the native side. */
    private void forwardClick(Intent intent) {
        // Intents relaunched from the recent apps list are ignored, as in forwardUrl.
        if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
        if (StencilNotifications.ACTION_OPEN.equals(intent.getAction())) {
            String id = intent.getStringExtra(StencilNotifications.EXTRA_ID);
            if (id == null) return;
            if (clicksReady) {
                nativeNotificationClicked(id, null);
            } else {
                // Only the latest click is queued; an earlier one that has not been delivered is
                // overwritten.
                pendingClick = id;
            }
        } else if (LiveUpdate.ACTION_ANSWER.equals(intent.getAction())) {
            String grant = intent.getStringExtra(LiveUpdate.EXTRA_GRANT);
            String ask = intent.getStringExtra(LiveUpdate.EXTRA_ASK);
            String answer = intent.getStringExtra(LiveUpdate.EXTRA_ANSWER);
            // All three extras must be present, or the answer is dropped.
            if (grant == null || ask == null || answer == null) return;
            if (clicksReady) {
                nativeLiveUpdateAnswer(grant, ask, answer);
            } else {
                // Array order is grant, ask, answer, matching the indices that
                // notificationClicksReady reads.
                pendingAnswer = new String[] { grant, ask, answer };
            }
        }
    }

    /** Called once the native side handles notification clicks; delivers queued ones. */
    public void notificationClicksReady() {
        // The queued click is delivered before the queued answer, and both slots are cleared
        // before the native call.
        clicksReady = true;
        String click = pendingClick;
        if (click != null) {
            pendingClick = null;
            nativeNotificationClicked(click, null);
        }
        String[] answer = pendingAnswer;
        if (answer != null) {
            pendingAnswer = null;
            nativeLiveUpdateAnswer(answer[0], answer[1], answer[2]);
        }
    }

    /**
     * Static, because the static notificationButton reads it without an activity. Once
     * notificationClicksReady sets it, it stays true.
     */
    private static boolean clicksReady;

    /**
     * Forwards a notification action button to the native side. Returns
     * false when the native side does not handle clicks yet.
     */
    static boolean notificationButton(String id, String action) {
        if (!clicksReady) return false;
        // Buttons pass their action string, while forwardClick passes null for a plain open of the
        // notification.
        nativeNotificationClicked(id, action);
        return true;
    }

    /**
     * These public methods hand the work to StencilNotifications and LiveUpdate, with this
     * activity as the context, and return their results unchanged.
     */
    public boolean postNotification(String id, String title, String subText, String text, String[] actions,
        String[] labels, boolean[] authentications, boolean silent, String channel, String label, boolean loud) {
        return StencilNotifications.post(this, id, title, subText, text, actions, labels, authentications,
            silent, channel, label, loud);
    }

    public void removeNotification(String id) {
        StencilNotifications.remove(this, id);
    }

    public void requestNotificationPermission() {
        StencilNotifications.request(this);
    }

    public boolean liveUpdatesEnabled() {
        return LiveUpdate.enabled(this);
    }

    public int showLiveUpdate(String grant, String state, boolean alert) {
        return LiveUpdate.show(this, grant, state, alert);
    }

    public void endLiveUpdate(String grant, String state, long dismissS) {
        LiveUpdate.end(this, grant, state, dismissS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read through inFront by code that has no activity reference.
        resumed = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so inFront is false for the whole pause.
        resumed = false;
        super.onPause();
    }

    /** True while the activity is resumed. */
    static boolean inFront() {
        return resumed;
    }

    /** Asks the push service, if the build has one, for a token. */
    public void registerPush() {
        // Set first so the error reports below actually reach nativePushToken.
        pushWanted = true;
        try {
            // Calls a static, argument-free requestToken method; the token arrives later through
            // pushToken.
            Class.forName(PUSH_SERVICE).getDeclaredMethod("requestToken").invoke(null);
        } catch (ClassNotFoundException absent) {
            pushToken(null, "this build has no push service");
        } catch (ReflectiveOperationException broken) {
            // InvocationTargetException wraps the exception thrown inside requestToken, so its
            // cause gives the more useful message.
            Throwable cause = broken.getCause() != null ? broken.getCause() : broken;
            Log.w(TAG, "cannot ask for the push token", cause);
            pushToken(null, "the push service failed: " + cause.getMessage());
        }
    }

    /** Delivers a push token or an error, once push was asked for. */
    static void pushToken(String token, String error) {
        // A token or error that arrives before registerPush is dropped and not queued.
        if (pushWanted) {
            nativePushToken(token, error);
        }
    }

    /** Stores the push keys. */
    public boolean setPushKeys(String[] grants, byte[] keys, String[] hosts) {
        // A failed write is logged and returned as false, so callers get a result instead of an
        // exception.
        try {
            pushStore(this).setKeys(grants, keys, hosts);
            return true;
        } catch (IOException failure) {
            Log.w(TAG, "cannot store the push keys", failure);
            return false;
        }
    }

    /** The push key store in the no-backup directory. */
    static PushStore pushStore(Context context) {
        // A new store on each call, placed in the no-backup directory so the keys stay out of
        // device backups.
        return new PushStore(new File(context.getNoBackupFilesDir(), "push"));
    }

    private static native void nativePushToken(String token, String error);

    @Override
    public void onRequestPermissionsResult(
        int request, String[] permissions, int[] results
    ) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Only the notification permission request is passed on; other codes go only to the
        // superclass.
        if (request == StencilNotifications.PERMISSION_REQUEST) {
            StencilNotifications.answered(this, results);
        }
    }

    /** Lets the window draw once the first frame is presented. */
    public void firstFramePresented() {
        // The invalidate below schedules a draw, and the pre-draw listener now lets it through.
        presented = true;
        getWindow().getDecorView().invalidate();
    }

    /** Updates the text input session and keyboard request from the native side. */
    public void setTextInput(long generation, boolean enabled, boolean requestKeyboard) {
        // changed means a new session or a switch of enabled. A keyboard request also counts as a
        // change on every call, so each request runs applyTextInput again and can show the
        // keyboard again.
        boolean changed = this.generation != generation || inputEnabled != enabled;
        boolean surfaceChanged = changed || this.keyboardRequested != requestKeyboard || requestKeyboard;
        if (!surfaceChanged) return;
        // The old connection is invalidated only when the session itself changes, not for a
        // keyboard request alone.
        if (changed && editor != null) editor.cancelConnection();
        // lastSeq is per session, while nextSeq keeps counting, so sequence numbers never repeat
        // across sessions.
        if (this.generation != generation) lastSeq = 0;
        this.generation = generation;
        inputEnabled = enabled;
        keyboardRequested = requestKeyboard;
        if (editor != null) applyTextInput(changed);
    }

    /** Mirrors the native text field's text, selection and autocorrect flag. */
    public void setTextField(
        long generation, long seq, String text, int anchor, int focus, boolean autocorrect
    ) {
        try {
            // A mirror for another generation is stored without restarting input;
            // onCreateInputConnection uses it only once its session matches generation.
            if (generation != this.generation) {
                field = text == null ? null
                    : new FieldMirror(generation, text, anchor, focus, autocorrect);
                return;
            }
            // No field before and none now: there is nothing to mirror.
            if (field == null && text == null) return;
            // Appearing, vanishing, a new session or an autocorrect change needs a new input
            // type, so input restarts.
            if (field == null || text == null || field.session != generation
                || field.autocorrect != autocorrect) {
                replaceField(text == null ? null
                    : new FieldMirror(generation, text, anchor, focus, autocorrect));
                return;
            }
            // A state whose seq is below the last edit sent in this session predates local edits,
            // so it is dropped rather than undo them. For example, after sending seq 9, an update
            // tagged 8 is ignored.
            if (seq < lastSeq) return;
            // nativeText puts the replaced text back in place of the composition, so a composition
            // in progress alone does not count as a text change.
            boolean selection = anchor != field.nativeAnchor || focus != field.nativeFocus;
            if (!field.nativeText().equals(text)
                || (selection && field.replaced != null)) {
                replaceField(new FieldMirror(generation, text, anchor, focus, autocorrect));
            } else if (selection) {
                field.nativeAnchor = anchor;
                field.nativeFocus = focus;
                Selection.setSelection(field.text, anchor, focus);
                if (editor != null) editor.selectionChanged();
            }
        } catch (RuntimeException failure) {
            Log.e(TAG, "cannot mirror the text field", failure);
        }
    }

    /** Replaces the current mirror and restarts input if the editor has focus. */
    private void replaceField(FieldMirror next) {
        // Cancelling before the swap matters: FieldConnection.cancel rolls back its composition
        // only while its mirror is still the current field.
        if (editor != null) editor.cancelConnection();
        field = next;
        // The restart makes the input method ask onCreateInputConnection again, which builds a
        // connection for the new mirror or an EditorConnection when next is null.
        if (editor != null && inputEnabled && editor.hasFocus()) {
            inputMethodManager().restartInput(editor);
        }
    }

    private void send(long generation, int kind, String text, int anchor, int focus) {
        // Every edit gets a new number, but lastSeq moves only for the current generation. For
        // example, with nextSeq at 7 an edit goes out as 8, and a later setTextField tagged 7 is
        // dropped.
        long seq = ++nextSeq;
        if (generation == this.generation) lastSeq = seq;
        nativeEdit(generation, seq, kind, text, anchor, focus);
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    private void focusEditor(InputMethodManager manager) {
        // Focusable in touch mode lets requestFocus succeed while the device is in touch mode; the
        // restart makes the input method reconnect to the newly focused view.
        editor.setFocusableInTouchMode(true);
        editor.requestFocus();
        manager.restartInput(editor);
    }

    private void applyTextInput(boolean restart) {
        // While input is enabled, the editor gets focus and the keyboard is shown or hidden.
        // Otherwise the connection is dropped, the editor gives up focus, and the keyboard is
        // hidden.
        InputMethodManager manager = inputMethodManager();
        if (inputEnabled) {
            if (restart || !editor.hasFocus()) focusEditor(manager);
            if (keyboardRequested) {
                // Showing is posted so it runs after the focus change settles. The conditions are
                // checked again because input may be disabled or focus lost before the post runs.
                editor.post(() -> {
                    if (inputEnabled && keyboardRequested && editor.hasFocus() && editor.hasWindowFocus()) {
                        inputMethodManager().showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            } else {
                manager.hideSoftInputFromWindow(editor.getWindowToken(), 0);
            }
        } else {
            // The editor stops being focusable so the refocus posted by onFocusChanged cannot take
            // focus back.
            editor.cancelConnection();
            editor.setFocusable(false);
            editor.clearFocus();
            if (restart) {
                // Focus moves to the native content before the restart, so the input method no
                // longer treats the editor as its target.
                nativeContent.requestFocus();
                manager.restartInput(editor);
            }
            manager.hideSoftInputFromWindow(editor.getWindowToken(), 0);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing window focus invalidates the connection before the superclass handles the change.
        if (!hasFocus && editor != null) {
            editor.cancelConnection();
        }
        super.onWindowFocusChanged(hasFocus);
        // Regaining window focus with input on restarts input, because the old connection was
        // cancelled.
        if (hasFocus && editor != null && inputEnabled) {
            applyTextInput(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the flags below makes a posted keyboard request that runs after destruction do
        // nothing.
        if (editor != null) editor.cancelConnection();
        hideEditMenu();
        if (loupe != null) loupe.dismiss();
        inputEnabled = false;
        keyboardRequested = false;
        super.onDestroy();
    }

    /** The edit kind of a key event, or -1 for other actions. */
    private static int keyKind(KeyEvent event) {
        // Actions other than down and up give -1, and both sendKeyEvent methods reject such
        // events.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            return event.getRepeatCount() == 0 ? KEY_DOWN : KEY_REPEAT;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) return KEY_UP;
        return -1;
    }

    /** The printable text of a key event; with Ctrl held, the character without Ctrl. */
    private static String keyText(KeyEvent event) {
        // Negative results, such as the flagged values of dead keys, fail isValidCodePoint and
        // give an empty string.
        int codePoint = event.getUnicodeChar();
        // When Ctrl turns the key into a control character, the character is looked up again with
        // only the Ctrl bits cleared, keeping Shift and the other modifiers.
        if (Character.isISOControl(codePoint) && event.isCtrlPressed()) {
            codePoint = event.getUnicodeChar(event.getMetaState() & ~KeyEvent.META_CTRL_MASK);
        }
        if (Character.isValidCodePoint(codePoint) && !Character.isISOControl(codePoint)) {
            return new String(Character.toChars(codePoint));
        }
        return "";
    }

    /** Moves an index inside a surrogate pair back to the pair's start. */
    private static int floorUnit(CharSequence text, int index) {
        // Only a high surrogate followed by a low one counts as a pair. For example, in "a" +
        // emoji + "b" index 2 falls inside the pair and moves to 1. Ends of the text and unpaired
        // surrogates are returned as they are.
        if (index > 0 && index < text.length()) {
            int previous = index - 1;
            if (Character.isHighSurrogate(text.charAt(previous)) && Character.isLowSurrogate(text.charAt(index))) {
                return previous;
            }
        }
        return index;
    }

    /** Moves an index inside a surrogate pair forward to the pair's end. */
    private static int ceilUnit(CharSequence text, int index) {
        // Index 2 from the same example becomes 3; indexes that are not inside a pair stay
        // unchanged.
        return floorUnit(text, index) == index ? index : index + 1;
    }

    /**
     * Start of the grapheme cluster that ends at or before index, so a predicted Backspace removes
     * a whole cluster. For example, "e" followed by a combining accent at index 2 gives 0.
     */
    private static int precedingCluster(CharSequence text, int index) {
        if (index <= 0) return 0;
        BreakIterator boundary = BreakIterator.getCharacterInstance();
        boundary.setText(text.toString());
        // An index past the end is clamped to the length before the lookup.
        int preceding = boundary.preceding(Math.min(index, text.length()));
        return preceding == BreakIterator.DONE ? 0 : preceding;
    }

    /**
     * End of the grapheme cluster that starts at or after index, so a predicted Forward Delete
     * removes a whole cluster; at or past the end it gives the length.
     */
    private static int followingCluster(CharSequence text, int index) {
        if (index >= text.length()) return text.length();
        BreakIterator boundary = BreakIterator.getCharacterInstance();
        boundary.setText(text.toString());
        int following = boundary.following(Math.max(index, 0));
        return following == BreakIterator.DONE ? text.length() : following;
    }

    /**
     * Steps back count code points, each surrogate pair counting as one, and stops at 0. For
     * example, "a" + emoji at index 3 with count 1 gives 1.
     */
    private static int codePointsBack(CharSequence text, int index, int count) {
        for (int step = 0; step < count && index > 0; step++) {
            index -= Character.charCount(Character.codePointBefore(text, index));
        }
        return index;
    }

    /**
     * Steps forward count code points, each pair counting as one, and stops at the length.
     */
    private static int codePointsAhead(CharSequence text, int index, int count) {
        for (int step = 0; step < count && index < text.length(); step++) {
            index += Character.charCount(Character.codePointAt(text, index));
        }
        return index;
    }

    /** Maps a context menu action to the command sent to the native side, or -1. */
    private static int contextCommand(int actionId) {
        // Paste as plain text becomes a plain paste; only the four ids below pass through, and any
        // other id gives -1.
        if (actionId == android.R.id.pasteAsPlainText) return android.R.id.paste;
        switch (actionId) {
            case android.R.id.selectAll:
            case android.R.id.cut:
            case android.R.id.copy:
            case android.R.id.paste:
                return actionId;
            default:
                return -1;
        }
    }

    private EditorView editor;
    private View nativeContent;
    private ActionMode editMenu;
    private Magnifier loupe;
    /**
     * The edit menu's content rectangle in the native content view's coordinates, read by
     * onGetContentRect.
     */
    private final Rect editMenuRect = new Rect();
    /**
     * Current input session as set by setTextInput; connections and mirrors compare their session
     * against it.
     */
    private long generation;
    /**
     * Mirror of the native text field, or null when there is none; EditorConnection is used when
     * it is null or from another session.
     */
    private FieldMirror field;
    /**
     * Counter for every edit sent through send.
     */
    private long nextSeq;
    /**
     * Sequence number of the last edit sent in the current generation, reset when generation
     * changes.
     */
    private long lastSeq;
    private boolean inputEnabled;
    private boolean keyboardRequested;
    private boolean presented;
    /**
     * False until the first inset report, which forces that report to go out.
     */
    private boolean insetsPushed;
    private boolean keyboardVisible;
    private int backGestureLeft;
    private int backGestureRight;
    private boolean nativeReady;
    /**
     * The last VIEW intent forwarded, compared by identity.
     */
    private Intent forwarded;
    private String pendingUrl;
    private String pendingClick;
    private String[] pendingAnswer;
    /**
     * Which items EditMenu.fill shows, set by showEditMenu before the menu is created or
     * invalidated.
     */
    private boolean menuCut, menuCopy, menuPaste, menuSelectAll;
    private static native void nativeEdit(long generation, long seq, int kind, String text, int anchor, int focus);
    private static native void nativeInsets(boolean keyboardVisible, int backGestureLeft, int backGestureRight);
    private static native void nativeOpenUrl(String url);
    private static native void nativeNotificationClicked(String id, String action);
    private static native void nativeLiveUpdateAnswer(String grant, String ask, String answer);


    /**
     * Base for both connections: it tracks whether the connection is still live and counts nested
     * batch edits itself. Selection reports are deferred until the outermost batch ends.
     */
    private abstract class Connection extends BaseInputConnection {
        final EditorView view;
        /**
         * The generation at creation; once setTextInput moves to a new generation, the connection
         * stops being current.
         */
        final long session;
        /**
         * Set to false by cancel or closeConnection, and nothing sets it back, so a cancelled
         * connection accepts no further edits.
         */
        private boolean valid = true;
        private boolean selectionDirty;
        private int batchDepth;

        Connection(EditorView view, long session) {
            super(view, true);
            this.view = view;
            this.session = session;
        }

        /** True while this connection belongs to the current input session. */
        boolean isCurrent() {
            // All three must hold: not cancelled, input still enabled, and the session still
            // current.
            return valid && inputEnabled && session == generation;
        }

        /** Editing is allowed only while this object is bound to the focused editor. */
        final boolean isActive() {
            return isCurrent() && view.hasFocus() && view.hasWindowFocus();
        }

        /** Invalidates this connection and drops pending batch state. */
        void cancel() {
            // Dropping the depth and the dirty flag means a later endBatchEdit from the input
            // method finds depth 0 and returns false.
            valid = false;
            selectionDirty = false;
            batchDepth = 0;
        }

        /** Reports the current selection to the IME. */
        abstract void reportSelection();

        /** Reports the selection now, or when the outermost batch edit ends. */
        final void updateSelection() {
            // Inside a batch this only marks the selection dirty. For example, at depth 2 nothing
            // is reported until endBatchEdit brings the depth back to 0.
            selectionDirty = true;
            if (batchDepth == 0) {
                reportSelection();
                selectionDirty = false;
            }
        }

        final void send(int kind, String text, int anchor, int focus) {
            StencilActivity.this.send(session, kind, text, anchor, focus);
        }

        @Override
        public void closeConnection() {
            cancel();
            super.closeConnection();
        }

        @Override
        public boolean beginBatchEdit() {
            if (!isActive()) return false;
            ++batchDepth;
            return true;
        }

        @Override
        public boolean endBatchEdit() {
            // An unmatched end returns false. When the outermost batch closes with a dirty
            // selection, updateSelection reports at depth 0.
            if (!isActive() || batchDepth == 0) return false;
            if (--batchDepth == 0 && selectionDirty) updateSelection();
            // True while an outer batch is still open, as the InputConnection contract for
            // endBatchEdit requires.
            return batchDepth > 0;
        }

        /** Finishes any composition before the editor action. */
        @Override
        public boolean performEditorAction(int actionCode) {
            // Finishing first means the native side holds the final text before the action runs.
            if (!isActive()) return false;
            finishComposingText();
            return super.performEditorAction(actionCode);
        }
    }

    /** Mirrors the native text field into an Editable. */
    private final class FieldMirror {
        final long session;
        final boolean autocorrect;
        /**
         * Holds the mirrored text together with the selection and composing spans that the input
         * method sets on it.
         */
        final Editable text;

        /**
         * The selection the native side is believed to hold, updated as edits are sent;
         * syncSelection sends a SELECT only when the local selection differs.
         */
        int nativeAnchor;
        int nativeFocus;
        /** The native text the composition stands in for, while composing. */
        String replaced;

        FieldMirror(long session, String text, int anchor, int focus, boolean autocorrect) {
            this.session = session;
            this.autocorrect = autocorrect;
            this.text = Editable.Factory.getInstance().newEditable(text);
            // Offsets are clamped into the text; for example, anchor 10 on four characters becomes
            // 4.
            nativeAnchor = Math.max(0, Math.min(anchor, text.length()));
            nativeFocus = Math.max(0, Math.min(focus, text.length()));
            Selection.setSelection(this.text, nativeAnchor, nativeFocus);
        }

        /** Sends the local selection to the native side when it differs from the native one. */
        void syncSelection() {
            // Skipped while composing, because preedit then carries the caret; a negative offset
            // means the Editable has no selection.
            if (replaced != null) return;
            int anchor = Selection.getSelectionStart(text);
            int focus = Selection.getSelectionEnd(text);
            if (anchor >= 0 && focus >= 0
                && (anchor != nativeAnchor || focus != nativeFocus)) {
                select(anchor, focus);
            }
        }

        /** The text the native field holds: the composition is replaced by the text it stands in for. */
        String nativeText() {
            int start = BaseInputConnection.getComposingSpanStart(text);
            int end = BaseInputConnection.getComposingSpanEnd(text);
            // Without a composition, or with a lost span, the mirror text is the native text. For
            // example, "hello" with span 2..5 standing for "y" gives "hey".
            if (replaced == null || start < 0 || end < start) return text.toString();
            return new StringBuilder(text.length() - (end - start) + replaced.length())
                .append(text, 0, start).append(replaced).append(text, end, text.length()).toString();
        }

        void select(int anchor, int focus) {
            // Records the selection as the native one right after sending it.
            send(session, SELECT, "", anchor, focus);
            nativeAnchor = anchor;
            nativeFocus = focus;
        }

        void commit(String text) {
            send(session, COMMIT, text, 0, 0);
            // The native side replaces its selection with the text and puts the caret after it.
            // For example, selection 3..5 and commit "ab" gives a caret at 5.
            nativeAnchor = nativeFocus = Math.min(nativeAnchor, nativeFocus) + text.length();
            // A commit ends any composition, so nativeText and target stop substituting replaced
            // text.
            replaced = null;
        }

        void preedit() {
            int start = BaseInputConnection.getComposingSpanStart(text);
            int end = BaseInputConnection.getComposingSpanEnd(text);
            // The selection is sent relative to the span start and clamped into it. For example,
            // span 4..7 with the caret at 6 sends 2. Every caller runs this with a composing span
            // present.
            int selectionStart = Math.max(0, Math.min(Selection.getSelectionStart(text) - start, end - start));
            int selectionEnd = Math.max(0, Math.min(Selection.getSelectionEnd(text) - start, end - start));
            send(session, PREEDIT, text.subSequence(start, end).toString(),
                selectionStart, selectionEnd);
        }

        /** Commits the composing text over the native text it replaced. */
        void flatten() {
            // Without a composition there is nothing to commit.
            if (replaced == null) return;
            int start = BaseInputConnection.getComposingSpanStart(text);
            int end = BaseInputConnection.getComposingSpanEnd(text);
            if (start < 0 || end < start) {
                cancelComposition();
                return;
            }
            // The native text still holds replaced at the span start, so that range is selected
            // and the composing text committed over it. For example, "hel" at 4..7 standing for
            // "he" selects 4..6 and commits "hel".
            select(start, start + replaced.length());
            commit(text.subSequence(start, end).toString());
        }

        void recompose() {
            // Runs after a base class call moved the spans, when native text and mirror text agree
            // again.
            int start = BaseInputConnection.getComposingSpanStart(text);
            int end = BaseInputConnection.getComposingSpanEnd(text);
            if (start >= 0 && start < end) {
                // The span's current text is already native text, so it becomes replaced and the
                // composition starts again over it.
                replaced = text.subSequence(start, end).toString();
                select(start, end);
                preedit();
            } else {
                // Empty or missing spans are stripped, and the native selection is brought in line
                // instead.
                BaseInputConnection.removeComposingSpans(text);
                syncSelection();
            }
        }

        void cancelComposition() {
            if (replaced == null) return;
            // An empty preedit tells the native side to drop the composition it was showing.
            send(session, PREEDIT, "", 0, 0);
            int start = BaseInputConnection.getComposingSpanStart(text);
            int end = BaseInputConnection.getComposingSpanEnd(text);
            // The replaced text goes back into the mirror where the composing text stood, and the
            // last native selection is restored, clamped to the new length.
            if (start >= 0 && end >= start) text.replace(start, end, replaced);
            replaced = null;
            BaseInputConnection.removeComposingSpans(text);
            int length = text.length();
            Selection.setSelection(text, Math.min(nativeAnchor, length), Math.min(nativeFocus, length));
        }
    }

    /**
     * Connection that edits the mirror: each input method call is applied natively first, as
     * SELECT followed by COMMIT or PREEDIT, then to the Editable through the base class.
     */
    private final class FieldConnection extends Connection {
        private final FieldMirror field;

        FieldConnection(EditorView view, FieldMirror field) {
            super(view, field.session);
            this.field = field;
        }

        @Override
        boolean isCurrent() {
            // A connection whose mirror was replaced stops being current even though its session
            // is unchanged.
            return super.isCurrent() && field == StencilActivity.this.field;
        }

        @Override
        public Editable getEditable() {
            // Returning null while inactive leaves the base class editing methods with no text to
            // change.
            return isActive() ? field.text : null;
        }

        @Override
        void cancel() {
            // The rollback must come before super.cancel, which clears valid and would make
            // isCurrent false.
            if (isCurrent()) field.cancelComposition();
            super.cancel();
        }

        @Override
        void reportSelection() {
            Editable text = field.text;
            inputMethodManager().updateSelection(view,
                Selection.getSelectionStart(text), Selection.getSelectionEnd(text),
                getComposingSpanStart(text), getComposingSpanEnd(text));
        }

        /**
         * Gives the native range an edit replaces. During a composition it is the span start plus
         * the length of replaced, because the native side holds that text; otherwise it is the
         * ordered selection. For example, "abc" at 2..5 standing for "ab" gives {2, 4}.
         */
        private int[] target() {
            Editable text = field.text;
            int start = getComposingSpanStart(text);
            if (field.replaced != null && start >= 0) {
                return new int[] { start, start + field.replaced.length() };
            }
            int selectionStart = Math.max(0, Selection.getSelectionStart(text));
            int selectionEnd = Math.max(0, Selection.getSelectionEnd(text));
            return new int[] {
                Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd)
            };
        }

        /**
         * Replaces the target natively, then lets the base class apply the same commit to the
         * mirror. syncSelection then sends the cursor position asked for if it is not just after
         * the text.
         */
        @Override
        public boolean commitText(CharSequence text, int cursor) {
            if (!isActive()) return false;
            beginBatchEdit();
            int[] target = target();
            field.select(target[0], target[1]);
            field.commit(text.toString());
            super.commitText(text, cursor);
            field.syncSelection();
            updateSelection();
            endBatchEdit();
            return true;
        }

        @Override
        public boolean setComposingText(CharSequence text, int cursor) {
            if (!isActive()) return false;
            beginBatchEdit();
            int[] target = target();
            String replaced = field.replaced != null
                ? field.replaced
                : field.text.subSequence(target[0], target[1]).toString();
            super.setComposingText(text, cursor);
            int start = getComposingSpanStart(field.text);
            int end = getComposingSpanEnd(field.text);
            // A non-empty span starts or updates a composition over the target. An empty one means
            // the composing text was cleared, so the target is deleted natively. For example,
            // selection 3..6 with "" sends SELECT 3..6 and COMMIT "".
            if (start >= 0 && start < end) {
                field.select(target[0], target[1]);
                field.replaced = replaced;
                field.preedit();
            } else {
                BaseInputConnection.removeComposingSpans(field.text);
                if (field.replaced != null || target[0] != target[1]) {
                    field.select(target[0], target[1]);
                    field.commit("");
                }
                field.syncSelection();
            }
            updateSelection();
            endBatchEdit();
            return true;
        }

        @Override
        public boolean setComposingRegion(int anchor, int focus) {
            if (!isActive()) return false;
            Editable text = field.text;
            int length = text.length();
            int start = Math.max(0, Math.min(Math.min(anchor, focus), length));
            int end = Math.max(0, Math.min(Math.max(anchor, focus), length));
            beginBatchEdit();
            field.flatten();
            super.setComposingRegion(floorUnit(text, start), ceilUnit(text, end));
            field.recompose();
            updateSelection();
            endBatchEdit();
            return true;
        }

        @Override
        public boolean finishComposingText() {
            if (!isActive()) return false;
            beginBatchEdit();
            field.flatten();
            super.finishComposingText();
            field.syncSelection();
            updateSelection();
            endBatchEdit();
            return true;
        }

        @Override
        public boolean deleteSurroundingText(int before, int after) {
            return deleteSurrounding(before, after, false);
        }

        @Override
        public boolean deleteSurroundingTextInCodePoints(int before, int after) {
            return deleteSurrounding(before, after, true);
        }

        /**
         * The deleted region surrounds the selection widened to the composing span. The text after
         * it is deleted first, so the start offsets used for the text before stay valid. For
         * example, caret 5 with before 2 and after 1 deletes 5..6 and then 3..5.
         */
        private boolean deleteSurrounding(int requestedBefore, int requestedAfter, boolean codePoints) {
            if (!isActive()) return false;
            Editable text = field.text;
            int before = Math.max(0, requestedBefore);
            int after = Math.max(0, requestedAfter);
            int anchor = Math.max(0, Selection.getSelectionStart(text));
            int focus = Math.max(0, Selection.getSelectionEnd(text));
            int start = Math.min(anchor, focus);
            int end = Math.max(anchor, focus);
            int composingStart = getComposingSpanStart(text);
            int composingEnd = getComposingSpanEnd(text);
            if (composingStart >= 0 && composingEnd >= 0) {
                start = Math.min(start, Math.min(composingStart, composingEnd));
                end = Math.max(end, Math.max(composingStart, composingEnd));
            }
            int length = text.length();
            int deleteStart = codePoints ? codePointsBack(text, start, before)
                : floorUnit(text, start - Math.min(before, start));
            int deleteEnd = codePoints ? codePointsAhead(text, end, after)
                : ceilUnit(text, end + Math.min(after, length - end));
            beginBatchEdit();
            field.flatten();
            // flatten has made native and mirror text equal, so the same unit offsets serve both.
            if (deleteEnd > end) {
                field.select(end, deleteEnd);
                field.commit("");
            }
            if (deleteStart < start) {
                field.select(deleteStart, start);
                field.commit("");
            }
            // The base class applies the same counts to the mirror, and recompose turns any span
            // that is left into a fresh composition.
            super.deleteSurroundingText(start - deleteStart, deleteEnd - end);
            field.recompose();
            updateSelection();
            endBatchEdit();
            return true;
        }

        @Override
        public boolean setSelection(int anchor, int focus) {
            if (!isActive()) return false;
            Editable text = field.text;
            int length = text.length();
            if (anchor < 0 || focus < 0 || anchor > length || focus > length) return true;
            int targetAnchor;
            int targetFocus;
            if (anchor == focus) {
                targetAnchor = floorUnit(text, anchor);
                targetFocus = targetAnchor;
            } else if (anchor < focus) {
                targetAnchor = floorUnit(text, anchor);
                targetFocus = ceilUnit(text, focus);
            } else {
                targetAnchor = ceilUnit(text, anchor);
                targetFocus = floorUnit(text, focus);
            }
            beginBatchEdit();
            int composingStart = getComposingSpanStart(text);
            int composingEnd = getComposingSpanEnd(text);
            // A selection inside the composing span keeps the composition and sends only its new
            // caret. For example, span 4..8 with the caret at 6 sends a preedit caret of 2.
            boolean retainComposition = field.replaced != null && composingStart >= 0
                && Math.min(targetAnchor, targetFocus) >= composingStart
                && Math.max(targetAnchor, targetFocus) <= composingEnd;
            // A selection leaving the span commits the composition first, so the native SELECT
            // from syncSelection works on final text.
            if (field.replaced != null && !retainComposition) {
                field.flatten();
                BaseInputConnection.removeComposingSpans(text);
            }
            super.setSelection(targetAnchor, targetFocus);
            if (retainComposition) field.preedit();
            else field.syncSelection();
            updateSelection();
            endBatchEdit();
            return true;
        }

        @Override
        public boolean replaceText(
            int requestedStart, int requestedEnd, CharSequence replacement,
            int newCursorPosition, TextAttribute textAttribute
        ) {
            if (!isActive()) return false;
            Editable text = field.text;
            int length = text.length();
            int start = floorUnit(text, Math.max(0, Math.min(Math.min(requestedStart, requestedEnd), length)));
            int end = ceilUnit(text, Math.max(0, Math.min(Math.max(requestedStart, requestedEnd), length)));
            beginBatchEdit();
            field.flatten();
            BaseInputConnection.removeComposingSpans(text);
            field.select(start, end);
            field.commit(replacement.toString());
            text.replace(start, end, replacement);
            // A positive position counts from the end of the replacement, and zero or less from
            // its start. For example, start 2 with "abc" gives 5 for position 1 and 2 for position
            // 0.
            int cursor = newCursorPosition > 0 ? start + replacement.length() + newCursorPosition - 1 : start + newCursorPosition;
            Selection.setSelection(text, Math.max(0, Math.min(cursor, text.length())));
            field.syncSelection();
            updateSelection();
            endBatchEdit();
            return true;
        }

        @Override
        public boolean commitCorrection(CorrectionInfo correction) {
            return isActive();
        }

        @Override
        public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
            if (!isActive()) return null;
            Editable text = field.text;
            ExtractedText extracted = new ExtractedText();
            extracted.text = request != null && (request.flags & InputConnection.GET_TEXT_WITH_STYLES) != 0
                ? new SpannableString(text) : text.toString();
            extracted.startOffset = 0;
            extracted.partialStartOffset = -1;
            extracted.partialEndOffset = -1;
            extracted.selectionStart = Selection.getSelectionStart(text);
            extracted.selectionEnd = Selection.getSelectionEnd(text);
            return extracted;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (!isActive()) return false;
            int kind = keyKind(event);
            if (kind < 0) return false;
            String text = keyText(event);
            beginBatchEdit();
            if (kind != KEY_UP) {
                if (field.replaced != null) {
                    field.flatten();
                    BaseInputConnection.removeComposingSpans(field.text);
                }
                predict(event, text);
            }
            // The key code travels in the anchor slot and the meta state in the focus slot, as the
            // KEY_ kinds expect.
            send(kind, text, event.getKeyCode(), event.getMetaState());
            updateSelection();
            endBatchEdit();
            return true;
        }

        /** Applies the key's expected edit locally before the native side reports it. */
        private void predict(KeyEvent event, String text) {
            // Chords with Ctrl, Alt or Meta are not predicted. Keys that give no text and are not
            // Backspace or Forward Delete, such as arrows, leave the mirror unchanged.
            if (event.isCtrlPressed() || event.isAltPressed() || event.isMetaPressed()) return;
            Editable editable = field.text;
            int anchor = Math.max(0, Selection.getSelectionStart(editable));
            int focus = Math.max(0, Selection.getSelectionEnd(editable));
            int start = Math.min(anchor, focus);
            int end = Math.max(anchor, focus);
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                if (start == end) start = precedingCluster(editable, start);
                text = "";
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_FORWARD_DEL) {
                if (start == end) end = followingCluster(editable, end);
                text = "";
            } else if (text.isEmpty()) return;
            editable.replace(start, end, text);
            int cursor = start + text.length();
            Selection.setSelection(editable, cursor);
            // The native selection is set to the predicted caret so syncSelection does not send it
            // back as a SELECT.
            field.nativeAnchor = cursor;
            field.nativeFocus = cursor;
        }

        @Override
        public boolean performContextMenuAction(int actionId) {
            if (!isActive()) return false;
            int command = contextCommand(actionId);
            if (command < 0) return false;
            finishComposingText();
            send(COMMAND, "", command, 0);
            return true;
        }
    }

    /**
     * Connection used when no field is mirrored: the native text is unknown apart from this buffer
     * and the committed tail. Offsets seen by the input method are absolute, equal to base plus
     * the buffer offset.
     */
    private final class EditorConnection extends Connection {
        /** The local composing buffer. */
        private final Editable composing;
        /** Text committed since the last newline, kept as context for the IME. */
        private final StringBuilder committed = new StringBuilder();
        /** Absolute offset of the composing buffer's start. */
        private int base = ORIGIN;
        /** Whether a non-empty preedit has been sent to the native side. */
        private boolean preeditReported;
        /**
         * Largest number of grapheme clusters that uncommit pulls back into the buffer; a longer
         * span is left committed.
         */
        private static final int MAX_UNCOMMIT = 64;
        /** Return key events held back until the preedit is resolved. */
        private final ArrayList<int[]> heldReturn = new ArrayList<>();
        /**
         * Moves longer than this many arrow presses become a single Home or End key.
         */
        private static final int MAX_CURSOR_KEYS = 64;

        EditorConnection(EditorView view, long session) {
            super(view, session);
            composing = Editable.Factory.getInstance().newEditable("");
            // A new buffer is empty, with its caret at offset 0, which is absolute ORIGIN until
            // base moves.
            Selection.setSelection(composing, 0);
        }

        @Override
        public Editable getEditable() {
            return isActive() ? composing : null;
        }

        private void clearComposing() {
            // clearSpans also removes the selection, so it is set again to 0.
            composing.clear();
            composing.clearSpans();
            Selection.setSelection(composing, 0);
        }

        @Override
        void cancel() {
            // Only a live connection that showed a preedit clears it natively. Held Return events
            // are discarded, not sent.
            if (isCurrent() && preeditReported) send(PREEDIT, "", 0, 0);
            super.cancel();
            preeditReported = false;
            heldReturn.clear();
            clearComposing();
        }

        @Override
        void reportSelection() {
            int composingStart = getComposingSpanStart(composing);
            int composingEnd = getComposingSpanEnd(composing);
            inputMethodManager().updateSelection(view,
                base + Selection.getSelectionStart(composing),
                base + Selection.getSelectionEnd(composing),
                composingStart < 0 ? -1 : base + composingStart,
                composingEnd < 0 ? -1 : base + composingEnd);
        }

        private void reportPreedit() {
            // The whole buffer is the preedit, with its selection as the caret.
            send(PREEDIT, composing.toString(),
                Selection.getSelectionStart(composing), Selection.getSelectionEnd(composing));
            preeditReported = composing.length() != 0;
            // Once the preedit is empty there is nothing left for a held Return to wait on.
            if (!preeditReported) releaseReturn();
            updateSelection();
        }

        private void commit(String committedText) {
            // The whole buffer is committed, including text around the composition, because the
            // native side holds only a preedit and not the buffer.
            clearComposing();
            preeditReported = false;
            send(PREEDIT, "", 0, 0);
            if (!committedText.isEmpty()) {
                send(COMMIT, committedText, 0, 0);
                // base moves past the committed text, so later absolute offsets stay in step.
                base += committedText.length();
                // Keep only the text after the last newline, at most COMMITTED_TAIL units.
                committed.append(committedText);
                // For example, a tail of "ab" followed by "\ncd" leaves "cd".
                int head = committed.lastIndexOf("\n") + 1;
                if (head > 0) committed.delete(0, head);
                // For example, 260 units gives an overflow of 4, and the cut moves to 5 when unit
                // 4 is the low half of a pair.
                int overflow = committed.length() - COMMITTED_TAIL;
                if (overflow > 0) {
                    // Never split a surrogate pair.
                    int cut = Character.isLowSurrogate(committed.charAt(overflow))
                        ? overflow + 1 : overflow;
                    committed.delete(0, cut);
                }
            }
            // Returns go out after the commit, so a Return follows the text it was typed after.
            releaseReturn();
            updateSelection();
        }

        /** Sends the held Return key events. */
        private void releaseReturn() {
            if (heldReturn.isEmpty()) return;
            // The tail holds only text since the last newline, and a Return starts a new line.
            committed.setLength(0);
            for (int[] key : heldReturn) send(key[0], "", key[1], key[2]);
            heldReturn.clear();
        }

        /**
         * Drops up to the given units from the committed tail and moves base back.
         * Returns how many deletions the native side still has to make: the
         * clusters removed from the tail plus the units beyond it.
         */
        private int takeCommitted(int units, boolean codePoints) {
            // For example, a tail of "ab" + emoji with 2 units cuts before the emoji, counts one
            // cluster, moves base back by 2 and returns 1. A tail of "a" with 3 units gives cut 0
            // and 2 units left over, so it returns 3 and moves base back by 3.
            int length = committed.length();
            int cut = length;
            int required = units;
            while (required > 0 && cut > 0) {
                int codePoint = Character.codePointBefore(committed, cut);
                cut -= Character.charCount(codePoint);
                required -= codePoints ? 1 : Character.charCount(codePoint);
            }
            int remaining = Math.max(0, required);
            if (cut != length) {
                // Cut at a cluster boundary and count the removed clusters.
                BreakIterator boundary = BreakIterator.getCharacterInstance();
                boundary.setText(committed.toString());
                // A cut inside a cluster moves back to the cluster start, so whole clusters are
                // removed.
                if (!boundary.isBoundary(cut)) cut = boundary.preceding(cut);
                for (int at = cut; at < length; at = boundary.following(at)) remaining++;
                committed.delete(cut, length);
            }
            int decrement = length - cut + Math.max(0, required);
            // base stays at zero or above and is left alone when nothing was removed.
            if (decrement != 0 && base != 0) {
                base = Math.max(0, base - decrement);
                updateSelection();
            }
            return remaining;
        }

        /**
         * Moves committed text from the given absolute offset back into the
         * composing buffer and deletes it on the native side, unless it spans
         * more than MAX_UNCOMMIT clusters.
         */
        private void uncommit(int start) {
            // Absolute offset where the tail begins. For example, base 100 with tail "hello" gives
            // 95; start 97 then moves "llo", sends DELETE 3 and prepends "llo" to the buffer.
            int held = base - committed.length();
            int offset = Math.max(start, held) - held;
            if (offset >= committed.length()) return;
            String all = committed.toString();
            BreakIterator boundary = BreakIterator.getCharacterInstance();
            boundary.setText(all);
            // A start inside a cluster moves back to the cluster start.
            if (!boundary.isBoundary(offset)) offset = boundary.preceding(offset);
            int keys = 0;
            for (int at = offset; at < all.length(); at = boundary.following(at)) keys++;
            if (keys > MAX_UNCOMMIT) return;
            String moved = all.substring(offset);
            int anchor = Selection.getSelectionStart(composing);
            int focus = Selection.getSelectionEnd(composing);
            committed.setLength(offset);
            base -= moved.length();
            send(DELETE, "", keys, 0);
            composing.insert(0, moved);
            // The existing selection keeps its place in the text by shifting past the prepended
            // units.
            Selection.setSelection(composing, anchor + moved.length(), focus + moved.length());
        }

        /** Adopts a new native caret, keeping the retained tail only if it still ends there. */
        void rebase(int next) {
            next = Math.max(0, next);
            // For example, base 100 with a five-unit tail and next 98 keeps three units. A next
            // beyond base clears the tail, as does a cut that would split a surrogate pair.
            int tail = committed.length() - (base - next);
            if (next > base || tail < 0
                || (tail != 0 && Character.isHighSurrogate(committed.charAt(tail - 1)))) {
                committed.setLength(0);
            } else {
                committed.setLength(tail);
            }
            base = next;
            updateSelection();
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            if (!isActive()) return false;
            beginBatchEdit();
            super.commitText(text, newCursorPosition);
            commit(composing.toString());
            endBatchEdit();
            return true;
        }

        @Override
        public boolean replaceText(
            int start, int end, CharSequence text, int newCursorPosition, TextAttribute textAttribute
        ) {
            // start and end are absolute. Committed text before base is pulled back first, then
            // the range is mapped into the buffer.
            if (!isActive()) return false;
            int low = Math.min(start, end);
            int high = Math.max(start, end);
            beginBatchEdit();
            if (low >= 0 && low < base) uncommit(low);
            boolean result = super.replaceText(
                local(low), local(high), text, newCursorPosition, textAttribute
            );
            if (result) commit(composing.toString());
            endBatchEdit();
            return result;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            if (!isActive()) return false;
            beginBatchEdit();
            super.setComposingText(text, newCursorPosition);
            reportPreedit();
            endBatchEdit();
            return true;
        }

        @Override
        public boolean finishComposingText() {
            // An empty buffer is still committed when a preedit was shown, so that preedit is
            // cleared natively.
            if (!isActive()) return false;
            if (composing.length() != 0 || preeditReported) commit(composing.toString());
            return true;
        }

        private int local(int absolute) {
            // For example, base 100 and absolute 103 on a two-unit buffer gives 2; offsets are
            // clamped into the buffer.
            return Math.max(0, Math.min(absolute - base, composing.length()));
        }

        /** Text before the cursor: committed tail and composing text, padded where unknown. */
        private String textBefore(int requested) {
            int cursor = Math.min(
                Selection.getSelectionStart(composing), Selection.getSelectionEnd(composing)
            );
            // Text cannot go back past absolute offset 0. For example, base 10, tail "abc", buffer
            // "xy" with the caret at 1 and 20 requested gives take 11: seven pads, "abc", then
            // "x".
            int take = Math.max(0, Math.min(requested, base + cursor));
            int localTake = Math.min(take, cursor);
            int beforeBase = take - localTake;
            int fromCommitted = Math.min(beforeBase, committed.length());
            StringBuilder builder = new StringBuilder(take);
            for (int index = beforeBase - fromCommitted; index > 0; --index) builder.append(PAD);
            builder.append(committed, committed.length() - fromCommitted, committed.length());
            builder.append(composing, cursor - localTake, cursor);
            // A leading low surrogate would be half a pair, so it is dropped.
            if (builder.length() != 0 && Character.isLowSurrogate(builder.charAt(0))) {
                builder.deleteCharAt(0);
            }
            return builder.toString();
        }

        private String textAfter(int requested) {
            int cursor = Math.max(
                Selection.getSelectionStart(composing), Selection.getSelectionEnd(composing)
            );
            // Requests are capped at 65,536 units.
            int requestedUnits = Math.max(0, Math.min(requested, 65_536));
            // The composing text is the whole known suffix; the rest is padding.
            int localTake = Math.min(requestedUnits, composing.length() - cursor);
            StringBuilder builder = new StringBuilder(requestedUnits);
            builder.append(composing, cursor, cursor + localTake);
            // When the known text ends on a high surrogate whose low half lies past the cut, the
            // half is dropped and no padding is added.
            if (localTake != 0
                && Character.isHighSurrogate(builder.charAt(localTake - 1))
                && cursor + localTake < composing.length()) {
                builder.setLength(localTake - 1);
                return builder.toString();
            }
            for (int index = requestedUnits - localTake; index > 0; --index) builder.append(PAD);
            return builder.toString();
        }

        @Override
        public CharSequence getTextBeforeCursor(int requested, int flags) {
            return isActive() ? textBefore(requested) : null;
        }

        @Override
        public CharSequence getTextAfterCursor(int requested, int flags) {
            return isActive() ? textAfter(requested) : null;
        }

        @Override
        public SurroundingText getSurroundingText(int before, int after, int flags) {
            if (!isActive()) return null;
            int anchor = Math.min(
                Selection.getSelectionStart(composing), Selection.getSelectionEnd(composing)
            );
            int focus = Math.max(
                Selection.getSelectionStart(composing), Selection.getSelectionEnd(composing)
            );
            // The offset is the absolute position of the first returned character. For example,
            // base 10, caret 1 and five characters before give 6.
            String beforeText = textBefore(before);
            String text = beforeText + composing.subSequence(anchor, focus) + textAfter(after);
            return new SurroundingText(
                text, beforeText.length(), beforeText.length() + focus - anchor,
                base - beforeText.length() + anchor
            );
        }

        @Override
        public TextSnapshot takeSnapshot() {
            // The superclass snapshot uses buffer offsets; a snapshot without a composition is
            // returned as it is.
            TextSnapshot snapshot = super.takeSnapshot();
            if (snapshot == null || snapshot.getCompositionStart() < 0) return snapshot;
            // Shift the composition into absolute offsets.
            return new TextSnapshot(
                snapshot.getSurroundingText(), base + snapshot.getCompositionStart(),
                base + snapshot.getCompositionEnd(), snapshot.getCursorCapsMode()
            );
        }

        private int floorBoundary(int index) {
            return floorUnit(composing, index);
        }

        private int ceilBoundary(int index) {
            return ceilUnit(composing, index);
        }

        @Override
        public boolean setSelection(int start, int end) {
            if (!isActive()) return false;
            if (start < 0 || end < 0) return true;
            int length = composing.length();
            int localStart = start - base;
            int localEnd = end - base;
            if (localStart < 0 || localEnd < 0 || localStart > length || localEnd > length) {
                if (start == end) moveCursor(base + localStart);
                return true;
            }
            // Keep the selection ends off the middle of surrogate pairs.
            int targetStart;
            int targetEnd;
            if (localStart == localEnd) {
                targetStart = floorBoundary(localStart);
                targetEnd = targetStart;
            } else if (localStart < localEnd) {
                targetStart = floorBoundary(localStart);
                targetEnd = ceilBoundary(localEnd);
            } else {
                targetStart = ceilBoundary(localStart);
                targetEnd = floorBoundary(localEnd);
            }
            super.setSelection(targetStart, targetEnd);
            reportPreedit();
            return true;
        }

        /**
         * Moves the native caret to an absolute offset outside the composing
         * buffer with arrow key events; a move of more than MAX_CURSOR_KEYS
         * steps becomes a single Home or End key.
         */
        private void moveCursor(int target) {
            beginBatchEdit();
            finishComposingText();
            int keycode;
            int count;
            if (target < base) {
                // Count clusters across the committed tail, and units beyond it.
                int held = base - committed.length();
                count = Math.max(0, held - target);
                int offset = Math.max(target, held) - held;
                if (offset < committed.length()) {
                    String all = committed.toString();
                    BreakIterator boundary = BreakIterator.getCharacterInstance();
                    boundary.setText(all);
                    if (!boundary.isBoundary(offset)) {
                        offset = boundary.preceding(offset);
                        // A target inside a cluster is moved back to the cluster start, so the
                        // presses land on a boundary.
                        target = held + offset;
                    }
                    for (int at = offset; at < all.length(); at = boundary.following(at)) count++;
                }
                keycode = KeyEvent.KEYCODE_DPAD_LEFT;
            } else {
                count = target - base;
                keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
            }
            if (count > MAX_CURSOR_KEYS) {
                keycode = keycode == KeyEvent.KEYCODE_DPAD_LEFT
                    ? KeyEvent.KEYCODE_MOVE_HOME : KeyEvent.KEYCODE_MOVE_END;
                count = 1;
            }
            for (int index = 0; index < count; ++index) {
                send(KEY_DOWN, "", keycode, 0);
                send(KEY_UP, "", keycode, 0);
            }
            // rebase keeps the part of the tail before the new caret when moving left and clears
            // it when moving right.
            rebase(target);
            endBatchEdit();
        }

        @Override
        public boolean setComposingRegion(int start, int end) {
            if (!isActive()) return false;
            int low = Math.min(start, end);
            int high = Math.max(start, end);
            beginBatchEdit();
            // A region reaching into committed text pulls it back into the composing buffer.
            if (low >= 0 && low < Math.min(high, base)) uncommit(low);
            super.setComposingRegion(floorBoundary(local(low)), ceilBoundary(local(high)));
            reportPreedit();
            endBatchEdit();
            return true;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            return deleteSurrounding(beforeLength, afterLength, false);
        }

        @Override
        public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
            return deleteSurrounding(beforeLength, afterLength, true);
        }

        private boolean deleteSurrounding(int beforeLength, int afterLength, boolean codePoints) {
            if (!isActive()) return false;
            int before = Math.max(0, beforeLength);
            int after = Math.max(0, afterLength);
            int anchor = Math.min(
                Selection.getSelectionStart(composing), Selection.getSelectionEnd(composing)
            );
            int focus = Math.max(
                Selection.getSelectionStart(composing), Selection.getSelectionEnd(composing)
            );
            int start = anchor;
            int end = focus;
            int composingStart = getComposingSpanStart(composing);
            int composingEnd = getComposingSpanEnd(composing);
            if (composingStart >= 0 && composingEnd >= 0) {
                start = Math.min(start, Math.min(composingStart, composingEnd));
                end = Math.max(end, Math.max(composingStart, composingEnd));
            }
            int length = composing.length();
            // What the composing buffer can cover on each side; the rest is deleted natively.
            int bufferBefore = codePoints ? Character.codePointCount(composing, 0, start) : start;
            int bufferAfter = codePoints
                ? Character.codePointCount(composing, end, length) : length - end;
            beginBatchEdit();
            // In units, the counts are snapped to whole surrogate pairs inside the buffer; the
            // code point variant passes the raw counts to the base class.
            if (codePoints) super.deleteSurroundingTextInCodePoints(before, after);
            else super.deleteSurroundingText(start - floorBoundary(start - Math.min(before, start)),
                ceilBoundary(end + Math.min(after, length - end)) - end);
            if (composing.length() != length) reportPreedit();
            int outsideBefore = Math.max(0, before - bufferBefore);
            int outsideAfter = Math.max(0, after - bufferAfter);
            // For example, a buffer "ab" with the caret at 2, a tail "xyz" and before 5 deletes
            // "ab" locally, then takes three clusters from the tail and sends DELETE 3, 0.
            int residual = takeCommitted(outsideBefore, codePoints);
            if (residual != 0 || outsideAfter != 0) {
                send(DELETE, "", residual, outsideAfter);
            }
            endBatchEdit();
            return true;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (!isActive()) return false;
            int kind = keyKind(event);
            if (kind < 0) return false;
            int keyCode = event.getKeyCode();
            if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                && (!heldReturn.isEmpty() || composing.length() != 0 || preeditReported)) {
                heldReturn.add(new int[] { kind, keyCode, event.getMetaState() });
                return true;
            }
            if (kind == KEY_DOWN || kind == KEY_REPEAT) {
                // Backspace also removes one code point from the committed tail.
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) takeCommitted(1, true);
                else committed.setLength(0);
            }
            send(kind, keyText(event), event.getKeyCode(), event.getMetaState());
            return true;
        }

        @Override
        public boolean performContextMenuAction(int actionId) {
            if (!isActive()) return false;
            int command = contextCommand(actionId);
            if (command < 0) return false;
            finishComposingText();
            // Commands such as cut or paste change native text that is not tracked here, so the
            // tail is cleared.
            committed.setLength(0);
            send(COMMAND, "", command, 0);
            return true;
        }
    }

    /** An invisible view that takes IME focus for the native content. */
    private final class EditorView extends View {
        /**
         * The last connection handed out; cancelConnection invalidates it and forgets it.
         */
        private Connection connection;

        EditorView() {
            super(StencilActivity.this);
            setTag(TAG + "-input");
            // Not focusable until focusEditor makes it so. It draws nothing and is hidden from
            // accessibility and autofill together with its descendants.
            setFocusable(false);
            setWillNotDraw(true);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            // Whether the input method may treat this view as a text editor follows inputEnabled.
            return inputEnabled;
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo info) {
            // A connection is created only while input is on and the view has both focus and
            // window focus; otherwise the input method gets null.
            if (inputEnabled && hasFocus() && hasWindowFocus()) {
                info.imeOptions = EditorInfo.IME_ACTION_NONE
                    | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
                info.initialCapsMode = 0;
                FieldMirror field = StencilActivity.this.field != null
                    && StencilActivity.this.field.session == generation ? StencilActivity.this.field : null;
                // Without a mirror for the current session the editor reports no suggestions and
                // an initial selection at ORIGIN. Offsets from the input method then match the
                // base that EditorConnection starts from.
                if (field == null) {
                    info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                    info.initialSelStart = ORIGIN;
                    info.initialSelEnd = ORIGIN;
                    connection = new EditorConnection(this, generation);
                    return connection;
                }
                // With a mirror, suggestions follow the field's autocorrect flag, and the initial
                // selection and surrounding text come from the mirror.
                info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | (field.autocorrect ? InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                        : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                info.initialSelStart = Selection.getSelectionStart(field.text);
                info.initialSelEnd = Selection.getSelectionEnd(field.text);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) info.setInitialSurroundingText(field.text);
                connection = new FieldConnection(this, field);
                return connection;
            }
            return null;
        }

        @Override
        protected void onFocusChanged(boolean gainFocus, int direction, Rect previousRect) {
            // Losing focus cancels the connection before the superclass runs. A posted check then
            // takes focus back if input is still on and the window still has focus.
            if (!gainFocus) cancelConnection();
            super.onFocusChanged(gainFocus, direction, previousRect);
            if (!gainFocus) post(() -> {
                if (inputEnabled && hasWindowFocus() && !hasFocus()) {
                    focusEditor(inputMethodManager());
                }
            });
        }

        void cancelConnection() {
            if (connection != null) {
                connection.cancel();
                connection = null;
            }
        }

        /** Reports a selection the native side moved to the IME. */
        void selectionChanged() {
            // Only a FieldConnection mirrors a native selection; an EditorConnection has none to
            // report.
            if (connection instanceof FieldConnection) connection.updateSelection();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Declining every touch lets touch input go on to other views instead of stopping at
            // this one.
            return false;
        }
    }

    /**
     * Floating menu whose items come from the menu flags; a click sends the item id as a COMMAND
     * under MENU_SESSION and closes the menu.
     */
    private final class EditMenu extends ActionMode.Callback2 {
        private void fill(Menu menu) {
            // Rebuilt on create and on each prepare, so invalidate shows the current flags. Items
            // are ordered in the sequence the flags are checked.
            menu.clear();
            int order = 0;
            if (menuCut) add(menu, android.R.id.cut, order++, android.R.string.cut);
            if (menuCopy) add(menu, android.R.id.copy, order++, android.R.string.copy);
            if (menuPaste) add(menu, android.R.id.paste, order++, android.R.string.paste);
            if (menuSelectAll) add(menu, android.R.id.selectAll, order++, android.R.string.selectAll);
        }

        private void add(Menu menu, int id, int order, int title) {
            menu.add(Menu.NONE, id, order, title).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS
            );
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            fill(menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            fill(menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            nativeEdit(MENU_SESSION, 0, COMMAND, "", item.getItemId(), 0);
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Only the current mode clears the field, so a menu that finishes late does not erase
            // a newer one.
            if (editMenu == mode) editMenu = null;
        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect content) {
            // Tells the floating toolbar which area to avoid, in the view's coordinates.
            content.set(editMenuRect);
        }
    }

    /** Shows the floating edit menu over the given window rectangle; failures are logged. */
    public void showEditMenu(
        float left, float top, float right, float bottom,
        boolean cut, boolean copy, boolean paste, boolean selectAll
    ) {
        // Without the native content view there is nothing to anchor the menu to.
        if (nativeContent == null) return;
        try {
            int[] offset = new int[2];
            nativeContent.getLocationInWindow(offset);
            // Window coordinates become view coordinates by subtracting the view's window
            // position. Floor and ceil widen the rectangle; for example, left 10.6 with offset 4
            // gives 6.
            editMenuRect.set(
                (int) Math.floor(left) - offset[0], (int) Math.floor(top) - offset[1],
                (int) Math.ceil(right) - offset[0], (int) Math.ceil(bottom) - offset[1]
            );
            menuCut = cut;
            menuCopy = copy;
            menuPaste = paste;
            menuSelectAll = selectAll;
            // An open menu is refreshed in place: invalidate reruns onPrepareActionMode, and
            // invalidateContentRect rereads the rectangle.
            if (editMenu != null) {
                editMenu.invalidate();
                editMenu.invalidateContentRect();
            } else editMenu = nativeContent.startActionMode(new EditMenu(), ActionMode.TYPE_FLOATING);
        } catch (RuntimeException failure) {
            Log.w(TAG, "cannot show the edit menu", failure);
        }
    }

    /** Dismisses the edit menu if it is showing. */
    public void hideEditMenu() {
        if (editMenu != null) {
            // The field is cleared before finish, so onDestroyActionMode finds a different mode
            // and leaves it alone.
            ActionMode current = editMenu;
            editMenu = null;
            current.finish();
        }
    }

    /** Shows the magnifier at the given point, or dismisses it. */
    @SuppressWarnings("deprecation")
    public void showLoupe(boolean visible, float x, float y) {
        try {
            if (visible) {
                // Created once and reused: through the builder from Android Q on, through the
                // deprecated constructor before that.
                if (loupe == null) {
                    View decor = getWindow().getDecorView();
                    loupe = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? new Magnifier.Builder(decor).build()
                        : newMagnifier(decor);
                }
                // The point is in the decor view's coordinates, and each call moves the magnifier
                // to it.
                loupe.show(x, y);
            } else if (loupe != null) loupe.dismiss();
        } catch (RuntimeException failure) {
            Log.w(TAG, "cannot show the loupe", failure);
        }
    }

    @SuppressWarnings("deprecation")
    private static Magnifier newMagnifier(View view) {
        return new Magnifier(view);
    }
}
