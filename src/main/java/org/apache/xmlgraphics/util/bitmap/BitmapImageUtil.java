package org.apache.xmlgraphics.util.bitmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

/**
 * Conversions, rotations and flips of bitmap images.
 */
public final class BitmapImageUtil {

    private BitmapImageUtil() {
    }

    /**
     * @param img the image
     * @return the image's pixels as a Raster whose origin is at 0, 0
     */
    public static Raster getRenderedImageRaster(RenderedImage img) {
        Raster raster = img instanceof BufferedImage ? ((BufferedImage) img).getRaster() : img.getData();
        return raster.getMinX() == 0 && raster.getMinY() == 0 ? raster : raster.createTranslatedChild(0, 0);
    }

    /**
     * @param img the image to convert
     * @param targetSize the size of the result, or null to keep the image's size
     * @return the image in sRGB with alpha
     */
    public static BufferedImage convertTosRGB(RenderedImage img, Dimension targetSize) {
        return drawOnto(img, targetSize, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * @param img the image to convert
     * @param targetSize the size of the result, or null to keep the image's size
     * @return the image in opaque sRGB, transparent areas flattened onto white
     */
    public static BufferedImage convertTosRGBWithoutAlpha(RenderedImage img, Dimension targetSize) {
        return drawOnto(img, targetSize, BufferedImage.TYPE_INT_RGB);
    }

    private static BufferedImage drawOnto(RenderedImage img, Dimension targetSize, int imageType) {
        Dimension size = targetSize != null ? targetSize : new Dimension(img.getWidth(), img.getHeight());
        BufferedImage target = new BufferedImage(size.width, size.height, imageType);
        Graphics2D g2d = target.createGraphics();
        try {
            if (imageType == BufferedImage.TYPE_INT_RGB) {
                g2d.setColor(Color.WHITE);
                g2d.fillRect(0, 0, size.width, size.height);
            }
            AffineTransform at = AffineTransform.getScaleInstance(
                    (double) size.width / img.getWidth(), (double) size.height / img.getHeight());
            at.translate(-img.getMinX(), -img.getMinY());
            g2d.drawRenderedImage(img, at);
        } finally {
            g2d.dispose();
        }
        return target;
    }

    /**
     * @param img the image to convert
     * @param cm the colour model of the result
     * @return the image's pixels, through sRGB, in the given colour model
     */
    public static BufferedImage convertColorModel(RenderedImage img, ColorModel cm) {
        Raster src = getRenderedImageRaster(img);
        ColorModel srcCM = img.getColorModel();
        WritableRaster dst = cm.createCompatibleWritableRaster(img.getWidth(), img.getHeight());
        Object srcPixel = null;
        Object dstPixel = null;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                srcPixel = src.getDataElements(x, y, srcPixel);
                dstPixel = cm.getDataElements(srcCM.getRGB(srcPixel), dstPixel);
                dst.setDataElements(x, y, dstPixel);
            }
        }
        return new BufferedImage(cm, dst, cm.isAlphaPremultiplied(), null);
    }

    /**
     * @param img the image to flip
     * @return a new image, in the same colour model, whose pixel (x, y) is the source's (x, H-1-y)
     */
    public static BufferedImage flipVertical(RenderedImage img) {
        return remap(img, img.getWidth(), img.getHeight(), new int[] {1, 0, 0, 0, -1, img.getHeight() - 1});
    }

    /**
     * @param img the image to rotate by 90 degrees counter-clockwise
     * @return a new H x W image, in the same colour model, whose pixel (x, y) is the source's
     *         (W-1-y, x)
     */
    public static BufferedImage rotateCCW(RenderedImage img) {
        return remap(img, img.getHeight(), img.getWidth(), new int[] {0, -1, img.getWidth() - 1, 1, 0, 0});
    }

    /**
     * @param img the image to rotate by 90 degrees clockwise
     * @return a new H x W image, in the same colour model, whose pixel (x, y) is the source's
     *         (y, H-1-x)
     */
    public static BufferedImage rotateCW(RenderedImage img) {
        return remap(img, img.getHeight(), img.getWidth(), new int[] {0, 1, 0, -1, 0, img.getHeight() - 1});
    }

    /**
     * Builds a width x height image in the source's colour model. Its pixel (x, y) is the source's
     * (m[0] * x + m[1] * y + m[2], m[3] * x + m[4] * y + m[5]).
     */
    private static BufferedImage remap(RenderedImage img, int width, int height, int[] m) {
        Raster src = getRenderedImageRaster(img);
        ColorModel cm = img.getColorModel();
        WritableRaster dst = cm.createCompatibleWritableRaster(width, height);
        Object pixel = null;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixel = src.getDataElements(m[0] * x + m[1] * y + m[2], m[3] * x + m[4] * y + m[5], pixel);
                dst.setDataElements(x, y, pixel);
            }
        }
        return new BufferedImage(cm, dst, cm.isAlphaPremultiplied(), null);
    }
}
