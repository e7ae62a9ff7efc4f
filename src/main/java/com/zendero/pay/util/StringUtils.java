/*
 * Splits telegrams on literal separators and URL-decodes their values, without throwing for null
 * text or badly encoded values.
 */
package com.zendero.pay.util;

import com.zendero.util.TextUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

/**
 * 전문 분해 helpers.
 */
public final class StringUtils {

  private StringUtils() {
  }

  /**
   * 문자열을 구분자로 분해한다. The separator is literal; null text gives no fields.
   */
  public static String[] splitFields(String text, String separator) {
    return splitLimit(text, separator, 0);
  }

  /**
   * 문자열을 구분자로 최대 limit개까지 분해한다.
   */
  public static String[] splitLimit(String text, String separator, int limit) {
    if (text == null) {
      return new String[0];
    }
    // Pattern.quote makes "." a plain dot. Limit 0 drops trailing empty fields, so "a=1" US "b=2"
    // US gives two fields, and limit 2 splits "url=a=b" into "url" and "a=b".
    return text.split(Pattern.quote(separator), limit);
  }

  /**
   * URL 인코딩된 EUC-KR 값을 복원한다. A value that is not validly encoded comes back as it is.
   */
  public static String decodeValue(String value) {
    try {
      return URLDecoder.decode(value, TextUtil.DEFAULT_CHARSET);
    } catch (IllegalArgumentException | UnsupportedEncodingException e) {
      // A lone '%', as in "100%", raises IllegalArgumentException and lands here.
      return value;
    }
  }
}
