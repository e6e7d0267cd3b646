package com.evtario.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * Digests passwords the way the realm compares them: the digest of the UTF-8 bytes, in lower
 * case hex.
 */
public final class DigestUtil {
  private DigestUtil() {
  }

  /**
   * @throws IllegalArgumentException if the JVM has no such algorithm
   */
  public static String Digest(String credentials, String algorithm) {
    try {
      MessageDigest md = MessageDigest.getInstance(algorithm);
      return new String(Hex.encodeHex(md.digest(credentials.getBytes(StandardCharsets.UTF_8))));
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
