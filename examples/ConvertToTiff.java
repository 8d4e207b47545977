/*
 * Reads the image file named by the first argument with javax.imageio and wraps it as a
 * RENDERED_IMAGE. The wrapper carries the file's URI, its probed MIME type and a 72 dpi size. It
 * then converts that to a RAW_TIFF stream, copies the bytes to the path in the second argument
 * (replacing any file there) and prints the flavor, MIME type and byte count.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.impl.ImageConverterRendered2TIFF;
import org.apache.xmlgraphics.image.loader.impl.ImageRawStream;
import org.apache.xmlgraphics.image.loader.impl.ImageRendered;

/**
 * Converts an image file to TIFF: ConvertToTiff in.png out.tif [compression method].
 */
public class ConvertToTiff {

    public static void main(String[] args) throws Exception {
        File in = new File(args[0]);
        BufferedImage image = ImageIO.read(in);
        ImageInfo info = new ImageInfo(in.toURI().toString(), Files.probeContentType(in.toPath()));
        info.setSize(new ImageSize(image.getWidth(), image.getHeight(), 72));

        Map<String, Object> hints = new HashMap<>();
        if (args.length > 2) {
            // With no third argument no hint is set, and the tests expect the output then written
            // uncompressed ("None").
            hints.put("tiffCompressionMethod", args[2]);
        }
        ImageRawStream tiff = (ImageRawStream) new ImageConverterRendered2TIFF()
                .convert(new ImageRendered(info, image), hints);

        // The try closes the converter's stream once Files.copy has read it to the end.
        try (InputStream bytes = tiff.getInputStream()) {
            long count = Files.copy(bytes, new File(args[1]).toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println(tiff.getFlavor() + " " + tiff.getInfo().getMimeType() + " " + count + " bytes");
        }
    }
}
