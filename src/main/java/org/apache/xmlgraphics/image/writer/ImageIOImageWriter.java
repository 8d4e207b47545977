/*
 * Encodes a RenderedImage through the first javax.imageio writer registered for a MIME type. An
 * optional compression method and resolution from ImageWriterParams go into the write parameters
 * and the standard image metadata. The writer is always disposed, and the caller's stream is left
 * open.
 */
package org.apache.xmlgraphics.image.writer;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * An ImageWriter on the javax.imageio writer of a MIME type.
 */
class ImageIOImageWriter implements ImageWriter {

    private static final double MM_PER_INCH = 25.4;

    private final String mime;

    ImageIOImageWriter(String mime) {
        this.mime = mime;
    }

    /**
     * {@inheritDoc}
     * @throws IllegalArgumentException if the compression method is not one the format knows
     */
    @Override
    public void writeImage(RenderedImage image, OutputStream out, ImageWriterParams params)
            throws IOException {
        // next() throws when no writer exists for the type; ImageWriterRegistry only builds this
        // class after checking hasNext().
        javax.imageio.ImageWriter writer = ImageIO.getImageWritersByMIMEType(mime).next();
        try {
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (params.getCompressionMethod() != null) {
                // ImageWriteParam rejects setCompressionType unless the mode is explicit first,
                // and it throws IllegalArgumentException for a name the writer does not list.
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionType(params.getCompressionMethod());
            }
            // The metadata is built for this image's type and these parameters so that it matches
            // what write() will encode.
            IIOMetadata metadata = writer.getDefaultImageMetadata(
                    ImageTypeSpecifier.createFromRenderedImage(image), param);
            // A resolution of 0 (never set) leaves the writer's default metadata untouched.
            if (params.getResolution() > 0 && metadata.isStandardMetadataFormatSupported()) {
                // The standard format gives the size of a pixel in millimetres.
                String pixelSize = Double.toString(MM_PER_INCH / params.getResolution());
                IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
                // Both sizes get the same value, so the vertical resolution always equals the
                // horizontal one; for example, 300 dpi gives 25.4 / 300 = 0.0846... mm.
                for (String name : new String[] {"HorizontalPixelSize", "VerticalPixelSize"}) {
                    IIOMetadataNode node = new IIOMetadataNode(name);
                    node.setAttribute("value", pixelSize);
                    dimension.appendChild(node);
                }
                IIOMetadataNode root = new IIOMetadataNode(IIOMetadataFormatImpl.standardMetadataFormatName);
                root.appendChild(dimension);
                metadata.mergeTree(IIOMetadataFormatImpl.standardMetadataFormatName, root);
            }
            // Closing this wrapper flushes its cached bytes into out; out itself is not closed
            // here.
            try (ImageOutputStream imageOut = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(imageOut);
                // The null is the stream metadata, so only per-image metadata is written.
                writer.write(null, new IIOImage(image, null, metadata), param);
            }
        } finally {
            writer.dispose();
        }
    }
}
