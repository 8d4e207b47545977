package org.apache.xmlgraphics.image.writer;

/**
 * Parameters for an ImageWriter.
 */
public class ImageWriterParams {

    private int resolution;
    private String compressionMethod;

    /**
     * @return the resolution in dots per inch; 0 when not set
     */
    public int getResolution() {
        return resolution;
    }

    /**
     * @param dpi the resolution in dots per inch
     */
    public void setResolution(int dpi) {
        this.resolution = dpi;
    }

    /**
     * @return the name of the compression method, or null for the writer's default
     */
    public String getCompressionMethod() {
        return compressionMethod;
    }

    /**
     * @param method the name of the compression method, or null for the writer's default
     */
    public void setCompressionMethod(String method) {
        this.compressionMethod = method;
    }
}
