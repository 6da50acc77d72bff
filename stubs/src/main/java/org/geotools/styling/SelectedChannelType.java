// Stands in for GeoTools' org.geotools.styling.SelectedChannelType: one band (1-based name) and its contrast stretch.
package org.geotools.styling;

public class SelectedChannelType {

    private final String channelName;
    private final ContrastEnhancement contrastEnhancement;

    public SelectedChannelType(String channelName, ContrastEnhancement contrastEnhancement) {
        this.channelName = channelName;
        this.contrastEnhancement = contrastEnhancement;
    }

    public String getChannelName() {
        return channelName;
    }

    public ContrastEnhancement getContrastEnhancement() {
        return contrastEnhancement;
    }
}
