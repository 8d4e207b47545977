package org.apache.xmlgraphics.image.writer;

import javax.imageio.ImageIO;

/**
 * Hands out an ImageWriter for a MIME type.
 */
public final class ImageWriterRegistry {

    private static final ImageWriterRegistry INSTANCE = new ImageWriterRegistry();

    private ImageWriterRegistry() {
    }

    /**
     * @return the registry
     */
    public static ImageWriterRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * @param mime the MIME type to write, e.g. "image/tiff"
     * @return a writer for that type, or null when javax.imageio has none
     */
    public ImageWriter getWriterFor(String mime) {
        return ImageIO.getImageWritersByMIMEType(mime).hasNext() ? new ImageIOImageWriter(mime) : null;
    }
}
