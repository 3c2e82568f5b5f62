package so.stencil.platform;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Seals push text as the server does: AES-256-GCM, nonce first, URL-safe base64. */
final class Seal {
    private Seal() {}

    /** A grant's 32-byte test key, filled with its byte. */
    static byte[] key(int fill) {
        byte[] key = new byte[PushStore.KEY_BYTES];
        Arrays.fill(key, (byte) fill);
        return key;
    }

    static String seal(byte[] key, String grant, String id, String kind, String text) {
        try {
            byte[] nonce = new byte[12];
            Arrays.fill(nonce, (byte) 7);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(("tern-push v1\0" + grant + '\0' + id + '\0' + kind).getBytes(StandardCharsets.UTF_8));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] wire = Arrays.copyOf(nonce, nonce.length + sealed.length);
            System.arraycopy(sealed, 0, wire, nonce.length, sealed.length);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(wire);
        } catch (GeneralSecurityException error) {
            throw new AssertionError(error);
        }
    }

    /** A wire state holding text sealed for the grant's activity. */
    static String activity(byte[] key, String grant, String text) {
        return "{\"sealed\": \"" + seal(key, grant, grant + ".activity", "activity", text) + "\"}";
    }

    /** A version 1 state: phase, seq, since, and the rest of the fields as given. */
    static String state(String phase, long seq, String more) {
        return "{\"v\": 1, \"state\": \"" + phase + "\", \"seq\": " + seq
            + ", \"since\": 1000, \"working\": 1, \"waiting\": 1" + more + "}";
    }
}
