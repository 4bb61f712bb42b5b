/**
 * Reads the canvas size once, when this class is first initialized.
 */
public final class ScreenSize {
    static int screenWidth;
    static int screenHeight;

    static {
        screenWidth = App.canvas.getWidth();
        screenHeight = App.canvas.getHeight();
    }
}
