/*
 * A GeoTools function named "CLF" that evaluates its single argument against a feature and returns
 * the result as a java.awt.Color, with white as the result whenever evaluation throws or the
 * result is not a Color.
 */
package com.talvalor.gislib2.legend;

import java.awt.Color;

import org.geotools.factory.CommonFactoryFinder;
import org.geotools.filter.FunctionExpressionImpl;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.expression.Expression;

public class ColorLookupFunction extends FunctionExpressionImpl {
    
    private FilterFactory2 filterFactory;
    
    /**
     * With no argument added, params.get(0) in evaluate throws IndexOutOfBoundsException, which is
     * caught, so the function returns white.
     */
    public ColorLookupFunction() {
        super("CLF");
        filterFactory = CommonFactoryFinder.getFilterFactory2( null );
        fallback = filterFactory.literal( Color.WHITE );
    }
    
    public ColorLookupFunction(Expression llegRef) {
        super("CLF");
        filterFactory = CommonFactoryFinder.getFilterFactory2( null );
        params.add(llegRef);
        fallback = filterFactory.literal( Color.WHITE );
    }
    
    public int getArgCount() {
        return 1;
    }
        
    @Override
    public Object evaluate(Object feature) {
        Color fillColor = Color.WHITE;
        try {
            Object obj = params.get(0).evaluate(feature);
            // A non-Color result throws ClassCastException here; it is caught below, so the white
            // default is kept.
            fillColor = (Color)obj;            
        } catch(Exception ex) {
            System.err.println("ColorLookupFunction.evaluate - " + ex.toString());                 
        }
        return fillColor;
    }

}
