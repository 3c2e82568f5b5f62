/*
 * Unit tests for LiveUpdateState.read, which opens a grant's sealed activity state with the key
 * kept in a PushStore and yields its title, text, host and ask id, or null when the state does not
 * open or is malformed. Seal builds the sealed states; the store holds one key, for grant g1 with
 * host one.example.
 */
package so.stencil.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdateStateTest {
    private static final byte[] KEY = Seal.key(1);
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private PushStore store;

    @Before
    public void keys() throws Exception {
        store = new PushStore(folder.getRoot());
        store.setKeys(new String[] { "g1" }, KEY, new String[] { "one.example" });
    }

    /**
     * now is the time the ask's expiry is compared against.
     */
    private LiveUpdateState read(String state, long now) {
        return LiveUpdateState.read(store, "g1", Seal.activity(KEY, "g1", state), now);
    }

    private String title(String phase, String more) {
        return read(Seal.state(phase, 1, more), 0).title;
    }

    @Test
    public void phasesNameTheTitleAndText() {
        // An unrecognised phase reads like working; the counts change only the waiting and working
        // titles, since finished keeps its single-agent title despite working 2.
        assertEquals("An agent is working", title("working", ""));
        assertEquals("An agent is working", title("unknown", ""));
        assertEquals("An agent stopped with an error", title("failed", ""));
        assertEquals("3 agents need you", title("waiting", ", \"waiting\": 3"));
        assertEquals("2 agents working", title("working", ", \"working\": 2"));
        assertEquals("An agent finished", title("finished", ", \"working\": 2"));
        LiveUpdateState labelled = read(Seal.state("finished", 1, ", \"label\": \"Build\""), 0);
        // A label replaces the title, and the text is "Finished" unless a message is given.
        assertEquals("Build", labelled.title);
        assertEquals("Finished", labelled.text);
        assertEquals("one.example", labelled.host);
        assertEquals("Done", read(Seal.state("finished", 1, ", \"label\": \"Build\", \"message\": \"Done\""), 0).text);
    }

    @Test
    public void asksOpenOnlyWhileWaitingAndUnexpired() {
        String ask = ", \"ask\": {\"id\": \"a\", \"expires\": 100}";
        assertEquals("a", read(Seal.state("waiting", 1, ask), 99).ask);
        // Expiry is exclusive: at now 100 an ask that expires at 100 is already closed.
        assertNull(read(Seal.state("waiting", 1, ask), 100).ask);
        assertNull(read(Seal.state("working", 1, ask), 0).ask);
    }

    @Test
    public void malformedStatesDoNotOpen() {
        // Version 2, a missing waiting count and a numeric ask id each make the state fail to
        // open.
        assertNull(read("{\"v\": 2, \"state\": \"working\", \"seq\": 1, \"since\": 1, \"working\": 1, \"waiting\": 1}", 0));
        assertNull(read("{\"v\": 1, \"state\": \"working\", \"seq\": 1, \"since\": 1, \"working\": 1}", 0));
        assertNull(read(Seal.state("working", 1, ", \"ask\": {\"id\": 5, \"expires\": 100}"), 0));
        // Sealed for another id of the same grant.
        String pane = "{\"sealed\": \"" + Seal.seal(KEY, "g1", "g1.pane-1", "activity", Seal.state("working", 1, "")) + "\"}";
        assertNull(LiveUpdateState.read(store, "g1", pane, 0));
        // g9 has no key in the store, so nothing opens.
        assertNull(LiveUpdateState.read(store, "g9", Seal.activity(KEY, "g9", Seal.state("working", 1, "")), 0));
    }
}
