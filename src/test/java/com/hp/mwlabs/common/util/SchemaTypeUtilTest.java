/*
 * Checks the parsing helpers of SchemaTypeUtil. A PT-form duration becomes milliseconds. The forms
 * taking a default, logger, class name and key return the default on empty, null or unparsable
 * input, while the one-argument forms throw IllegalArgumentException instead.
 */
package com.hp.mwlabs.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import org.junit.Test;

public class SchemaTypeUtilTest {
  private static final String CLASS = SchemaTypeUtilTest.class.getName();
  private static final Logger m_logger = LogChannelFactory.getChannel("test").getLogger();

  @Test
  public void durationToMillis() {
    // 20 minutes is 20 × 60 000 ms, which is 1 200 000.
    assertEquals(1200000L, SchemaTypeUtil.durationToMillis("PT20M"));
  }

  @Test
  public void defaultForMissingAndBadValues() {
    assertEquals(300000L, SchemaTypeUtil.durationToMillis("", 300000L, m_logger, CLASS, "k"));
    // Text not in PT form gives the default, here -1.
    assertEquals(-1L, SchemaTypeUtil.durationToMillis("20 minutes", -1L, m_logger, CLASS, "k"));
    assertEquals(true, SchemaTypeUtil.booleanValue(null, true, m_logger, CLASS, "k"));
    // "yes" is not accepted as a boolean, so the default comes back; the one-argument form below
    // throws for the same text.
    assertEquals(true, SchemaTypeUtil.booleanValue("yes", true, m_logger, CLASS, "k"));
    assertEquals(7, SchemaTypeUtil.intValue("", 7, m_logger, CLASS, "k"));
    assertEquals(7, SchemaTypeUtil.intValue("x", 7, m_logger, CLASS, "k"));
  }

  @Test
  public void oneArgumentFormsThrowOnBadInput() {
    try {
      SchemaTypeUtil.booleanValue("yes");
      fail("booleanValue");
    } catch (IllegalArgumentException expected) {
    }
    try {
      // A duration without the leading PT is rejected by the strict form.
      SchemaTypeUtil.durationToMillis("20M");
      fail("durationToMillis");
    } catch (IllegalArgumentException expected) {
    }
  }
}
