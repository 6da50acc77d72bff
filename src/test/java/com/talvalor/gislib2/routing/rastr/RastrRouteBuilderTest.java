package com.talvalor.gislib2.routing.rastr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talvalor.gislib2.MapData;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.measure.unit.SI;

import org.geotools.gce.arcgrid.ArcGridReader;
import org.geotools.gce.image.WorldImageReader;
import org.geotools.map.MapLayer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RastrRouteBuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Point2D pt(double x, double y) {
        return new Point2D.Double(x, y);
    }

    /**
     * Takes x, y pairs; an odd count of values throws ArrayIndexOutOfBoundsException.
     */
    private static Vector<Point2D> pts(double... xy) {
        Vector<Point2D> v = new Vector<Point2D>();
        for (int i = 0; i < xy.length; i += 2)
            v.add(pt(xy[i], xy[i + 1]));
        return v;
    }

    @Test
    public void routesGoAroundLowAndNoDataCells() throws Exception {
        // 10 x 10 cells of 1 m, value 5; a wall of 0 in column 5, rows 0..7, and a no-data
        // cell at column 5, row 9: the only way across is the cell (5, 8), centre (5.5, 1.5)
        StringBuilder grid = new StringBuilder("ncols 10\nnrows 10\nxllcorner 0\nyllcorner 0\ncellsize 1\nNODATA_value -9999\n");
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++)
                grid.append(col != 5 || row == 8 ? "5 " : row < 8 ? "0 " : "-9999 ");
            grid.append('\n');
        }
        File f = tmp.newFile("cost.asc");
        Files.write(f.toPath(), grid.toString().getBytes("US-ASCII"));
        MapData map = new MapData(SI.METER);
        map.addMapLayer(new MapLayer(new ArcGridReader(f), null));

        // A grid layer read from a file is found by its file name.
        RastrRouteBuilder rb = new RastrRouteBuilder(map.getMapLayerByID("cost.asc"));
        // With a minimum of 1 the cells of 0 cannot be crossed.
        rb.setMinCellValue(1);
        // corners, destination first; the ends are the given points, not cell centres
        assertEquals(pts(8.5, 8.5, 8.5, 4.5, 5.5, 1.5, 4.5, 2.5, 4.5, 5.5, 1.2, 8.7),
                rb.calcRouteVertexes(pt(1.2, 8.7), pt(8.5, 8.5)));

        // the destination on the wall has no route and is left out
        Vector<Vector<Point2D>> routes = rb.calcRouteVertexes(pt(1.2, 8.7), pts(3.5, 3.5, 5.5, 5.5));
        // Only the reachable destination gives a route, listed from destination back to source.
        assertEquals(Arrays.asList(pts(3.5, 3.5, 3.5, 6.5, 1.2, 8.7)), routes);

        // every source to every destination; from the south-east corner row 9 is blocked at column 5
        routes = rb.calcRouteVertexes(pts(1.2, 8.7, 9.5, 0.5), pts(3.5, 3.5, 8.5, 8.5));
        // Two sources times two destinations give four routes.
        assertEquals(4, routes.size());
        // The routes are ordered by source first, so entries 2 and 3 start from (9.5, 0.5).
        assertEquals(pts(3.5, 3.5, 5.5, 1.5, 8.5, 1.5, 9.5, 0.5), routes.get(2));
        assertEquals(pts(8.5, 8.5, 8.5, 1.5, 9.5, 0.5), routes.get(3));
    }

    @Test
    public void takesTheCheapestWayRoundAWall() throws Exception {
        // 6 x 4 cells of 1 m, a wall of 0 in column 4, rows 1..2; from cell (5, 1) to (0, 3) the
        // way under the wall costs 10 + 15 + 4 * 10 = 65, the way over it 4 * 15 + 10 = 70
        File f = tmp.newFile("wall.asc");
        Files.write(f.toPath(), ("ncols 6\nnrows 4\nxllcorner 0\nyllcorner 0\ncellsize 1\nNODATA_value -9999\n"
                + "5 5 5 5 5 5\n5 5 5 5 0 5\n5 5 5 5 0 5\n5 5 5 5 5 5\n").getBytes("US-ASCII"));
        RastrRouteBuilder rb = new RastrRouteBuilder(new MapLayer(new ArcGridReader(f), null));
        rb.setMinCellValue(1);
        assertEquals(pts(0.5, 0.5, 4.5, 0.5, 5.5, 1.5, 5.5, 2.5), rb.calcRouteVertexes(pt(5.5, 2.5), pt(0.5, 0.5)));
    }

    @Test
    public void refusesALayerThatIsNotAGrid() throws Exception {
        File png = new File(tmp.getRoot(), "photo.png");
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // World file with 1 unit pixels, y down, first pixel centred at (0.5, 1.5): the 2 x 2
        // image covers 0..2 x 0..2.
        Files.write(new File(tmp.getRoot(), "photo.pgw").toPath(), "1\n0\n0\n-1\n0.5\n1.5\n".getBytes("US-ASCII"));
        try {
            // The constructor itself must reject a layer that is not a grid.
            new RastrRouteBuilder(new MapLayer(new WorldImageReader(png), null));
            fail("an image layer cannot be routed over");
        } catch (IllegalArgumentException expected) {
        }
    }
}
