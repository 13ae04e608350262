/*
 * Stateless static helpers used across the library: a hex MD5 of text, the Unix time in seconds, a
 * repeating-key XOR that serves as both encode and decode, an Android API-level check, and a
 * form-style query string built recursively from nested maps. The methods share no fields, so they
 * need no call order.
 */
package games.my.mrgs;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Small helpers shared by the library.
 */
public final class MRGS {
    private MRGS() {}

    /**
     * The MD5 of the UTF-8 text, as 32 lowercase hex digits.
     */
    public static String md5(String text) {
        try {
            // A null text throws NullPointerException here. UTF-8 is a charset every Java platform
            // must provide, so Charset.forName does not fail.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("utf-8")));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff lifts the signed byte into 0..255 so %02x always writes exactly two
                // digits: byte -1 becomes ff rather than ffffffff, and 10 becomes 0a.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this case is treated as impossible and
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The current time in whole seconds since 1970.
     */
    public static long timeUnix() {
        // Integer division truncates the milliseconds, e.g. 1700000000999 ms gives 1700000000.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Encodes data for the library's files: each byte XOR-ed with the key, repeated. decode undoes it.
     */
    public static byte[] encode(byte[] data, byte[] key) {
        if (data == null) {
            return null;
        }
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; ++i) {
            // Byte i uses key byte i % key.length, so a two-byte key {k0, k1} over five bytes
            // applies k0, k1, k0, k1, k0. A null or empty key copies the data unchanged.
            result[i] = key == null || key.length == 0 ? data[i] : (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    /**
     * The data that encode was given; null for null.
     */
    public static byte[] decode(byte[] data, byte[] key) {
        // XOR is its own inverse, since (d ^ k) ^ k == d, so running encode again with the same
        // key restores the input.
        return encode(data, key);
    }

    /**
     * Whether the device trusts the ISRG Root X1 certificate (Android 7.1.1 and later).
     */
    public static boolean isISRGSupported() {
        // N_MR1 is API level 25.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    /**
     * The query string of the map, keys in its order and values URL-encoded. A nested map's keys
     * are written as prefix[key]; the top level passes a null prefix.
     */
    public static String formatForHTTP(Map<String, Object> params, String prefix) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Prefixes accumulate through the recursion: {a: {b: {c: 1}}} yields the key a[b][c].
            String key = prefix == null ? entry.getKey() : prefix + "[" + entry.getKey() + "]";
            Object value = entry.getValue();
            String part;
            if (value instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> nested = (Map<String, Object>) value;
                // The nested call returns its own joined pairs. An empty nested map returns "",
                // which the length check below skips, so no stray & appears.
                part = formatForHTTP(nested, key);
            } else {
                // The whole key is encoded, brackets included, so a[b]=1 is sent as a%5Bb%5D=1. A
                // null value gives an empty value such as k=, and any other object is written with
                // its toString.
                part = urlEncode(key) + "=" + urlEncode(value == null ? "" : String.valueOf(value));
            }
            if (part.length() != 0) {
                // The & goes only between two non-empty parts, never at the start or end.
                if (query.length() != 0) {
                    query.append("&");
                }
                query.append(part);
            }
        }
        return query.toString();
    }

    private static String urlEncode(String text) {
        try {
            // URLEncoder applies form encoding, so a space becomes + rather than %20.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this case is rethrown unchecked as impossible.
            throw new IllegalStateException(e);
        }
    }
}
