package org.apache.xmlgraphics.image.loader;

/**
 * An image's size in pixels and its resolution.
 */
public class ImageSize {

    private final int widthPx;
    private final int heightPx;
    private final double dpiHorizontal;

    /**
     * @param widthPx the width in pixels
     * @param heightPx the height in pixels
     * @param dpiHorizontal the horizontal resolution in dots per inch
     */
    public ImageSize(int widthPx, int heightPx, double dpiHorizontal) {
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.dpiHorizontal = dpiHorizontal;
    }

    /**
     * @return the horizontal resolution in dots per inch
     */
    public double getDpiHorizontal() {
        return dpiHorizontal;
    }
}
