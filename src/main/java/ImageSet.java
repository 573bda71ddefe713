import javax.microedition.lcdui.Image;

/**
 * A loaded image; only images[0] is used.
 */
public class ImageSet {
   /**
    * loadImageFrom puts one image here; disposeImage nulls the array but keeps the set.
    */
   public Image[] images;
}
