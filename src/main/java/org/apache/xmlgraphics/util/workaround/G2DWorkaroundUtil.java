package org.apache.xmlgraphics.util.workaround;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.function.Consumer;

import org.apache.xmlgraphics.util.ShapeUtil;
import org.apache.xmlgraphics.util.TransformUtil;
import org.apache.xmlgraphics.util.bitmap.BitmapImageUtil;

/**
 *  Workarounds for Java2D rendering of shapes and images.
 */
public final class G2DWorkaroundUtil {

    /**
     * Minimum clipping tolerance for image clipping.
     */
    private static final float MIN_IMAGE_CLIPPING_TOLERANCE = 0.5f;

    /**
     * Oversampling factor for rotation and mirroring transformations.
     */
    private static final double TRANSFORM_OVERSAMPLING = 2.0;

    /**
     * Tolerances are in the units of the clip's coordinate space.
     */
    private static final float DEFAULT_CLIPPING_TOLERANCE = 0.0001f;
    private static final float IMAGE_CLIPPING_TOLERANCE = 0.001f;

    /**
     * Alpha thresholds are on the 0..255 scale of ColorModel.getAlpha. 248 and above counts as
     * opaque, and 8 and below as clear.
     */
    private static final int ALPHA_OPAQUE_THRESHOLD = 248;
    private static final int ALPHA_CLEAR_THRESHOLD = 8;
    /**
     * A partially translucent square larger than this side length, in pixels, makes the image
     * TRANSLUCENT.
     */
    private static final int ALPHA_MAX_PARTIAL_SQUARE_SIZE = 4;

    /**
     * Bit flags; they may be combined with |.
     */
    public static final int TRANSFORM_FLAG_ALLOW_FLIPPING = 1;
    public static final int TRANSFORM_FLAG_ALLOW_ROTATION = 2;

    private G2DWorkaroundUtil() {
    }

    /**
     * Pairs a shape with a lazily built Area, because Area construction is costly and getArea()
     * may be called several times per shape. Callers must copy the returned Area before mutating
     * it, since the same instance is handed out each time.
     */
    private static class ShapeInfo {

        public final Shape mShape;
        private Area mArea;

        public ShapeInfo(Shape shape) {
            mShape = shape;
        }

        public Area getArea() {
            if (mArea == null) {
                mArea = new Area(mShape);
            }
            return mArea;
        }

        public boolean isRectangular() {
            return ShapeUtil.isRectangular(mShape);
        }
    }

    /**
     * Clipping situation
     */
    public enum ClippingSituation {
        /**
         * A shape is completely inside a clipping area.
         */
        COMPLETELY_IN,

        /**
         * A shape is completely outside a clipping area.
         */
        COMPLETELY_OUT,

        /**
         * A shape is partially inside a clipping area.
         */
        PARTIALLY_IN
    }

    /**
     * <p>Estimate situation of the shape clipped with a clipping area.
     * Parts of the shape lying within the tolerance of the clip boundary
     * are treated as inside.</p>
     * @param shape    the inspecting shape
     * @param clip     a clipping area
     * @param tolerance clipping tolerance
     * @return a situation: completely in, completely out, or partially in
     */
    private static ClippingSituation estimateClippingSitutation(ShapeInfo shape, ShapeInfo clip,
                float tolerance) {
        // No clip means nothing is cut away. A missing shape draws nothing, so it counts as
        // outside.
        if (clip == null) {
            return ClippingSituation.COMPLETELY_IN;
        }
        if (shape == null) {
            return ClippingSituation.COMPLETELY_OUT;
        }

        // Get exact shape bounds
        Rectangle2D exactShapeBounds = shape.mShape.getBounds2D();
        // A shape with zero width or height covers no area and is reported as outside.
        if (exactShapeBounds.isEmpty()) {
            return ClippingSituation.COMPLETELY_OUT;
        }

        // Shape bounds shrunk by the tolerance
        Rectangle2D smallerShapeBounds = new Rectangle2D.Double(
                exactShapeBounds.getMinX() + tolerance, exactShapeBounds.getMinY() + tolerance,
                exactShapeBounds.getWidth() - 2f * tolerance,
                exactShapeBounds.getHeight() - 2f * tolerance);

        // Check if shape bounds actually does not intersect with clip
        if (!clip.mShape.intersects(exactShapeBounds)) {
            return ClippingSituation.COMPLETELY_OUT;
        }

        // Check if clip bounds enclose the shrunk shape bounds
        Rectangle2D clipBounds = clip.mShape.getBounds2D();
        if (!clipBounds.contains(smallerShapeBounds)) {
            return ClippingSituation.PARTIALLY_IN;
        }

        // If the clip is rectangular and encloses the smaller shape then the shape is inside
        if (clip.isRectangular()) {
            return ClippingSituation.COMPLETELY_IN;
        }

        // Check if the clip area encloses the smaller shape
        Area clipArea = clip.getArea();
        if (clipArea.contains(smallerShapeBounds)) {
            return ClippingSituation.COMPLETELY_IN;
        }

        // Check if the shape (almost) coincides
        // with the clip area perturbed by the tolerance parameter
        Area remainingArea = new Area(shape.getArea());
        remainingArea.subtract(clipArea);
        if (remainingArea.isEmpty()) {
            return ClippingSituation.COMPLETELY_IN;
        }
        // Stroking the leftover outline with width 2 * tolerance covers a band of one tolerance on
        // each side of it. Slivers thinner than that band vanish, and the shape then counts as
        // inside.
        BasicStroke toleranceStroke = new BasicStroke(2f * tolerance,
                BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL);
        Area toleranceArea = new Area(toleranceStroke.createStrokedShape(remainingArea));
        remainingArea.subtract(toleranceArea);
        if (remainingArea.isEmpty()) {
            return ClippingSituation.COMPLETELY_IN;
        }

        return ClippingSituation.PARTIALLY_IN;
    }

    /**
     * <p>Estimate situation of the shape clipped with a clipping area,
     * using the default clipping tolerance.</p>
     * @param shape    the inspecting shape
     * @param clip     a clipping area
     * @return a situation: completely in, completely out, or partially in
     */
    public static ClippingSituation estimateClippingSituation(Shape shape, Shape clip) {
        if (clip == null) {
            return ClippingSituation.COMPLETELY_IN;
        }
        if (shape == null) {
            return ClippingSituation.COMPLETELY_OUT;
        }

        ShapeInfo shapeInfo = new ShapeInfo(shape);
        ShapeInfo clipInfo = new ShapeInfo(clip);
        return estimateClippingSitutation(shapeInfo, clipInfo, DEFAULT_CLIPPING_TOLERANCE);
    }

    /**
     * clipBounds are in image pixel coordinates. Negative origins are cut to 0 and the size
     * shrinks by the same amount: x = -2.5 with width 10 gives x = 0 and width ceil(7.5) = 8.
     */
    private static void doRectangularClipping(G2DImageAction action, Rectangle2D clipBounds) {
        double xx = clipBounds.getMinX();
        int width = (int) Math.ceil(clipBounds.getWidth());
        double yy = clipBounds.getMinY();
        int height = (int) Math.ceil(clipBounds.getHeight());

        if (xx < 0) {
            width = (int) Math.ceil(clipBounds.getWidth() + xx);
            xx = 0;
        }
        if (yy < 0) {
            height = (int) Math.ceil(clipBounds.getHeight() + yy);
            yy = 0;
        }

        int minX = (int) Math.round(xx);
        int minY = (int) Math.round(yy);

        Raster srcRaster = BitmapImageUtil.getRenderedImageRaster(action.image);

        // The width is cut so the copy never reads past the source raster.
        if (minX + width > srcRaster.getWidth()) {
            width = srcRaster.getWidth() - minX;
        }
        if (minY + height > srcRaster.getHeight()) {
            height = srcRaster.getHeight() - minY;
        }

        if (width > 0 && height > 0) {
            ColorModel srcColorModel = action.image.getColorModel();
            WritableRaster dstRaster = srcColorModel.createCompatibleWritableRaster(width, height);
            action.image = new BufferedImage(srcColorModel, dstRaster, false, null);
            // Shifts the transform by the crop origin so the cropped pixels land where they were
            // drawn before.
            action.at.translate(xx, yy);
            Object data = null;
            // One row per call; the data array is reused between rows.
            for (int yDst = 0, ySrc = minY; yDst < height; ++yDst, ++ySrc) {
                data = srcRaster.getDataElements(minX, ySrc, width, 1, data);
                dstRaster.setDataElements(0, yDst, width, 1, data);
            }
        } else {
            // Nothing of the image lies inside the clip, so the image is dropped.
            action.image = null;
        }
    }

    /**
     * Sets up a transparent TYPE_BYTE buffer that covers the device-space bounds at unitSize
     * buffer pixels per device unit. atOut receives the image-to-buffer transform, and action.at
     * becomes the buffer-to-device transform. A negative unit size flips that axis, which is why
     * min and max swap. Example: bounds 10.2..20.7 with unit 2 give x = floor(20.4) = 20 and width
     * = ceil(41.4) - 20 = 22.
     */
    private static void createBufferedImageWithAlpha(G2DImageAction action, AffineTransform atOut,
            Rectangle2D bounds, double unitSizeX, double unitSizeY) {
        int x, width;

        if (unitSizeX >= 0) {
            x = (int) Math.floor(bounds.getMinX() * unitSizeX);
            width = (int) Math.ceil(bounds.getMaxX() * unitSizeX) - x;
        } else {
            x = (int) Math.floor(bounds.getMaxX() * unitSizeX);
            width = (int) Math.ceil(bounds.getMinX() * unitSizeX) - x;
        }

        int y, height;

        if (unitSizeY >= 0) {
            y = (int) Math.floor(bounds.getMinY() * unitSizeY);
            height = (int) Math.ceil(bounds.getMaxY() * unitSizeY) - y;
        } else {
            y = (int) Math.floor(bounds.getMaxY() * unitSizeY);
            height = (int) Math.ceil(bounds.getMinY() * unitSizeY) - y;
        }

        if (width > 0 && height > 0) {
            // Scales by the unit size, then shifts by -x, -y so the bounds start at buffer pixel
            // (0, 0).
            atOut.setTransform(unitSizeX, 0, 0, unitSizeY, -x, -y);
            atOut.concatenate(action.at);

            ColorModel srcColorModel = action.image.getColorModel();
            ColorSpace colorSpace = srcColorModel.getColorSpace();
            // Keeps the source colour space and premultiplication, and always adds an alpha
            // channel. A new raster starts at zero, so pixels that are never written stay fully
            // transparent.
            ColorModel dstColorModel = new ComponentColorModel(colorSpace,
                    true, srcColorModel.isAlphaPremultiplied(), Transparency.TRANSLUCENT,
                    DataBuffer.TYPE_BYTE);
            WritableRaster dstRaster = dstColorModel.createCompatibleWritableRaster(width, height);
            action.image = new BufferedImage(dstColorModel, dstRaster, false, null);
            double scaleFactorX = 1.0 / unitSizeX;
            double scaleFactorY = 1.0 / unitSizeY;
            // This is the inverse of the scale and shift above: a device coordinate equals (buffer
            // coordinate + x) / unitSize.
            action.at = new AffineTransform(scaleFactorX, 0, 0,
                    scaleFactorY, x * scaleFactorX, y * scaleFactorY);
        } else {
            action.image = null;
        }
    }

    /**
     * Clips an image to a clipping area.
     *
     * <ul><li>If the image lies completely outside the clip, the image is dropped;
     * if it lies completely inside, nothing is changed.
     * <li>If the clip is rectangular in image space, the image is cropped.
     * <li>Otherwise the image is transferred into a new buffer with alpha
     * masked by the clip area.
     * <li><code>unitSizeX</code> and <code>unitSizeY</code> parameters specify pixel size
     * in the result image buffer.</ul>
     *
     * @param action      the source and the target action
     * @param clip        a clipping area
     * @param unitSizeX   the buffer pixel size relative to the transformed image pixel size
     * @param unitSizeY   the buffer pixel size relative to the transformed image pixel size
     */
    public static void doClipping(G2DImageAction action, Shape clip,
            double unitSizeX, double unitSizeY) {
        if (action.image == null || clip == null) {
            return;
        }

        Rectangle2D clipAreaSize = clip.getBounds2D();
        // The tolerance is 0.1% of the larger clip side, rounded up. A 3000-unit clip gives 3, and
        // any clip under 1000 units gives ceil of a value below 1, which is 1. The 0.5 floor
        // applies only when both clip sides are zero.
        float clippingTolerance = Math.max(MIN_IMAGE_CLIPPING_TOLERANCE,
                  (float) Math.ceil(Math.max(IMAGE_CLIPPING_TOLERANCE * clipAreaSize.getWidth(),
                             IMAGE_CLIPPING_TOLERANCE * clipAreaSize.getHeight())));

        Shape imageRect = new Rectangle(action.image.getWidth(), action.image.getHeight());
        ShapeInfo printAreaShape = new ShapeInfo(action.at.createTransformedShape(imageRect));

        ShapeInfo clipInfo = new ShapeInfo(clip);

        // Check boundaries
        ClippingSituation clippingSituation = estimateClippingSitutation(printAreaShape, clipInfo,
                    clippingTolerance);
        if (clippingSituation == ClippingSituation.COMPLETELY_OUT) {
            action.image = null;
            return;
        } else if (clippingSituation == ClippingSituation.COMPLETELY_IN) {
            return;
        }

        // When the clip shape is axis-aligned, derive the unit size from the image pixel size
        if (ShapeUtil.isAxisAligned(clip)) {
            double estimatedPixelSize = action.estimateTransformScaleFactor();
            if (!TransformUtil.isAxisAligned(action.at)) {
                // Oversample for non-axis-aligned transforms
                estimatedPixelSize /= TRANSFORM_OVERSAMPLING;
            }
            unitSizeX = 1.0 / estimatedPixelSize * Math.signum(unitSizeX);
            unitSizeY = 1.0 / estimatedPixelSize * Math.signum(unitSizeY);
        }

        try {
            AffineTransform atInv = action.at.createInverse();
            Shape clipInImage = atInv.createTransformedShape(clip);
            // A clip that is a rectangle in image pixel space can be done by cropping, with no
            // alpha mask.
            if (ShapeUtil.isRectangular(clipInImage)) {
                Rectangle2D rectangularClip = clipInImage.getBounds2D();
                doRectangularClipping(action, rectangularClip);
                return;
            }

            // The buffer only needs to cover the part of the image that survives the clip.
            Area printArea = new Area(printAreaShape.getArea());
            printArea.intersect(clipInfo.getArea());

            RenderedImage srcImage = action.image;
            AffineTransform atOut = new AffineTransform();
            createBufferedImageWithAlpha(action, atOut, printArea.getBounds2D(),
                    unitSizeX, unitSizeY);

            if (action.image == null) {
                return;
            }

            // Paint the clip into the destination image as an alpha mask
            atInv = action.at.createInverse();
            clipInImage = atInv.createTransformedShape(clip);

            BufferedImage dstImage = (BufferedImage) action.image;
            Graphics2D g2d = dstImage.createGraphics();

            // Only the alpha of this fill matters. The transfer below replaces the colour of every
            // pixel with non-zero alpha, and pixels the fill missed stay transparent.
            g2d.setColor(Color.RED);
            g2d.fill(clipInImage);
            g2d.dispose();

            transferImageForClipping(srcImage, dstImage, atOut);
        } catch (NoninvertibleTransformException e) {
            throw new IllegalStateException("Non-invertible transform.");
        }
    }

    /**
     * Resamples srcImage into the masked dstImage by nearest pixel. It only touches destination
     * pixels whose alpha is already non-zero.
     */
    private static void transferImageForClipping(RenderedImage srcImage,
                                                 BufferedImage dstImage,
                                                 AffineTransform transform)
            throws NoninvertibleTransformException {
        int srcWidth = srcImage.getWidth();
        int srcHeight = srcImage.getHeight();
        int dstWidth = dstImage.getWidth();
        int dstHeight = dstImage.getHeight();

        AffineTransform invTransform = transform.createInverse();

        ColorModel srcColorModel = srcImage.getColorModel();
        ColorModel dstColorModel = dstImage.getColorModel();
        Raster srcRaster = BitmapImageUtil.getRenderedImageRaster(srcImage);
        WritableRaster dstRaster = dstImage.getRaster();
        // The data arrays are taken from pixel (0, 0) so they have the transfer type each raster
        // expects. This needs both images to be at least one pixel in size.
        Object srcDataElements =
                srcRaster.getDataElements(0, 0, null);
        Object dstDataElements =
                dstRaster.getDataElements(0, 0, null);
        int[] srcComponents = srcColorModel.getComponents(srcDataElements, null, 0);
        int[] dstComponents = dstColorModel.getComponents(dstDataElements, null, 0);

        // Index numColorComponents is the alpha slot of dstComponents. It is also the source alpha
        // slot when srcHasAlpha is true.
        int numColorComponents = Math.min(srcComponents.length, dstComponents.length - 1);
        boolean srcHasAlpha = dstComponents.length == srcComponents.length;

        // The source position for (dstX, dstY) is invTransform applied to that pixel's centre,
        // less half a source pixel so that rounding picks the source pixel holding the centre. It
        // is stepped by adding the matrix columns rather than recomputed for each pixel.
        double srcX0 = invTransform.getTranslateX()
                + (invTransform.getScaleX() + invTransform.getShearX() - 1) / 2;
        double srcY0 = invTransform.getTranslateY()
                + (invTransform.getShearY() + invTransform.getScaleY() - 1) / 2;

        for (int dstY = 0; dstY < dstHeight; ++dstY) {
            double srcX = srcX0;
            double srcY = srcY0;
            for (int dstX = 0; dstX < dstWidth; ++dstX) {
                dstRaster.getDataElements(dstX, dstY, dstDataElements);
                dstColorModel.getComponents(dstDataElements, dstComponents, 0);
                if (dstComponents[numColorComponents] > 0) {
                    int srcIntX = Math.round((float) srcX);
                    int srcIntY = Math.round((float) srcY);
                    if (srcIntX >= 0 && srcIntX < srcWidth
                        && srcIntY >= 0 && srcIntY < srcHeight) {
                        srcRaster.getDataElements(srcIntX, srcIntY, srcDataElements);
                        srcColorModel.getComponents(srcDataElements, srcComponents, 0);
                        System.arraycopy(srcComponents, 0, dstComponents, 0, numColorComponents);
                        if (srcHasAlpha) {
                            // The mask alpha is scaled by the source alpha: 255 * 128 / 255 = 128.
                            dstComponents[numColorComponents]
                                    = dstComponents[numColorComponents]
                                    * srcComponents[numColorComponents] / 255;
                        }
                    } else {
                        // Outside the image -> fully transparent
                        Arrays.fill(dstComponents, 0);
                    }
                    dstColorModel.getDataElements(dstComponents, 0, dstDataElements);
                    dstRaster.setDataElements(dstX, dstY, dstDataElements);
                }
                srcX += invTransform.getScaleX();
                srcY += invTransform.getShearY();
            }
            srcX0 += invTransform.getShearX();
            srcY0 += invTransform.getScaleY();
        }
    }

    /**
     * Drops the shape of the action if it is painted
     * with a fully transparent color.
     *
     * @param action the source and the destination draw action
     */
    public static void doTestZeroOpacity(G2DDrawingAction action) {
        // Only plain Color paints are checked; gradient and other paints are never dropped here.
        if (action.paint instanceof Color && ((Color) action.paint).getAlpha() == 0) {
            action.shape = null;
        }
    }

    /**
     * Clip a shape to an area.
     * @param action the source and the destination draw action
     * @param clip a clipping area
     */
    public static void doClipping(G2DDrawingAction action, Shape clip) {
        if (action.shape == null || clip == null) {
            return;
        }

        ShapeInfo clipInfo = new ShapeInfo(clip);

        // The clip result is stored back in action.shape, and null means nothing is left to draw.
        if (action.fill) {
            ShapeInfo shapeInfo = new ShapeInfo(action.shape);
            ClippingSituation clippingSituation = estimateClippingSitutation(shapeInfo, clipInfo,
                    DEFAULT_CLIPPING_TOLERANCE);

            if (clippingSituation == ClippingSituation.COMPLETELY_OUT) {
                action.shape = null;
                return;
            } else if (clippingSituation == ClippingSituation.COMPLETELY_IN) {
                return;
            }

            Area area = new Area(shapeInfo.getArea());
            area.intersect(clipInfo.getArea());
            action.shape = area.isEmpty() ? null : area;
        } else {
            // Strokes are tested by their outline, because the stroke width reaches beyond the
            // path geometry.
            Shape strokedShape = action.stroke.createStrokedShape(action.shape);
            ShapeInfo strokedShapeInfo = new ShapeInfo(strokedShape);
            ClippingSituation clippingSituation = estimateClippingSitutation(strokedShapeInfo, clipInfo,
                    DEFAULT_CLIPPING_TOLERANCE);

            if (clippingSituation == ClippingSituation.COMPLETELY_OUT) {
                action.shape = null;
                return;
            } else if (clippingSituation == ClippingSituation.COMPLETELY_IN) {
                return;
            }

            // action.shape now holds the clipped stroke outline, so it has to be filled rather
            // than stroked again.
            action.fill = true;
            Area strokedArea = new Area(strokedShapeInfo.getArea());
            strokedArea.intersect(clipInfo.getArea());
            action.shape = strokedArea.isEmpty() ? null : strokedArea;
        }
    }

    /**
     * Replaces stroking of the shape by filling its stroked outline.
     * @param action drawing action to render the stroke instead.
     */
    public static void renderStroke(G2DDrawingAction action) {
        if (action.fill) {
            throw new IllegalArgumentException("Cannot render stroke on filled shape.");
        }
        // fill is set even when shape is null, so a stroke action never survives this call.
        action.fill = true;

        if (action.shape != null) {
            action.shape = action.stroke.createStrokedShape(action.shape);
        }
    }

    /**
     * Converts a filled shape with the non-zero winding rule to an <code>Area</code>.
     *
     * <ul><li>If the shape is not non-zero winding or is already an <code>Area</code>,
     * does nothing.</li>
     * <li>Checks if the shape contains more than specified number of boundary segments:
     * if yes, throws {@code UnsupportedOperationException}.</li>
     * <li>After that tries to convert the shape to an <code>Area</code>.<br/>
     * If that fails with <code>OutOfMemoryError</code> throws
     * <code>UnsupportedOperationException</code>.</li>
     * </ul>
     * @param action drawing action to render the fill instead.
     * @param pathLimit maximum number of path segments in a regularly processed shape.
     */
    public static void workaroundNonZeroWindingRule(G2DDrawingAction action, int pathLimit) {

        if (!action.fill) {
            throw new IllegalArgumentException("Calling workaroundNonZeroWindingRule() "
                    + "is allowed only for filled shapes.");
        } else if (action.shape != null
                && !(action.shape instanceof Area)
                && action.shape.getPathIterator(null).getWindingRule()
                        != PathIterator.WIND_EVEN_ODD) {
            // The segment count is checked first because building an Area from a very long path
            // can run out of memory.
            if (isShapeOutlineTooLong(action.shape, pathLimit)) {
                throw new UnsupportedOperationException("Outline path of a "
                        + "shape is too long to process in a regular way.");
            } else {
                try {
                    // An Area settles the overlaps according to the winding rule while it is
                    // built, so its outline no longer depends on that rule.
                    action.shape = new Area(action.shape);
                } catch (OutOfMemoryError e) {
                    throw new UnsupportedOperationException("A shape could not be "
                            + "converted to area because of insufficient memory.");
                }
            }
        }
    }

    /**
     * A limit of zero or less turns the check off. Counting stops once the limit is passed, so a
     * long path is not walked to its end.
     */
    private static boolean isShapeOutlineTooLong(Shape shape, int limit) {
        if (limit <= 0) {
            return false;
        } else {
            int length = 0;
            PathIterator path = shape.getPathIterator(null);
            while (!path.isDone()) {
                path.next();
                if (++length > limit) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Renders flipping, rotating or general transforms into the image
     * unless the flags allow leaving them to the renderer.
     * @param action the image rendering action
     * @param unitSizeX the destination pixel size relative to the transformed pixel size
     * @param unitSizeY the destination pixel size relative to the transformed pixel size
     * @param flags transformation options.
     */
    public static void doRenderTransformToImage(G2DImageAction action,
            double unitSizeX, double unitSizeY, int flags) {
        if (action.image == null) {
            return;
        }

        // Flips are judged against the destination direction. With unitSizeY negative, a negative
        // scaleY is not counted as a flip.
        double dirX = Math.signum(unitSizeX);
        double dirY = Math.signum(unitSizeY);

        if (TransformUtil.isScale(action.at)) {
            // Only scale and translate
            boolean isFlippedX = action.at.getScaleX() * dirX < 0;
            boolean isFlippedY = action.at.getScaleY() * dirY < 0;

            // Effectively no flipping, or allowed to do the flip
            if (!(isFlippedX || isFlippedY)
                    || (flags & TRANSFORM_FLAG_ALLOW_FLIPPING) != 0
                    || (isFlippedX && isFlippedY && (flags & TRANSFORM_FLAG_ALLOW_ROTATION) != 0)) {
                return;
            } else if (!isFlippedX && isFlippedY) {
                doRenderFlipVerticalToImage(action);
                return;
            }
            // A flip of the x axis alone is rendered into the image as a general transform.
            doRenderGeneralTransformToImage(action, unitSizeX, unitSizeY);
        } else if (TransformUtil.isSwitchedAxesScale(action.at)) {
            // +90deg, -90deg rotated images

            if ((flags & TRANSFORM_FLAG_ALLOW_ROTATION) != 0
                    && action.at.getDeterminant() * dirX * dirY >= 0) {
                // Rotation, no flip, allowed to render the transform
                return;
            }

            if ((flags & TRANSFORM_FLAG_ALLOW_FLIPPING) != 0
                    || action.at.getShearX() * dirX >= 0
                    && action.at.getShearY() * dirY <= 0) {
                doRenderRotateCCWToImage(action);
            } else if (action.at.getShearX() * dirX <= 0
                    && action.at.getShearY() * dirY >= 0) {
                doRenderRotateCWToImage(action);
            } else {
                doRenderGeneralTransformToImage(action, unitSizeX, unitSizeY);
            }
        } else {
            doRenderGeneralTransformToImage(action, unitSizeX, unitSizeY);
        }
    }

    /**
     * Check if the given transform has to be rendered into the image.
     *
     * @param transform the transform to be checked
     * @param unitSizeX the destination pixel size in the scaled (optional) raster buffer
     *                  relative to the transformed pixel size; its sign gives the direction
     * @param unitSizeY the destination pixel size in the scaled (optional) raster buffer
     *                  relative to the transformed pixel size; its sign gives the direction
     * @param flags allowed transform flags
     * @return {@code true} if the transform has to be rendered into the image,
     *         {@code false} if it can be left to the renderer
     */
    public static boolean canRenderTransformToImage(AffineTransform transform,
            double unitSizeX, double unitSizeY, int flags) {
        double dirX = Math.signum(unitSizeX);
        double dirY = Math.signum(unitSizeY);

        if (TransformUtil.isScale(transform)) {
            boolean isFlippedX = transform.getScaleX() * dirX < 0;
            boolean isFlippedY = transform.getScaleY() * dirY < 0;

            // Effectively no flipping, or allowed to do the flip
            if (!(isFlippedX || isFlippedY)
                    || (flags & TRANSFORM_FLAG_ALLOW_FLIPPING) != 0
                    || (isFlippedX && isFlippedY && (flags & TRANSFORM_FLAG_ALLOW_ROTATION) != 0)) {
                return false;
            }
        } else if (TransformUtil.isSwitchedAxesScale(transform)) {

            // Rotation, no flip (determinant >= 0), rotation allowed
            if ((flags & TRANSFORM_FLAG_ALLOW_ROTATION) != 0
                    && transform.getDeterminant() * dirX * dirY >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flips the given image vertically inverting also the transform.
     * The rendering area is the same.
     * @param action the image rendering action
     */
    private static void doRenderFlipVerticalToImage(G2DImageAction action) {
        action.at.translate(0, action.image.getHeight());
        action.at.scale(1, -1);
        action.image = BitmapImageUtil.flipVertical(action.image);
    }

    /**
     * Rotates the given image {@code +90deg} and modifies the transform accordingly.
     * @param action the image rendering action
     */
    private static void doRenderRotateCCWToImage(G2DImageAction action) {
        // Rotate the positive direction vectors
        // M(0, 1) -> (-1, 0), M(1, 0) -> (0, 1)
        action.at.concatenate(new AffineTransform(0.0f, 1.0f, -1.0f, 0.0f,
                action.image.getWidth(), 0.0f));
        // The concatenation reads the width of the unrotated image, so it must run before the
        // image is replaced.
        action.image = BitmapImageUtil.rotateCCW(action.image);
    }

    /**
     * Rotates the given image {@code -90deg} and modifies the transform accordingly.
     * @param action the image rendering action
     */
    private static void doRenderRotateCWToImage(G2DImageAction action) {
        // Rotate the positive direction vectors
        // M(0, 1) -> (1, 0), M(1, 0) -> (0, -1)
        action.at.concatenate(new AffineTransform(0.0f, -1.0f, 1.0f, 0.0f,
                0.0f, action.image.getHeight()));
        action.image = BitmapImageUtil.rotateCW(action.image);
    }

    /**
     * Renders the transform of the image into a new buffer with alpha
     * covering the transformed image area.
     * @param action the draw image action, to be changed.
     * @param unitSizeX the destination pixel size in the scaled (optional) raster buffer
     *                  relative to the transformed pixel size; its sign gives the direction
     * @param unitSizeY the destination pixel size in the scaled (optional) raster buffer
     *                  relative to the transformed pixel size; its sign gives the direction
     */
    private static void doRenderGeneralTransformToImage(G2DImageAction action,
            double unitSizeX, double unitSizeY) {

        double dirX = Math.signum(unitSizeX);
        double dirY = Math.signum(unitSizeY);

        double absUnitSizeX = Math.abs(unitSizeX);
        double absUnitSizeY = Math.abs(unitSizeY);

        Shape imageRect = new Rectangle(action.image.getWidth(), action.image.getHeight());
        Area printArea = new Area(action.at.createTransformedShape(imageRect));

        RenderedImage srcImage = action.image;
        AffineTransform atOut = new AffineTransform();

        // The buffer resolution is capped at the estimate, including oversampling. A scale factor
        // of 4 gives 1 / (4 / 2) = 0.5.
        double estimatedUnitSize = 1.0 / (action.estimateTransformScaleFactor()
                / TRANSFORM_OVERSAMPLING);
        double adjustedUnitSizeX = dirX * Math.min(absUnitSizeX, estimatedUnitSize);
        double adjustedUnitSizeY = dirY * Math.min(absUnitSizeY, estimatedUnitSize);

        createBufferedImageWithAlpha(action,
                atOut, printArea.getBounds2D(), adjustedUnitSizeX, adjustedUnitSizeY);
        if (action.image == null) {
            return;
        }

        // Initialization of destination image
        BufferedImage dstImage = (BufferedImage) action.image;

        transferImageRenderTransform(srcImage, dstImage, atOut);
    }

    /**
     * Nearest-pixel resampling of srcImage into dstImage through the inverse of transform. Pixels
     * that map outside the source are left transparent.
     */
    private static void transferImageRenderTransform(RenderedImage srcImage,
            BufferedImage dstImage, AffineTransform transform) {
        int srcWidth = srcImage.getWidth();
        int srcHeight = srcImage.getHeight();
        int dstWidth = dstImage.getWidth();
        int dstHeight = dstImage.getHeight();

        AffineTransform invTransform;

        try {
            invTransform = transform.createInverse();
        } catch (NoninvertibleTransformException e) {
            // When the transform has no inverse, the new buffer is kept fully transparent.
            return;
        }

        ColorModel srcColorModel = srcImage.getColorModel();
        ColorModel dstColorModel = dstImage.getColorModel();
        Raster srcRaster = BitmapImageUtil.getRenderedImageRaster(srcImage);
        WritableRaster dstRaster = dstImage.getRaster();
        Object srcDataElements =
                srcRaster.getDataElements(0, 0, null);
        Object dstDataElements =
                dstRaster.getDataElements(0, 0, null);
        int[] srcComponents = srcColorModel.getComponents(srcDataElements, null, 0);
        int[] dstComponents = dstColorModel.getComponents(dstDataElements, null, 0);

        int numColorComponents = Math.min(srcComponents.length, dstComponents.length - 1);
        boolean srcHasAlpha = dstComponents.length == srcComponents.length;

        // As in transferImageForClipping: each destination pixel's centre, less half a source
        // pixel.
        double srcX0 = invTransform.getTranslateX()
                + (invTransform.getScaleX() + invTransform.getShearX() - 1) / 2;
        double srcY0 = invTransform.getTranslateY()
                + (invTransform.getShearY() + invTransform.getScaleY() - 1) / 2;

        for (int dstY = 0; dstY < dstHeight; ++dstY) {
            double srcX = srcX0;
            double srcY = srcY0;
            for (int dstX = 0; dstX < dstWidth; ++dstX) {
                int srcIntX = Math.round((float) srcX);
                int srcIntY = Math.round((float) srcY);
                if (srcIntX >= 0 && srcIntX < srcWidth
                    && srcIntY >= 0 && srcIntY < srcHeight) {
                    srcRaster.getDataElements(srcIntX, srcIntY, srcDataElements);
                    srcColorModel.getComponents(srcDataElements, srcComponents, 0);
                    System.arraycopy(srcComponents, 0, dstComponents, 0, numColorComponents);

                    // Sources without alpha are written fully opaque.
                    dstComponents[numColorComponents] = srcHasAlpha
                            ? srcComponents[numColorComponents] : 255;

                    dstColorModel.getDataElements(dstComponents, 0, dstDataElements);
                    dstRaster.setDataElements(dstX, dstY, dstDataElements);
                }
                srcX += invTransform.getScaleX();
                srcY += invTransform.getShearY();
            }
            srcX0 += invTransform.getShearX();
            srcY0 += invTransform.getScaleY();
        }
    }

    /**
     * Check that the composite alpha is full.
     * @param composite the Java2D composite
     * @return {@code true} if the gc is setup to draw opaque
     *         {@code false} otherwise
     */
    public static boolean isCompositeNotTranslucent(Composite composite) {
        // Only SrcOver at full alpha counts; every other composite, including other AlphaComposite
        // rules, reports false.
        return composite instanceof AlphaComposite
                && ((AlphaComposite) composite).getRule() == AlphaComposite.SRC_OVER
                && ((AlphaComposite) composite).getAlpha() >= 1.0f;
    }

    /**
     * Classifies a TRANSLUCENT colour model by its pixels. Any clear pixel gives BITMASK. Partial
     * alpha only gives TRANSLUCENT when it fills a square larger than
     * ALPHA_MAX_PARTIAL_SQUARE_SIZE, so a 5x5 block at alpha 128 makes the image TRANSLUCENT, but
     * a 4x4 block does not.
     */
    public static int guessImageTransparency(RenderedImage image) {
        int transparency = image.getColorModel().getTransparency();
        // OPAQUE and BITMASK colour models are trusted without scanning.
        if (transparency != Transparency.TRANSLUCENT) {
            return transparency;
        }

        ColorModel colorModel = image.getColorModel();

        if (!colorModel.hasAlpha()) {
            return Transparency.OPAQUE;
        }

        // A (nearly) clear pixel makes the image BITMASK; a square of partially
        // translucent pixels larger than the maximum size makes it TRANSLUCENT.
        int result = Transparency.OPAQUE;

        Raster raster = BitmapImageUtil.getRenderedImageRaster(image);
        Object pixel = null;
        int height = image.getHeight();
        int width = image.getWidth();

        // Sizes of the translucent squares ending at each pixel of the previous and current lines
        int[] lastLineSizes = new int[width];
        int[] currentLineSizes = new int[width];

        for (int x = 0; x < width; ++x) {
            currentLineSizes[x] = 0;
        }

        for (int y = 0; y < height; ++y) {
            // The rows are swapped so the row written last becomes the upper row; each row
            // overwrites every entry of currentLineSizes.
            int[] tmp = lastLineSizes;
            lastLineSizes = currentLineSizes;
            currentLineSizes = tmp;
            int sizeL = 0;
            int sizeUL = 0;

            for (int x = 0; x < width; ++x) {
                pixel = raster.getDataElements(x, y, pixel);
                int alpha = colorModel.getAlpha(pixel);
                int sizeU = lastLineSizes[x];
                int sizeCurrent = 0;

                // The scan keeps going after a clear pixel, because a later translucent square can
                // still upgrade the result.
                if (alpha <= ALPHA_CLEAR_THRESHOLD) {
                    // Fully clear pixel, image is semi-transparent
                    result = Transparency.BITMASK;
                } else if (alpha < ALPHA_OPAQUE_THRESHOLD) {
                    // This is the side of the largest translucent square ending at (x, y), one
                    // more than the smallest of the left, upper-left and upper squares. Opaque and
                    // clear pixels reset it to 0.
                    sizeCurrent = Math.min(Math.min(sizeL, sizeUL), sizeU) + 1;
                    if (sizeCurrent > ALPHA_MAX_PARTIAL_SQUARE_SIZE) {
                        return Transparency.TRANSLUCENT;
                    }
                }
                currentLineSizes[x] = sizeCurrent;
                sizeL = sizeCurrent;
                sizeUL = sizeU;
            }
        }
        return result;
    }

    /**
     * Check if the image has at least one partially translucent pixel.
     * @param image a Java2D image to be checked.
     * @return {@code true} if a pixel has an alpha strictly between 0 and 255,
     *         {@code false} otherwise
     */
    public static boolean isImageTranslucent(RenderedImage image) {
        int transparency = image.getColorModel().getTransparency();

        // Only TRANSLUCENT colour models can hold partial alpha, so the others are never scanned.
        if (transparency != Transparency.TRANSLUCENT) {
            return false;
        }

        ColorModel colorModel = image.getColorModel();

        if (!colorModel.hasAlpha()) {
            return false;
        }

        Raster raster = BitmapImageUtil.getRenderedImageRaster(image);
        Object pixel = null;
        int height = image.getHeight();
        int width = image.getWidth();

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                pixel = raster.getDataElements(x, y, pixel);
                int alpha = colorModel.getAlpha(pixel);
                // getAlpha reports on a 0..255 scale, so fully clear and fully opaque pixels are
                // excluded.
                if (alpha > 0 && alpha < 255) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Split a path into connected (by vertices) parts
     * and consume them.
     *
     * @param shape a shape to be split
     * @param partConsumer destination to consume parts of the split shape.
     */
    public static void splitPathIntoConnectedParts(Shape shape, Consumer<Shape> partConsumer) {
        PathIterator pathIterator = shape.getPathIterator(null);
        Path2D part = new Path2D.Double(pathIterator.getWindingRule());
        boolean needsFlush = false;
        boolean isConnected = true;
        double[] coords = new double[6];

        while (!pathIterator.isDone()) {
            int currentSegment = pathIterator.currentSegment(coords);
            switch (currentSegment) {
                case PathIterator.SEG_MOVETO:
                    // Flush the previous part
                    if (needsFlush) {
                        partConsumer.accept(part);
                        part = new Path2D.Double(pathIterator.getWindingRule());
                        needsFlush = false;
                        isConnected = false;
                    }
                    // moveTo does not make a shape
                    part.moveTo(coords[0], coords[1]);
                    break;

                case PathIterator.SEG_LINETO:
                    needsFlush = true;
                    part.lineTo(coords[0], coords[1]);
                    break;

                case PathIterator.SEG_QUADTO:
                    needsFlush = true;
                    part.quadTo(coords[0], coords[1], coords[2], coords[3]);
                    break;

                case PathIterator.SEG_CUBICTO:
                    needsFlush = true;
                    part.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
                    break;

                case PathIterator.SEG_CLOSE:
                    needsFlush = true;
                    part.closePath();
                    break;

                default:
                    // Ignore
                    break;
            }
            pathIterator.next();
        }

        // A path with one drawn subpath is passed on as the original shape, not as a rebuilt copy.
        if (isConnected) {
            // A single connected part: pass the original shape
            partConsumer.accept(shape);
        } else {
            // The last part is never flushed inside the loop, so it is handed over here.
            partConsumer.accept(part);
        }
    }

}
