package cz.com.belrinix.lab.camera;

/**
 * A width and a height in pixels.
 */
public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
