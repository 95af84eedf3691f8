/*
 * Encodes uppercase-only text by turning each character into one value. Whenever three values
 * collect, it writes them as a triplet and asks CodeTable.lookAheadTest whether this encoder's
 * width still fits what follows; a mismatch signals a switch to encoder 0. finish then rewinds the
 * cursor over the buffered values, writes codeword 0xFE unless the end case below holds, and
 * signals encoder 0 if getNewEncoding is negative.
 */
package text.codec;

// 只針對大寫編碼
final class UpperEncoder extends CharEncoder {
  @Override
  public int width() {
    return 3;
  }

  @Override
  public void encode(TextCursor cursor) {
    StringBuilder buffer = new StringBuilder();
    while (cursor.hasMoreCharacters()) {
      char ch = cursor.getCurrentChar();
      cursor.pos++;
      encodeChar(ch, buffer);
      if (buffer.length() % 3 == 0) {
        writeTriplet(cursor, buffer);
        if (CodeTable.lookAheadTest(cursor.getMessage(), cursor.pos, width())
            != width()) {
          cursor.signalEncoderChange(0);
          break;
        }
      }
    }
    finish(cursor, buffer);
  }

  @Override
  int encodeChar(char look,
      StringBuilder buffer) {
    switch (look) {
      case 13: // 0x0d
        look = 0;
        break;
      case 32:
        look = 3;
        break;
      case 42:
        buffer.append((char) 1);
        return 1;
      case 62:
        look = 2;
        break;
      default:
        if (look >= 48 && look <= 57) {
          look = (char) (4 + look - 48);
        } else if (look >= 65 && look <= 90) {
          // Example: 'C' (67) becomes 14 + 67 − 65 = 16, while digits take 4 to 13.
          look = (char) (14 + look - 65);
        } else {
          CodeTable.illegalCharacter(look);
          return 1;
        }
    }
    buffer.append(look);
    return 1;
  }

  @Override
  void finish(TextCursor cursor,
      StringBuilder buffer) {
    cursor.updateSymbolInfo();
    int overload = cursor.getSymbolInfo().getDataCapacity()
        - cursor.getCodewordCount();
    int n = buffer.length();
    cursor.pos -= n;
    // 0xFE is skipped only when remaining characters and spare capacity are equal and at most 1,
    // for example both 0 or both 1.
    if (cursor.getRemainingCharacters() > 1 || overload > 1
        || cursor.getRemainingCharacters() != overload) {
      cursor.writeCodeword('\u00fe');
    }
    if (cursor.getNewEncoding() < 0) {
      cursor.signalEncoderChange(0);
    }
  }
}
