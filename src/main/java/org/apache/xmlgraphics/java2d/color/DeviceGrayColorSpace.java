package org.apache.xmlgraphics.java2d.color;

import java.awt.color.ColorSpace;

/**
 * Device-dependent gray color space
 */
public class DeviceGrayColorSpace extends ColorSpace {

    /**
     * INSTANCE is created before mCIEXYZ is set, so the constructor must not use mCIEXYZ.
     */
    private static final DeviceGrayColorSpace INSTANCE = new DeviceGrayColorSpace();

    /**
     * Conversions to and from CIEXYZ go through sRGB using this space.
     */
    private static final ColorSpace mCIEXYZ =
            ColorSpace.getInstance(ColorSpace.CS_CIEXYZ);

    /** Gets singleton instance
     * @return singleton gray Color space instance
     **/
    public static final DeviceGrayColorSpace getInstance() {
        return INSTANCE;
    }

    /** Used Private constructor avoiding other instantiation than within itself **/
    private DeviceGrayColorSpace() {
        // A single gray component.
        super(ColorSpace.TYPE_GRAY, 1);
    }

    /** {@inheritDoc} */
    @Override
    public float[] toRGB(float [] colorvalue) {
        // Values above 1 are clamped to 1; negative values pass through unchanged.
        float v = Math.min(1.f, colorvalue[0]);
        return new float [] {v, v, v};
    }

    /** {@inheritDoc} */
    @Override
    public float [] fromRGB(float [] rgbvalue) {
        // White (1,1,1) gives 1.0, since the weights sum to 1. Pure red gives 0.299.
        return new float[] { 0.299f *rgbvalue[0] + 0.587f * rgbvalue[1] + 0.114f * rgbvalue[2] }; // ITU-R BT.601 luma
    }

    /** {@inheritDoc} */
    @Override
    public float[] toCIEXYZ(float[] colorvalue) {
        return mCIEXYZ.fromRGB(toRGB(colorvalue));
    }

    /** {@inheritDoc} */
    @Override
    public float[] fromCIEXYZ(float[] colorvalue) {
        return fromRGB(mCIEXYZ.toRGB(colorvalue));
    }
}
