package org.apache.xmlgraphics.util.workaround;

import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;

/**
 * An image to be drawn with a transform; the workarounds replace both in place.
 */
public class G2DImageAction {

    /** The image to draw; null when nothing is left to draw. */
    public RenderedImage image;

    /** The image-to-device transform. */
    public AffineTransform at;

    /**
     * @param image the image to draw
     * @param at the image-to-device transform; the action works on a copy of it
     */
    public G2DImageAction(RenderedImage image, AffineTransform at) {
        this.image = image;
        this.at = new AffineTransform(at);
    }

    /**
     * @return the size of one image pixel in device units under {@link #at}: the square root
     *         of the area a pixel covers, so a scale of 4 gives 4
     */
    public double estimateTransformScaleFactor() {
        return Math.sqrt(Math.abs(at.getDeterminant()));
    }
}
