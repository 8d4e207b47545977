/*
 * Checks that the one-component gray space converts to and from RGB, clamping out-of-range input,
 * and that it reaches CIEXYZ by way of RGB.
 */
package org.apache.xmlgraphics.java2d.color;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.color.ColorSpace;

import org.junit.Test;

public class DeviceGrayColorSpaceTest {

    private final ColorSpace gray = DeviceGrayColorSpace.getInstance();

    @Test
    public void convertsGrayToAndFromRGB() {
        assertEquals(ColorSpace.TYPE_GRAY, gray.getType());
        assertEquals(1, gray.getNumComponents());
        assertArrayEquals(new float[] {0.25f, 0.25f, 0.25f}, gray.toRGB(new float[] {0.25f}), 0f);
        assertArrayEquals(new float[] {1f, 1f, 1f}, gray.toRGB(new float[] {1.5f}), 0f);
        // Pure red gives 0.299 rather than an average of about 0.333, so fromRGB weighs the
        // channels unequally; white still gives 1.
        assertArrayEquals(new float[] {0.299f}, gray.fromRGB(new float[] {1f, 0f, 0f}), 1e-6f);
        assertArrayEquals(new float[] {1f}, gray.fromRGB(new float[] {1f, 1f, 1f}), 1e-6f);
    }

    @Test
    public void convertsGrayToAndFromCIEXYZThroughRGB() {
        float[] xyz = gray.toCIEXYZ(new float[] {0.6f});
        ColorSpace ciexyz = ColorSpace.getInstance(ColorSpace.CS_CIEXYZ);
        // With zero tolerance, the XYZ value must equal what CIEXYZ gives for the gray copied into
        // three RGB channels. The way back only needs to land within 0.01.
        assertArrayEquals(ciexyz.fromRGB(new float[] {0.6f, 0.6f, 0.6f}), xyz, 0f);
        assertArrayEquals(new float[] {0.6f}, gray.fromCIEXYZ(xyz), 0.01f);
    }
}
