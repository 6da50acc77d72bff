/*
 * Checks the Utils helpers. Distances are formatted with mm, cm, m or km by magnitude, and
 * computeFineValues splits a length into round marks below it. genUniqueID gives no repeat in 2000
 * calls, and convertUnits converts through javax.measure units, throwing ConversionException
 * across incompatible dimensions.
 */
package com.talvalor.gislib2.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import javax.measure.converter.ConversionException;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void formatsDistancesAndDividesScales() {
        assertEquals("5 mm", Utils.getDistanceAsStr(0.005, 0));
        assertEquals("50 cm", Utils.getDistanceAsStr(0.5, 0));
        assertEquals("120 m", Utils.getDistanceAsStr(120, 0));
        assertEquals("3 km", Utils.getDistanceAsStr(3000, 0));
        // 630 gives marks every 200 up to 400, while 350 gives marks every 100 up to 300.
        assertArrayEquals(new double[] {200, 400}, Utils.computeFineValues(630), 1e-9);
        assertArrayEquals(new double[] {100, 200, 300}, Utils.computeFineValues(350), 1e-9);
    }

    @Test
    public void uniqueIDsDoNotRepeat() {
        HashSet<String> seen = new HashSet<String>();
        for (int i = 0; i < 2000; i++) {
            assertTrue(seen.add(Utils.genUniqueID()));
        }
    }

    @Test
    public void convertsMetresToKilometres() {
        assertEquals(2.5, Utils.convertUnits(SI.METER, SI.KILOMETER, 2500), 1e-9);
    }

    @Test(expected = ConversionException.class)
    public void refusesIncompatibleUnits() {
        Utils.convertUnits(SI.METER, NonSI.DEGREE_ANGLE, 1);
    }
}
