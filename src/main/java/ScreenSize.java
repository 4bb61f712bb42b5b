import javax.microedition.lcdui.Canvas;

public final class ScreenSize {
    static int screenWidth;
    static int screenHeight;

    static {
        screenWidth = ((Canvas)App.Hud).getWidth();
        screenHeight = ((Canvas)App.Hud).getHeight();
    }
}
