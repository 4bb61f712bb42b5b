public final class GameConfig {
    public static String title = "BublexMania";

    public static byte[] byteTableB;
    public static byte[] byteTableC;
    public static int[] intTableD;
    public static byte[] byteTableE;
    public static byte[] byteTableF;
    public static int[] intTableG;
    public static int[] intTableH;
    public static int[] intTableI;
    public static int[] intTableJ;

    static final int tileWidth = 8;
    static final int tileHeight = 8;

    static int screenWidth;
    static int screenHeight;

    static {
        MathUtil.getDeviceInfo(2);

        GameConfig.screenWidth = ScreenSize.screenWidth;
        GameConfig.screenHeight = ScreenSize.screenHeight;
    }

    static final int fixedScale(final int numerator, final int denominator, final int scale) {
        return ((numerator << 8 << 8) / (denominator << 8)) * (scale << 8) >> 8 >> 8;
    }
}
