/*
 * Keeps a working set of features from one map layer for interactive editing, either as whole
 * features (id plus geometry) or as single vertices that carry their owner ids and the coordinates
 * they connect to, including coordinates in other features that sit on the same point. An init
 * call queries the layer by envelope or by id list and fills the capture vectors in the mode
 * chosen at construction. The render methods then draw vertex markers, rubber-band previews and
 * insertion markers on screen in XOR mode through the map controller's coordinate transformer. The
 * storage methods turn a vertex move, a vertex insertion, a delete or a shift into layer edits,
 * post an undoable edit, and for vertex edits call init again on the captured ids. A typical
 * vertex edit runs init, findVertexByCoordinate, renderVertexMove for each pointer position, then
 * writeUpdatedFeaturesToStorage with the found index.
 */
package com.talvalor.gislib2.maped;

import com.talvalor.gislib2.MapController;
import com.talvalor.gislib2.maped.undo.DeleteFeatureEdit;
import com.talvalor.gislib2.maped.undo.MoveFeatureEdit;
import com.talvalor.gislib2.maped.undo.MoveVertexEdit;
import com.talvalor.gislib2.utils.GeomUtils;
import com.talvalor.gislib2.utils.GisUtils;
import com.talvalor.gislib2.utils.LayerEditorUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Vector;

import org.geotools.factory.CommonFactoryFinder;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.map.MapLayer;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.spatial.BinarySpatialOperator;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class FeaturesCapture
{
    /**
     * Source of the map data, the layers, the CRS and the screen/map transform used by nearly
     * every method; clear sets it to null.
     */
    private MapController mapController = null;
    /**
     * Decides at each init whether initVertexCapture or initGeometryCapture fills the vectors; the
     * one-argument constructor leaves it true.
     */
    private boolean captureVertex = true;
    /**
     * Layer named in the latest init; storage writes, neighbour lookups and vertex insertion all
     * act on this layer.
     */
    private String layerId = null;
    /**
     * Parallel with vecCapturedGeometry: addFidAndGeometryToCapture appends to both or to neither,
     * so index i of one matches index i of the other.
     */
    private Vector<String> vecCapturedFid = null;
    private Vector<Geometry> vecCapturedGeometry = null;
    /**
     * One entry per distinct captured coordinate; stays null in geometry mode, which makes the
     * vertex lookup and render methods do nothing.
     */
    private Vector<FeatureVertex> vecCapturedVertex = null;
    /**
     * Screen pixels; used both as the hit tolerance in findVertexByCoordinate (through
     * computeDelta) and as the half size of every drawn marker, so 5 gives 10-pixel circles.
     */
    private int radius = 5; // (px)
    /**
     * Screen point where renderNewVertex last drew its marker, kept so the next call can XOR it
     * away; null when none is drawn.
     */
    private Point newVertexPos = null;
    private GeometryEditor geometryEditor = new GeometryEditor();
    
    /**
     * Leaves captureVertex at true, so init collects vertices.
     */
    public FeaturesCapture(MapController mapController)
    {
        this.mapController = mapController;
    } // FeaturesCapture
    
    public FeaturesCapture(MapController mapController, boolean captureVertex)
    {
        this.mapController = mapController;
        this.captureVertex = captureVertex;
    } // FeaturesCapture
    
    /**
     * Returns the layer's features whose default geometry intersects the envelope; throws when lid
     * names no layer in the map data.
     */
    private FeatureCollection getIntersection(Envelope envelope, String lid) throws Exception
    {
        CoordinateReferenceSystem crs = mapController.getMapData().getCoordinateReferenceSystem();
        // The envelope polygon is tagged with the EPSG code of the map CRS, so the envelope must
        // be in map coordinates.
        int srid = GisUtils.getCrsEpsgCode(crs);
        Vector<Envelope> vec = new Vector<Envelope>();
        vec.addElement(envelope);
        Geometry envPolygon = GeomUtils.convertRectsToMultiPolygon(vec, srid);
        MapLayer mapLayer = mapController.getMapData().getMapLayerByID(lid);
        if (mapLayer == null)
        {
            throw (new Exception("FeaturesCapture.getIntersection - Map layer with the given ID is not found!"));
        }

        FilterFactory2 ff = CommonFactoryFinder.getFilterFactory2(null);
        String name = mapLayer.getFeatureSource().getSchema().getGeometryDescriptor().getLocalName();
        // A blank geometry property name falls back to the name used in the literal below.
        if (name == null || name.trim().length() <= 0)
        {
            name = "the_geom";
        }
        BinarySpatialOperator f = ff.intersects(ff.property(name),
            ff.literal(envPolygon));
        return (mapLayer.getFeatureSource().getFeatures(f));
    } // getIntersection

    /**
     * Turns a pixel distance into map units by transforming screen (0,0) and (delta,delta) and
     * taking the difference. With 1 pixel = 0.5 map units and a flipped y axis, delta 1 gives
     * deltax 0.5 and deltay -0.5, so the box around (10,20) spans 9.5..10.5 by 19.5..20.5.
     */
    private Envelope createEnvelopeAroundPoint(Coordinate coord, int delta)
    {
        // Compute map delta distance for a radius
        Point2D pt0 = mapController.getCoordTransformer().screenToMap_Point(new Point(0, 0));
        Point2D pt1 = mapController.getCoordTransformer().screenToMap_Point(new Point(delta, delta));
        double deltax = pt1.getX() - pt0.getX();
        double deltay = pt1.getY() - pt0.getY();
        //
        Coordinate ll = new Coordinate(coord.x - deltax, coord.y - deltay);
        Coordinate ur = new Coordinate(coord.x + deltax, coord.y + deltay);
        return (new Envelope(ll, ur));
    } // createEnvelopeAroundPoint

    /**
     * Map distance of delta pixels as a single tolerance: the smaller of the absolute x and y
     * spans, so a flipped axis gives no negative value. With 1 pixel = 0.5 units in x and 0.4 in
     * y, delta 5 gives dx 2.5, dy 2.0, result 2.0.
     */
    private double computeDelta(int delta)
    {
        // Compute map delta distance for a radius
        Point2D pt0 = mapController.getCoordTransformer().screenToMap_Point(0.0, 0.0);
        Point2D pt1 = mapController.getCoordTransformer().screenToMap_Point(delta, delta);
        double dx = Math.abs(pt1.getX() - pt0.getX());
        double dy = Math.abs(pt1.getY() - pt0.getY());
        double r = (dx > dy) ? dy : dx;
        return (r);
    } // computeDelta
    
    /**
     * Appends a feature to the capture only once; a null or empty id or a null or empty geometry
     * is ignored without error.
     */
    private void addFidAndGeometryToCapture(String fid, Geometry geom)
    {
        if (fid == null || fid.length() <= 0 || geom == null || geom.isEmpty())
        {
            return;
        }
        // Creates both vectors together so they stay parallel when this is called before an init
        // has set them.
        if (vecCapturedFid == null)
        {
            vecCapturedFid = new Vector<String>();
            vecCapturedFid.addElement(fid);
            vecCapturedGeometry = new Vector<Geometry>();
            vecCapturedGeometry.addElement(geom);
            return;
        }
        // Search fid in vector
        for (String cfid : vecCapturedFid)
        {
            if (cfid.equalsIgnoreCase(fid))
            {
                return;
            }
        }
        vecCapturedFid.addElement(fid);
        vecCapturedGeometry.addElement(geom);
    } // addFidAndGeometryToCapture
    
    /**
     * Returns the captured vertex for (x,y), making a new one only when no entry's
     * isInitialPosEqualTo accepts the point; this is how a coordinate shared by several features
     * or parts ends up as one entry whose owners and neighbours keep growing.
     */
    private FeatureVertex addVertexToCapture(double x, double y)
    {
        if (vecCapturedVertex == null)
        {
            vecCapturedVertex = new Vector<FeatureVertex>();
        }
        // Search feature vertex in vector
        if (vecCapturedVertex.size() > 0)
        {
            for (FeatureVertex cvi : vecCapturedVertex)
            {
                if (cvi.isInitialPosEqualTo(x, y))
                {
                    return (cvi);
                }
            }
        }
        FeatureVertex vi = new FeatureVertex(x, y);
        vecCapturedVertex.addElement(vi);
        return (vi);
    } // addVertexToCapture
    
    /**
     * Returns the coordinates next to the first exact match of fvCoord in lst, or null if none
     * matches. On a closed ring the first and last points are the same coordinate, so the first
     * match is always index 0. Its neighbours are coords[length-2] and coords[1], as
     * coords[length-1] is the vertex itself.
     */
    private Vector<Coordinate> getNeighboursFromLineString(LineString lst, Coordinate fvCoord)
    {
        // Get vertex neighbours
        Coordinate[] coords = lst.getCoordinates();
        for (int i = 0; i < coords.length; i++)
        {
            // Exact comparison with no tolerance: a coordinate off by any amount is not a match.
            if (coords[i].x == fvCoord.x && coords[i].y == fvCoord.y)
            {
                // Get its neighbours
                Vector<Coordinate> vecNeighbours = new Vector<Coordinate>();
                if (lst.isClosed())
                { // Polygon-ring, or linestring is closed
                    if (i == 0)
                    {
                        vecNeighbours.addElement(coords[coords.length - 2]);
                        vecNeighbours.addElement(coords[i + 1]);
                    }
                    else if (i == coords.length - 1)
                    {
                        vecNeighbours.addElement(coords[i - 1]);
                        vecNeighbours.addElement(coords[0]);
                    }
                    else
                    {
                        vecNeighbours.addElement(coords[i - 1]);
                        vecNeighbours.addElement(coords[i + 1]);
                    }
                }
                else
                { // Open linestring
                    // On an open line an end point has one neighbour: for coordinates A,B,C a
                    // match at A yields [B], at B yields [A,C], at C yields [B].
                    if (i > 0)
                    {
                        vecNeighbours.addElement(coords[i - 1]);
                    }
                    if (i < coords.length - 1)
                    {
                        vecNeighbours.addElement(coords[i + 1]);
                    }
                }
                return (vecNeighbours);
            } // if
        } // for i
        return(null);
    } // getNeighboursFromLineString
    
    /**
     * Collects the neighbours of fvCoord from the exterior ring and every interior ring, in that
     * order; returns null rather than an empty vector when no ring holds the coordinate.
     */
    private Vector<Coordinate> getNeighboursFromPolygon(Polygon pl, Coordinate fvCoord)
    {
        Vector<Coordinate> vecNeighbours = new Vector<Coordinate>();
        // Get neighbours vertex from exterior ring
        LineString lst = pl.getExteriorRing();
        Vector<Coordinate> tmpCoords = getNeighboursFromLineString(lst, fvCoord);
        if (tmpCoords != null)
        {
            vecNeighbours.addAll(tmpCoords);
        }
        // Get neighbours vertex from interior rings
        int sz = pl.getNumInteriorRing();
        for (int i = 0; i < sz; i++)
        {
            lst = pl.getInteriorRingN(i);
            tmpCoords = getNeighboursFromLineString(lst, fvCoord);
            if (tmpCoords != null)
            {
                vecNeighbours.addAll(tmpCoords);
            }
        } // for i
        if (vecNeighbours.size() <= 0)
        {
            return(null);
        }
        return(vecNeighbours);
    } // getNeighboursFromPolygon
    
    /**
     * Links fv to other features of the current layer that contain exactly the same coordinate,
     * adding their adjacent coordinates as neighbours and their ids as owners, so a later move of
     * fv edits those features too and the preview shows their edges. Errors are printed and
     * dropped, leaving fv with whatever links were added before the failure.
     */
    private void addLinkedNeighboursToVertex(FeatureVertex fv, String curFeatureId)
    {
        FeatureIterator fitr = null;
        try
        {
            // Searches from the vertex's initial position, the place the coordinate has in
            // storage.
            Coordinate coord = new Coordinate(fv.getX0(), fv.getY0());
            // A one-pixel box only narrows the query; the exact match in the neighbour helpers
            // decides whether a feature is linked.
            Envelope env = createEnvelopeAroundPoint(coord, 1);
            FeatureCollection features = getIntersection(env, this.layerId);
            // The branch is chosen by the schema's geometry binding, not by each feature's
            // geometry, so a layer bound to plain Geometry or to a point type matches no branch
            // and gains no links.
            Class geomType = features.getSchema().getGeometryDescriptor().getType().getBinding();
            fitr = features.features();
            while (fitr.hasNext())
            {
                SimpleFeature sf = (SimpleFeature)fitr.next();
                // Skip the feature that owns the vertex
                String fid = sf.getID();
                // The feature being captured already gave its neighbours in
                // getVertexesFromLineString; ids are compared ignoring case.
                if (fid.equalsIgnoreCase(curFeatureId))
                {
                    continue;
                }
                if (LineString.class.isAssignableFrom(geomType))
                { // LineString
                    LineString lst = (LineString)sf.getDefaultGeometry();
                    Vector<Coordinate> vecNeighbours = getNeighboursFromLineString(lst, coord);
                    if (vecNeighbours != null)
                    {
                        for (Coordinate ncoord : vecNeighbours)
                        {
                            fv.addLinkedNeighbour(ncoord);
                        }
                        // Registering the owner makes getUpdatedFeatureGeometry fetch and edit
                        // this feature when the vertex is written.
                        fv.addFidOfOwner(fid);
                    }
                } // LineString
                else if (MultiLineString.class.isAssignableFrom(geomType))
                { // MultiLineString
                    MultiLineString mlst = (MultiLineString)sf.getDefaultGeometry();
                    // The owner is added once per feature even when several parts share the
                    // vertex.
                    boolean addOwner = false;
                    int sz = mlst.getNumGeometries();
                    for (int i = 0; i < sz; i++)
                    {
                        LineString lst = (LineString)mlst.getGeometryN(i);
                        Vector<Coordinate> vecNeighbours = getNeighboursFromLineString(lst, coord);
                        if (vecNeighbours != null)
                        {
                            for (Coordinate ncoord : vecNeighbours)
                            {
                                fv.addLinkedNeighbour(ncoord);
                            }
                            addOwner = true;
                        }
                    } // for i
                    if (addOwner)
                    {
                        fv.addFidOfOwner(fid);
                    }
                } // MultiLineString
                else if (Polygon.class.isAssignableFrom(geomType))
                { // Polygon
                    Polygon pl = (Polygon)sf.getDefaultGeometry();
                    Vector<Coordinate> vecNeighbours = getNeighboursFromPolygon(pl, coord);
                    if (vecNeighbours != null)
                    {
                        for (Coordinate ncoord : vecNeighbours)
                        {
                            fv.addLinkedNeighbour(ncoord);
                        }
                        fv.addFidOfOwner(fid);
                    }
                } // Polygon
                else if (MultiPolygon.class.isAssignableFrom(geomType))
                { // MultiPolygon
                    MultiPolygon mpl = (MultiPolygon)sf.getDefaultGeometry();
                    boolean addOwner = false;
                    int sz = mpl.getNumGeometries();
                    for (int i = 0; i < sz; i++)
                    {
                        Polygon pl = (Polygon)mpl.getGeometryN(i);
                        Vector<Coordinate> vecNeighbours = getNeighboursFromPolygon(pl, coord);
                        if (vecNeighbours != null)
                        {
                            for (Coordinate ncoord : vecNeighbours)
                            {
                                fv.addLinkedNeighbour(ncoord);
                            }
                            addOwner = true;
                        }
                    } // for i
                    if (addOwner)
                    {
                        fv.addFidOfOwner(fid);
                    }
                } // MultiPolygon
            } // while
        }
        catch (Exception ex)
        {
            System.err.println("FeatureCapture.getVertexNeighbours - " + ex.toString());
        }
        finally
        {
            if (fitr != null)
            {
                // Closed in finally so the feature iterator is released even when the query or a
                // cast throws.
                fitr.close();
            }
        }
    } // addLinkedNeighboursToVertex

    /**
     * Adds every coordinate of lst as a captured vertex owned by fid, linking each to the
     * coordinates before and after it. On a closed ring the last coordinate repeats the first, so
     * if isInitialPosEqualTo matches them both visits reach the same entry, which then links to
     * coords[1] and coords[length-2].
     */
    private void getVertexesFromLineString(LineString lst, String fid, Class geomType, boolean nearestFeatures)
    {
        Coordinate[] coords = lst.getCoordinates();
        for (int i = 0; i < coords.length; i++)
        {
            Coordinate coord = coords[i];
            // Add vertex to capture
            FeatureVertex vi = addVertexToCapture(coord.x, coord.y);
            vi.addFidOfOwner(fid);
            vi.setGeomType(geomType);
            if (i > 0)
            {
                // For A,B,C vertex B gets A and C as neighbours; A gets only B, C only A.
                vi.addLinkedNeighbour(coords[i - 1]);
            }
            if (i < coords.length - 1)
            {
                vi.addLinkedNeighbour(coords[i + 1]);
            }
            // Add neighbours of vertex if needed
            if (nearestFeatures)
            {
                addLinkedNeighboursToVertex(vi, fid);
            }
        } // for i
    } // getVertexesFromLineString

    /**
     * Only the exterior ring asks for links to other features; holes are captured with their own
     * neighbours only.
     */
    private void getVertexesFromPolygon(Polygon pl, String id, Class geomType)
    {
        // Get vertexes from exterior ring
        LineString exring = pl.getExteriorRing();
        getVertexesFromLineString(exring, id, geomType, true);
        // Get vertexes from interior rings
        int sz = pl.getNumInteriorRing();
        for (int i = 0; i < sz; i++)
        {
            LineString inring = pl.getInteriorRingN(i);
            getVertexesFromLineString(inring, id, geomType, false);
        } // for i
    } // getVertexesFromPolygon

    /**
     * Geometry mode: stores the id and geometry of every feature in the collection and leaves
     * vecCapturedVertex null. On an error both remaining vectors become null, which makes
     * moveFeaturesInStorage and isPointOnGeomBoundary return early.
     */
    private void initGeometryCapture(FeatureCollection features)
    {
        FeatureIterator fitr = null;
        this.vecCapturedFid = new Vector<String>();
        this.vecCapturedVertex = null;
        this.vecCapturedGeometry = new Vector<Geometry>();
        try
        {
            fitr = features.features();
            while (fitr.hasNext())
            {
                SimpleFeature sf = (SimpleFeature)fitr.next();
                // Remember fid and geometry
                addFidAndGeometryToCapture(sf.getID(), (Geometry)sf.getDefaultGeometry());
            } // while
        }
        catch (Exception ex)
        {
            System.err.println("FeatureCapture.initGeometryCapture - " + ex.toString());
            this.vecCapturedFid = null;
            this.vecCapturedGeometry = null;
        }
        finally
        {
            if (fitr != null)
            {
                fitr.close();
            }
        }
    } // initGeometryCapture
    
    /**
     * Vertex mode: rebuilds all three vectors from the collection, adding each feature's vertices
     * by geometry type and then its id and geometry. On an error the vertex and id vectors become
     * null while the geometry vector keeps what was added.
     */
    private void initVertexCapture(FeatureCollection features)
    {
        FeatureIterator fitr = null;
        this.vecCapturedFid = new Vector<String>();
        this.vecCapturedVertex = new Vector<FeatureVertex>();
        this.vecCapturedGeometry = new Vector<Geometry>();
        try
        {
            fitr = features.features();
            // Read once from the schema; every feature follows the same branch, and the Point test
            // comes before MultiPoint, LineString and the rest.
            Class geomType = features.getSchema().getGeometryDescriptor().getType().getBinding();
            while (fitr.hasNext())
            {
                SimpleFeature sf = (SimpleFeature)fitr.next();
                if (com.vividsolutions.jts.geom.Point.class.isAssignableFrom(geomType))
                { // Point
                    com.vividsolutions.jts.geom.Point pt = (com.vividsolutions.jts.geom.Point)sf.getDefaultGeometry();
                    // Add vertex to capture
                    FeatureVertex vi = addVertexToCapture(pt.getX(), pt.getY());
                    vi.addFidOfOwner(sf.getID());
                    vi.setGeomType(geomType);
                    // Remember fid
                    addFidAndGeometryToCapture(sf.getID(), (Geometry) sf.getDefaultGeometry());
                } // Point
                else if (MultiPoint.class.isAssignableFrom(geomType))
                { // MultiPoint
                    // Points of a multipoint get owners but no neighbours, so their move preview
                    // draws no lines.
                    MultiPoint mpt = (MultiPoint)sf.getDefaultGeometry();
                    Coordinate[] coords = mpt.getCoordinates();
                    for (Coordinate coord : coords)
                    {
                        // Add vertex to capture
                        FeatureVertex vi = addVertexToCapture(coord.x, coord.y);
                        vi.addFidOfOwner(sf.getID());
                        vi.setGeomType(geomType);
                    } // for coord
                    // Remember fid
                    addFidAndGeometryToCapture(sf.getID(), (Geometry) sf.getDefaultGeometry());
                } // MultiPoint
                else if (LineString.class.isAssignableFrom(geomType))
                { // LineString
                    LineString lst = (LineString)sf.getDefaultGeometry();
                    getVertexesFromLineString(lst, sf.getID(), geomType, true);
                    // Remember fid and geometry
                    addFidAndGeometryToCapture(sf.getID(), (Geometry) sf.getDefaultGeometry());
                } // LineString
                else if (MultiLineString.class.isAssignableFrom(geomType))
                { // MultiLineString
                    MultiLineString mlst = (MultiLineString)sf.getDefaultGeometry();
                    int sz = mlst.getNumGeometries();
                    for (int i = 0; i < sz; i++)
                    {
                        LineString lst = (LineString)mlst.getGeometryN(i);
                        getVertexesFromLineString(lst, sf.getID(), geomType, true);
                    } // for i
                    // Remember fid and geometry
                    addFidAndGeometryToCapture(sf.getID(), (Geometry) sf.getDefaultGeometry());
                } // MultiLineString
                else if (Polygon.class.isAssignableFrom(geomType))
                { // Polygon
                    // Polygon vertices link to other features only through the exterior ring; see
                    // getVertexesFromPolygon.
                    Polygon pl = (Polygon)sf.getDefaultGeometry();
                    getVertexesFromPolygon(pl, sf.getID(), geomType);
                    // Remember fid and geometry
                    addFidAndGeometryToCapture(sf.getID(), (Geometry) sf.getDefaultGeometry());
                } // Polygon
                else if (MultiPolygon.class.isAssignableFrom(geomType))
                { // MultiPolygon
                    MultiPolygon mpl = (MultiPolygon)sf.getDefaultGeometry();
                    int sz = mpl.getNumGeometries();
                    for (int i = 0; i < sz; i++)
                    {
                        Polygon pl = (Polygon)mpl.getGeometryN(i);
                        getVertexesFromPolygon(pl, sf.getID(), geomType);
                    } // for i
                    // Remember fid and geometry
                    addFidAndGeometryToCapture(sf.getID(), (Geometry) sf.getDefaultGeometry());
                } // MultiPolygon
            } // while
        }
        catch (Exception ex)
        {
            System.err.println("FeatureCapture.initCapture - " + ex.toString());
            this.vecCapturedVertex = null;
            this.vecCapturedFid = null;
        }
        finally
        {
            if (fitr != null)
            {
                fitr.close();
            }
        }
    } // initVertexCapture
    
    /**
     * Applies the move of fv to every feature listed as its owner. The result maps each fid to its
     * edited geometry, or is null when no owner was found.
     */
    private HashMap<String, Geometry> getUpdatedFeatureGeometry(MapLayer mapLayer, FeatureVertex fv) throws Exception
    {
        // Fetches only the owner features recorded on fv, which may include features linked from
        // outside the captured set.
        Filter filter = GisUtils.createIdsFilter(fv.getFidOfOwner());
        FeatureCollection features = mapLayer.getFeatureSource().getFeatures(filter);
        Class geomType = features.getSchema().getGeometryDescriptor().getType().getBinding();
        HashMap<String, Geometry> map = new HashMap<String, Geometry>();
        FeatureIterator fitr = features.features();
        // Only the iterator is guarded here; exceptions go to the caller, which prints them and
        // returns false.
        try
        {
            while (fitr.hasNext())
            {
                SimpleFeature sf = (SimpleFeature)fitr.next();
                // The map key is the feature id, the form the layer edit and the undo edit
                // receive.
                String fid = sf.getIdentifier().getID();
                // Geometry type is determined by geometry descriptor.
                if (com.vividsolutions.jts.geom.Point.class.isAssignableFrom(geomType))
                { // Point
                    com.vividsolutions.jts.geom.Point pt = (com.vividsolutions.jts.geom.Point)sf.getDefaultGeometry();
                    map.put(fid, geometryEditor.editPointVertex(pt, fv));
                } // Point
                else if (MultiPoint.class.isAssignableFrom(geomType))
                { // MultiPoint
                    MultiPoint mpt = (MultiPoint)sf.getDefaultGeometry();
                    map.put(fid, geometryEditor.editMultiPointVertex(mpt, fv));
                } // MultiPoint
                else if (LineString.class.isAssignableFrom(geomType))
                { // LineString
                    LineString lst = (LineString)sf.getDefaultGeometry();
                    map.put(fid, geometryEditor.editLineStringVertex(lst, fv));
                } // LineString
                else if (MultiLineString.class.isAssignableFrom(geomType))
                { // MultiLineString
                    MultiLineString mlst = (MultiLineString)sf.getDefaultGeometry();
                    map.put(fid, geometryEditor.editMultiLineStringVertex(mlst, fv));
                } // MultiLineString
                else if (Polygon.class.isAssignableFrom(geomType))
                { // Polygon
                    Polygon pl = (Polygon)sf.getDefaultGeometry();
                    map.put(fid, geometryEditor.editPolygonVertex(pl, fv));
                } // Polygon
                else if (MultiPolygon.class.isAssignableFrom(geomType))
                { // MultiPolygon
                    MultiPolygon mpl = (MultiPolygon)sf.getDefaultGeometry();
                    map.put(fid, geometryEditor.editMultiPolygonVertex(mpl, fv));
                } // MultiPolygon
            } // while
        }
        finally
        {
            fitr.close();
        }
        if (map.size() <= 0)
        {
            return(null);
        }
        return(map);
    } // getUpdatedFeatureGeometry

    /**
     * Inserts a vertex at map point ptx into each feature of the current layer that lies within
     * one pixel of it, not only the captured ones, and returns the edited geometries by id.
     * Returns null on a point layer, when nothing changed, or on any error.
     */
    private HashMap<String, Geometry> getUpdatedFeatureGeometry(Point2D ptx) throws Exception
    {
        FeatureIterator fitr = null;
        try
        {
            // Tolerance for the insertion: the map length of one screen pixel, as computeDelta
            // computes it.
            double r = computeDelta(1);
            Envelope env = createEnvelopeAroundPoint(new Coordinate(ptx.getX(), ptx.getY()), 1);
            FeatureCollection features = getIntersection(env, this.layerId);
            Class geomType = features.getSchema().getGeometryDescriptor().getType().getBinding();
            HashMap<String, Geometry> map = new HashMap<String, Geometry>();
            fitr = features.features();
            while (fitr.hasNext())
            {
                SimpleFeature sf = (SimpleFeature)fitr.next();
                String fid = sf.getIdentifier().getID();
                if (com.vividsolutions.jts.geom.Point.class.isAssignableFrom(geomType))
                { // Point
                    // Point layers cannot take an inserted vertex; the whole result is null even
                    // if other features were already handled.
                    return (null);
                } // Point
                else if (MultiPoint.class.isAssignableFrom(geomType))
                { // MultiPoint
                    return (null);
                } // MultiPoint
                else if (LineString.class.isAssignableFrom(geomType))
                { // LineString
                    LineString lst = (LineString)sf.getDefaultGeometry();
                    Geometry geom = geometryEditor.addVertexToLineString(lst, ptx, r);
                    // For lines only a non-null editor result is stored; for the other types the
                    // result is stored as returned.
                    if (geom != null)
                    {
                        map.put(fid, geom);
                    }
                } // LineString
                else if (MultiLineString.class.isAssignableFrom(geomType))
                { // MultiLineString
                    MultiLineString mlst = (MultiLineString)sf.getDefaultGeometry();
                    map.put(fid, geometryEditor.addVertexToMultiLineString(mlst, ptx, r));
                } // MultiLineString
                else if (Polygon.class.isAssignableFrom(geomType))
                { // Polygon
                    Polygon pl = (Polygon)sf.getDefaultGeometry();
                    map.put(fid, geometryEditor.addVertexToPolygon(pl, ptx, r));
                } // Polygon
                else if (MultiPolygon.class.isAssignableFrom(geomType))
                { // MultiPolygon
                    MultiPolygon mpl = (MultiPolygon)sf.getDefaultGeometry();
                    map.put(fid, geometryEditor.addVertexToMultiPolygon(mpl, ptx, r));
                } // MultiPolygon
            } // while
            if (map.size() <= 0)
            {
                return(null);
            }
            return(map);
        }
        catch (Exception ex)
        {
            System.err.println("FeaturesCapture.getUpdatedFeatureGeometry - " + ex.toString());
            return(null);
        }
        finally
        {
            if (fitr != null)
            {
                fitr.close();
            }
        }
    } // getUpdatedFeatureGeometry

    public String getLayerId()
    {
        return layerId;
    } // getLayerId
    
    public boolean isCaptureVertex()
    {
        return this.captureVertex;
    } // isCaptureVertex
    
    /**
     * Returns the live vector, not a copy; a caller that changes it changes the capture and the
     * ids used by the next re-init.
     */
    public Vector<String> getVecCapturedFid()
    {
        return(this.vecCapturedFid);
    } // getVecCapturedFid

    /**
     * Captures the features of layer lid that intersect the envelope. The layer id is set and the
     * insertion marker forgotten before the query, so after a failed query the old capture vectors
     * remain under the new layer id; errors are only printed.
     */
    public void init(Envelope envelope, String lid)
    {
        try
        {
            this.layerId = lid;
            this.newVertexPos = null;
            FeatureCollection features = getIntersection(envelope, lid);
            if (this.captureVertex)
            {
                initVertexCapture(features);
            }
            else
            {
                initGeometryCapture(features);
            }
        }
        catch (Exception ex)
        {
            System.err.println("FeaturesCapture.init - " + ex.toString());
        }
    } // init
    
    /**
     * Captures the listed features of layer lid by id, used by the write methods to re-read the
     * same features after an edit. An unknown lid ends in an exception that is printed, leaving
     * the old vectors in place.
     */
    public void init(Vector<String> fids, String lid)
    {
        try
        {
            this.layerId = lid;
            this.newVertexPos = null;
            Filter filter = GisUtils.createIdsFilter(fids);
            MapLayer mapLayer = mapController.getMapData().getMapLayerByID(lid);
            FeatureCollection features = mapLayer.getFeatureSource().getFeatures(filter);
            if (this.captureVertex)
            {
                initVertexCapture(features);
            }
            else
            {
                initGeometryCapture(features);
            }
        }
        catch (Exception ex)
        {
            System.err.println("FeaturesCapture.init - " + ex.toString());
        }
    } // init

    /**
     * Null in geometry mode or for an index outside 0..size-1.
     */
    public FeatureVertex getFeatureVertex(int index)
    {
        if (this.vecCapturedVertex == null)
        {
            return(null);
        }
        if (index >= 0 && index < this.vecCapturedVertex.size())
        {
            return(this.vecCapturedVertex.get(index));
        }
        return(null);
    } // getFeatureVertex

    /**
     * Returns the index of the first captured vertex within radius pixels of map point ptx, in
     * capture order, or -1 for a null point, no vertices or no hit. The index feeds
     * getFeatureVertex, renderVertexMove and writeUpdatedFeaturesToStorage(int).
     */
    public int findVertexByCoordinate(Point2D ptx)
    {
        if (ptx == null)
        {
            return(-1);
        }
        if (this.vecCapturedVertex != null && this.vecCapturedVertex.size() > 0)
        {
            double r = computeDelta(radius);
            for (int i = 0; i < this.vecCapturedVertex.size(); i++)
            {
                FeatureVertex fv = this.vecCapturedVertex.get(i);
                if (fv.isCoordNearlyVertex(ptx.getX(), ptx.getY(), r))
                {
                    return (i);
                }
            } // for i
            return (-1);
        } // if
        return (-1);
    } // findVertexByCoordinate

    /**
     * Draws a red circle with yellow fill at the stored position of each captured vertex, offset
     * by indent pixels. A vertex at screen (100,50) with indent 0 and radius 5 gets a circle in
     * the box from (95,45) of size 10 and a fill of size 8 starting at (96,46).
     */
    public void renderVertexCapture(Graphics g, int indent)
    {
        if (this.vecCapturedVertex == null)
        {
            return;
        }
        for (int i = 0; i < this.vecCapturedVertex.size(); i++)
        {
            FeatureVertex vi = this.vecCapturedVertex.get(i);
            Point pt = mapController.getCoordTransformer().
                       mapToScreen_Point(new Point2D.Double(vi.getX0(), vi.getY0()));
            int startx = pt.x + indent - this.radius;
            int starty = pt.y + indent - this.radius;
            // Draw oval
            g.setColor(Color.RED);
            g.drawOval(startx, starty, this.radius * 2, this.radius * 2);
            // Color the drawn oval
            g.setColor(Color.YELLOW);
            g.fillOval(startx + 1, starty + 1, this.radius * 2 - 2, this.radius * 2 - 2);
        } // for i
    } // renderVertexCapture

    /**
     * Draws the rubber band for dragging a vertex: circles at the vertex and its neighbours, plus
     * lines from the vertex to each neighbour. Under XOR, drawing the same shapes twice restores
     * the pixels, so the first block repeats the shapes at the last stored position X1/Y1 and the
     * second draws them at ptx. A null ptx draws only the first block.
     */
    public void renderVertexMove(Graphics g, int indent, int vertexIndex, Point2D ptx)
    {
        if (this.vecCapturedVertex == null)
        {
            return;
        }
        if (vertexIndex < 0 || vertexIndex >= this.vecCapturedVertex.size())
        {
            return;
        }
        FeatureVertex fv = this.vecCapturedVertex.get(vertexIndex);
        //
        if (Double.isNaN(fv.getX1()) || Double.isNaN(fv.getY1()))
        {
            fv.setXY1(fv.getX0(), fv.getY0());
        }
        //
        Graphics2D g2d = (Graphics2D)g;
        // XOR mode is what lets the next call remove this frame by drawing it again; it changes
        // the passed graphics for later drawing too.
        g2d.setXORMode(Color.ORANGE);
        g2d.setStroke(new BasicStroke((float)4.0));
        // Rendering source vertex
        Point startpt = mapController.getCoordTransformer().mapToScreen_Point(fv.getX1(), fv.getY1());
        g2d.drawOval(startpt.x + indent - this.radius, startpt.y + indent - this.radius,
                     this.radius * 2, this.radius * 2);
        Vector<Coordinate> vecLinkedNeighbours = fv.getLinkedNeighbour();
        if (vecLinkedNeighbours != null)
        {
            for (Coordinate coord : vecLinkedNeighbours)
            {
                Point pt = mapController.getCoordTransformer().
                           mapToScreen_Point(new Point2D.Double(coord.x, coord.y));
                g2d.drawLine(startpt.x + indent, startpt.y + indent, pt.x + indent, pt.y + indent);
                g2d.drawOval(pt.x + indent - this.radius, pt.y + indent - this.radius,
                             this.radius * 2, this.radius * 2);
            } // for coord
        } // if
        //
        if (ptx != null)
        {
            // Rendering moved vertex
            fv.setXY1(ptx.getX(), ptx.getY());
            startpt = mapController.getCoordTransformer().mapToScreen_Point(fv.getX1(), fv.getY1());
            g2d.drawOval(startpt.x + indent - this.radius, startpt.y + indent - this.radius,
                         this.radius * 2, this.radius * 2);
            vecLinkedNeighbours = fv.getLinkedNeighbour();
            if (vecLinkedNeighbours != null)
            {
                for (Coordinate coord : vecLinkedNeighbours)
                {
                    Point pt = mapController.getCoordTransformer().
                               mapToScreen_Point(new Point2D.Double(coord.x, coord.y));
                    g2d.drawLine(startpt.x + indent, startpt.y + indent, pt.x + indent, pt.y + indent);
                    g2d.drawOval(pt.x + indent - this.radius, pt.y + indent - this.radius,
                                 this.radius * 2, this.radius * 2);
                } // for coord
            } // if
        } // if
    } // renderVertexMove

    /**
     * Drops the controller as well as the captured data; afterwards any call that reaches
     * mapController ends in a NullPointerException, so a new instance is needed.
     */
    public void clear()
    {
        this.mapController = null;
        this.layerId = null;
        this.newVertexPos = null;
        if (this.vecCapturedFid != null)
        {
            this.vecCapturedFid.removeAllElements();
            this.vecCapturedFid = null;
        }
        if (this.vecCapturedGeometry != null)
        {
            this.vecCapturedGeometry.removeAllElements();
            this.vecCapturedGeometry = null;
        }
        if (this.vecCapturedVertex != null)
        {
            this.vecCapturedVertex.removeAllElements();
            this.vecCapturedVertex = null;
        }
    } // clear

    /**
     * Commits the dragged position of vertex vertexIndex to its owner features, posts an undoable
     * edit and re-reads the captured features. Returns false for a bad index, a vertex never
     * dragged, a drag back to the start, no edited owners, or any exception.
     */
    public boolean writeUpdatedFeaturesToStorage(int vertexIndex)
    {
        if (this.vecCapturedVertex == null)
        {
            return (false);
        }
        if (vertexIndex < 0 || vertexIndex >= this.vecCapturedVertex.size())
        {
            return (false);
        }
        FeatureVertex fv = this.vecCapturedVertex.get(vertexIndex);
        try
        {
            // Check the second vertex location
            if (Double.isNaN(fv.getX1()) || Double.isNaN(fv.getY1()))
            {
                return (false);
            }
            // Check the second vertex is different from the first vertex
            if (fv.getX1() == fv.getX0() && fv.getY1() == fv.getY0())
            {
                return (false);
            }
            MapLayer mapLayer = mapController.getMapData().getMapLayerByID(this.layerId);
            HashMap<String, Geometry> fgeoms = getUpdatedFeatureGeometry(mapLayer, fv);
            if (fgeoms == null || fgeoms.size() <= 0)
            {
                return (false);
            }
            // Create an undoable edit for moved vertex
            MoveVertexEdit uedit = new MoveVertexEdit(mapController.getMapData(), this.layerId, fgeoms);
            // The undo edit is built first and posted only after the layer write returns, so a
            // failed write leaves no undo step.
            LayerEditorUtils.editFeatureGeometry(mapLayer, fgeoms);
            mapController.getMapData().postUndoableEdit(uedit);
            // Re-initiate feature vertex
            init(vecCapturedFid, this.layerId);
            return (true);
        }
        catch (Exception ex)
        {
            System.err.println("FeaturesCapture.writeUpdatedFeaturesToStorage - " + ex.toString());
            return (false);
        }
    } // writeUpdatedFeaturesToStorage

    /**
     * Deletes every captured feature from the current layer and posts an undoable edit; false when
     * nothing is captured or on error. The capture vectors are left as they are afterwards.
     */
    public boolean deleteCapturedFeaturesFromStorage()
    {
        if (vecCapturedFid == null || vecCapturedFid.size() <= 0)
        {
            return (false);
        }
        try
        {
            // Create an undoable edit for deleted features
            DeleteFeatureEdit uedit = new DeleteFeatureEdit(this.mapController, this.layerId, this.vecCapturedFid);
            // Delete features
            MapLayer mapLayer = mapController.getMapData().getMapLayerByID(this.layerId);
            LayerEditorUtils.deleteFeatures(mapLayer, this.vecCapturedFid);
            // Post an undoable edit
            mapController.getMapData().postUndoableEdit(uedit);
            return (true);
        }
        catch (Exception ex)
        {
            System.err.println("FeaturesCapture.deleteCapturedFeaturesFromStorage - " + ex.toString());
            return (false);
        }
    } // deleteCapturedFeaturesFromStorage
    
    /**
     * Converts the captured geometries to screen shapes with the current transform, so the result
     * must be rebuilt after the view changes; null when nothing is captured or no geometry yields
     * a shape.
     */
    public Vector<Shape> getCapturedGeometriesAsShape()
    {
        Vector<Shape> vec;
        Vector<Shape> tmp;
        if (this.vecCapturedGeometry == null || this.vecCapturedGeometry.size() <= 0)
        {
            return (null);
        }
        vec = new Vector<Shape>();
        for (Geometry geom : this.vecCapturedGeometry)
        {
            tmp = GeomUtils.mapGeometryToScreenShape(geom, mapController.getCoordTransformer());
            if (tmp != null)
            {
                vec.addAll(tmp);
            }
        } // for geom
        if (vec.size() <= 0)
        {
            return (null);
        }
        return (vec);
    } // getCapturedGeometriesAsShape
    
    /**
     * Shifts all captured features by dx,dy in the current layer and posts an undoable edit; false
     * when either capture vector is null or on error. An empty id vector passes the check.
     */
    public boolean moveFeaturesInStorage(double dx, double dy)
    {
        if (this.vecCapturedFid == null || this.vecCapturedGeometry == null)
        {
            return (false);
        }
        try
        {
            // Create an undoable edit for moved features
            MoveFeatureEdit uedit = new MoveFeatureEdit(mapController, this.layerId, this.vecCapturedFid, dx, dy);
            // Move features
            MapLayer mapLayer = mapController.getMapData().getMapLayerByID(this.layerId);
            LayerEditorUtils.moveFeatures(mapLayer, this.vecCapturedFid, dx, dy);
            // Post an undoable edit
            mapController.getMapData().postUndoableEdit(uedit);
            return (true);
        }
        catch (Exception ex)
        {
            System.err.println("FeatureCapture.moveFeaturesInStorage - " + ex.toString());
            return (false);
        }
    } // moveFeaturesInStorage
    
    /**
     * Asks the geometry editor, with a one-pixel tolerance, whether ptx lies on the boundary of
     * each captured geometry in capture order, returning the first non-negative answer; -1 when
     * nothing is captured, nothing matches, or on error.
     */
    public int isPointOnGeomBoundary(Point2D ptx)
    {
        if (this.vecCapturedFid == null || this.vecCapturedGeometry == null)
        {
            return (-1);
        }
        try
        {
            Geometry geom;
            double r = computeDelta(1);
            for (int i = 0; i < this.vecCapturedGeometry.size(); i++)
            {
                geom = this.vecCapturedGeometry.get(i);
                int res = geometryEditor.isPointOnGeomBoundary(geom, ptx, r);
                if (res >= 0)
                {
                    return (res);
                }
            }
            return (-1);
        }
        catch (Exception ex)
        {
            System.err.println("FeaturesCapture.isPointOnGeomBoundary - " + ex.toString());
            return (-1);
        }
    } // isPointOnGeomBoundary
    
    /**
     * Moves the insertion marker to screen point pt: the old marker is filled again under XOR to
     * remove it, then a new one is filled at pt. Passing null only removes the old marker. Does
     * nothing in geometry mode.
     */
    public void renderNewVertex(Graphics g, Point pt)
    {
        if (this.vecCapturedVertex == null)
        {
            return;
        }
        Graphics2D g2d = (Graphics2D)g;
        g2d.setXORMode(Color.ORANGE);
        g2d.setStroke(new BasicStroke((float)1.0));
        // Rendering the old vertex if it exists
        if (this.newVertexPos != null)
        {
            g2d.fillOval(this.newVertexPos.x - this.radius, this.newVertexPos.y - this.radius,
                         this.radius * 2, this.radius * 2);
        }
        // Rendering the new vertex
        this.newVertexPos = pt;
        if (pt != null)
        {
            g2d.fillOval(this.newVertexPos.x - this.radius, this.newVertexPos.y - this.radius,
                         this.radius * 2, this.radius * 2);
        }
    } // renderNewVertex

    /**
     * Inserts a vertex at map point ptx into nearby features of the current layer, writes them,
     * posts an undoable edit and re-captures the previous ids; false for a null point, no edited
     * feature, or an error.
     */
    public boolean writeUpdatedFeaturesToStorage(Point2D ptx)
    {
        if (ptx == null)
        {
            return (false);
        }
        try
        {
            HashMap<String, Geometry> fgeoms = getUpdatedFeatureGeometry(ptx);
            if (fgeoms == null || fgeoms.size() <= 0)
            {
                return (false);
            }
            // Create an undoable edit for moved vertex
            MoveVertexEdit uedit = new MoveVertexEdit(mapController.getMapData(), this.layerId, fgeoms);
            MapLayer mapLayer = mapController.getMapData().getMapLayerByID(this.layerId);
            LayerEditorUtils.editFeatureGeometry(mapLayer, fgeoms);
            mapController.getMapData().postUndoableEdit(uedit);
            // Re-initiate feature vertex
            init(this.vecCapturedFid, this.layerId);
            return (true);
        }
        catch (Exception ex)
        {
            System.err.println("FeaturesCapture.writeUpdatedFeaturesToStorage - " + ex.toString());
            return (false);
        }
    } // writeUpdatedFeaturesToStorage

} // FeaturesCapture
