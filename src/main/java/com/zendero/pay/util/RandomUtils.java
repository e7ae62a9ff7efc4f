/*
 * Returns strings of uniform random picks from 62 letters and digits, all drawn from one shared
 * SecureRandom.
 */
package com.zendero.pay.util;

import java.security.SecureRandom;

/**
 * 난수 문자열 생성
 */
public final class RandomUtils {

  private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  private static final SecureRandom random = new SecureRandom();

  private RandomUtils() {
  }

  /**
   * 영문자와 숫자로 된 난수 문자열을 반환한다.
   * @param length 길이
   */
  public static String randomString(int length) {
    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      // Length 0 gives ""; a negative length throws from the StringBuilder constructor.
      sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
    }
    return sb.toString();
  }
}
