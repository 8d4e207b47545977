package org.apache.xmlgraphics.image.loader;

import java.util.HashMap;
import java.util.Map;

/**
 * Where an image comes from, its MIME type, its size, and custom objects attached to it.
 */
public class ImageInfo {

    /** Key of the custom object holding the original image. */
    public static final String ORIGINAL_IMAGE = "ORIGINAL_IMAGE";

    private final String originalURI;
    private final String mimeType;
    private ImageSize size;
    private final Map<Object, Object> customObjects = new HashMap<>();

    /**
     * @param originalURI the URI the image was loaded from
     * @param mimeType the image's MIME type
     */
    public ImageInfo(String originalURI, String mimeType) {
        this.originalURI = originalURI;
        this.mimeType = mimeType;
    }

    /**
     * @return the URI the image was loaded from
     */
    public String getOriginalURI() {
        return originalURI;
    }

    /**
     * @return the image's MIME type
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * @return the image's size, or null when not set
     */
    public ImageSize getSize() {
        return size;
    }

    /**
     * @param size the image's size
     */
    public void setSize(ImageSize size) {
        this.size = size;
    }

    /**
     * @return the modifiable map of custom objects
     */
    public Map<Object, Object> getCustomObjects() {
        return customObjects;
    }

    /**
     * @return the image held under {@link #ORIGINAL_IMAGE}, or null
     */
    public Image getOriginalImage() {
        return (Image) customObjects.get(ORIGINAL_IMAGE);
    }
}
