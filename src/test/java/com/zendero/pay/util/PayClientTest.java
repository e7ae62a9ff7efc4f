/*
 * Checks how StringUtils splits and decodes reply fields, that maskCardNumber stars only digit
 * runs of 13 to 19, and that an envelope that cannot be opened gives null.
 */
package com.zendero.pay.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PayClientTest {

  @Test
  public void replyIsSplitAndDecoded() {
    assertArrayEquals(new String[] {"a=1", "b=%C1%A4+x"},
        StringUtils.splitFields("a=1" + PayClient.fieldSeparator + "b=%C1%A4+x" + PayClient.fieldSeparator, PayClient.fieldSeparator));
    assertArrayEquals(new String[0], StringUtils.splitFields(null, PayClient.fieldSeparator));
    assertArrayEquals(new String[] {"url", "a=b"}, StringUtils.splitLimit("url=a=b", "=", 2));
    assertArrayEquals(new String[] {"a", "b"}, StringUtils.splitFields("a.b", "."));
    // %C1%A4 decodes to one character under TextUtil.DEFAULT_CHARSET, and '+' becomes a space.
    assertEquals("정 x", StringUtils.decodeValue("%C1%A4+x"));
    assertEquals("Key 디렉토리 경로를 확인하세요.!!", StringUtils.decodeValue("Key 디렉토리 경로를 확인하세요.!!"));
    // A lone '%' cannot be decoded, so the value comes back unchanged.
    assertEquals("100%", StringUtils.decodeValue("100%"));
  }

  @Test
  public void onlyCardLengthDigitRunsAreMasked() {
    assertEquals("card_no=411111******1111&amex=378282*****0005", PayClient.maskCardNumber("card_no=4111111111111111&amex=378282246310005", 1));
    // 12 digits are too few and 20 too many, so neither run is masked.
    assertEquals("order=123456789012 cno=20261215000000000001", PayClient.maskCardNumber("order=123456789012 cno=20261215000000000001", 1));
  }

  @Test
  public void unreadableEnvelopeGivesNull() {
    assertNull(new PayClient().decryptEnvelope("no-such-dir", "AAAA:BBBB".getBytes()));
  }
}
