package org.apache.xmlgraphics.image.loader.impl;

import java.awt.image.RenderedImage;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;

/**
 * An image held as a java.awt.image.RenderedImage.
 */
public class ImageRendered extends AbstractImage {

    private final RenderedImage renderedImage;

    /**
     * @param info the information about the image
     * @param renderedImage the image's pixels
     */
    public ImageRendered(ImageInfo info, RenderedImage renderedImage) {
        super(info);
        this.renderedImage = renderedImage;
    }

    /** {@inheritDoc} */
    @Override
    public ImageFlavor getFlavor() {
        return ImageFlavor.RENDERED_IMAGE;
    }

    /**
     * @return the image's pixels
     */
    public RenderedImage getRenderedImage() {
        return renderedImage;
    }
}
