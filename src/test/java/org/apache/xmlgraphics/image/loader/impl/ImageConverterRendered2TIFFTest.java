/*
 * Tests ImageConverterRendered2TIFF by converting small 6 x 4 images and decoding the TIFF bytes
 * again with a javax.imageio reader. The checks cover the result's flavor, MIME type, info, pixels
 * and resolution. They also cover gray samples, the compression hint, logging of an unknown
 * method, alpha handling and refusal of a non-RENDERED_IMAGE input. Each test builds its input
 * through image() and rendered(), so every input claims 299.6 dpi.
 */
package org.apache.xmlgraphics.image.loader.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.Test;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageProcessingHints;
import org.apache.xmlgraphics.image.loader.ImageSize;

public class ImageConverterRendered2TIFFTest {

    private static final String STANDARD = "javax_imageio_1.0";

    /**
     * Each channel is set apart: alpha x*40+y, red x*40, green y*60, blue (x+y)*20. At the far
     * corner x=5, y=3 this gives 203, 200, 180, 160, all below 256, so no channel spills into the
     * next. At 0,0 alpha is 0.
     */
    private static BufferedImage image(int type) {
        BufferedImage img = new BufferedImage(6, 4, type);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 6; x++) {
                img.setRGB(x, y, (x * 40 + y) << 24 | x * 40 << 16 | y * 60 << 8 | (x + y) * 20);
            }
        }
        return img;
    }

    /**
     * The info names a PNG source and carries a 299.6 dpi size, which the converter must carry
     * into the TIFF metadata.
     */
    private static ImageRendered rendered(BufferedImage img) {
        ImageInfo info = new ImageInfo("file:/in.png", "image/png");
        info.setSize(new ImageSize(img.getWidth(), img.getHeight(), 299.6));
        return new ImageRendered(info, img);
    }

    private static ImageRawStream convert(BufferedImage img, Map<Object, Object> hints) throws Exception {
        return (ImageRawStream) new ImageConverterRendered2TIFF().convert(rendered(img), hints);
    }

    /** Reads the TIFF back; returns its image and, through metadata[0], its standard metadata. */
    private static BufferedImage read(ImageRawStream tiff, IIOMetadataNode[] metadata) throws Exception {
        // Decoding assumes a TIFF reader is registered with javax.imageio. The metadata is taken
        // in the standard format so that the tag names match the ones the writer merges.
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        reader.setInput(ImageIO.createImageInputStream(tiff.getInputStream()));
        metadata[0] = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree(STANDARD);
        return reader.read(0);
    }

    /**
     * Returns the value attribute of the first element with that tag anywhere in the metadata
     * tree.
     */
    private static String attribute(IIOMetadataNode metadata, String element) {
        return ((IIOMetadataNode) metadata.getElementsByTagName(element).item(0)).getAttribute("value");
    }

    /**
     * Compares packed ARGB values, so images with different colour models match when every pixel
     * converts to the same sRGB colour.
     */
    private static void assertSamePixels(BufferedImage expected, BufferedImage actual) {
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                assertEquals("pixel " + x + "," + y, expected.getRGB(x, y), actual.getRGB(x, y));
            }
        }
    }

    @Test
    public void convertsRenderedImageToTiff() throws Exception {
        BufferedImage src = image(BufferedImage.TYPE_INT_RGB);
        ImageRendered in = rendered(src);
        // The image is stored as its own original, so the test can check that the TIFF's info
        // keeps that custom object.
        in.getInfo().getCustomObjects().put(ImageInfo.ORIGINAL_IMAGE, in);
        ImageRawStream tiff = (ImageRawStream) new ImageConverterRendered2TIFF().convert(in, null);

        assertEquals(ImageFlavor.RAW_TIFF, tiff.getFlavor());
        assertEquals("image/tiff", tiff.getInfo().getMimeType());
        assertEquals("file:/in.png", tiff.getInfo().getOriginalURI());
        assertSame(in.getSize(), tiff.getSize());
        assertEquals(Boolean.TRUE, tiff.getInfo().getCustomObjects()
                .get(ImageConverterRendered2TIFF.FLAG_SYNTHESIZED_TIFF));
        assertSame(in, tiff.getInfo().getOriginalImage());
        IIOMetadataNode[] metadata = new IIOMetadataNode[1];
        assertSamePixels(src, read(tiff, metadata));
        // The standard metadata holds millimetres per pixel, so dpi = 25.4 / size. The test
        // expects 299.6 to come back as 300, so the resolution must be rounded to a whole number
        // rather than truncated to 299.
        double dpi = 25.4 / Double.parseDouble(attribute(metadata[0], "HorizontalPixelSize"));
        assertEquals(300, dpi, 0.01);
    }

    @Test
    public void keepsGrayPixels() throws Exception {
        BufferedImage src = image(BufferedImage.TYPE_BYTE_GRAY);
        BufferedImage back = read(convert(src, null), new IIOMetadataNode[1]);
        // Raw gray samples are compared, not ARGB, so a conversion to RGB on the way would fail on
        // the component count.
        assertEquals(1, back.getColorModel().getNumComponents());
        assertTrue(Arrays.equals(src.getRaster().getPixels(0, 0, 6, 4, (int[]) null),
                back.getRaster().getPixels(0, 0, 6, 4, (int[]) null)));
    }

    @Test
    public void writesTheCompressionMethodOfTheHint() throws Exception {
        // Each pair is the hint given and the compression name expected in the metadata. "none",
        // "NULL" and a missing hint must all give uncompressed output, named "None".
        String[][] methodAndWritten = {{"LZW", "LZW"}, {"PackBits", "PackBits"}, {"none", "None"},
            {"NULL", "None"}, {null, "None"}};
        for (String[] pair : methodAndWritten) {
            IIOMetadataNode[] metadata = new IIOMetadataNode[1];
            Map<Object, Object> hints = pair[0] == null ? Collections.emptyMap()
                    : Collections.singletonMap("tiffCompressionMethod", pair[0]);
            BufferedImage src = image(BufferedImage.TYPE_INT_RGB);
            assertSamePixels(src, read(convert(src, hints), metadata));
            assertEquals(pair[0], pair[1], attribute(metadata[0], "CompressionTypeName"));
        }
    }

    @Test
    public void logsAndRethrowsAnUnknownCompressionMethod() throws Exception {
        final List<String> logged = new ArrayList<>();
        // Collects the messages the converter logs, to count them after the failed conversion.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Uses the java.util.logging logger named after the converter class, which is where its
        // message is expected.
        Logger logger = Logger.getLogger(ImageConverterRendered2TIFF.class.getName());
        logger.addHandler(handler);
        try {
            convert(image(BufferedImage.TYPE_INT_RGB), Collections.singletonMap("tiffCompressionMethod", "Foo"));
            fail("unknown compression method accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals(1, logged.size());
            assertTrue(logged.get(0), logged.get(0).contains("compression method: Foo"));
        } finally {
            // Removing the handler keeps it from collecting messages in later tests that share the
            // logger.
            logger.removeHandler(handler);
        }
    }

    @Test
    public void keepsAlphaUnlessTransparencyIsIgnored() throws Exception {
        BufferedImage src = image(BufferedImage.TYPE_INT_ARGB);
        BufferedImage kept = read(convert(src, null), new IIOMetadataNode[1]);
        assertTrue(kept.getColorModel().hasAlpha());
        assertSamePixels(src, kept);

        // The "ignore" transparency intent must drop the alpha channel rather than keep it.
        BufferedImage dropped = read(convert(src, Collections.singletonMap(
                ImageProcessingHints.TRANSPARENCY_INTENT, "ignore")), new IIOMetadataNode[1]);
        // Without alpha, transparent pixels are flattened onto white, as convertTosRGBWithoutAlpha
        // does.
        assertFalse(dropped.getColorModel().hasAlpha());
        // Pixel 0,0 is fully transparent: it is flattened onto white.
        assertEquals(0xffffffff, dropped.getRGB(0, 0));
    }

    @Test
    public void refusesAnImageOfAnotherFlavor() throws Exception {
        ImageRawStream tiff = convert(image(BufferedImage.TYPE_INT_RGB), null);
        try {
            new ImageConverterRendered2TIFF().convert(tiff, null);
            fail("RAW_TIFF image accepted");
        } catch (IllegalArgumentException expected) {
            // The message built by checkSourceFlavor names both the flavor found and the flavor
            // expected.
            assertTrue(expected.getMessage().contains("RAW_TIFF"));
            assertTrue(expected.getMessage().contains("RENDERED_IMAGE"));
        }
    }
}
