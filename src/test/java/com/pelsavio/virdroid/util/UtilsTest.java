/*
 * Pins Utils.getUniaVersionCode to major × 1000000 + minor × 10000 + patch, so 5.1.1203 gives
 * 5011203; a fourth part is ignored, and fewer than three parts, a non-number or null give 0.
 */
package com.pelsavio.virdroid.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void uniaVersionCodeOrdersMajorMinorPatch() {
        assertEquals(5011203, Utils.getUniaVersionCode("5.1.1203"));
        assertEquals(5011203, Utils.getUniaVersionCode("5.1.1203.7"));
        assertEquals(2000001, Utils.getUniaVersionCode("2.0.1"));
        assertEquals(0, Utils.getUniaVersionCode("5.1"));
        assertEquals(0, Utils.getUniaVersionCode("5.x.1"));
        assertEquals(0, Utils.getUniaVersionCode(null));
    }
}
