// Stands in for GeoTools' org.geotools.styling.RasterSymbolizer: colours raster cells by a colour map or RGB channels.
package org.geotools.styling;

public class RasterSymbolizer implements Symbolizer {

    private ChannelSelection channelSelection;
    private ColorMap colorMap;

    public ChannelSelection getChannelSelection() {
        return channelSelection;
    }

    public void setChannelSelection(ChannelSelection channelSelection) {
        this.channelSelection = channelSelection;
    }

    public ColorMap getColorMap() {
        return colorMap;
    }

    public void setColorMap(ColorMap colorMap) {
        this.colorMap = colorMap;
    }
}
