package so.stencil.platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores each grant's push key and host, and the seqs already shown per
 * grant, so pushes can be opened and deduplicated in any process.
 */
final class PushStore {
    static final int KEY_BYTES = 32;

    /** The ids retained per grant: bounds the dedupe set, evicting the oldest. */
    static final int IDS_PER_GRANT = 64;

    private static final int KEYS_VERSION = 1;
    private static final int SHOWN_VERSION = 2;
    private static final String KEYS = "keys";
    private static final String SHOWN = "shown";

    /** Serializes every read and replace in this process. */
    private static final Object LOCK = new Object();

    /** One grant's opening material: the key and its host. */
    static final class Key {
        final byte[] key;
        final String host;

        Key(byte[] key, String host) {
            this.key = key;
            this.host = host;
        }
    }

    private final File dir;

    PushStore(File dir) {
        this.dir = dir;
    }

    /** Replaces the stored grant list; keys holds KEY_BYTES per grant, in
     *  the grants' order. */
    void setKeys(String[] grants, byte[] keys, String[] hosts) throws IOException {
        // keys must hold grants.length * KEY_BYTES bytes, and hosts needs one entry per grant.
        // writeUTF rejects a string over 65535 encoded bytes.
        synchronized (LOCK) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(KEYS_VERSION);
            out.writeInt(grants.length);
            for (int i = 0; i < grants.length; i++) {
                out.writeUTF(grants[i]);
                out.write(keys, i * KEY_BYTES, KEY_BYTES);
                out.writeUTF(hosts[i]);
            }
            // The key list is replaced before pruning, so a failed prune still leaves the new keys
            // in place.
            replace(KEYS, bytes.toByteArray());
            /* Drop the shown records of grants no longer held. */
            Map<String, Shown> shown = shown();
            // retainAll reports a change only when a grant was dropped, so an unchanged set is not
            // rewritten.
            if (shown.keySet().retainAll(Arrays.asList(grants))) {
                save(shown);
            }
        }
    }

    /** The grant's key and host, read in one pass under the lock; null when
     *  no grant matches or the list cannot be read. */
    Key key(String grant) {
        synchronized (LOCK) {
            try {
                DataInputStream in = open(KEYS, KEYS_VERSION);
                // A list cut short throws EOFException, which reads as no match.
                for (int count = in.readInt(); count > 0; count--) {
                    String candidate = in.readUTF();
                    byte[] key = new byte[KEY_BYTES];
                    in.readFully(key);
                    String host = in.readUTF();
                    if (candidate.equals(grant)) {
                        return new Key(key, host);
                    }
                }
            } catch (IOException error) {
                /* A missing or damaged list matches no grant. */
            }
            return null;
        }
    }

    /** Records a seq for an id of a grant and returns whether it is newer
     *  than the id's recorded seq, or the grant's floor when the id is not
     *  recorded. The set is bounded at IDS_PER_GRANT ids per grant, evicting
     *  the smallest seq and raising the grant's floor to it. Save failure
     *  propagates.
     */
    boolean advance(String grant, String id, long seq) throws IOException {
        synchronized (LOCK) {
            Map<String, Shown> all = shown();
            Shown set = all.get(grant);
            /* Fresh state starts at Long.MIN_VALUE, so the very first seq,
             * whatever its value, is shown. */
            if (set == null) {
                set = new Shown();
                all.put(grant, set);
            }
            Long recorded = set.ids.get(id);
            // An unrecorded id is judged against the floor: with floor 40, a new id at seq 40 is
            // refused and one at 41 is accepted. A recorded id needs a strictly larger seq.
            if (seq <= (recorded == null ? set.floor : recorded)) {
                return false;
            }
            set.ids.put(id, seq);
            // The scan starts from the new id and keeps only strictly smaller seqs, so a tie keeps
            // the new entry. If the new seq is the smallest, it is evicted itself and only raises
            // the floor, and true is still returned.
            if (set.ids.size() > IDS_PER_GRANT) {
                /* Evict the entry with the smallest seq; exactly one entry
                 * goes, keeping the set bounded. */
                for (Map.Entry<String, Long> entry : set.ids.entrySet()) {
                    if (entry.getValue() < set.ids.get(id)) {
                        id = entry.getKey();
                    }
                }
                Long evicted = set.ids.remove(id);
                // An evicted id that returns with a seq at or below the raised floor reads as
                // shown.
                set.floor = Math.max(set.floor, evicted);
            }
            // If this throws, the change is lost with the map and the file keeps the previous set.
            save(all);
            return true;
        }
    }

    /** Per grant, a floor plus the latest seq of each recent id. */
    private static final class Shown {
        long floor = Long.MIN_VALUE;
        final Map<String, Long> ids = new LinkedHashMap<>();
    }

    /** The dedupe set, read best-effort: a missing, damaged or
     *  foreign-versioned file reads as empty rather than throwing. */
    private Map<String, Shown> shown() {
        Map<String, Shown> all = new LinkedHashMap<>();
        try {
            DataInputStream in = open(SHOWN, SHOWN_VERSION);
            for (int grants = in.readInt(); grants > 0; grants--) {
                Shown set = new Shown();
                String grant = in.readUTF();
                set.floor = in.readLong();
                for (int seen = in.readInt(); seen > 0; seen--) {
                    String id = in.readUTF();
                    set.ids.put(id, in.readLong());
                }
                all.put(grant, set);
            }
        } catch (IOException error) {
            // A partial read is discarded as well, so a damaged file resets dedupe for every grant
            // and old seqs may show again.
            all.clear();
        }
        return all;
    }

    private void save(Map<String, Shown> all) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(SHOWN_VERSION);
        out.writeInt(all.size());
        for (Map.Entry<String, Shown> entry : all.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeLong(entry.getValue().floor);
            out.writeInt(entry.getValue().ids.size());
            for (Map.Entry<String, Long> id : entry.getValue().ids.entrySet()) {
                out.writeUTF(id.getKey());
                out.writeLong(id.getValue());
            }
        }
        replace(SHOWN, bytes.toByteArray());
    }

    /** Opens a named file, rejecting off-version contents by throwing, so a
     *  future format drops instead of misparsing. */
    private DataInputStream open(String name, int version) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
            Files.readAllBytes(new File(dir, name).toPath())));
        if (in.readInt() != version) {
            throw new IOException(name + " has an unknown version");
        }
        return in;
    }

    /** A new file presented whole, so a reader sees the old file or the new
     *  one and never half of either. */
    private void replace(String name, byte[] contents) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File next = new File(dir, name + ".new");
        try (FileOutputStream out = new FileOutputStream(next)) {
            out.write(contents);
            // Synced before the rename, so a crash cannot leave the renamed file empty.
            out.getFD().sync();
        }
        // ATOMIC_MOVE throws rather than falling back when the file system cannot rename
        // atomically.
        Files.move(next.toPath(), new File(dir, name).toPath(),
            StandardCopyOption.ATOMIC_MOVE);
    }
}
