/*
 * Computes the MD5 of a string, encoded as UTF-8 unless fromString is given another charset name,
 * and renders it as 32 lowercase hex digits. Instances come only from fromString; md5Hex is the
 * one-call form.
 */
package tv.miroro.recordsdk.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 简单的Md5生成器
 *
 */
public class Md5Hasher {
  private MessageDigest digest;
  private String input;
  private Charset charset = Charset.forName("UTF-8");

  private Md5Hasher(String input) {
    try {
      setDigest(MessageDigest.getInstance("MD5"));
      setInput(input);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
  }

  public byte[] computeDigest() {
    byte[] input = null;
    try {
      input = getInput().getBytes(charset.name());
    } catch (UnsupportedEncodingException e) {
        DebugLogger.logInfo("MD5Digest",e.getMessage());
    }
    return getDigest().digest(input);
  }

  private MessageDigest getDigest() {
    return digest;
  }

  private void setDigest(MessageDigest digest) {
    this.digest = digest;
  }

  /**
   * Only the first charset name is used; an unknown name makes Charset.forName throw.
   */
  public static Md5Hasher fromString(String message, String... charsetName) {
    Md5Hasher checksum = new Md5Hasher(message);
    if (charsetName.length > 0) {
      checksum.setCharset(Charset.forName(charsetName[0]));
    }
    return checksum;
  }

  public String getInput() {
    return input;
  }

  public void setInput(String input) {
    this.input = input;
  }

  @Override
  public String toString() {
    byte[] digest = computeDigest();
    // BigInteger drops leading zeros, so a digest starting with byte 0x0f yields 31 digits and the
    // loop pads back to 32.
    String hash = new BigInteger(1, digest).toString(16);
    while (hash.length() < 32) {
      hash = "0" + hash;
    }
    return hash;
  }
  @Override
  public boolean equals(Object that) {
    // True only for a String equal to the hex digest; another Md5Hasher with the same input
    // compares false.
    return toString().equals(that);
  }

  public void setCharset(Charset charset) {
    this.charset = charset;
  }

  public static String md5Hex(String input) {
    return Md5Hasher.fromString(input).toString();
  }
}
