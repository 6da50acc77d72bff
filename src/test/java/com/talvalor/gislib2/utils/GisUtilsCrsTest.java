/*
 * Checks how GisUtils reads EPSG codes, spots local systems and judges whether two coordinate
 * reference systems match. It uses built-in WGS84, a generic 2D engineering CRS, null, and WGS84
 * parsed from ESRI-style WKT that carries no authority code.
 */
package com.talvalor.gislib2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.geotools.referencing.CRS;
import org.geotools.referencing.crs.DefaultEngineeringCRS;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.junit.Test;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class GisUtilsCrsTest {

    // WGS84 as an ESRI .prj gives it: other names, no authority code
    private static final String ESRI_WGS84 = "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\","
            + "SPHEROID[\"WGS_1984\",6378137,298.257223563]],PRIMEM[\"Greenwich\",0],"
            + "UNIT[\"Degree\",0.0174532925199433]]";

    @Test
    public void epsgCodeCompatibilityAndLocalness() {
        CoordinateReferenceSystem wgs84 = DefaultGeographicCRS.WGS84;
        CoordinateReferenceSystem local = DefaultEngineeringCRS.GENERIC_2D;
        CoordinateReferenceSystem esri = CRS.parseWKT(ESRI_WGS84);

        assertEquals(4326, GisUtils.getCrsEpsgCode(wgs84));
        assertEquals("found by lookup", 4326, GisUtils.getCrsEpsgCode(esri));
        // A local system or null yields -1 instead of a code.
        assertEquals(-1, GisUtils.getCrsEpsgCode(local));
        assertEquals(-1, GisUtils.getCrsEpsgCode(null));

        assertTrue(GisUtils.isLocalCRS(local));
        // Null counts as local, so it matches the engineering CRS but not WGS84.
        assertTrue(GisUtils.isLocalCRS(null));
        assertFalse(GisUtils.isLocalCRS(wgs84));
        assertFalse(GisUtils.isLocalCRS(esri));

        // The ESRI form matches built-in WGS84 despite its different names.
        assertTrue(GisUtils.checkCrsCompatibility(wgs84, esri));
        assertTrue(GisUtils.checkCrsCompatibility(null, local));
        assertFalse(GisUtils.checkCrsCompatibility(null, wgs84));
        assertFalse(GisUtils.checkCrsCompatibility(wgs84, local));
    }
}
