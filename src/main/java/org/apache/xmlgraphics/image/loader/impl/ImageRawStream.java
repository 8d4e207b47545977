package org.apache.xmlgraphics.image.loader.impl;

import java.io.InputStream;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;

/**
 * An image held as the encoded bytes of an image file, read from a stream.
 */
public class ImageRawStream extends AbstractImage {

    private final ImageFlavor flavor;
    private final InputStream inputStream;

    /**
     * @param info the information about the image
     * @param flavor the format of the encoded bytes
     * @param inputStream the stream of the encoded bytes
     */
    public ImageRawStream(ImageInfo info, ImageFlavor flavor, InputStream inputStream) {
        super(info);
        this.flavor = flavor;
        this.inputStream = inputStream;
    }

    /** {@inheritDoc} */
    @Override
    public ImageFlavor getFlavor() {
        return flavor;
    }

    /**
     * @return the stream of the encoded bytes; the caller reads it once
     */
    public InputStream getInputStream() {
        return inputStream;
    }
}
