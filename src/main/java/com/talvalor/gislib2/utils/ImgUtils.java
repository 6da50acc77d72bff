package com.talvalor.gislib2.utils;

import com.talvalor.gislib2.MapController;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * A collection of image utilities.
 */
public class ImgUtils {

  /**
   * Creates a new color from the one passed with a different
   * alpha channel.
   */
  public static Color createColor(Color color, int alpha) {
    if (color == null) {
      return null;
    }

    int r = color.getRed();
    int g = color.getGreen();
    int b = color.getBlue();
    return new Color(r, g, b, alpha);
  }


  /**
   * Transforms the color passed into a plain text
   * @param color The color to transform.
   */
  public static String colorToStr(Color color){
    if (color == null) {
      return null;
    }

    int r = color.getRed();
    int g = color.getGreen();
    int b = color.getBlue();
    int a = color.getAlpha();

    // Gives "r,g,b,a" with each part in 0..255, the format strToColor reads back.
    return "" + r + "," + g + "," + b + "," + a;
  }

  /**
   * Transforms the specified plain text string into a color.
   * @param str the plain text string to evaluate.
   */
  public static Color strToColor(String str){
    // Null, short or malformed input and out-of-range values all end in the catch and return null.
    try{
      String s[] = str.split(",");

      // Extra fields after the fourth are ignored.
      int r = Integer.parseInt(s[0].trim());
      int g = Integer.parseInt(s[1].trim());
      int b = Integer.parseInt(s[2].trim());
      int a = Integer.parseInt(s[3].trim());

      return  new Color(r, g, b, a);
    }
    catch(Exception ex){
      System.err.println("ImgUtils.strToColor - " + ex.toString());
      return null;
    }
  }

  /**
   * Transforms the font passed into a plain text.
   * @param font The font to transform.
   */
  public static String fontToStr(Font font){
    if (font == null) {
      return null;
    }

    String str = font.getFamily();
    // Gives "family;style;size"; a family containing ';' will not parse back through strToFont.
    str = str + ";" + font.getStyle();
    str = str + ";" + font.getSize();
    
    return str;
  }

  /**
   * Transforms the specified plain text string into a font.
   * @param str the plain text string to evaluate.
   */
  public static Font strToFont(String str){
    try{
      String s[] = str.split(";");

      // Unlike the family, style and size are not trimmed, so spaces around them make parsing fail
      // and return null.
      int style = Integer.parseInt(s[1]);
      int size = Integer.parseInt(s[2]);

      return  new Font(s[0].trim(), style, size);
    }
    catch(Exception ex){
      System.err.println("ImgUtils.strToFont - " + ex.toString());
      return null;
    }
  }

  /**
   * Create a Paint instance from the BufferedImage passed.
   * @param img The image to create the Paint from
   */
  public static Paint createPaint(BufferedImage img){
    // The texture tile is the whole image, anchored at the origin.
    return (img == null) ?
      null : new TexturePaint(img,
      new Rectangle2D.Double(0, 0, img.getWidth(), img.getHeight()));
  }


  /**
   * Create a texture paint for a rapid fill.
   */
  public static Paint createTexturePaint(String imgName, Color selFillColor) {
    // The tile is fixed at 6x6 pixels; a larger source image is clipped to that size.
    final BufferedImage img = new BufferedImage(6, 6, BufferedImage.TYPE_INT_ARGB);
    // Throws if the resource is missing, because createImageIcon then returns null.
    final ImageIcon imgIcon = createImageIcon(imgName);
    // Transparent pixels of the icon show the selection color at alpha 75 out of 255.
    img.getGraphics().drawImage(imgIcon.getImage(), 0, 0,
      createColor(selFillColor, 75), null);
    return createPaint(img);
  }

  /**
   * Returns an ImageIcon, or null if the path was invalid.
   * @param path the path relative to the jar.
   */
  public static ImageIcon createImageIcon(String path) {
    if (path == null) {
      return null;
    }

    // The path is resolved against MapController's class, so a path without a leading slash is
    // relative to its package.
    URL imgURL = MapController.class.getResource(path);
    if (imgURL != null) {
      return new ImageIcon(imgURL);
    }
    else {
      System.err.println("ImgUtils.createImageIcon - Couldn't find file: " + path);
      return null;
    }
  }


  public static ImageIcon convertRawImgToPng(BufferedImage img){
    if(img == null){
      return null;
    }
    
    try{
      ByteArrayOutputStream bstream = new ByteArrayOutputStream(1000);
      ImageIO.write(img, "png", bstream);
      bstream.flush();
      return new ImageIcon(bstream.toByteArray());
    }
    catch(Exception ex){
      System.err.println("ImgUtils.convertRawImgToPng - " + ex.toString());
    }

    return new ImageIcon(img);
  }


  /**
   * Return a buffered image from the image passed.
   * @param image the Image to create a BufferedImage from.
   */
  public static BufferedImage createCompatibleImage(Image image) {
    // determine the transparency of the image; an image that is not a BufferedImage, e.g. one
    // loaded through the toolkit, is taken as translucent
    final int transparency = (image instanceof BufferedImage) ?
      ((BufferedImage)image).getColorModel().getTransparency() : BufferedImage.TRANSLUCENT;

    // reuse the image if it is already an indexed image with bitmask transparency
    if (transparency == BufferedImage.BITMASK && image instanceof BufferedImage) {
      final BufferedImage bufferedImage = (BufferedImage) image;
      if (bufferedImage.getType() == BufferedImage.TYPE_BYTE_INDEXED) {
        return bufferedImage;
      }
    }

    // get the dimensions of the image
    int width = image.getWidth(null);
    int height = image.getHeight(null);

    // create the buffered image    
    BufferedImage newImage = createCompatibleImage(width, height, transparency);

    // copy image to buffered image
    Graphics g = newImage.createGraphics();

    // paint the image onto the buffered image
    g.drawImage(image, 0, 0, null);

    g.dispose();

    return newImage;
  }

  /**
   * Return a buffered image compatible with the default screen configuration.
   */
  public static BufferedImage createCompatibleImage(int width, int height, int transparency) {
    // Uses the default screen so the image matches its pixel layout; this needs a graphics
    // environment.
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();    
    GraphicsDevice gd = ge.getDefaultScreenDevice();
    GraphicsConfiguration gc = gd.getDefaultConfiguration();

    return gc.createCompatibleImage(width, height, transparency);
  }


  public static Stroke createStoke(int lineType[], int lineWidth){
    float lineW = 1.0f;
    float dash[] = null;

    // Widths outside 1..5 (including zero and negatives) fall back to 1, e.g. lineWidth 8 gives a
    // 1-pixel stroke.
    if (lineWidth > 0f && lineWidth <= 5f) {
      lineW =  (lineWidth * 1.0f);
    }

    if (lineType != null && lineType.length > 0) {
      if (lineType.length == 1) {
        if (lineType[0] > 0f) {
          // A single entry gives equal dash and gap, both scaled by the width, e.g. {4} at width 2
          // gives {8, 8}.
          dash = new float[]{lineType[0] * lineW, lineType[0] * lineW};
        }
      }
      else {
        // With two or more entries only the first two are used; a non-positive first entry means a
        // solid line, and a non-positive gap reuses the dash length.
        if (lineType[0] > 0f) {
          if (lineType[1] > 0f) {
            dash = new float[]{lineType[0] * lineW, lineType[1] * lineW};
          }
          else {
            dash = new float[]{lineType[0] * lineW, lineType[0] * lineW};
          }
        }
      }
    }

    // A null dash array yields a solid line; butt caps and miter joins with a miter limit of 10.
    return new BasicStroke(
      lineW, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash, 0f);

  }

}
