package app.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;

public abstract class Utf8Truncator {

  /**
   * Returns the longest prefix of the string whose UTF-8 encoding fits into the given number
   * of bytes. The encoder only stops at character borders.
   */
  public static String truncateUtf8(String byteText, int maxBytes) {
    // maxBytes must not be negative. The encoder stops before the first character that does not
    // fit and never splits a surrogate pair. Example: "aé" with 2 bytes gives "a".
    ByteBuffer bytes = ByteBuffer.allocate(maxBytes);
    java.nio.CharBuffer chars = CharBuffer.wrap(byteText.toCharArray());
    Charset cs = StandardCharsets.UTF_8;
    CharsetEncoder coder = cs.newEncoder();
    coder.encode(chars, bytes, true);
    int pos = chars.position();
    // The decoded buffer begins with the encoded prefix, so its first pos chars are exactly that
    // prefix.
    return new String(bytes.array(), cs).substring(0,pos);
  }
}
