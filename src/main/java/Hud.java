/*
 * Draws everything on top of the board and the menus and keeps the small timers behind it. The
 * show methods only record a position and a text or sprite and start a counter; drawTop, called
 * each frame, counts these down and draws the banner sprite, the rising text and the award strip.
 * drawBottom draws the pause softkey, the pause panel or the end-of-level banner. labelList and
 * valueList hold the rows that Game, GameEngine and the banner fill before drawing them as a list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// What is drawn over the board and the menus: popups, banners, softkeys and the list panel.
final class Hud {
    /**
     * labelList and valueList are paired by index; each user clears both before filling them.
     */
    Vector labelList = new Vector();
    Vector valueList = new Vector();
    // Text keys of the twelve awards
    String[] awardKeys = {
        "AC_0", "AC_1", "AC_2", "AC_3", "AC_4", "AC_5", "AC_6", "AC_7", "AC_8", "AC_9", "AC_10", "AC_11"
    };
    // Award popup: time left in ms, award, text
    int popupTime;
    /**
     * popupTime drops by 60 on each drawTop, so a value of 3000 lasts 50 frames.
     */
    int popupType;
    String popupText;
    // Frames the text popup still runs; a level only ends at 0
    int popupFrames;
    // Slide-in of the list panel, in percent
    int scrolling;
    /**
     * beginFrame steps scrollIndex through these six entries.
     */
    int[] scrollLimits = {
        0, 30, 55, 75, 90, 100
    };
    int scrollIndex;
    int bannerId;
    private int popupX;
    private int popupY;
    private String popupLine;
    private Sprite bannerSprite;
    private int bannerX;
    private int bannerY;
    private int bannerTimer;

    final void reset() {
        popupTime = 0;
        popupFrames = 0;
        bannerTimer = 0;
        scrolling = 0;
    }

    final void refreshBoard() {
        SpriteAssets.pearlBufferReady = true;
        Game.level.firstFrame = true;
    }

    final void showPopup(final int x, final int y, final int points) {
        showText(x, y, (points > 0 ? "+" : "") + points);
    }

    final void showPopup(final int x, final int y, final Sprite sprite) {
        bannerSprite = sprite;
        // A position of (0, 0) means the centre of the screen.
        bannerX = x == 0 && y == 0 ? GameConfig.screenWidth / 2 : x;
        bannerY = x == 0 && y == 0 ? GameConfig.screenHeight / 2 : y;
        // The sprite is shown for 20 frames.
        bannerTimer = 20;
    }

    final void showComboPopup(final int x, final int y, final int count, final int points) {
        showText(x, y, count + "x" + points);
    }

    final void showBounce(final int x, final int y, final int multiplier) {
        showText(x, y, "x" + multiplier);
    }

    private void showText(final int x, final int y, final String s) {
        popupX = x;
        popupY = y;
        popupLine = s;
        // The text runs for 15 frames, rising one pixel a frame.
        popupFrames = 15;
    }

    final void showBanner(final int id) {
        Log.log("Hud.showBanner(" + id + ")");
        bannerId = id;
        // Moving to screen 16 hands control to Game, where FIRE leaves the banner.
        Game.screen = 16;
    }

    final void layoutResults() {
        scrolling = 1;
        scrollIndex = 0;
    }

    final int scoreListHeight() {
        TextResources.setFontSize(Font.SIZE_SMALL);
        // Rows of fontHeight + 4, plus two frame tiles.
        return labelList.size() * (TextResources.fontHeight + 4) + 2 * SpriteAssets.btnRed.getHeight();
    }

    // A label on the left and its value on the right; "#mN" is medal N (0 gold, 1 silver, 2 bronze)
    final int drawRow(final Graphics g, final String label, final String value, final int x, final int y, final int w, final int h) {
        g.setClip(x, y, w, h);
        g.setColor(0);
        TextResources.drawLeft(label, y + h, g, 0);
        // "#m1" parses to 1 and draws a silver disc of diameter h - 2 at the right end instead of
        // text.
        if (value.startsWith("#m")) {
            final int medal = Integer.parseInt(value.substring(2));
            g.setColor(medal == 0 ? 0xFFD700 : medal == 1 ? 0xC0C0C0 : 0xCD7F32);
            g.fillArc(x + w - h - 3, y + 1, h - 2, h - 2, 0, 360);
        }
        else {
            TextResources.drawRight(value, y + h, g, 0);
        }
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // Returns the height so callers can add it to y.
        return h;
    }

    // Called once a frame before the softkeys are drawn; moves the slide-in on.
    final void beginFrame() {
        TextResources.setFontSize(Font.SIZE_SMALL);
        if (scrolling != 0) {
            // From index 0, five calls move it to 5, and the sixth ends the slide-in.
            if (scrollIndex < scrollLimits.length - 1) {
                scrollIndex++;
            }
            else {
                scrolling = 0;
            }
        }
    }

    // A softkey button: anchor Graphics.LEFT is the left softkey, Graphics.RIGHT the right one
    final void drawButton(final Graphics g, final Sprite sprite, final String label, final int anchor) {
        final int h = TextResources.fontHeight + sprite.getHeight();
        // The label plus one frame tile on each side.
        final int w = TextResources.getStringWidth(label) + 2 * sprite.getWidth();
        final int x = anchor == Graphics.LEFT ? 0 : GameConfig.screenWidth - w;
        final int y = GameConfig.screenHeight - h;
        g.setColor(15128735);
        Game.drawPanel(g, sprite, x, y, w, h, Graphics.LEFT);
        g.setColor(0);
        g.setClip(x, y, w, h);
        TextResources.drawCentered(label, y + h - sprite.getHeight() / 2, g, 0);
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    // The panel shown over the map when a world is still locked
    final void drawBackdrop(final Graphics g, final Sprite sprite) {
        drawMessage(g, sprite, App.texts.getString2("WORLD_LOCKED"), 0);
    }

    // A panel in the middle with a title and room for rows below it; returns where the rows start
    private int drawMessage(final Graphics g, final Sprite sprite, final String title, final int rows) {
        TextResources.setFontSize(Font.SIZE_SMALL);
        final int w = GameConfig.screenWidth - 16;
        // The given rows at fontHeight + 2 each, the title line, a frame tile at top and bottom,
        // and 4 px.
        final int h = rows * (TextResources.fontHeight + 2) + TextResources.fontHeight + 2 * sprite.getHeight() + 4;
        final int y = (GameConfig.screenHeight - h) / 2;
        g.setColor(15128735);
        // The panel keeps an 8 px margin on each side.
        Game.drawPanel(g, sprite, 8, y, w, h, Graphics.LEFT);
        g.setColor(0);
        TextResources.drawCentered(title, y + sprite.getHeight() + TextResources.fontHeight, g, 0);
        // Rows start below the title; drawBottom draws its rows at fontHeight + 2, matching the
        // room reserved here.
        return y + sprite.getHeight() + TextResources.fontHeight + 4;
    }

    // Popups over the board
    final void drawTop(final Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (bannerTimer > 0) {
            bannerTimer--;
            // The timer also picks the frame, so the animation runs backwards: with 4 frames, 19
            // gives 3, then 2, 1, 0, 3.
            bannerSprite.setFrame(bannerTimer % bannerSprite.getRawFrameCount());
            bannerSprite.setPosition(bannerX - bannerSprite.getWidth() / 2, bannerY - bannerSprite.getHeight() / 2);
            bannerSprite.paint(g);
        }
        TextResources.setFontSize(Font.SIZE_SMALL);
        if (popupFrames > 0) {
            popupFrames--;
            g.setColor(0xFFFFFF);
            g.setFont(TextResources.currentFont);
            // After the first decrement 14 puts the text at popupY - 1, and the last frame puts it
            // at popupY - 15.
            g.drawString(popupLine, popupX, popupY - 15 + popupFrames, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (popupTime > 0) {
            popupTime -= 60;
            // The award strip sits below surfaceStep.
            final int y = SpriteAssets.surfaceStep + 4;
            final int h = Math.max(SpriteAssets.trophyHeight, TextResources.fontHeight) + 4;
            g.setColor(16776173);
            g.fillRect(0, y, GameConfig.screenWidth, h);
            SpriteAssets.trophies.setFrame(popupType);
            SpriteAssets.trophies.setPosition(2, y + 2);
            SpriteAssets.trophies.paint(g);
            g.setColor(0);
            TextResources.drawCentered(popupText + " " + App.texts.getString2(awardKeys[popupType]), y + h - 2, g, 0);
        }
    }

    // The pause softkey while playing, the pause panel and the end-of-level banner
    final void drawBottom(final Graphics g) {
        beginFrame();
        if (Game.screen == 15) {
            // The QUIT softkey matches the softkey handling of screen 15 in Game.
            drawMessage(g, SpriteAssets.btnBlue, App.texts.getString2("PAUSED"), 0);
            drawButton(g, SpriteAssets.btnRed, App.texts.getString2("QUIT"), Graphics.LEFT);
            return;
        }
        if (Game.screen != 16) {
            // During play only the pause softkey is drawn.
            SpriteAssets.drawPause(g);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            return;
        }
        final Level level = Game.level;
        // The lists are rebuilt every frame for the banner, replacing whatever a menu left in
        // them.
        labelList.removeAllElements();
        valueList.removeAllElements();
        // Banner 19 shows the player's score; 21 shows the level's score, time and medal; any
        // other id is a failed level with no rows.
        if (bannerId == 19) {
            labelList.addElement(App.texts.getString2("LSCORE"));
            valueList.addElement("" + level.player.score);
        }
        if (bannerId == 21) {
            labelList.addElement(App.texts.getString2("LSCORE"));
            valueList.addElement("" + level.levelScores[level.levelNum]);
            Level.formatTime(level.levelTimes[level.levelNum]);
            labelList.addElement(App.texts.getString2("LTIME"));
            valueList.addElement(Game.text.toString());
            labelList.addElement(App.texts.getString2("LMEDAL"));
            // The medal is encoded for drawRow to draw as a coloured disc.
            valueList.addElement("#m" + level.medals[level.levelNum]);
        }
        int y = drawMessage(g, SpriteAssets.btnYellow, App.texts.getString2(bannerId == 19 ? "GAMEOVER" : bannerId == 21 ? "LEVELCOMPLETE" : "LEVELFAILED"), labelList.size());
        for (int i = 0; i < labelList.size(); i++) {
            y += drawRow(g, labelList.elementAt(i).toString(), valueList.elementAt(i).toString(), 14, y, GameConfig.screenWidth - 28, TextResources.fontHeight + 2);
        }
    }
}
