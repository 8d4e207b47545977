package org.apache.xmlgraphics.image.loader;

/**
 * An image in one representation (flavor), with the information about it.
 */
public interface Image {

    /**
     * @return the information about the image
     */
    ImageInfo getInfo();

    /**
     * @return the image's size and resolution
     */
    ImageSize getSize();

    /**
     * @return the representation this image is in
     */
    ImageFlavor getFlavor();
}
