/*
 * Turns bytes, or text encoded as UTF-8, into its SHA-1 digest written as 40 lower-case
 * hexadecimal characters.
 */
package Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digests as lower-case hexadecimal text.
 */
public final class HashUtils {

  private HashUtils() {
  }

  public static String hash(byte[] data) {
    try {
      StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
        // %02x prints each signed byte as its unsigned value in two digits, so 0x0f gives "0f" and
        // -1 gives "ff".
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    }
    catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-1, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }

  public static String hash(String text) {
    return hash(text.getBytes(StandardCharsets.UTF_8));
  }
}
