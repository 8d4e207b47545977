/*
 * Turns an in-memory rendered image into an encoded TIFF byte stream. convert reads the
 * compression and transparency hints and hands them to getTiffImageStreamBasedOn. That method may
 * first re-map the pixels: it can drop alpha, convert to sRGB, or convert to 8-bit device gray. It
 * then looks up a TIFF writer in the shared registry and writes into a memory buffer. The bytes
 * are wrapped with a fresh ImageInfo that keeps the source URI, size and original image and is
 * flagged as synthesized.
 */
package org.apache.xmlgraphics.image.loader.impl;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageProcessingHints;
import org.apache.xmlgraphics.image.writer.ImageWriter;
import org.apache.xmlgraphics.image.writer.ImageWriterParams;
import org.apache.xmlgraphics.image.writer.ImageWriterRegistry;
import org.apache.xmlgraphics.java2d.color.DeviceGrayColorSpace;
import org.apache.xmlgraphics.util.bitmap.BitmapImageUtil;

/**
 * Converts RenderedImage instances to TIFF.
 */
public class ImageConverterRendered2TIFF extends AbstractImageConverter {
    
    private static final Log log = LogFactory.getLog(ImageConverterRendered2TIFF.class);
    
    /** The name assigned to the custom object signifying this is a synthesized TIFF */
    public static final String FLAG_SYNTHESIZED_TIFF = "SYNTHESIZED_TIFF";
    
    /** {@inheritDoc} */
    @Override
    public Image convert(Image src, Map hints) throws ImageException, IOException {
        checkSourceFlavor(src);
        ImageRendered rendered = (ImageRendered)src;
        
        // String.valueOf turns a missing hint into the text "null" rather than a null reference,
        // and evaluateCompressionMethod later maps that text back to no compression method.
        String compressionMethod = hints != null
                                ? String.valueOf(hints.get("tiffCompressionMethod"))
                                : null;
        
        boolean removeTransparency = false;
        if (hints != null) {
            // Only the exact value "ignore" enables alpha removal; any other value, or no hint at
            // all, keeps transparency.
            removeTransparency = "ignore".equals(hints.get(ImageProcessingHints.TRANSPARENCY_INTENT));
        }
        
        return getTiffImageStreamBasedOn(src, rendered.getRenderedImage(), compressionMethod, removeTransparency);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImageFlavor getSourceFlavor() {
        return ImageFlavor.RENDERED_IMAGE;
    }

    /** {@inheritDoc} */
    @Override
    public ImageFlavor getTargetFlavor() {
        return ImageFlavor.RAW_TIFF;
    }

    /**
     * Return converted TIFF image stream on based of given {@link RenderedImage} instance.
     * 
     * @param src - source image
     * @param ri - rendered image
     * @param compressionMethod - compression method name
     * @param removeTransparency - removeTransparency-option
     * @return TIFF image stream
     * @throws IOException in case of broken image stream
     * @throws ImageException in case of broken image
     */
    public ImageRawStream getTiffImageStreamBasedOn(Image src, RenderedImage ri, String compressionMethod,
            boolean removeTransparency) throws IOException, ImageException {
        RenderedImage renderedImage = ri;
        final ColorModel colorModel = renderedImage.getColorModel();
        // Both bitmask and translucent models count as transparent here.
        boolean isTransparent = colorModel.getTransparency() != ColorModel.OPAQUE;
        // Alpha removal takes precedence over every other case. Otherwise the second branch is
        // chosen by summed component bits versus pixel bits. For example, an index-color model
        // with 2-bit pixels and 8-bit RGB components sums to 24, which is more than 2, but it is
        // still excluded and left unchanged.
        if (removeTransparency && isTransparent) {
            renderedImage = BitmapImageUtil.convertTosRGBWithoutAlpha(renderedImage, null);
        } else if (getColorSize(colorModel) > colorModel.getPixelSize() && !(colorModel instanceof IndexColorModel)) {
            // Only for images where individual colors are modelled with more bits than the entire
            // pixel (Ex. CMYK) and which aren't index-color
            
            if (isTransparent) {
                // Transparent models whose colors are all gray become 8-bit gray plus 8-bit alpha;
                // any other transparent model becomes sRGB with its alpha kept.
                renderedImage = isGrayscale(colorModel)
                        ? BitmapImageUtil.convertColorModel(renderedImage, getConversionGrayscaleModel(isTransparent))
                        : BitmapImageUtil.convertTosRGB(renderedImage, null);
            } else {
                // Opaque models whose colors are all gray become a single 8-bit gray channel; any
                // other opaque model becomes sRGB without alpha.
                renderedImage = isGrayscale(colorModel)
                        ? BitmapImageUtil.convertColorModel(renderedImage, getConversionGrayscaleModel(isTransparent))
                        : BitmapImageUtil.convertTosRGBWithoutAlpha(renderedImage, null);
            }
        }

        final String tiffMime = "image/tiff";
        final ImageWriter writer = ImageWriterRegistry.getInstance().getWriterFor(tiffMime);
        // Without a registered TIFF writer, no stream can be produced, so the conversion fails
        // with an ImageException instead of returning empty data.
        if (writer == null) {
            throw new ImageException(String.format(
                    "Cannot save image as %s. No suitable ImageWriter found.", tiffMime));
        }

        final ByteArrayOutputStream baout = new ByteArrayOutputStream();
        ImageWriterParams params = new ImageWriterParams();
        // Only the horizontal DPI is passed, rounded to a whole number, so 299.6 becomes 300.
        params.setResolution((int)Math.round(src.getSize().getDpiHorizontal()));
        // "none" or "null", in any letter case, become null; every other value is passed through
        // unchanged.
        params.setCompressionMethod(evaluateCompressionMethod(compressionMethod));
        try {
            writer.writeImage(renderedImage, baout, params);
        } catch (IllegalArgumentException e) {
            log.error(String.format("Write image %s failed. Used compression method: %s. %s",
                    tiffMime, compressionMethod, e.getMessage()));
            // The failure is logged together with the requested compression name and then rethrown
            // unchanged, so callers still receive the original exception.
            throw e;
        }
        final ImageInfo srcInfo = src.getInfo();
        // The new info keeps only the source URI, paired with the TIFF MIME type; the size is
        // copied next so later steps see the source dimensions and resolution.
        final ImageInfo info = new ImageInfo(srcInfo.getOriginalURI(), tiffMime);
        info.setSize(src.getSize());
        Map customObjects = info.getCustomObjects();
        // Marks the stream as produced by this converter rather than read from an existing TIFF
        // file.
        customObjects.put(FLAG_SYNTHESIZED_TIFF, Boolean.TRUE);

        customObjects.put(ImageInfo.ORIGINAL_IMAGE, srcInfo.getOriginalImage());

        return new ImageRawStream(info, getTargetFlavor(),
                new ByteArrayInputStream(baout.toByteArray()));
    }
    
    /**
     * Builds a byte-based model on the device gray space; the transparent variant has alpha that
     * is not premultiplied.
     */
    private ColorModel getConversionGrayscaleModel(boolean isTransparent) {
        ColorSpace space = DeviceGrayColorSpace.getInstance();
        
        // 8-bit gray, with an additional 8-bit alpha channel when transparent
        return isTransparent
                ? new ComponentColorModel(space,
                        new int[] {8, 8}, true, false, ComponentColorModel.TRANSLUCENT, DataBuffer.TYPE_BYTE)
                        : new ComponentColorModel(space, new int[] {8},
                                false, false, ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
    }
    
    /**
     * Sums the bits of every component, alpha included, so an 8-bit RGBA model gives 32.
     */
    private int getColorSize(ColorModel colorModel) {
        int[] compSizes = colorModel.getComponentSize();
        int compSum = 0;
        for (int compSize : compSizes) {
            compSum += compSize;
        }
        return compSum;
    }

    private boolean isGrayscale(ColorModel colorModel) {
        // Every pixel value from 0 to 2^pixelSize − 1 is checked, which is 256 values for 8-bit
        // pixels. A single value with unequal red, green and blue makes the model count as
        // colored.
        int maxIndex = 1 << colorModel.getPixelSize();
        for (int index = 0; index < maxIndex; index++) {
            int rValue = colorModel.getRed(index);
            int gValue = colorModel.getGreen(index);
            int bValue = colorModel.getBlue(index);
            if (rValue != gValue || rValue != bValue) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * A null input stays null, the same result as an explicit "none" or "null".
     */
    private String evaluateCompressionMethod(String compressionMethod) {
        final String resultCompressionMethod;
        if (compressionMethod != null &&
                ("none".equalsIgnoreCase(compressionMethod) || "null".equalsIgnoreCase(compressionMethod))) {
            resultCompressionMethod = null;
        } else {
            resultCompressionMethod = compressionMethod;
        }
        return resultCompressionMethod;
    }


    @Override
    public int getConversionPenalty() {
        return 0;
    }

}
