/*
 * Builds fixed color palettes as new ColorTheme objects, each named with a bracketed number equal
 * to the count of colors it adds, and collects all six into one list. Every call creates new
 * ColorTheme and list instances, so two calls never return the same objects.
 */
package com.talvalor.gislib2.legend;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class ColorThemeFactory {
    
    /**
     * Eight colors, added in a fixed order that the list passed to setColors keeps, ending with
     * the neutral grey (165,165,165).
     */
    public static ColorTheme createDarkTheme() {
        ColorTheme theme = new ColorTheme("DarkTheme [8]", "");
        List <Color> colors = new ArrayList <Color> (8);
        colors.add(new Color(121, 198, 175));
        colors.add(new Color(233, 161, 106));
        colors.add(new Color(174, 171, 210));
        colors.add(new Color(241, 129, 186));
        colors.add(new Color(165, 203, 123));
        colors.add(new Color(240, 206, 106));
        colors.add(new Color(203, 174, 122));
        colors.add(new Color(165, 165, 165));
        theme.setColors(colors);     
        return theme;    
    }
    
    /**
     * Nine very light colors; every channel of every color is at least 202, ending with the
     * near-white grey (247,247,247).
     */
    public static ColorTheme createPastel1Theme() {
        ColorTheme theme = new ColorTheme("Pastel 1 [9]", "");
        List <Color> colors = new ArrayList <Color> (9);
        colors.add(new Color(253,210,207));
        colors.add(new Color(210,225,238));
        colors.add(new Color(225,243,221));
        colors.add(new Color(236,224,239));
        colors.add(new Color(254,233,202));
        colors.add(new Color(255,255,225));
        colors.add(new Color(239,231,216));
        colors.add(new Color(254,233,244));       
        colors.add(new Color(247,247,247));
        theme.setColors(colors);        
        return theme;    
    }
    
    /**
     * Eight light colors; every channel is at least 206, ending with the grey (225,225,225).
     */
    public static ColorTheme createPastel2Theme() {
        ColorTheme theme = new ColorTheme("Pastel 2 [8]", "");
        List <Color> colors = new ArrayList <Color> (8);
        colors.add(new Color(210,238,226));
        colors.add(new Color(254,226,206));
        colors.add(new Color(224,230,241));
        colors.add(new Color(249,224,239));
        colors.add(new Color(240,249,223));
        colors.add(new Color(255,247,207));
        colors.add(new Color(247,238,225));
        colors.add(new Color(225,225,225));
        theme.setColors(colors);        
        return theme;    
    }
    
    public static ColorTheme createSuperChillTheme() {
        ColorTheme theme = new ColorTheme("Super-Chill [7]", "");
        // The capacity of 8 only sizes the backing array; seven colors are added, matching the
        // "[7]" in the name.
        List <Color> colors = new ArrayList <Color> (8);
        colors.add(new Color(106,155,196));
        colors.add(new Color(166,253,255));
        colors.add(new Color(105,186,203));
        colors.add(new Color(214,219,227));
        colors.add(new Color(148,210,255));
        colors.add(new Color(105,209,196));
        colors.add(new Color(167,157,255));       
        theme.setColors(colors);        
        return theme;    
    }
    
    /**
     * Nine colors, the last being the neutral grey (195,195,195).
     */
    public static ColorTheme createSet1Theme() {
        ColorTheme theme = new ColorTheme("Set1 [9]", "");
        List <Color> colors = new ArrayList <Color> (9);
        colors.add(new Color(239,120,121));
        colors.add(new Color(137,179,213));
        colors.add(new Color(150,208,149));
        colors.add(new Color(194,151,201));
        colors.add(new Color(255,180,105));
        colors.add(new Color(255,255,135));
        colors.add(new Color(203,156,129));
        colors.add(new Color(250,181,217));        
        colors.add(new Color(195,195,195));        
        theme.setColors(colors);        
        return theme;    
    }
    
    /**
     * Seven colors mixing greyish greens, blue-greys and one rose (205,105,137).
     */
    public static ColorTheme createEarthTheme() {
        ColorTheme theme = new ColorTheme("Earth [7]", "");
        List <Color> colors = new ArrayList <Color> (7);
        colors.add(new Color(195,195,165));
        colors.add(new Color(124,135,124));
        colors.add(new Color(220,220,240));
        colors.add(new Color(135,135,165));
        colors.add(new Color(233,226,194));
        colors.add(new Color(205,105,137));
        colors.add(new Color(129,117,143));        
        theme.setColors(colors);        
        return theme;    
    }
    
    /**
     * Returns the six themes in a fixed order: Dark, Earth, Pastel 1, Pastel 2, Set1, Super-Chill,
     * so index 1 is always Earth; each call builds them all again.
     */
    public static List <ColorTheme> getAllThemes() {
        ArrayList <ColorTheme> themes = new ArrayList <ColorTheme> (6);
        themes.add(createDarkTheme());
        themes.add(createEarthTheme());
        themes.add(createPastel1Theme());
        themes.add(createPastel2Theme());
        themes.add(createSet1Theme());
        themes.add(createSuperChillTheme());
        return themes;
    }

}
