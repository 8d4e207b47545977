package org.apache.xmlgraphics.image.writer;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes images in one file format.
 */
public interface ImageWriter {

    /**
     * Encodes an image onto a stream. The stream is left open.
     * @param image the image to encode
     * @param out the stream to write to
     * @param params the resolution and compression to write with
     * @throws IOException if an I/O error occurs
     */
    void writeImage(RenderedImage image, OutputStream out, ImageWriterParams params)
            throws IOException;
}
