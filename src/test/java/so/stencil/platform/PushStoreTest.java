/*
 * Plain JUnit tests for PushStore.advance, which returns true and records a seq the first time it
 * is newer than what was shown for an id, and for reading damaged files. Each grant keeps at most
 * IDS_PER_GRANT ids; evicting the smallest raises the grant's floor, and seqs at or below the
 * floor are refused for any id.
 */
package so.stencil.platform;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PushStoreTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dedupesAgainstEachIdAndTheGrantsFloor() throws Exception {
        PushStore store = new PushStore(folder.getRoot());
        assertTrue(store.advance("g", "a", Long.MIN_VALUE + 1));
        assertFalse(store.advance("g", "a", Long.MIN_VALUE + 1));
        // Fills the grant's records with seqs from 100 up, one per id.
        for (int i = 0; i < PushStore.IDS_PER_GRANT; i++) {
            assertTrue(store.advance("g", "id" + i, 100 + i));
        }
        // The 65th id evicted "a", the smallest. A new smallest seq evicts itself, raising the floor.
        assertTrue(store.advance("g", "a", 50));
        assertFalse(store.advance("g", "a", 50));
        // "new" evicts "id0", the smallest, and the floor rises to its 100.
        assertTrue(store.advance("g", "new", 101));
        assertFalse(store.advance("g", "id0", 100));
        assertTrue(store.advance("g", "id0", 101));
        // id5 still holds 105, so the same seq is refused.
        assertFalse(store.advance("g", "id5", 105));
        // Other grants keep their own records.
        assertTrue(store.advance("h", "id5", 105));
    }

    @Test
    public void aDamagedStoreReadsAsEmpty() throws Exception {
        File dir = folder.getRoot();
        PushStore store = new PushStore(dir);
        store.setKeys(new String[] { "g" }, Seal.key(1), new String[] { "one.example" });
        store.advance("g", "a", 5);
        // Overwriting either file makes the store read it as empty: g's seq 5 is accepted again
        // and its key is gone.
        Files.write(new File(dir, "shown").toPath(), new byte[] { 0, 0, 0, 2, 0, 0, 0, 9 });
        assertTrue(store.advance("g", "a", 5));
        Files.write(new File(dir, "keys").toPath(), new byte[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 });
        assertNull(store.key("g"));
    }
}
