/*
 * Turns one character into code values appended to a buffer and returns how many it appended.
 * Space, digits and lowercase take one value. Other characters below 128 take a set prefix (0, 1
 * or 2) plus a value, and higher characters add the pair 1, 30 before encoding the character minus
 * 128.
 */
package text.codec;

// 針對小寫編碼(可使用0-9、特殊符號字元、空白、小寫)
final class AlphaEncoder extends CharEncoder {
  @Override
  public int width() {
    return 2;
  }

  @Override
  int encodeChar(char ch, StringBuilder buffer) {
    int bitsUsed;
    if (ch == ' ') {
      bitsUsed = 1;
      ch = 3;
    } else if (ch >= '0' && ch <= '9') {
      bitsUsed = 1;
      ch = (char) (4 + ch - 48);
    } else if (ch >= 'a' && ch <= 'z') {
      bitsUsed = 1;
      // Example: 'b' becomes 14 + 98 − 97 = 15, one value.
      ch = (char) (14 + ch - 97);
    } else if (ch < ' ') {
      buffer.append((char) 0);
      bitsUsed = 2;
    } else if (ch >= 33 && ch <= 47) {
      buffer.append((char) 1);
      bitsUsed = 2;
      ch = (char) (ch - 33);
    } else if (ch >= 58 && ch <= 64) {
      buffer.append((char) 1);
      bitsUsed = 2;
      ch = (char) (15 + ch - 58);
    } else if (ch >= 91 && ch <= 95) {
      buffer.append((char) 1);
      bitsUsed = 2;
      ch = (char) (22 + ch - 91);
    } else if (ch == 96) {
      buffer.append((char) 2);
      bitsUsed = 2;
      ch = (char) (ch - 96);
    } else if (ch >= 65 && ch <= 90) {
      buffer.append((char) 2);
      bitsUsed = 2;
      ch = (char) (1 + ch - 65);
    } else if (ch >= 123 && ch <= 127) {
      buffer.append((char) 2);
      bitsUsed = 2;
      ch = (char) (27 + ch - 123);
    } else {
      // characters above 127: shift marker, then encode the lower half
      buffer.append((char) 1);
      buffer.append((char) 30);
      // Example: code 161 appends 1, 30, then 161 − 128 = 33 encodes as 1, 0, so the call returns
      // 4.
      return 2 + encodeChar((char) (ch - 128), buffer);
    }
    buffer.append(ch);
    return bitsUsed;
  }
}
