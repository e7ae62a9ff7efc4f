/*
 * Checks TextUtil.formatDate with a pattern; month argument 11 prints as 12 because Calendar
 * months count from zero.
 */
package com.zendero.util;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;

import org.junit.Test;

public class TextUtilTest {

  @Test
  public void formatsDateWithPattern() {
    assertEquals("2026-12-15 09:05", TextUtil.formatDate(new GregorianCalendar(2026, 11, 15, 9, 5).getTime(), "yyyy-MM-dd HH:mm"));
  }
}
