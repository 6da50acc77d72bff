// Stands in for GeoTools' org.geotools.referencing.CRS: static helpers on coordinate reference systems.
package org.geotools.referencing;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import org.geotools.referencing.crs.DefaultEngineeringCRS;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.geotools.referencing.crs.DefaultProjectedCRS;
import org.geotools.referencing.cs.DefaultCartesianCS;
import org.geotools.referencing.cs.DefaultCoordinateSystemAxis;
import org.geotools.referencing.cs.DefaultEllipsoidalCS;
import org.geotools.referencing.datum.DefaultEllipsoid;
import org.opengis.referencing.ReferenceIdentifier;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.cs.CoordinateSystemAxis;
import org.opengis.referencing.datum.Ellipsoid;

public final class CRS {

    private CRS() {
    }

    /** Builds a CRS from OGC WKT (GEOGCS, PROJCS or LOCAL_CS), as found in .prj files. */
    public static CoordinateReferenceSystem parseWKT(String wkt) {
        // Only GEOGCS, PROJCS and LOCAL_CS roots are built and any error is an
        // IllegalArgumentException, unlike GeoTools, which parses further WKT elements such as
        // GEOCCS, VERT_CS and COMPD_CS and throws FactoryException.
        Node root = new Parser(wkt).parse();
        Set<ReferenceIdentifier> ids = new LinkedHashSet<ReferenceIdentifier>();
        Node auth = root.child("AUTHORITY");
        if (auth != null && auth.args.size() >= 2)
            ids.add(new NamedIdentifier(unquote(auth.args.get(0)), unquote(auth.args.get(1))));
        boolean angular = root.keyword.equals("GEOGCS");
        Unit<?> unit = unit(root.child("UNIT"), angular);
        int dim = Math.max(2, root.children("AXIS").size());
        CoordinateSystemAxis[] axes = new CoordinateSystemAxis[dim];
        List<Node> axisNodes = root.children("AXIS");
        for (int i = 0; i < dim; i++) {
            String name = i < axisNodes.size() ? unquote(axisNodes.get(i).args.get(0)) : (i == 0 ? "x" : "y");
            axes[i] = new DefaultCoordinateSystemAxis(name, unit);
        }
        String text = wkt.trim();
        switch (root.keyword) {
        case "GEOGCS":
            return new DefaultGeographicCRS(text, ids, new DefaultEllipsoidalCS(axes));
        case "PROJCS":
            return new DefaultProjectedCRS(text, ids, new DefaultCartesianCS(axes));
        case "LOCAL_CS":
            return new DefaultEngineeringCRS(text, ids, new DefaultCartesianCS(axes));
        default:
            throw new IllegalArgumentException("Unsupported WKT element: " + root.keyword);
        }
    }

    /** The EPSG code of an identifier of crs, or 4326 for WGS84; null when unknown. */
    public static Integer lookupEpsgCode(CoordinateReferenceSystem crs, boolean fullScan) {
        // No EPSG database is consulted: only an identifier in the EPSG code space, or with
        // fullScan a match to WGS84, yields a code, unlike GeoTools, whose full scan compares
        // against the EPSG database and which declares FactoryException.
        if (crs == null)
            return null;
        for (ReferenceIdentifier id : crs.getIdentifiers()) {
            if ("EPSG".equalsIgnoreCase(id.getCodeSpace())) {
                try {
                    return Integer.valueOf(id.getCode().trim());
                } catch (NumberFormatException ex) {
                    // not a plain number; try the comparison below
                }
            }
        }
        if (fullScan && equalsIgnoreMetadata(crs, DefaultGeographicCRS.WGS84))
            return 4326;
        return null;
    }

    /** True when both describe the same system, ignoring names and authority codes. */
    public static boolean equalsIgnoreMetadata(Object o1, Object o2) {
        if (o1 == o2)
            return true;
        if (!(o1 instanceof CoordinateReferenceSystem) || !(o2 instanceof CoordinateReferenceSystem))
            return o1 != null && o1.equals(o2);
        String k1 = new Parser(((CoordinateReferenceSystem) o1).toWKT()).parse().canonical();
        String k2 = new Parser(((CoordinateReferenceSystem) o2).toWKT()).parse().canonical();
        return k1.equals(k2);
    }

    /** The ellipsoid of a geographic or projected CRS; null for a local one. */
    public static Ellipsoid getEllipsoid(CoordinateReferenceSystem crs) {
        if (crs == null)
            return null;
        Node sph = new Parser(crs.toWKT()).parse().find("SPHEROID");
        if (sph == null || sph.args.size() < 3)
            return null;
        return new DefaultEllipsoid(unquote(sph.args.get(0)), number(sph.args.get(1)), number(sph.args.get(2)));
    }

    private static Unit<?> unit(Node node, boolean angular) {
        double f = node == null || node.args.size() < 2 ? (angular ? Math.PI / 180 : 1) : number(node.args.get(1));
        if (angular) {
            if (Math.abs(f - Math.PI / 180) < 1e-12)
                return NonSI.DEGREE_ANGLE;
            return f == 1 ? SI.RADIAN : SI.RADIAN.times(f);
        }
        return f == 1 ? SI.METRE : SI.METRE.times(f);
    }

    private static double number(Object token) {
        try {
            return Double.parseDouble(unquote(token));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Not a number in WKT: " + token);
        }
    }

    private static String unquote(Object token) {
        String s = token.toString();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
            return s.substring(1, s.length() - 1).replace("\"\"", "\"");
        return s;
    }

    // WKT element: KEYWORD[arg, ...]; args are Nodes or raw tokens (quoted strings keep their quotes)
    private static final class Node {
        final String keyword;
        final List<Object> args = new ArrayList<Object>();

        Node(String keyword) {
            this.keyword = keyword;
        }

        Node child(String kw) {
            for (Object a : args)
                if (a instanceof Node && ((Node) a).keyword.equals(kw))
                    return (Node) a;
            return null;
        }

        List<Node> children(String kw) {
            List<Node> list = new ArrayList<Node>();
            for (Object a : args)
                if (a instanceof Node && ((Node) a).keyword.equals(kw))
                    list.add((Node) a);
            return list;
        }

        Node find(String kw) {
            if (keyword.equals(kw))
                return this;
            for (Object a : args) {
                Node n = a instanceof Node ? ((Node) a).find(kw) : null;
                if (n != null)
                    return n;
            }
            return null;
        }

        // The text without names, authorities and axes, numbers rounded to 12 digits.
        String canonical() {
            StringBuilder sb = new StringBuilder(keyword).append('[');
            boolean named = !keyword.equals("PROJECTION") && !keyword.equals("PARAMETER");
            for (int i = 0; i < args.size(); i++) {
                Object a = args.get(i);
                if (a instanceof Node) {
                    String kw = ((Node) a).keyword;
                    // AXIS elements are dropped before comparing, so systems differing only in
                    // axis order or direction compare equal here, unlike GeoTools, which treats
                    // axis direction as significant.
                    if (!kw.equals("AUTHORITY") && !kw.equals("AXIS"))
                        sb.append(((Node) a).canonical()).append(',');
                } else if (!(i == 0 && named)) {
                    String s = unquote(a).toLowerCase();
                    try {
                        s = new BigDecimal(s).round(new MathContext(12)).stripTrailingZeros().toPlainString();
                    } catch (NumberFormatException ex) {
                        // a word, kept as it is
                    }
                    sb.append(s).append(',');
                }
            }
            return sb.append(']').toString();
        }
    }

    private static final class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            if (s == null)
                throw new IllegalArgumentException("No WKT given");
            this.s = s;
        }

        Node parse() {
            Node n = node(word());
            skipSpace();
            if (pos < s.length())
                throw error("Text after the end");
            return n;
        }

        private Node node(String keyword) {
            Node n = new Node(keyword.toUpperCase());
            skipSpace();
            if (pos >= s.length() || (s.charAt(pos) != '[' && s.charAt(pos) != '('))
                throw error("'[' expected");
            pos++;
            while (true) {
                skipSpace();
                if (pos >= s.length())
                    throw error("Unclosed element " + keyword);
                char c = s.charAt(pos);
                if (c == '"') {
                    n.args.add(quoted());
                } else {
                    String w = word();
                    skipSpace();
                    boolean nested = pos < s.length() && (s.charAt(pos) == '[' || s.charAt(pos) == '(');
                    n.args.add(nested ? node(w) : w);
                }
                skipSpace();
                if (pos >= s.length())
                    throw error("Unclosed element " + keyword);
                c = s.charAt(pos++);
                if (c == ']' || c == ')')
                    return n;
                if (c != ',')
                    throw error("',' expected");
            }
        }

        private String quoted() {
            int start = pos++;
            while (true) {
                int q = s.indexOf('"', pos);
                if (q < 0)
                    throw error("Unclosed quote");
                pos = q + 1;
                if (pos < s.length() && s.charAt(pos) == '"')
                    pos++;
                else
                    return s.substring(start, pos);
            }
        }

        private String word() {
            skipSpace();
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "._-+".indexOf(s.charAt(pos)) >= 0))
                pos++;
            if (start == pos)
                throw error("Word expected");
            return s.substring(start, pos);
        }

        private void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
                pos++;
        }

        private IllegalArgumentException error(String msg) {
            return new IllegalArgumentException("Bad WKT at " + pos + ": " + msg);
        }
    }
}
