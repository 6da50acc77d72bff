/*
 * A half-open numeric interval [min, max) used as a legend value: constructors and setters accept
 * only a pair with min below max, and the contains overloads test membership for boxed, primitive
 * or arbitrary values. toString writes "min : max", the form LegElem splits on a colon when
 * reading values back, and toJson writes a small object.
 */
package com.talvalor.gislib2.legend;

import java.io.Serializable;
import java.util.Objects;

public class DoubleRange implements Serializable {
    private Double min;
    private Double max;
    
    public DoubleRange(Double min, Double max) throws IllegalArgumentException {
        // Written as !(min >= max), so equal bounds such as (5, 5) are rejected, while a NaN bound
        // passes because every comparison with NaN is false.
        if (min != null && max != null && !(min >= max)) {
            this.min = min;
            this.max = max;
        } else {
            throw new IllegalArgumentException("Input parameters for the DoubleRange are incorrect!");
        }
    }
    
    public DoubleRange(double min, double max) throws IllegalArgumentException {
        if (!(min >= max)) {
            this.min = new Double(min);
            this.max = new Double(max);
        } else {
            throw new IllegalArgumentException("Input parameters for the DoubleRange are incorrect!");
        }
    }
        
    /**
     * Both bounds are replaced together so the rule is checked on the pair; an invalid pair throws
     * and leaves the old bounds in place.
     */
    public void setMinMax(Double min, Double max) throws IllegalArgumentException {
        if (min != null && max != null && !(min >= max)) {
            this.min = min;
            this.max = max;
        } else {
            throw new IllegalArgumentException("Input parameters for the IntRange are incorrect!");
        }
    }
    
    public void setMinMax(double minD, double maxD) throws IllegalArgumentException {
        if(!(minD >= maxD)) {
           this.min = new Double(minD);
           this.max = new Double(maxD);
        } else {
            throw new IllegalArgumentException("Input parameters for the DoubleRange are incorrect!");
        }
    }
    
    public Double getMin() {
        return min;
    }
    
    public Double getMax() {
        return max;
    }
    
    /**
     * Works on the value's string form, so Integer 3, the String "3" and a Double all test the
     * same way; null, non-numeric text and any other failure give false instead of an exception.
     */
    public boolean contains(Object value) {
        try {
            double dv = Double.parseDouble(value.toString());
            return contains(dv);
        } catch(Exception ex) {
            return false;
        }
    }
    
    /**
     * max is excluded: for 0 : 10, 0 is contained and 10 is not.
     */
    public boolean contains(Double value) {
        if(value == null) {
            return false;
        }
        if(value < min) {
            return false;
        }
        if(value >= max) {
            return false;
        }
        return true;
    }
    
    public boolean contains(double value) {
        if(value < min) {
            return false;
        }
        if(value >= max) {
            return false;
        }
        return true;
    }
    
    /**
     * True only when an endpoint of the other range lies strictly inside (min, max): for 0 : 10,
     * the range 5 : 15 crosses, while 0 : 10 itself and -5 : 20 do not; null gives false.
     */
    public boolean isCrossingRange(DoubleRange range) {
        boolean result = false;
        if(range != null) {
            if( (range.getMin() > min && range.getMin() < max) || 
                (range.getMax() > min && range.getMax() < max)) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Boxed bounds are compared with Objects.equals, matching hashCode, so equal ranges hash
     * alike.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if(obj instanceof DoubleRange) {
            DoubleRange range = (DoubleRange)obj;
            if(Objects.equals(this.min, range.getMin()) && Objects.equals(this.max, range.getMax())) {
                result = true;
            }
        }
        return result;
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(min, max);
    }
    
    /**
     * Bounds are unboxed and passed to the primitive constructor; they already satisfy min < max,
     * so it does not throw.
     */
    public DoubleRange clone() {
        return new DoubleRange(min.doubleValue(),max.doubleValue());
    }
    
    public String toString() {
        return getMin() + " : " + getMax();
    }
    
    public String toJson() {
        return "{\"min\":" + getMin() + ",\"max\":" + getMax() + "}";
    }
    
}
