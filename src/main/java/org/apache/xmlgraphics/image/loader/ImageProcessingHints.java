package org.apache.xmlgraphics.image.loader;

/**
 * Keys of the hints map handed to image converters.
 */
public interface ImageProcessingHints {

    /** How transparency is treated; the value "ignore" drops it. */
    String TRANSPARENCY_INTENT = "TRANSPARENCY_INTENT";
}
