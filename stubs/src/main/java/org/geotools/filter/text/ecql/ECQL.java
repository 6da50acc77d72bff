// Stands in for GeoTools' org.geotools.filter.text.ecql.ECQL: parses attribute queries into filters.
package org.geotools.filter.text.ecql;

import java.util.ArrayList;
import java.util.List;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.Filter;

/**
 * Understands comparisons (=, <>, <, >, <=, >=) between attributes, numbers and 'quoted strings',
 * joined by AND, OR, NOT and parentheses. A malformed query throws IllegalArgumentException.
 */
public class ECQL {

    private final List<String> tokens;
    private int pos;

    private ECQL(String query) {
        this.tokens = tokenize(query);
    }

    /**
     * GeoTools' ECQL.toFilter throws the checked CQLException on bad input and also parses LIKE,
     * BETWEEN, IN, spatial predicates and arithmetic; this stub rejects all of those as malformed
     * with an unchecked IllegalArgumentException.
     */
    public static Filter toFilter(String query) {
        if (query == null) {
            throw new IllegalArgumentException("ECQL: no query");
        }
        ECQL parser = new ECQL(query);
        Filter filter = parser.parseOr();
        if (parser.pos < parser.tokens.size()) {
            throw new IllegalArgumentException("ECQL: unexpected '" + parser.tokens.get(parser.pos) + "' in: " + query);
        }
        return filter;
    }

    private Filter parseOr() {
        Filter left = parseAnd();
        while (acceptKeyword("OR")) {
            final Filter a = left;
            final Filter b = parseAnd();
            left = f -> a.evaluate(f) || b.evaluate(f);
        }
        return left;
    }

    private Filter parseAnd() {
        Filter left = parseNot();
        while (acceptKeyword("AND")) {
            final Filter a = left;
            final Filter b = parseNot();
            left = f -> a.evaluate(f) && b.evaluate(f);
        }
        return left;
    }

    private Filter parseNot() {
        if (acceptKeyword("NOT")) {
            final Filter inner = parseNot();
            return f -> !inner.evaluate(f);
        }
        if (peek("(")) {
            pos++;
            Filter inner = parseOr();
            expect(")");
            return inner;
        }
        return parseComparison();
    }

    private Filter parseComparison() {
        final Object[] left = parseOperand();
        String op = next();
        if (!op.matches("=|<>|<|>|<=|>=")) {
            throw new IllegalArgumentException("ECQL: comparison operator expected, found '" + op + "'");
        }
        final Object[] right = parseOperand();
        final String operator = op;
        return f -> {
            Integer cmp = compare(value(left, f), value(right, f));
            if (cmp == null) {
                return false;
            }
            switch (operator) {
                case "=": return cmp == 0;
                case "<>": return cmp != 0;
                case "<": return cmp < 0;
                case ">": return cmp > 0;
                case "<=": return cmp <= 0;
                default: return cmp >= 0;
            }
        };
    }

    /** {attribute name, null} or {null, literal value}. */
    private Object[] parseOperand() {
        String t = next();
        if (t.startsWith("'")) {
            return new Object[] {null, t.substring(1, t.length() - 1).replace("''", "'")};
        }
        if (t.startsWith("\"")) {
            return new Object[] {t.substring(1, t.length() - 1), null};
        }
        if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '-' || t.charAt(0) == '+' || t.charAt(0) == '.') {
            try {
                return new Object[] {null, Double.valueOf(t)};
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("ECQL: bad number '" + t + "'");
            }
        }
        if (Character.isJavaIdentifierStart(t.charAt(0)) && !t.matches("(?i)AND|OR|NOT")) {
            return new Object[] {t, null};
        }
        throw new IllegalArgumentException("ECQL: attribute or value expected, found '" + t + "'");
    }

    private static Object value(Object[] operand, Object feature) {
        if (operand[0] == null) {
            return operand[1];
        }
        return ((SimpleFeature) feature).getAttribute((String) operand[0]);
    }

    /** Numbers compare by value, anything else by text; null when a side has no value. */
    private static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Number || b instanceof Number) {
            Double da = toDouble(a);
            Double db = toDouble(b);
            if (da != null && db != null) {
                return Double.compare(da, db);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static Double toDouble(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            return Double.valueOf(o.toString().trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private boolean peek(String token) {
        return pos < tokens.size() && tokens.get(pos).equals(token);
    }

    private boolean acceptKeyword(String keyword) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(keyword)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!peek(token)) {
            throw new IllegalArgumentException("ECQL: '" + token + "' expected");
        }
        pos++;
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("ECQL: unexpected end of query");
        }
        return tokens.get(pos++);
    }

    private static List<String> tokenize(String s) {
        List<String> out = new ArrayList<String>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (c == '\'' || c == '"') {
                // quoted text; a doubled quote stands for one quote character
                i++;
                while (true) {
                    if (i >= s.length()) {
                        throw new IllegalArgumentException("ECQL: unclosed quote in: " + s);
                    }
                    if (s.charAt(i) == c) {
                        if (i + 1 < s.length() && s.charAt(i + 1) == c) {
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    i++;
                }
            } else if (c == '(' || c == ')' || c == '=') {
                i++;
            } else if (c == '<' || c == '>') {
                i++;
                if (i < s.length() && (s.charAt(i) == '=' || (c == '<' && s.charAt(i) == '>'))) {
                    i++;
                }
            } else if (Character.isDigit(c) || c == '.' || ((c == '-' || c == '+') && i + 1 < s.length()
                    && (Character.isDigit(s.charAt(i + 1)) || s.charAt(i + 1) == '.'))) {
                i++;
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '.'
                        || ((s.charAt(i) == '-' || s.charAt(i) == '+') && (s.charAt(i - 1) == 'e' || s.charAt(i - 1) == 'E')))) {
                    i++;
                }
            } else if (Character.isJavaIdentifierStart(c)) {
                while (i < s.length() && (Character.isJavaIdentifierPart(s.charAt(i)) || s.charAt(i) == '.' || s.charAt(i) == ':')) {
                    i++;
                }
            } else {
                throw new IllegalArgumentException("ECQL: unexpected character '" + c + "' in: " + s);
            }
            out.add(s.substring(start, i));
        }
        if (out.isEmpty()) {
            throw new IllegalArgumentException("ECQL: empty query");
        }
        return out;
    }
}
