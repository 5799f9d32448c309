import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads the images of the jar by name ("/" + name + ".png") and keeps each one until it is freed,
 * so every sprite made from the same name shares one image.
 */
public final class ResourceLoader {

    private static Hashtable images = new Hashtable();

    public static Image loadImage(String name) {
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                image = Image.createImage("/" + name + ".png");
            } catch (IOException e) {
                // A missing image fails at once with its name, and nothing is cached for that
                // name.
                throw new RuntimeException("missing image " + name);
            }
            images.put(name, image);
        }
        return image;
    }

    public static void freeImage(String name) {
        // Only drops the cache entry. The next load of the name reads a new image, which sprites
        // already made do not share.
        images.remove(name);
    }
}
