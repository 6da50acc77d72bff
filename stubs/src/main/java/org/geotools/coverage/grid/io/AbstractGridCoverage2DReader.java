// Stands in for GeoTools' org.geotools.coverage.grid.io.AbstractGridCoverage2DReader: base of the raster file readers.
package org.geotools.coverage.grid.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.referencing.CRS;
import org.geotools.referencing.crs.DefaultEngineeringCRS;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.coverage.grid.Format;
import org.opengis.parameter.GeneralParameterValue;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public abstract class AbstractGridCoverage2DReader {

    protected Object source;
    protected CoordinateReferenceSystem crs;
    protected ReferencedEnvelope originalEnvelope;

    public abstract Format getFormat();

    /** Reads the whole coverage; params may be null. */
    public abstract GridCoverage2D read(GeneralParameterValue[] params);

    /** What the reader reads, e.g. the File. */
    public Object getSource() {
        return source;
    }

    /** The world bounds of the coverage, with its CRS. */
    public ReferencedEnvelope getOriginalEnvelope() {
        return new ReferencedEnvelope(originalEnvelope, crs);
    }

    public CoordinateReferenceSystem getCrs() {
        return crs;
    }

    /** Releases resources; the reader stays readable. */
    public void dispose() {
    }

    /** The file beside dataFile with its extension replaced by ext. */
    protected static File sibling(File dataFile, String ext) {
        String name = dataFile.getName();
        int dot = name.lastIndexOf('.');
        return new File(dataFile.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + "." + ext);
    }

    /** The CRS from the .prj beside dataFile; a local plane when there is none. */
    protected static CoordinateReferenceSystem readPrj(File dataFile) {
        File prj = sibling(dataFile, "prj");
        if (!prj.isFile())
            return DefaultEngineeringCRS.GENERIC_2D;
        try {
            return CRS.parseWKT(new String(Files.readAllBytes(prj.toPath()), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read " + prj + ": " + ex, ex);
        }
    }
}
