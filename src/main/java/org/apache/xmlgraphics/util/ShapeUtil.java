package org.apache.xmlgraphics.util;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * Tests on the geometry of shapes.
 */
public final class ShapeUtil {

    private ShapeUtil() {
    }

    /**
     * @param shape the shape to test
     * @return true if the shape is an axis-aligned rectangle, also when it is given as a path
     */
    public static boolean isRectangular(Shape shape) {
        return shape instanceof Rectangle2D || isAxisAligned(shape, shape.getBounds2D());
    }

    /**
     * @param shape the shape to test
     * @return true if every segment of the shape's outline is a horizontal or vertical line
     */
    public static boolean isAxisAligned(Shape shape) {
        return isAxisAligned(shape, null);
    }

    /**
     * Walks the outline. With corners given, the outline must also be one subpath whose every
     * vertex is a corner of that rectangle.
     */
    private static boolean isAxisAligned(Shape shape, Rectangle2D corners) {
        double[] coords = new double[6];
        double x = 0;
        double y = 0;
        double startX = 0;
        double startY = 0;
        int subpaths = 0;
        for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
            int segment = it.currentSegment(coords);
            if (segment == PathIterator.SEG_MOVETO) {
                subpaths++;
                startX = coords[0];
                startY = coords[1];
            } else if (segment == PathIterator.SEG_CLOSE) {
                coords[0] = startX;
                coords[1] = startY;
            } else if (segment != PathIterator.SEG_LINETO) {
                return false;
            }
            if (segment != PathIterator.SEG_MOVETO && coords[0] != x && coords[1] != y) {
                return false;
            }
            x = coords[0];
            y = coords[1];
            if (corners != null && !((x == corners.getMinX() || x == corners.getMaxX())
                    && (y == corners.getMinY() || y == corners.getMaxY()))) {
                return false;
            }
        }
        return corners == null || subpaths == 1;
    }
}
