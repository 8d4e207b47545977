package org.apache.xmlgraphics.image.loader.impl;

import java.io.IOException;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;

/**
 * Base of the converters that turn an image of one flavor into another.
 */
public abstract class AbstractImageConverter {

    /**
     * Converts an image of the source flavor into the target flavor.
     * @param src the image to convert
     * @param hints processing hints, or null
     * @return the converted image
     * @throws ImageException if the image cannot be converted
     * @throws IOException if an I/O error occurs
     */
    public abstract Image convert(Image src, Map hints) throws ImageException, IOException;

    /**
     * @return the flavor this converter takes
     */
    public abstract ImageFlavor getSourceFlavor();

    /**
     * @return the flavor this converter produces
     */
    public abstract ImageFlavor getTargetFlavor();

    /**
     * @return the cost of this conversion; lower is preferred
     */
    public abstract int getConversionPenalty();

    /**
     * Refuses an image that is not of the source flavor.
     * @param img the image to check
     * @throws IllegalArgumentException if the image's flavor is not the source flavor
     */
    protected void checkSourceFlavor(Image img) {
        if (img.getFlavor() != getSourceFlavor()) {
            throw new IllegalArgumentException("Incompatible image: " + img.getFlavor()
                    + " found, " + getSourceFlavor() + " expected");
        }
    }
}
