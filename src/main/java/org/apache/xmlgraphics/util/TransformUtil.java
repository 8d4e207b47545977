package org.apache.xmlgraphics.util;

import java.awt.geom.AffineTransform;

/**
 * Tests on affine transforms.
 */
public final class TransformUtil {

    private TransformUtil() {
    }

    /**
     * @param at the transform to test
     * @return true if the transform only scales (flips included) and translates
     */
    public static boolean isScale(AffineTransform at) {
        return at.getShearX() == 0 && at.getShearY() == 0;
    }

    /**
     * @param at the transform to test
     * @return true if the transform swaps the x and y axes, scaled, as a 90 degree rotation does
     */
    public static boolean isSwitchedAxesScale(AffineTransform at) {
        return at.getScaleX() == 0 && at.getScaleY() == 0;
    }

    /**
     * @param at the transform to test
     * @return true if the transform maps axis-aligned lines onto axis-aligned lines
     */
    public static boolean isAxisAligned(AffineTransform at) {
        return isScale(at) || isSwitchedAxesScale(at);
    }
}
