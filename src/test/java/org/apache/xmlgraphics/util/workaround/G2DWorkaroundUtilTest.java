/*
 * Tests G2DWorkaroundUtil's rewrites of image and drawing actions: cropping or masking images to a
 * clip, keeping or dropping them by clipping situation, and baking transforms into pixels under
 * flags and unit sizes. It also covers clipping and stroking shapes, dropping clear paints,
 * non-zero winding conversion, translucency checks and path splitting. The utility changes an
 * action's image, at, shape or fill fields in place. Image tests draw the action before the call
 * with the clip, and after it without, then compare the two canvases pixel by pixel.
 */
package org.apache.xmlgraphics.util.workaround;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import org.apache.xmlgraphics.util.TransformUtil;
import org.apache.xmlgraphics.util.workaround.G2DWorkaroundUtil.ClippingSituation;

public class G2DWorkaroundUtilTest {

    /**
     * Every transform used here puts the 10 x 10 image within this canvas; the rotated one reaches
     * about 47 at most.
     */
    private static final int CANVAS = 60;
    /**
     * A width of 2 makes a stroke reach 1 unit either side of its outline, which the stroke
     * clipping numbers rely on.
     */
    private static final BasicStroke STROKE = new BasicStroke(2);

    /** A 10 x 10 image whose pixels all differ. */
    private static BufferedImage image() {
        BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                // Shifts bind looser than products, so red is x * 25 and green is y * 25, both at
                // most 225. For example, pixel (3, 4) is 0x4B6463. Any flip, shift or rotation of
                // the pixels would change some compared value.
                img.setRGB(x, y, x * 25 << 16 | y * 25 << 8 | 99);
            }
        }
        return img;
    }

    private static BufferedImage draw(G2DImageAction action, Shape clip) {
        // ARGB starts fully transparent, so pixels nothing is drawn on have alpha 0, which the
        // outside check relies on.
        BufferedImage canvas = new BufferedImage(CANVAS, CANVAS, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = canvas.createGraphics();
        g2d.setClip(clip);
        g2d.drawRenderedImage(action.image, action.at);
        g2d.dispose();
        return canvas;
    }

    /**
     * Compares the drawn results where inside is null or contains the pixel centre; where
     * outside is given, pixels whose centre it does not contain must be left transparent.
     */
    private static void assertSameDrawing(BufferedImage expected, G2DImageAction action,
            Shape inside, Shape outside) {
        // The result is drawn with no clip, so any clipping must already live in the action's
        // image and transform.
        BufferedImage actual = draw(action, null);
        for (int y = 0; y < CANVAS; y++) {
            for (int x = 0; x < CANVAS; x++) {
                // A pixel is tested at its centre, half a unit in from its corner.
                if (inside == null || inside.contains(x + 0.5, y + 0.5)) {
                    assertEquals("pixel " + x + "," + y, expected.getRGB(x, y), actual.getRGB(x, y));
                } else if (outside != null && !outside.contains(x + 0.5, y + 0.5)) {
                    // Only the alpha byte is checked here, since any colour is allowed once the
                    // pixel is clear.
                    assertEquals("pixel " + x + "," + y, 0, actual.getRGB(x, y) >>> 24);
                }
            }
        }
    }

    private static G2DImageAction action(AffineTransform at) {
        return new G2DImageAction(image(), at);
    }

    @Test
    public void cropsAnImageToARectangularClip() {
        // Scale 2 plus offset 10 puts the image on canvas pixels 10 to 30.
        G2DImageAction action = action(new AffineTransform(2, 0, 0, 2, 10, 10));
        Rectangle clip = new Rectangle(14, 14, 10, 10);
        BufferedImage expected = draw(action, clip);
        // In image space the clip spans (14 - 10) / 2 = 2 to (24 - 10) / 2 = 7, hence the 5 x 5
        // crop asserted next.
        G2DWorkaroundUtil.doClipping(action, clip, 1, 1);
        assertEquals(5, action.image.getWidth());
        assertEquals(5, action.image.getHeight());
        assertSameDrawing(expected, action, null, null);
    }

    @Test
    public void masksAnImageWithANonRectangularClip() {
        G2DImageAction action = action(new AffineTransform(2, 0, 0, 2, 10, 10));
        // This circle covers image pixels 1 to 9, so the kept image needs alpha for its cut
        // corners.
        Ellipse2D clip = new Ellipse2D.Double(12, 12, 16, 16);
        BufferedImage expected = draw(action, clip);
        G2DWorkaroundUtil.doClipping(action, clip, 1, 1);
        assertTrue(G2DWorkaroundUtil.guessImageTransparency(action.image) != Transparency.OPAQUE);
        // Pixels within 2 units either side of the clip's edge are skipped. Outside the larger
        // circle, including the corners of the image's square, pixels must stay clear.
        assertSameDrawing(expected, action, new Ellipse2D.Double(14, 14, 12, 12),
                new Ellipse2D.Double(10, 10, 20, 20));
    }

    @Test
    public void dropsOrKeepsAnImageByItsClippingSituation() {
        G2DImageAction action = action(new AffineTransform(2, 0, 0, 2, 10, 10));
        BufferedImage input = (BufferedImage) action.image;
        // The clip spans 0 to 40 and holds the image's 10 to 30, so the same image instance is
        // kept.
        G2DWorkaroundUtil.doClipping(action, new Rectangle(0, 0, 40, 40), 1, 1);
        assertSame(input, action.image);
        // A clip from 40 to 45 misses 10 to 30 entirely, so the image is dropped.
        G2DWorkaroundUtil.doClipping(action, new Rectangle(40, 40, 5, 5), 1, 1);
        assertNull(action.image);
    }

    @Test
    public void estimatesClippingSituations() {
        Rectangle shape = new Rectangle(10, 10, 10, 10);
        assertEquals(ClippingSituation.COMPLETELY_IN,
                G2DWorkaroundUtil.estimateClippingSituation(shape, new Rectangle(5, 5, 20, 20)));
        // The shape's corners lie about 7.07 from the circle's centre (15, 15), well inside its
        // radius of 15.
        assertEquals(ClippingSituation.COMPLETELY_IN,
                G2DWorkaroundUtil.estimateClippingSituation(shape, new Ellipse2D.Double(0, 0, 30, 30)));
        // A null clip counts as no clipping.
        assertEquals(ClippingSituation.COMPLETELY_IN,
                G2DWorkaroundUtil.estimateClippingSituation(shape, null));
        // The clip starts at x = 15, halfway across the 10 to 20 shape.
        assertEquals(ClippingSituation.PARTIALLY_IN,
                G2DWorkaroundUtil.estimateClippingSituation(shape, new Rectangle(15, 0, 20, 20)));
        // The clip's bounds hold the shape, but the ellipse cuts its corners.
        assertEquals(ClippingSituation.PARTIALLY_IN,
                G2DWorkaroundUtil.estimateClippingSituation(shape, new Ellipse2D.Double(10, 10, 10, 10)));
        assertEquals(ClippingSituation.COMPLETELY_OUT,
                G2DWorkaroundUtil.estimateClippingSituation(shape, new Rectangle(30, 30, 5, 5)));
        // A zero-width shape counts as out, even though it sits on the clip's left edge.
        assertEquals(ClippingSituation.COMPLETELY_OUT,
                G2DWorkaroundUtil.estimateClippingSituation(new Rectangle(10, 10, 0, 5), shape));
        // A shape within the tolerance of the clip's edge counts as inside.
        Area ring = new Area(new Rectangle(0, 0, 30, 30));
        // The ring runs from 0 to 30, with a hole from 5 to 25.
        ring.subtract(new Area(new Rectangle(5, 5, 20, 20)));
        // The ellipse is centred at (15, 15) with radius 35, so the ring's farthest corners, at
        // about 21.2, lie inside it.
        Area clip = new Area(new Ellipse2D.Double(-20, -20, 70, 70));
        clip.subtract(new Area(new Rectangle(5, 5, 20, 20)));
        // After the 0.00005 shift, the ring's inner right edge reaches 25.00005, just into the
        // clip's hole at 25.
        assertEquals(ClippingSituation.COMPLETELY_IN, G2DWorkaroundUtil.estimateClippingSituation(
                AffineTransform.getTranslateInstance(0.00005, 0).createTransformedShape(ring), clip));
    }

    @Test
    public void rendersTransformsIntoTheImageUnlessAllowed() {
        // Each transform maps the image onto the same square, 10 to 30. The seven are: plain
        // scale, flip in y, flip in x, both flips, the two quarter turns, and a swap of the axes.
        AffineTransform[] transforms = {
            new AffineTransform(2, 0, 0, 2, 10, 10),
            new AffineTransform(2, 0, 0, -2, 10, 30),
            new AffineTransform(-2, 0, 0, 2, 30, 10),
            new AffineTransform(-2, 0, 0, -2, 30, 30),
            new AffineTransform(0, 2, -2, 0, 30, 10),
            new AffineTransform(0, -2, 2, 0, 10, 30),
            new AffineTransform(0, 2, 2, 0, 10, 10),
        };
        // The three cases are: nothing allowed, flipping allowed, and rotation allowed.
        int[] flagSets = {0, G2DWorkaroundUtil.TRANSFORM_FLAG_ALLOW_FLIPPING,
            G2DWorkaroundUtil.TRANSFORM_FLAG_ALLOW_ROTATION};
        for (AffineTransform at : transforms) {
            for (int flags : flagSets) {
                G2DImageAction action = action(at);
                BufferedImage expected = draw(action, null);
                RenderedImage input = action.image;
                G2DWorkaroundUtil.doRenderTransformToImage(action, 1, 1, flags);
                String name = at + " flags " + flags;
                // The image is replaced exactly when canRenderTransformToImage reports the
                // transform as renderable.
                assertEquals(name, G2DWorkaroundUtil.canRenderTransformToImage(at, 1, 1, flags),
                        input != action.image);
                // What is rendered into the image leaves nothing more to render.
                assertFalse(name, G2DWorkaroundUtil.canRenderTransformToImage(action.at, 1, 1, flags));
                // Whatever was moved into the pixels, the new image and transform must draw the
                // same canvas as before.
                assertSameDrawing(expected, action, null, null);
            }
        }
    }

    @Test
    public void rendersAFlipAlongTheDestinationDirection() {
        // With a negative unit size Y, a positive scale Y is the flip.
        AffineTransform at = new AffineTransform(2, 0, 0, 2, 10, 10);
        // Unit sizes 1 and -1 with flags 0.
        assertTrue(G2DWorkaroundUtil.canRenderTransformToImage(at, 1, -1, 0));
        G2DImageAction action = action(at);
        BufferedImage expected = draw(action, null);
        G2DWorkaroundUtil.doRenderTransformToImage(action, 1, -1, 0);
        // The image was flipped in its pixels, so the transform left behind must flip back in y.
        assertTrue(action.at.getScaleY() < 0);
        assertSameDrawing(expected, action, null, null);
    }

    @Test
    public void resamplesAGeneralTransform() {
        // A 30 degree turn is neither a flip nor a quarter turn, so the pixels must be resampled.
        AffineTransform at = AffineTransform.getTranslateInstance(30, 5);
        at.rotate(Math.PI / 6);
        at.scale(2, 2);
        G2DImageAction action = action(at);
        BufferedImage expected = draw(action, null);
        G2DWorkaroundUtil.doRenderTransformToImage(action, 1, 1, 0);
        // Only a scale may remain after resampling.
        assertTrue(TransformUtil.isScale(action.at));
        // This is the image's turned footprint on the canvas.
        Shape printArea = at.createTransformedShape(new Rectangle(10, 10));
        Area inside = new Area(printArea);
        // Removing a band 1 unit either side of the outline leaves the pixels away from resampled
        // edges.
        inside.subtract(new Area(new BasicStroke(2).createStrokedShape(printArea)));
        // Pixels outside the footprint must stay clear.
        assertSameDrawing(expected, action, inside, printArea);
    }

    @Test
    public void clipsFilledAndStrokedShapes() {
        // Clipping the filled square 0 to 10 by x from 5 leaves 5 to 10.
        G2DDrawingAction fill = new G2DDrawingAction(new Rectangle(0, 0, 10, 10), Color.RED, STROKE, true);
        G2DWorkaroundUtil.doClipping(fill, new Rectangle(5, 0, 10, 10));
        assertEquals(new Rectangle2D.Double(5, 0, 5, 10), fill.shape.getBounds2D());

        Rectangle square = new Rectangle(0, 0, 10, 10);
        fill = new G2DDrawingAction(square, Color.RED, STROKE, true);
        // A clip from -1 to 11 holds the square, so the same shape instance is kept.
        G2DWorkaroundUtil.doClipping(fill, new Rectangle(-1, -1, 12, 12));
        assertSame(square, fill.shape);
        G2DWorkaroundUtil.doClipping(fill, new Rectangle(20, 20, 5, 5));
        assertNull(fill.shape);

        G2DDrawingAction stroke = new G2DDrawingAction(square, Color.RED, STROKE, false);
        // The stroke is turned into a fill of its outline, covering -1 to 11. Clipping it by x
        // from 5 and y from -5 to 15 gives x from 5 to 11 and y from -1 to 11.
        G2DWorkaroundUtil.doClipping(stroke, new Rectangle(5, -5, 20, 20));
        assertTrue(stroke.fill);
        assertEquals(new Rectangle2D.Double(5, -1, 6, 12), stroke.shape.getBounds2D());
        // The stroke reaches one unit beyond the square, into this clip.
        stroke = new G2DDrawingAction(square, Color.RED, STROKE, false);
        G2DWorkaroundUtil.doClipping(stroke, new Rectangle(10, 0, 5, 10));
        assertEquals(new Rectangle2D.Double(10, 0, 1, 10), stroke.shape.getBounds2D());
        stroke = new G2DDrawingAction(square, Color.RED, STROKE, false);
        // A clip starting at 12 lies beyond the stroke's reach of 11, so the shape is dropped.
        G2DWorkaroundUtil.doClipping(stroke, new Rectangle(12, 0, 5, 10));
        assertNull(stroke.shape);
    }

    @Test
    public void dropsShapesPaintedWithAClearColor() {
        // Alpha 0 drops the shape.
        G2DDrawingAction action = new G2DDrawingAction(new Rectangle(5, 5), new Color(0, 0, 0, 0), STROKE, true);
        G2DWorkaroundUtil.doTestZeroOpacity(action);
        assertNull(action.shape);
        // Alpha 1 of 255 is enough to keep it.
        action = new G2DDrawingAction(new Rectangle(5, 5), new Color(0, 0, 0, 1), STROKE, true);
        G2DWorkaroundUtil.doTestZeroOpacity(action);
        assertTrue(action.shape != null);
        // A gradient is kept even when both of its colours are clear.
        action.paint = new GradientPaint(0, 0, new Color(0, 0, 0, 0), 5, 5, new Color(0, 0, 0, 0));
        G2DWorkaroundUtil.doTestZeroOpacity(action);
        assertTrue(action.shape != null);
    }

    @Test
    public void rendersAStrokeAsAFill() {
        G2DDrawingAction action = new G2DDrawingAction(new Rectangle(0, 0, 10, 10), Color.RED, STROKE, false);
        G2DWorkaroundUtil.renderStroke(action);
        assertTrue(action.fill);
        // The ring spans 1 unit beyond the square on each side, 12 wide in all. Its centre is not
        // covered.
        assertEquals(new Rectangle2D.Double(-1, -1, 12, 12), action.shape.getBounds2D());
        assertFalse(action.shape.contains(5, 5));
        try {
            // The action is now a fill, so a second call throws.
            G2DWorkaroundUtil.renderStroke(action);
            fail("stroke rendered on a filled shape");
        } catch (IllegalArgumentException expected) {
            // a filled action has no stroke to render
        }
    }

    @Test
    public void turnsNonZeroWindingShapesIntoAreas() {
        Path2D path = new Path2D.Double(Path2D.WIND_NON_ZERO);
        path.append(new Rectangle(0, 0, 10, 10), false);
        // Both rectangles run the same way, so under non-zero winding the inner square has winding
        // 2 and is filled; under even-odd it would be a hole.
        path.append(new Rectangle(2, 2, 4, 4), false);
        G2DDrawingAction action = new G2DDrawingAction(path, Color.RED, STROKE, true);
        G2DWorkaroundUtil.workaroundNonZeroWindingRule(action, 100);
        assertTrue(action.shape instanceof Area);
        // The Area keeps the inner square filled, as non-zero winding said.
        assertTrue(action.shape.contains(3, 3));

        Path2D evenOdd = new Path2D.Double(path, null);
        // An even-odd copy of the same path needs no conversion and is kept as the same instance.
        evenOdd.setWindingRule(Path2D.WIND_EVEN_ODD);
        action.shape = evenOdd;
        G2DWorkaroundUtil.workaroundNonZeroWindingRule(action, 100);
        assertSame(evenOdd, action.shape);

        action.shape = path;
        try {
            // A limit of 5 is refused for this path while 100 is accepted. The refusal is an
            // UnsupportedOperationException and leaves the shape unchanged.
            G2DWorkaroundUtil.workaroundNonZeroWindingRule(action, 5);
            fail("too long outline accepted");
        } catch (UnsupportedOperationException expected) {
            assertSame(path, action.shape);
        }
        action.fill = false;
        try {
            // A stroked action gets IllegalArgumentException, not the limit's exception, even with
            // a limit of 0.
            G2DWorkaroundUtil.workaroundNonZeroWindingRule(action, 0);
            fail("stroked shape accepted");
        } catch (IllegalArgumentException expected) {
            assertSame(path, action.shape);
        }
    }

    @Test
    public void checksCompositesAndTransparency() {
        // Source-over at full alpha counts as not translucent.
        assertTrue(G2DWorkaroundUtil.isCompositeNotTranslucent(AlphaComposite.SrcOver));
        // An extra alpha of 0.5 makes it translucent.
        assertFalse(G2DWorkaroundUtil.isCompositeNotTranslucent(AlphaComposite.SrcOver.derive(0.5f)));
        // The Src rule does not count as not translucent.
        assertFalse(G2DWorkaroundUtil.isCompositeNotTranslucent(AlphaComposite.Src));

        assertEquals(Transparency.OPAQUE, G2DWorkaroundUtil.guessImageTransparency(image()));
        // 16 half-clear pixels out of 100 still read as opaque.
        assertEquals(Transparency.OPAQUE, G2DWorkaroundUtil.guessImageTransparency(block(4, 128)));
        // 25 half-clear pixels out of 100 read as translucent.
        assertEquals(Transparency.TRANSLUCENT, G2DWorkaroundUtil.guessImageTransparency(block(5, 128)));
        // 25 fully clear pixels read as a bitmask.
        assertEquals(Transparency.BITMASK, G2DWorkaroundUtil.guessImageTransparency(block(5, 0)));

        assertFalse(G2DWorkaroundUtil.isImageTranslucent(image()));
        // Fully clear pixels alone are not translucent.
        assertFalse(G2DWorkaroundUtil.isImageTranslucent(block(5, 0)));
        // One half-clear pixel is enough here, though the 4 x 4 block above still guessed opaque.
        assertTrue(G2DWorkaroundUtil.isImageTranslucent(block(1, 128)));
    }

    /** An opaque 10 x 10 ARGB image with a size x size block of the given alpha. */
    private static BufferedImage block(int size, int alpha) {
        BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                // Only alpha is set, and every colour is black. For size 5 the block covers x 2 to
                // 6 and y 3 to 7, 25 pixels.
                img.setRGB(x, y, (x >= 2 && x < 2 + size && y >= 3 && y < 3 + size ? alpha : 255) << 24);
            }
        }
        return img;
    }

    @Test
    public void splitsAPathIntoConnectedParts() {
        Path2D path = new Path2D.Double();
        path.append(new Rectangle(0, 0, 5, 5), false);
        // The two squares, 0 to 5 and 10 to 15, do not touch.
        path.append(new Rectangle(10, 0, 5, 5), false);
        // The consumer keeps the parts themselves.
        final List<Shape> parts = new ArrayList<>();
        // Parts reach the consumer in path order.
        G2DWorkaroundUtil.splitPathIntoConnectedParts(path, parts::add);
        assertEquals(2, parts.size());
        assertEquals(new Rectangle2D.Double(0, 0, 5, 5), parts.get(0).getBounds2D());
        assertEquals(new Rectangle2D.Double(10, 0, 5, 5), parts.get(1).getBounds2D());

        Rectangle square = new Rectangle(0, 0, 5, 5);
        final List<Shape> whole = new ArrayList<>();
        G2DWorkaroundUtil.splitPathIntoConnectedParts(square, whole::add);
        assertEquals(1, whole.size());
        // A shape that is already one part is passed on as the same instance.
        assertSame(square, whole.get(0));
    }
}
