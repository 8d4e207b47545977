package org.apache.xmlgraphics.util.workaround;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * A shape to be filled or stroked; the workarounds replace its parts in place.
 */
public class G2DDrawingAction {

    /** The shape to draw; null when nothing is left to draw. */
    public Shape shape;

    /** The paint to draw with. */
    public Paint paint;

    /** The stroke to outline the shape with when it is not filled. */
    public Stroke stroke;

    /** True to fill the shape, false to stroke it. */
    public boolean fill;

    /**
     * @param shape the shape to draw
     * @param paint the paint to draw with
     * @param stroke the stroke to outline the shape with
     * @param fill true to fill the shape, false to stroke it
     */
    public G2DDrawingAction(Shape shape, Paint paint, Stroke stroke, boolean fill) {
        this.shape = shape;
        this.paint = paint;
        this.stroke = stroke;
        this.fill = fill;
    }
}
