/*
 * Holds a named, described list of colors; setColors stores the caller's list itself and getColors
 * returns that same list, so edits through either reference show in the theme.
 */
package com.talvalor.gislib2.legend;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Named list of colors that legends take their element colors from.
 */
public class ColorTheme {
    private String name;
    private String description;
    private List <Color> colors = new ArrayList <Color> ();

    public ColorTheme(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public void setColors(List <Color> colors) {
        this.colors = colors;
    }

    public List <Color> getColors() {
        return colors;
    }
}
