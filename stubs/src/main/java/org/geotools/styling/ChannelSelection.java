// Stands in for GeoTools' org.geotools.styling.ChannelSelection: the bands drawn as red, green and blue.
package org.geotools.styling;

public class ChannelSelection {

    private final SelectedChannelType[] rgb;

    public ChannelSelection(SelectedChannelType red, SelectedChannelType green, SelectedChannelType blue) {
        this.rgb = new SelectedChannelType[] {red, green, blue};
    }

    public SelectedChannelType[] getRGBChannels() {
        return rgb;
    }
}
