/*
 * Checks that view intents reach the native side as nativeOpenUrl. A URL that arrives before
 * nativeOpenUrlReady is held, and only the newest one is kept. Later intents open at once, and
 * intents launched from history are ignored.
 */
package so.stencil.platform;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UrlTest {
    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void opensUrlsAtLaunchAndLaterOnceReady() {
        ActivityController<StencilActivity> controller = Stage.launch(view("https://example.com/a"));
        // The launch URL is held back, not yet opened.
        assertEquals(List.of("nativeInsets(false, 0, 0)"), Stage.calls());
        controller.get().nativeOpenUrlReady();
        assertEquals(List.of("nativeOpenUrl(\"https://example.com/a\")"), Stage.calls());
        controller.newIntent(view("https://example.com/b"));
        // Once ready, a new intent opens at once.
        assertEquals(List.of("nativeOpenUrl(\"https://example.com/b\")"), Stage.calls());
    }

    @Test
    public void keepsOnlyTheLatestUrlAndSkipsHistory() {
        ActivityController<StencilActivity> controller = Stage.launch();
        controller.newIntent(view("https://example.com/old"));
        controller.newIntent(view("https://example.com/new"));
        // Launched from history, so it is ignored and "new" stays pending.
        controller.newIntent(view("https://example.com/history").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        Stage.calls();
        controller.get().nativeOpenUrlReady();
        // Only the latest URL held before ready is opened; "old" is dropped.
        assertEquals(List.of("nativeOpenUrl(\"https://example.com/new\")"), Stage.calls());
    }
}
