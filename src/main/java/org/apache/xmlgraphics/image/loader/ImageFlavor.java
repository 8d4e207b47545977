package org.apache.xmlgraphics.image.loader;

/**
 * The representations an image can take.
 */
public enum ImageFlavor {

    /** A java.awt.image.RenderedImage. */
    RENDERED_IMAGE,

    /** The encoded bytes of a TIFF file. */
    RAW_TIFF
}
