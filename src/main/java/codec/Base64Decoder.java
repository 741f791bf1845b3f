/*
 * Tries the standard alphabet first and falls back to the URL-safe one only when the standard
 * decoder rejects the input, so input that is valid in both alphabets is always read as standard
 * base64.
 */
package codec;

import java.util.Base64;

/**
 * Decodes standard or URL-safe base64, padded or not. Input that is neither gives an empty array
 * instead of an exception.
 */
public final class Base64Decoder {

    public byte[] decode(byte[] input) {
        try {
            return Base64.getDecoder().decode(input);
        } catch (IllegalArgumentException notStandard) {
            try {
                return Base64.getUrlDecoder().decode(input);
            } catch (IllegalArgumentException notUrlSafe) {
                return new byte[0];
            }
        }
    }
}
