/*
 * Builds a legend image for one map layer. The constructor works out each element's text and the
 * image's pixel width and height once. drawLegend() then makes an image of that size, fills the
 * background and draws the title, one swatch row per legend element and a final default row. Sizes
 * assume 8 pixels per character rather than measuring the font. A disabled renderer draws
 * everything in grays.
 */
package com.talvalor.gislib2.legend;

import com.talvalor.gislib2.utils.GisUtils;
import com.talvalor.gislib2.utils.ImgUtils;
import com.talvalor.gislib2.utils.Utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * Draw map legend into the image.
 */
public class MapLegendRenderer {

	/**
	 * Drawn when no legend is given; its 21 characters also size that image (21 * 8 + 10 = 178 px
	 * wide).
	 */
	private static final String NO_LEGEND = "<No legend available>";

	/**
	 * Chooses the swatch shape; a type matched by no drawing case still gets row height reserved
	 * but draws no rows.
	 */
	private int layerType = -1;
	private MapLayerLegend legend = null;
	private boolean enabled = true;

	/**
	 * Fully transparent by default, so unpainted areas of the image stay see-through.
	 */
	private Color bgColor = new Color(255, 255, 255, 0);
	private String legendTitle = null;
	/**
	 * Entries follow non-null elements in order; drawLegend reads them with its own counter, so
	 * both loops must skip the same nulls.
	 */
	private String []legendText = null;

	/**
	 * titleWidth and legendWidth hold character counts until the end of initComponents turns them
	 * into pixels; legendWidth starts at an 8-character minimum.
	 */
	private int height = 0;
	private int titleWidth = 0;
	private int legendWidth = 8;

	private int alpha = 0;

	public MapLegendRenderer(int layerType, MapLayerLegend legend, boolean enabled) {
		this.layerType = layerType;
		this.legend = legend;
		this.enabled = enabled;
		initComponents();
	}

	private void initComponents() {
		if (legend != null) {
			Vector<LegElem> legendElements = legend.getVecElems();
			this.alpha = legend.getAlpha();
			
			// 5 px top margin, then 25 px per row. A title plus 3 elements gives 5 + 25 + 3 * 25 +
			// 25 for the default row = 130.
			height = 5;
			if (legend.getTitle() != null && !"".equals(legend.getTitle())) {
				legendTitle = legend.getTitle();
				titleWidth = legendTitle.length();
				height += 25;
			}

			if (legendElements != null) {
				StringBuffer strBuf = null;
				String value = null;
				String label = null;
				// Sized to the whole vector, so slots for null elements stay null; drawing skips
				// those elements, so those slots are never read.
				legendText = new String[legendElements.size()];
				int i = 0;
				for (LegElem elem : legendElements) {
					if (elem != null) {
						// The text is the value alone or "value: label"; a label with an empty
						// value yields "", so the label is dropped.
						value = getValue(elem, legend.getType());
						label = (elem.getTextLabel() == null) ? "" : elem.getTextLabel();

						if ("".equals(label)) {
							if (value != null && !"".equals(value)) {
								strBuf = new StringBuffer(value.length());
								strBuf.append(value);
							}
						} else {
							if (value != null && !"".equals(value)) {
								strBuf = new StringBuffer(value.length() + 2 + label.length());
								strBuf.append(value);
								strBuf.append(": ");
								strBuf.append(label);
							}
						}

						// strBuf is set back to null after each use so the next element cannot
						// reuse the previous text.
						if (strBuf == null) {
							legendText[i++] = "";
						} else {
							legendText[i++] = strBuf.toString();
							legendWidth = Math.max(legendWidth, strBuf.length());
							strBuf = null;
						}

						height += 25;
					}
				}
			}

			// Row for the default entry that drawLegend draws after the elements.
			height += 25;
			// Example: a 10-character title gives 85 px; a longest text of 20 characters gives 20
			// * 8 + 32 = 192 px, the 32 matching the text offset used when drawing.
			titleWidth *= 8;
			titleWidth += 5;
			legendWidth *= 8;
			legendWidth += 32;

		} else {
			legendWidth = NO_LEGEND.length() * 8 + 10;
			height += 20;
		}
	}

	/**
	 * Joins every value with ", ". Ranges print as "[min : max)" rounded to one decimal, ints are
	 * reparsed from their text and strings are bracketed, so ints 3 and 7 give "3, 7". An unknown
	 * type gives "".
	 */
	private String getValue(LegElem legElem, int valueType) {
		String str = "";
		if (legElem != null) {
			Vector<Object> values = legElem.getVecValue();
			DoubleRange range = null;
			switch (valueType) {
				case MapLayerLegend.LEG_TYPE_RANGE:
					for (Object v : values) {
						if (str.length() > 0) {
							str += ", ";
						}
						// Throws ClassCastException if a range legend holds values that are not
						// DoubleRange.
						range = (DoubleRange) v;
						StringBuffer strBuf = new StringBuffer();
						strBuf.append('[');
						strBuf.append(Utils.roundValue(range.getMin().doubleValue(), 1, false));
						strBuf.append(" : ");
						strBuf.append(Utils.roundValue(range.getMax().doubleValue(), 1, false));
						strBuf.append(')');
						str += strBuf.toString();
					}
					break;

				case MapLayerLegend.LEG_TYPE_INT:
					for (Object v : values) {
						if (str.length() > 0) {
							str += ", ";
						}
						// Throws NumberFormatException if a value's text is not an integer.
						str += Integer.parseInt(v.toString());
					}
					break;

				case MapLayerLegend.LEG_TYPE_STR:
					for (Object v : values) {
						if (str.length() > 0) {
							str += ", ";
						}
						str += "[ " + v.toString() + " ]";
					}
					break;
			}
		}
		return str;
	}

	/**
	 * Rows start at (7, 7) and step 25 px down, the same step initComponents used to compute
	 * height.
	 */
	private void drawLegend(Graphics2D imgGDC) {
		int x = 7;
		int y = 7;

		if (legend != null) {

			Vector<LegElem> legendElements = legend.getVecElems();

			if (enabled) {
				imgGDC.setColor(Color.BLACK);
			} else {
				imgGDC.setColor(Color.LIGHT_GRAY);
			}

			if (legendTitle != null && !"".equals(legendTitle)) {
				imgGDC.drawString(legendTitle, x, y + 12);
				y += 25;
			}

			if (legendElements != null) {
				// Counts only non-null elements, matching how legendText was filled.
				int i = 0;
				for (LegElem elem : legendElements) {
					if (elem != null) {
						switch (layerType) {
							case GisUtils.LTYPE_POINTS:
							case GisUtils.LTYPE_RASTER_WIMAGE:
							case GisUtils.LTYPE_RASTER_GRID:
								if (enabled) {
									drawRasterPointLegend(imgGDC, x, y, legendText[i++], elem.getPaint(), Color.BLACK, Color.BLACK);
								} else {
									drawRasterPointLegend(imgGDC, x, y, legendText[i++], Color.LIGHT_GRAY, Color.GRAY, Color.LIGHT_GRAY);
								}
								y += 25;
								break;

							case GisUtils.LTYPE_LINES:
								if (enabled) {
									drawLinearLegend(imgGDC, x, y, legendText[i++], elem.getLineColor(),
												Color.BLACK, legend.getDefLineType(), legend.getDefLineWidth());
								} else {
									drawLinearLegend(imgGDC, x, y, legendText[i++], Color.LIGHT_GRAY, Color.LIGHT_GRAY,
												legend.getDefLineType(), legend.getDefLineWidth());
								}
								y += 25;
								break;

							case GisUtils.LTYPE_POLYGONS:
								if (enabled) {
									drawPolygonalLegend(imgGDC, x, y, legendText[i++], elem.getPaint(), elem.getLineColor(),
												Color.BLACK, legend.getDefLineType(), legend.getDefLineWidth());
								} else {
									drawPolygonalLegend(imgGDC, x, y, legendText[i++], Color.LIGHT_GRAY, Color.GRAY,
												Color.LIGHT_GRAY, legend.getDefLineType(), legend.getDefLineWidth());
								}
								y += 25;
								break;

						} // switch
					}
				}
			}

			// The default row uses the legend's own default text and colors rather than any
			// element's.
			switch (layerType) {
				case GisUtils.LTYPE_POINTS:
				case GisUtils.LTYPE_RASTER_WIMAGE:
				case GisUtils.LTYPE_RASTER_GRID:
					if (enabled) {
						drawRasterPointLegend(imgGDC, x, y, legend.getDefText(),
									legend.getDefFillColor(), Color.BLACK, Color.BLACK);
					} else {
						drawRasterPointLegend(imgGDC, x, y, legend.getDefText(),
									Color.LIGHT_GRAY, Color.GRAY, Color.LIGHT_GRAY);
					}
					break;

				case GisUtils.LTYPE_LINES:
					if (enabled) {
						drawLinearLegend(imgGDC, x, y, legend.getDefText(), legend.getDefLineColor(), Color.BLACK,
									legend.getDefLineType(), legend.getDefLineWidth());
					} else {
						drawLinearLegend(imgGDC, x, y, legend.getDefText(), Color.LIGHT_GRAY, Color.LIGHT_GRAY,
									legend.getDefLineType(), legend.getDefLineWidth());
					}
					break;

				case GisUtils.LTYPE_POLYGONS:
					if (enabled) {
						drawPolygonalLegend(imgGDC, x, y, legend.getDefText(), legend.getDefFillColor(),
									legend.getDefLineColor(), Color.BLACK, legend.getDefLineType(), legend.getDefLineWidth());
					} else {
						drawPolygonalLegend(imgGDC, x, y, legend.getDefText(), Color.LIGHT_GRAY, Color.GRAY,
									Color.LIGHT_GRAY, legend.getDefLineType(), legend.getDefLineWidth());
					}
					break;
			}

		} else {
			// No legend
			imgGDC.setColor(Color.GRAY);
			// Baseline at 17 px stays inside the 20 px height computed for the no-legend case.
			imgGDC.drawString(NO_LEGEND, x, y + 10);
		}
	}

	/**
	 * Fills a 25x15 swatch, outlines it 1 px outside, and puts the text baseline at y + 12, 32 px
	 * right of the swatch.
	 */
	private void drawRasterPointLegend(Graphics2D gr2, int x, int y, String text, Paint fillPaint, Color lineColor, Color textColor) {
		gr2.setPaint(fillPaint);
		gr2.fillRect(x, y, 25, 15);

		gr2.setColor(lineColor);
		gr2.drawRect(x - 1, y - 1, 26, 16);

		gr2.setColor(textColor);
		gr2.drawString((text == null) ? "" : text, x + 32, y + 12);
	}

	private void drawPolygonalLegend(Graphics2D gr2, int x, int y, String text, Paint fillPaint, Color lineColor,
				Color textColor, int[] lineType, int lineWidth) {
		// The stroke is saved and restored so the dashed or wide outline does not carry over to
		// the text or later rows.
		Stroke defStroke = gr2.getStroke();

		gr2.setPaint(fillPaint);
		gr2.fillRect(x, y, 25, 15);

		gr2.setStroke(ImgUtils.createStoke(lineType, lineWidth));
		gr2.setColor(lineColor);
		gr2.drawRect(x - 1, y - 1, 26, 16);
		gr2.setStroke(defStroke);

		gr2.setColor(textColor);
		gr2.drawString((text == null) ? "" : text, x + 32, y + 12);
	}

	private void drawLinearLegend(Graphics2D gr2, int x, int y, String text, Color lineColor,
				Color textColor, int[] lineType, int lineWidth) {
		Stroke defStroke = gr2.getStroke();
		gr2.setStroke(ImgUtils.createStoke(lineType, lineWidth));
		gr2.setColor(lineColor);

		// Zigzag drawn inside the same 25x15 box as the other swatches.
		gr2.drawPolyline(
					new int[]{x, x + 10, x + 15, x + 25},
					new int[]{y, y + 15, y, y + 15},
					4);

		gr2.setStroke(defStroke);
		gr2.setColor(textColor);
		gr2.drawString((text == null) ? "" : text, x + 32, y + 12);
	}

	/**
	 * A null argument is ignored and the previous color is kept.
	 */
	public void setBgColor(Color bgColor) {
		if (bgColor != null) {
			this.bgColor = bgColor;
		}
	}

	public Color getBgColor() {
		return bgColor;
	}

	public BufferedImage drawLegend() {
		// One extra pixel each way leaves room for outlines that reach the computed edge; the
		// premultiplied ARGB type keeps the transparent background.
		BufferedImage img = new BufferedImage(getLegendWidth() + 1, getLegendHeight() + 1, BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D imgGDC = (Graphics2D)img.getGraphics();

		imgGDC.setColor(bgColor);
		imgGDC.fillRect(0, 0, img.getWidth(), img.getHeight());
		drawLegend(imgGDC);
		return img;
	}

	public int getLegendHeight() {
		return height;
	}

	public int getLegendWidth() {
		// The image must fit whichever is wider, the title or the element texts.
		return (titleWidth > legendWidth) ? titleWidth : legendWidth;
	}
}
