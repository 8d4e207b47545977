package org.apache.xmlgraphics.image.loader;

/**
 * Thrown when an image cannot be processed.
 */
public class ImageException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public ImageException(String message) {
        super(message);
    }
}
