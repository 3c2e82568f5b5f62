package so.stencil.platform;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens the sealed text that a native-handled notification's wire state
 * carries: AES-GCM with the grant's stored key. The associated data is the
 * context, the grant, the id and the kind joined by NUL, so text sealed under
 * another grant, another entry, another kind, or another key fails
 * authentication.
 */
final class PushPayload {
    /** The context that leads the associated data. */
    private static final String CONTEXT = "tern-push v1";
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;

    private PushPayload() { }

    private static final String PANE = ".pane-";

    /** Opens sealed text under the grant's key: null for any failure, a
     *  malformed or tampered text, a wrong key, or a binding mismatch.
     */
    static String open(byte[] key, String grant, String id, String kind, String sealed) {
        byte[] text;
        try {
            // Uses the URL-safe alphabet; trailing padding is optional.
            text = Base64.getUrlDecoder().decode(sealed);
        } catch (IllegalArgumentException error) {
            return null;
        }
        // The layout is 12 nonce bytes, the ciphertext, then a 16-byte tag, so fewer than 28 bytes
        // cannot hold both.
        if (text.length < NONCE_BYTES + TAG_BITS / 8) {
            return null;
        }
        // For grant g1 the fields are the context, g1, g1.activity and activity with a NUL between
        // each; the separators keep adjacent fields from shifting into one another.
        String bind = CONTEXT + '\0' + grant + '\0' + id + '\0' + kind;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A key that is not 16, 24 or 32 bytes throws here and opens as null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(TAG_BITS, text, 0, NONCE_BYTES));
            cipher.updateAAD(bind.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(text, NONCE_BYTES, text.length - NONCE_BYTES),
                StandardCharsets.UTF_8);
        } catch (GeneralSecurityException error) {
            return null;
        }
    }

    /** Whether the name is a pane id under the prefix: the separator, then
     *  one or more digits only. */
    static boolean owns(String prefix, String name) {
        // For prefix "g1", "g1.pane-12" matches, while "g1.pane-" and "g1.pane-1a" do not.
        int index = prefix.length() + PANE.length();
        if (name.length() <= index || !name.startsWith(prefix)
                || !name.startsWith(PANE, prefix.length())) {
            return false;
        }
        for (; index < name.length(); index++) {
            char digit = name.charAt(index);
            if (digit < '0' || digit > '9') {
                return false;
            }
        }
        return true;
    }
}
