package org.apache.xmlgraphics.image.loader.impl;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSize;

/**
 * Base of the images: holds the information about the image.
 */
public abstract class AbstractImage implements Image {

    private final ImageInfo info;

    /**
     * @param info the information about the image
     */
    protected AbstractImage(ImageInfo info) {
        this.info = info;
    }

    /** {@inheritDoc} */
    @Override
    public ImageInfo getInfo() {
        return info;
    }

    /** {@inheritDoc} */
    @Override
    public ImageSize getSize() {
        return info.getSize();
    }
}
