/*
 * Holds shared static helpers: bounded random integers, a sine table scaled by 256 that
 * getDeviceInfo must fill before sine or cosine is called, and resource image and sprite loading.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Random numbers, the sine table and resource loading.
final class MathUtil {
    private static final Random random = new Random();
    private static int[] sineTable = null;

    // A whole number in 0..n-1.
    static final int random(final int n) {
        return n > 0 ? random.nextInt(n) : 0;
    }

    // sin(degrees) * 256
    static final int sine(final long degrees) {
        // Adding 360 after the first remainder makes negative angles positive: -90 gives -90 + 360
        // = 270, so it reads entry 270.
        return sineTable[(int)(degrees % 360L + 360L) % 360];
    }

    // cos(degrees) * 256
    static final int cosine(final long degrees) {
        // cos(x) equals sin(x + 90), so cosine(0) reads entry 90, which is 256.
        return sine(degrees + 90L);
    }

    static final void getDeviceInfo(final int n) {
        Log.log("MathUtil.getDeviceInfo() - in");
        sineTable = new int[360];
        for (int i = 0; i < 360; i++) {
            // The cast truncates toward zero: sin(30) * 256 is 128.
            sineTable[i] = (int)(Math.sin(Math.toRadians(i)) * 256.0);
        }
        Log.log("MathUtil.getDeviceInfo() - out");
    }

    static final void releaseTables() {
        sineTable = null;
    }

    static final Image loadImage(final String path) {
        try {
            return Image.createImage(path);
        }
        catch (Exception ex) {
            Log.log("MathUtil.loadImage(" + path + ") - " + ex.toString());
            return null;
        }
    }

    static final Sprite loadSprite(final String path, final int framesAcross, final int framesDown) {
        final Image image = loadImage(path);
        // Frame size is the image size divided by the frame count: a 64-pixel-wide image with 4
        // frames across gives 16.
        return new Sprite(image, image.getWidth() / framesAcross, image.getHeight() / framesDown);
    }

    static final void cleanup() {
        System.gc();
    }

    static final void pause(final long ms) {
        try {
            // A zero or negative delay still sleeps 1 ms.
            Thread.sleep(ms > 0L ? ms : 1L);
        }
        catch (InterruptedException ex) {}
    }
}
