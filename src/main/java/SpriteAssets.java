/*
 * Holds, as static fields, the images and sprites for each screen, along with frame sizes cached
 * from them. Each loader sets Game.loading and calls App.canvas.refresh between groups of loads,
 * so the canvas can redraw while the load runs. The loader then clears the flag. Map and game
 * assets have matching release methods that null their references so the memory can be reclaimed.
 * Loaders read earlier fields, for example btnGreen before btnRowHeight, so the order of steps
 * inside each loader matters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteAssets {
    public static Sprite btnYellow = null;
    public static Sprite btnRed = null;
    public static Sprite btnPink = null;
    public static Sprite btnGreen = null;
    public static Sprite btnBlue = null;
    public static Sprite btnPurple = null;
    public static Sprite trophies = null;

    public static Sprite seaweedYellow = null;
    public static Sprite seaweedGreen = null;
    public static Sprite seaweedBlue = null;
    public static Sprite modeSprites = null;
    public static int trophyWidth;
    public static int trophyHeight;
    public static int modeWidth;
    public static int modeHeight;
    /**
     * Set in loadMenuImages to three frame heights of btnGreen.
     */
    public static int btnRowHeight = 0;
    public static Sprite pearls = null;
    public static int pearlWidth;
    /**
     * Half a pearl frame width. It pads the width of pearlBuffer.
     */
    private static int pearlOffset;
    public static Sprite rock;
    public static Sprite shell;
    public static Sprite pointer = null;
    public static int pointerWidth;
    public static Sprite swordfish = null;
    public static Sprite pointTarget = null;
    public static Sprite frozen = null;
    public static Sprite bubble = null;
    public static Sprite explosion = null;
    public static int explosionWidth;
    public static int explosionHeight;
    public static Sprite pearlCursor;
    public static Sprite pearlSelect;
    public static Sprite sasFish = null;
    public static Sprite starfish = null;
    public static int starfishWidth;
    public static int starfishHeight;
    public static Sprite headFish = null;
    public static int headWidth;
    public static int headHeight;
    public static Sprite horseFish = null;
    public static Sprite horseFishTwo = null;
    public static Sprite fishBlue;
    public static int fishBlueWidth;
    public static int fishBlueHeight;
    public static Sprite fishRed;
    public static Sprite shrimp;
    public static int shrimpWidth;
    public static int shrimpHeight;
    public static Sprite crab;
    public static Sprite anchor;
    public static int anchorWidth;
    public static int anchorHeight;
    public static Image bird = null;
    public static Image plant = null;
    public static Image surfaceImage;
    public static int surfaceTileWidth;
    public static int surfaceHeight;
    public static Image signYellow;
    public static Image signRed;
    public static Sprite sliderPurple;
    public static Sprite sliderBlue;
    public static Sprite sliderGreen;
    public static Sprite sliderLightBlue;
    public static Sprite sliderSmall;
    public static Sprite slider;
    public static int sliderWidth;
    public static int sliderHeight;
    public static Image sasEffect;
    public static Image octEffect;
    public static Image starEffect;
    public static Image ribbon;
    public static Image ring;
    /**
     * Starts as the text "null" so that the first real path differs and its splash image is
     * loaded.
     */
    private static String lastPath = "null";
    public static Image splash = null;
    public static Sprite border = null;
    public static Image mapImage = null;
    public static Sprite buoys = null;
    public static Sprite flags = null;
    public static Image flagFrame = null;
    public static Image squareButton = null;
    public static Image squareButtonGreen = null;
    public static int squareButtonWidth;
    public static Image squareButtonFrame = null;
    public static Sprite iconButtonBg = null;
    public static int iconBgWidth;
    public static int iconBgHeight;
    public static Sprite iconButtonSmall = null;
    public static int iconSmallWidth;
    public static int iconSmallHeight;
    private static Image rotationImage;
    /**
     * Set to true in loadGameSprites, just before pearlBuffer is created.
     */
    public static boolean pearlBufferReady;
    /**
     * Off-screen image created in loadGameSprites; pearlGraphics draws into it.
     */
    public static Image pearlBuffer;
    public static Graphics pearlGraphics;
    /**
     * Surface image height plus 4. For a 20-pixel surface this gives a step of 24, surfaceThird 8
     * and surfaceDouble 16.
     */
    public static int surfaceStep;
    public static int surfaceThird;
    public static int surfaceDouble;
    private static Image pauseImage;
    private static int pauseWidth;
    private static int pauseHeight;

    public static void setBorder(final String path) {
        // The splash is reloaded only when the path changes, so repeated calls with the same path
        // reuse the loaded image.
        if (lastPath.compareTo(path) != 0) {
            lastPath = path;
            splash = MathUtil.loadImage(path);
        }
        // Picks the border sprite from the path. /b1, /b3 and /b5 share bor1. Any other path, such
        // as "/s.png" from loadMenuImages, leaves border as it was.
        if (path.compareTo("/b1.png") == 0) {
            border = MathUtil.loadSprite("/obj/bor1.png", 2, 1);
        }
        if (path.compareTo("/b2.png") == 0) {
            border = MathUtil.loadSprite("/obj/bor2.png", 2, 1);
        }
        if (path.compareTo("/b3.png") == 0) {
            border = MathUtil.loadSprite("/obj/bor1.png", 2, 1);
        }
        if (path.compareTo("/b4.png") == 0) {
            border = MathUtil.loadSprite("/obj/bor3.png", 2, 1);
        }
        if (path.compareTo("/b5.png") == 0) {
            border = MathUtil.loadSprite("/obj/bor1.png", 2, 1);
        }
    }

    public static void loadSlider() {
        slider = MathUtil.loadSprite("/gui/sl.png", 4, 1);
        // Sprite.getWidth and getHeight report one frame's size, not the whole strip's.
        sliderWidth = slider.getWidth();
        sliderHeight = slider.getHeight();
    }

    public static void loadRotation() {
        rotationImage = MathUtil.loadImage("/gui/rotation.png");
    }

    public static void loadMenuImages() {
        Log.log("initLoad - in()");
        // The flag is raised and the canvas refreshed before the first load so the loading state
        // can be drawn right away.
        Game.loading = true;
        App.canvas.refresh();
        // The splash is loaded only if no earlier setBorder call has loaded one.
        if (splash == null) {
            setBorder("/s.png");
            App.canvas.refresh();
        }
        btnYellow = MathUtil.loadSprite("/gui/btny.png", 3, 3);
        btnRed = MathUtil.loadSprite("/gui/btnr.png", 3, 3);
        App.canvas.refresh();
        btnPink = MathUtil.loadSprite("/gui/btnp.png", 3, 3);
        btnGreen = MathUtil.loadSprite("/gui/btng.png", 3, 3);
        App.canvas.refresh();
        btnBlue = MathUtil.loadSprite("/gui/btnb.png", 3, 3);
        btnPurple = MathUtil.loadSprite("/gui/btnpu.png", 3, 3);
        App.canvas.refresh();
        // The assignment loads trophies and caches its frame width in one step.
        trophyWidth = (trophies = MathUtil.loadSprite("/gui/trphs.png", 12, 1)).getWidth();
        trophyHeight = trophies.getHeight();
        App.canvas.refresh();
        squareButtonGreen = MathUtil.loadImage("/gui/btnsqrgr.png");
        // Relies on btnGreen loaded above. A 20-pixel frame gives 60.
        btnRowHeight = btnGreen.getHeight() * 3;
        SpriteAssets.seaweedYellow = MathUtil.loadSprite("/gui/sarwsy.png", 1, 2);
        SpriteAssets.seaweedBlue = MathUtil.loadSprite("/gui/sarwsb.png", 1, 2);
        SpriteAssets.seaweedGreen = MathUtil.loadSprite("/gui/sarwsg.png", 2, 1);
        App.canvas.refresh();
        // Also loaded by loadGameSprites, which replaces this reference.
        bubble = MathUtil.loadSprite("/obj/bub.png", 3, 1);
        Game.loading = false;
        App.canvas.refresh();
        Log.log("initLoad - out()");
    }

    public static void loadModeImages() {
        Game.loading = true;
        App.canvas.refresh();
        modeWidth = (SpriteAssets.modeSprites = MathUtil.loadSprite("/gui/mdls.png", 3, 1)).getWidth();
        modeHeight = SpriteAssets.modeSprites.getHeight();
        // releaseMapImages clears this field, though this method sets it too.
        squareButtonFrame = MathUtil.loadImage("/gui/btnsqrfr.png");
        Game.loading = false;
        App.canvas.refresh();
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static void loadMapImages() {
        // Map assets load only once. releaseMapImages must null mapImage before they can load
        // again.
        if (mapImage != null) {
            return;
        }
        Game.loading = true;
        App.canvas.refresh();
        System.out.println("map 1");
        mapImage = MathUtil.loadImage("/m.png");
        App.canvas.refresh();
        System.out.println("map 2");
        buoys = MathUtil.loadSprite("/gui/buoys.png", 3, 1);
        flags = MathUtil.loadSprite("/gui/flags.png", 6, 1);
        App.canvas.refresh();
        System.out.println("map 3");
        flagFrame = MathUtil.loadImage("/gui/flagfr.png");
        squareButton = MathUtil.loadImage("/gui/btnsqr.png");
        squareButtonFrame = MathUtil.loadImage("/gui/btnsqrfr.png");
        App.canvas.refresh();
        System.out.println("map 4");
        iconButtonBg = MathUtil.loadSprite("/gui/btnicnsbg.png", 11, 1);
        iconButtonSmall = MathUtil.loadSprite("/gui/btnicnssml.png", 10, 1);
        App.canvas.refresh();
        System.out.println("map 5");
        // Sizes are read only after all the images above have loaded.
        squareButtonWidth = squareButton.getWidth();
        iconBgWidth = iconButtonBg.getWidth();
        iconBgHeight = iconButtonBg.getHeight();
        iconSmallWidth = iconButtonSmall.getWidth();
        iconSmallHeight = iconButtonSmall.getHeight();
        App.canvas.refresh();
        System.out.println("map 6");
        Game.loading = false;
        App.canvas.refresh();
        System.out.println("map 7");
    }

    public static void releaseMapImages() {
        // Nulls every field loadMapImages sets, including squareButtonFrame, which loadModeImages
        // also sets. After that, System.gc is asked to reclaim them.
        mapImage = null;
        buoys = null;
        flags = null;
        flagFrame = null;
        squareButton = null;
        squareButtonFrame = null;
        iconButtonBg = null;
        iconButtonSmall = null;
        System.gc();
    }

    public static void loadGameSprites() {
        Game.loading = true;
        App.canvas.refresh();
        // Loads pearls and caches its frame width in the same step.
        pearlWidth = (pearls = MathUtil.loadSprite("/obj/perls.png", 17, 1)).getWidth();
        pearlOffset = pearlWidth / 2;
        pearlBufferReady = true;
        final int nw = pearls.getWidth();
        final int nh = pearls.getHeight();
        // Makes a mutable image 11 pearls wide plus half a pearl, and 10 pearls high. For 16-by-16
        // frames that gives 16*11+8=184 by 160.
        pearlBuffer = Image.createImage(nw * 11 + pearlOffset, nh * 10);
        pearlGraphics = pearlBuffer.getGraphics();
        App.canvas.refresh();
        rock = MathUtil.loadSprite("/obj/rock.png", 3, 1);
        shell = MathUtil.loadSprite("/obj/shell.png", 2, 1);
        pointer = MathUtil.loadSprite("/obj/ptr.png", 8, 1);
        swordfish = MathUtil.loadSprite("/obj/sw.png", 3, 1);
        pointTarget = MathUtil.loadSprite("/obj/pt.png", 3, 1);
        frozen = MathUtil.loadSprite("/obj/frozen.png", 5, 1);
        App.canvas.refresh();
        // Replaces the bubble sprite that loadMenuImages set.
        bubble = MathUtil.loadSprite("/obj/bub.png", 3, 1);
        explosion = MathUtil.loadSprite("/obj/expl.png", 2, 1);
        pearlCursor = MathUtil.loadSprite("/obj/pcsr.png", 4, 1);
        pearlSelect = MathUtil.loadSprite("/obj/pcss.png", 4, 1);
        App.canvas.refresh();
        sasFish = MathUtil.loadSprite("/fig/sas1.png", 5, 1);
        starfish = MathUtil.loadSprite("/fig/star1.png", 6, 1);
        headFish = MathUtil.loadSprite("/fig/hed1.png", 1, 1);
        horseFish = MathUtil.loadSprite("/fig/hor1.png", 2, 1);
        horseFishTwo = MathUtil.loadSprite("/fig/hor2.png", 3, 1);
        App.canvas.refresh();
        fishBlue = MathUtil.loadSprite("/fig/fi_blue.png", 2, 1);
        fishRed = MathUtil.loadSprite("/fig/fi_red.png", 2, 1);
        shrimp = MathUtil.loadSprite("/fig/shr.png", 4, 1);
        crab = MathUtil.loadSprite("/fig/crab.png", 2, 1);
        App.canvas.refresh();
        anchor = MathUtil.loadSprite("/obj/anchor.png", 5, 1);
        bird = MathUtil.loadImage("/fig/bird.png");
        plant = MathUtil.loadImage("/obj/plant.png");
        App.canvas.refresh();
        // Loads the surface image and stores its height plus 4 as the step between surface
        // positions.
        SpriteAssets.surfaceStep = (SpriteAssets.surfaceImage = MathUtil.loadImage("/gui/sf.png")).getHeight() + 4;
        SpriteAssets.surfaceThird = SpriteAssets.surfaceStep / 3;
        SpriteAssets.surfaceDouble = SpriteAssets.surfaceThird << 1;
        signRed = MathUtil.loadImage("/gui/nmsr.png");
        signYellow = MathUtil.loadImage("/gui/nmsy.png");
        App.canvas.refresh();
        sliderPurple = MathUtil.loadSprite("/gui/slp.png", 7, 1);
        sliderBlue = MathUtil.loadSprite("/gui/slb.png", 9, 1);
        sliderGreen = MathUtil.loadSprite("/gui/sln.png", 4, 1);
        sliderLightBlue = MathUtil.loadSprite("/gui/sllu.png", 7, 1);
        sliderSmall = MathUtil.loadSprite("/gui/ss.png", 2, 1);
        App.canvas.refresh();
        SpriteAssets.pointerWidth = pointer.getWidth();
        SpriteAssets.explosionWidth = explosion.getWidth();
        SpriteAssets.explosionHeight = explosion.getHeight();
        App.canvas.refresh();
        SpriteAssets.starfishWidth = starfish.getWidth();
        SpriteAssets.starfishHeight = starfish.getHeight();
        SpriteAssets.headWidth = headFish.getWidth();
        SpriteAssets.headHeight = headFish.getHeight();
        App.canvas.refresh();
        fishBlueWidth = fishBlue.getWidth();
        fishBlueHeight = fishBlue.getHeight();
        shrimpWidth = shrimp.getWidth();
        shrimpHeight = shrimp.getHeight();
        App.canvas.refresh();
        anchorWidth = anchor.getWidth();
        anchorHeight = anchor.getHeight();
        App.canvas.refresh();
        // The surface width divided by 12, plus 1. A 240-pixel image gives 21.
        surfaceTileWidth = SpriteAssets.surfaceImage.getWidth() / 12 + 1;
        surfaceHeight = SpriteAssets.surfaceImage.getHeight();
        pauseImage = MathUtil.loadImage("/gui/pause.png");
        // The pause size is read only when the image loaded. drawPause skips drawing otherwise.
        if (pauseImage != null) {
            pauseWidth = pauseImage.getWidth();
            pauseHeight = pauseImage.getHeight();
        }
        Game.loading = false;
        App.canvas.refresh();
    }

    public static void releaseGameSprites() {
        // Nulls the listed game references, and also border, which setBorder sets. Fields not
        // listed here, such as plant, sliderLightBlue, pauseImage and pearlGraphics, remain set.
        pearlBuffer = null;
        border = null;
        pearls = null;
        rock = null;
        shell = null;
        pointer = null;
        swordfish = null;
        pointTarget = null;
        frozen = null;
        bubble = null;
        explosion = null;
        pearlCursor = null;
        pearlSelect = null;
        sasFish = null;
        starfish = null;
        headFish = null;
        horseFish = null;
        horseFishTwo = null;
        fishBlue = null;
        fishRed = null;
        shrimp = null;
        crab = null;
        anchor = null;
        bird = null;
        surfaceImage = null;
        signYellow = null;
        signRed = null;
        sliderPurple = null;
        sliderBlue = null;
        sliderGreen = null;
        sliderSmall = null;
        MathUtil.cleanup();
    }

    /**
     * No early return here, so each call reloads all five effect images.
     */
    public static void loadEffectImages() {
        Game.loading = true;
        App.canvas.refresh();
        sasEffect = MathUtil.loadImage("/fig/e_sas.png");
        octEffect = MathUtil.loadImage("/fig/e_oct.png");
        App.canvas.refresh();
        starEffect = MathUtil.loadImage("/fig/e_star.png");
        ribbon = MathUtil.loadImage("/obj/ribbon.png");
        App.canvas.refresh();
        ring = MathUtil.loadImage("/obj/ring.png");
        Game.loading = false;
        App.canvas.refresh();
    }

    public static void drawPause(final Graphics g) {
        if (pauseImage == null) {
            return;
        }
        // Limits drawing to the pause image's bounds at the bottom-left of the screen. The clip is
        // left that way for the caller.
        g.setClip(0, ScreenSize.screenHeight - pauseHeight, pauseWidth, pauseHeight);
        // Anchor 0 is treated as TOP|LEFT, so the image's top-left corner sits at this point.
        g.drawImage(pauseImage, 0, ScreenSize.screenHeight - pauseHeight, 0);
    }
}
