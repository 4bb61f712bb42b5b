/**
 * Holds the game title, a set of shared figure arrays and the screen size copied from ScreenSize.
 * The static block runs when the class is first used. It copies the screen size, so the canvas
 * must exist before any field here is read.
 */
public final class GameConfig {
    public static String title = "BublexMania";

    public static byte[] figureFrames;
    public static byte[] figureX;
    public static int[] figureAngle;
    public static byte[] figureRows;
    public static byte[] figureCols;
    public static int[] figureY;
    public static int[] figurePerl;
    public static int[] figureExtra;
    public static int[] figureTurn;

    static int screenWidth;
    static int screenHeight;

    static {
        MathUtil.getDeviceInfo(2);

        GameConfig.screenWidth = ScreenSize.screenWidth;
        GameConfig.screenHeight = ScreenSize.screenHeight;
    }

    static final int fixedScale(final int numerator, final int denominator, final int scale) {
        // Computes numerator/denominator*scale in 8-bit fixed point. For example, 1,2,100 gives
        // 65536/512=128, then 128*25600=3276800, then >>16 = 50. The numerator must stay below
        // 32768 for its 16-bit shift to fit in an int.
        return ((numerator << 8 << 8) / (denominator << 8)) * (scale << 8) >> 8 >> 8;
    }
}
