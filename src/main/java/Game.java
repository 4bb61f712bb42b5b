/*
 * Runs the game: a loop thread polls the keys, handles queued presses, updates the level on the
 * two play screens and repaints about every 60 ms. The static screen number selects both the key
 * handling in handleKey and the drawing in paint, and the level paints every screen above 10.
 * Presses arrive on the event thread through keyPressed and wait in a queue, so screen changes
 * happen only on the loop thread, between frames. The menus fill the HUD's shared label and value
 * lists, which paint draws as a panel, and the high-score screens work through a GameEngine held
 * in scores.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

// The canvas: the 60 ms loop, the menus and the screens around play.
final class Game extends GameCanvas implements Runnable, CommandListener {
    /**
     * While true, or before the loop has built the level, paint shows only the splash and the
     * loading text.
     */
    static boolean loading;
    static Level level;
    /**
     * Screen in use: 1 menu, 2 mode choice, 3 stats, 4 awards, 5 high scores, 6 name entry, 11
     * world map, 12 level choice, 13 the message reached from the map, 15 pause, 16 end banner, 18
     * story play, 20 arcade play.
     */
    static int screen;
    static long frames;
    /**
     * Key states are polled once a frame; the loop strips FIRE_PRESSED from them while a
     * screen-changing press is still held.
     */
    static int keys;
    /**
     * Shared buffer: callers read the time back from it after each Level.formatTime call.
     */
    static StringBuffer text = new StringBuffer();
    static int[] rowColors = new int[7];
    // Seven colour bands for each of the four sea themes
    static int[] palette = {
        0x9BD7F0, 0x86CBEA, 0x70BEE3, 0x5AB1DC, 0x45A4D5, 0x3097CE, 0x1B8AC7,
        0xA8E6CF, 0x8FDCC0, 0x76D2B1, 0x5DC8A2, 0x44BE93, 0x2BB484, 0x12AA75,
        0xF3D9A4, 0xEFCB8A, 0xEBBD70, 0xE7AF56, 0xE3A13C, 0xDF9322, 0xDB8508,
        0xC6B3E6, 0xB69FDD, 0xA68BD4, 0x9677CB, 0x8663C2, 0x764FB9, 0x663BB0
    };
    private static final String[] menuKeys = {
        "PLAY", "HIGHSCORES", "AWARDS", "STATS", "RESET", "EXIT"
    };
    private static final String[] modeKeys = {
        "STORY", "ARCADE", "CONTINUE"
    };
    private static final String[] stateKeys = {
        "HS_LOADING", "", "", "HS_SAVING", "", "HS_SAVED", "HS_FAILED", "HS_REFUSED"
    };
    boolean running = true;
    private final App midlet;
    /**
     * Key codes queued by keyPressed on the event thread and drained by the loop in arrival order.
     */
    private final Vector pressed = new Vector();
    int menuIndex;
    private int modeIndex;
    private int modeCount;
    /**
     * The play screen, 18 or 20, that FIRE on the pause screen returns to.
     */
    private int playScreen;
    /**
     * True while the fire press that changed the screen is still held down.
     */
    private boolean fireHeld;
    GameEngine scores;
    private TextBox nameBox;

    Game(final App midlet) {
        // false leaves key events unsuppressed, so keyPressed is still called.
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    final void refresh() {
        repaint();
        serviceRepaints();
    }

    public final void run() {
        Log.log("Game.run() - in");
        // Fonts, settings and menu images load before level exists, so paint shows the loading
        // screen until level is set; screen 1 then opens the menu.
        TextResources.initFonts();
        SettingsStore.loadSettings();
        SpriteAssets.loadMenuImages();
        SpriteAssets.loadModeImages();
        level = new Level();
        screen = 1;
        while (running) {
            final long start = System.currentTimeMillis();
            keys = getKeyStates();
            while (!pressed.isEmpty()) {
                final int key = ((Integer)pressed.elementAt(0)).intValue();
                pressed.removeElementAt(0);
                final int from = screen;
                handleKey(key);
                // A press that moved to another screen marks fire as held, so the new screen does
                // not also take it as a shot.
                fireHeld |= screen != from;
            }
            // A press that changes the screen is no shot while it is held; the next fire press is one
            fireHeld &= (keys & FIRE_PRESSED) != 0;
            if (fireHeld) {
                keys &= ~FIRE_PRESSED;
            }
            // Only the play screens advance the level; pause, banners and menus freeze it.
            if (screen == 18 || screen == 20) {
                level.update();
            }
            refresh();
            frames++;
            // Waits out the rest of the 60 ms frame: a frame that took 45 ms asks for a 15 ms
            // pause.
            MathUtil.pause(60L - (System.currentTimeMillis() - start));
        }
        Log.log("Game.run() - out");
    }

    // Keys are handled by the loop thread, between two frames
    protected final void keyPressed(final int keyCode) {
        pressed.addElement(new Integer(keyCode));
    }

    final void pause() {
        // Only play screens are paused; a second call on screen 15 leaves playScreen unchanged, so
        // FIRE still returns to the right play screen.
        if (screen == 18 || screen == 20) {
            playScreen = screen;
            screen = 15;
        }
    }

    private void handleKey(final int keyCode) {
        // Both softkey codes count as soft and get no game action, so they never act as FIRE or a
        // direction.
        final boolean soft = keyCode == -6 || keyCode == -7;
        final int action = soft ? 0 : getGameAction(keyCode);
        // A new FIRE press ends the hold; run sets it again if this press changes the screen.
        fireHeld &= action != FIRE;
        switch (screen) {
        case 1:
            if (action == UP || action == DOWN) {
                // Adding 5 modulo 6 steps back by one: from 0, UP gives 5 and DOWN gives 1.
                menuIndex = (menuIndex + (action == UP ? 5 : 1)) % 6;
            }
            if (action == FIRE) {
                openMenu(menuIndex);
            }
            break;
        case 2:
            if (action == LEFT || action == RIGHT) {
                // The same wrap over modeCount entries: with 3 modes, LEFT from 0 gives 2.
                modeIndex = (modeIndex + (action == LEFT ? modeCount - 1 : 1)) % modeCount;
            }
            if (action == FIRE) {
                startArcadeOrStory();
            }
            if (soft) {
                screen = 1;
            }
            break;
        case 3:
        case 4:
            if (soft || action == FIRE) {
                screen = 1;
            }
            break;
        case 5:
            // The category only flips once the table is loaded (state 2); 1 - category swaps 0 and
            // 1, and update refills the rows.
            if ((action == LEFT || action == RIGHT) && scores.state == 2) {
                scores.category = 1 - scores.category;
                scores.update();
            }
            if (soft || action == FIRE) {
                screen = 1;
            }
            break;
        case 11:
            // The world stays within 0 to 4.
            if (action == LEFT && level.world > 0) {
                level.world--;
            }
            if (action == RIGHT && level.world < 4) {
                level.world++;
            }
            if (action == FIRE) {
                // A world for which isWorldCleared returns true opens its level choice; otherwise
                // screen 13 is shown, and it leads back to the map.
                if (level.isWorldCleared()) {
                    openLevelSelect();
                }
                else {
                    screen = 13;
                }
            }
            if (soft) {
                screen = 1;
            }
            break;
        case 12:
            if (action == LEFT || action == RIGHT || action == UP || action == DOWN) {
                // LEFT and RIGHT move one stage, UP and DOWN five; the result is clamped to 0..9,
                // so stage 7 with DOWN gives 9, not 12.
                final int step = action == LEFT ? -1 : action == RIGHT ? 1 : action == UP ? -5 : 5;
                level.stage = Math.min(9, Math.max(0, level.stage + step));
                level.buildResults();
            }
            // locked is indexed world * 10 + stage, so world 2 stage 3 is entry 23; only an entry
            // of 0 starts play.
            if (action == FIRE && level.locked[level.world * 10 + level.stage] == 0) {
                SpriteAssets.loadGameSprites();
                level.arcadeMode = false;
                // initBoard runs before prepareLevel, the same order the arcade start uses.
                level.initBoard();
                level.prepareLevel();
                screen = 18;
            }
            if (soft) {
                screen = 11;
            }
            break;
        case 13:
            if (soft || action == FIRE) {
                screen = 11;
            }
            break;
        case 15:
            if (action == FIRE) {
                screen = playScreen;
            }
            if (soft) {
                // Quitting arcade stores the run under ARCADE so it can be continued; quitting a
                // story level goes through onStoryRestart and back to the level choice.
                if (level.arcadeMode) {
                    level.saveGame("ARCADE", false);
                    screen = 1;
                }
                else {
                    level.onStoryRestart(true);
                    openLevelSelect();
                }
            }
            break;
        case 16:
            if (action == FIRE) {
                leaveBanner();
            }
            break;
        case 18:
        case 20:
            if (soft) {
                pause();
            }
            break;
        }
    }

    private void openMenu(final int item) {
        switch (item) {
        case 0:
            // The third mode, continue, is offered only when a saved arcade game can be loaded, so
            // modeIndex 2 is reachable only then.
            modeCount = SettingsStore.canLoadGame2("ARCADE") ? 3 : 2;
            modeIndex = 0;
            screen = 2;
            break;
        case 1:
            // A fresh table object each time; screen 5 shows the text for its state until that
            // state reaches 2.
            scores = new GameEngine();
            screen = 5;
            new InitThread(scores).start();
            break;
        case 2:
            fillAwards();
            screen = 4;
            break;
        case 3:
            fillStatistics();
            screen = 3;
            break;
        case 4:
            level.resetStats();
            break;
        case 5:
            // destroyApp does the saving, then the MIDlet tells the platform it has finished.
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
            break;
        }
    }

    private void fillStatistics() {
        // labels and values are paired by index and must keep the same length and order.
        final String[] labels = {
            "ST_SCORE", "ST_PERCENT", "ST_LEVELS", "ST_GOLD", "ST_SILVER", "ST_BRONZE",
            "ST_TIME", "ST_CATCHES", "ST_BEST", "ST_RESTARTS", "ST_ARCTIME"
        };
        // Each formatTime result is copied out of text before the next call reuses the buffer.
        Level.formatTime(level.totalLevelTime());
        final String levelTime = text.toString();
        Level.formatTime(level.arcadeTotalTime);
        final String[] values = {
            "" + level.totalScore(), level.completionPercent() + "%", "" + level.countCompletedLevels(),
            "" + level.countMedals(0), "" + level.countMedals(1), "" + level.countMedals(2),
            levelTime, "" + level.totalCatches(), "" + level.bestRun, "" + level.restarts, text.toString()
        };
        App.hud.labelList.removeAllElements();
        App.hud.valueList.removeAllElements();
        for (int i = 0; i < labels.length; i++) {
            App.hud.labelList.addElement(App.texts.getString2(labels[i]));
            App.hud.valueList.addElement(values[i]);
        }
    }

    private void fillAwards() {
        App.hud.labelList.removeAllElements();
        App.hud.valueList.removeAllElements();
        for (int i = 0; i < 12; i++) {
            App.hud.labelList.addElement(App.texts.getString2(App.hud.awardKeys[i]));
            // An earned award shows its bonus with a plus sign; any other shows a dash.
            App.hud.valueList.addElement(level.achievements[i] == 1 ? "+" + Level.achievementBonus(i) : "-");
        }
    }

    private void startArcadeOrStory() {
        if (modeIndex == 0) {
            SpriteAssets.loadMapImages();
            screen = 11;
            return;
        }
        SpriteAssets.loadGameSprites();
        level.arcadeMode = true;
        level.initBoard();
        level.prepareArcade();
        // A continued game loads over the freshly prepared board, so the saved state replaces it.
        if (modeIndex == 2) {
            level.loadGame("ARCADE", false);
        }
        screen = 20;
    }

    private void openLevelSelect() {
        SpriteAssets.loadMapImages();
        level.buildResults();
        screen = 12;
    }

    // After a banner: name entry when the score enters its table, else back to the levels or the menu
    private void leaveBanner() {
        final boolean arcade = level.arcadeMode;
        // Arcade ranks the score of the run; story ranks the sum over all levels.
        final int score = arcade ? level.player.score : level.totalScore();
        scores = new GameEngine();
        scores.category = arcade ? 1 : 0;
        // prepare fills every row with "0" before reading, so the parse below works even with no
        // stored table.
        GameEngine.prepare(scores);
        // Index 4 is the last of the five rows: a score of 120 against a fifth row of 100 opens
        // name entry, a score of 100 does not.
        if (score > Integer.parseInt(GameEngine.getValues(scores)[scores.category][4])) {
            GameEngine.getValueText(scores).append(score);
            screen = 6;
            // The name box takes up to 8 characters; screen 6 paints nothing while it is shown.
            nameBox = new TextBox(App.texts.getString2("NAME"), "", 8, TextField.ANY);
            nameBox.addCommand(new Command(App.texts.getString2("OK"), Command.OK, 1));
            nameBox.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(nameBox);
        }
        else if (arcade) {
            screen = 1;
        }
        else {
            openLevelSelect();
        }
    }

    // OK on the name entry: save the entry and show the table
    public final void commandAction(final Command c, final Displayable d) {
        // The typed name joins the score already in valueText, the table is shown again, and the
        // save runs on its own thread.
        GameEngine.getNameText(scores).append(nameBox.getString());
        scores.update();
        screen = 5;
        Display.getDisplay(midlet).setCurrent(this);
        new SaveThread(scores).start();
    }

    // Fills with the current colour and frames the area with the 3x3 button sprite
    static final void drawPanel(final Graphics g, final Sprite sprite, int x, final int y, final int w, final int h, final int anchor) {
        // With HCENTER, x is the middle, so it moves left by half the width.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        }
        final int fw = sprite.getWidth();
        final int fh = sprite.getHeight();
        // The clip trims edge tiles that overrun the area; it is reset to the full screen at the
        // end.
        g.setClip(x, y, w, h);
        g.fillRect(x, y, w, h);
        // Edge tiles repeat between the corners: with w 60 and fw 8, the top gets tiles at offsets
        // 8 to 48, and the corner at 52, drawn afterwards, covers the overlap.
        for (int i = x + fw; i < x + w - fw; i += fw) {
            drawFrame(g, sprite, 1, i, y);
            drawFrame(g, sprite, 7, i, y + h - fh);
        }
        for (int j = y + fh; j < y + h - fh; j += fh) {
            drawFrame(g, sprite, 3, x, j);
            drawFrame(g, sprite, 5, x + w - fw, j);
        }
        // The frames form a 3x3 grid numbered row * 3 + column: 0, 2, 6 and 8 are the corners, 1
        // and 7 the top and bottom, 3 and 5 the left and right sides.
        drawFrame(g, sprite, 0, x, y);
        drawFrame(g, sprite, 2, x + w - fw, y);
        drawFrame(g, sprite, 6, x, y + h - fh);
        drawFrame(g, sprite, 8, x + w - fw, y + h - fh);
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    private static void drawFrame(final Graphics g, final Sprite sprite, final int frame, final int x, final int y) {
        sprite.setFrame(frame);
        sprite.setPosition(x, y);
        sprite.paint(g);
    }

    public final void paint(final Graphics g) {
        final int w = getWidth();
        final int h = getHeight();
        if (loading || level == null) {
            g.setClip(0, 0, w, h);
            g.setColor(palette[6]);
            g.fillRect(0, 0, w, h);
            if (SpriteAssets.splash != null) {
                g.drawImage(SpriteAssets.splash, w / 2, h / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            g.setColor(0xFFFFFF);
            g.drawString(App.texts.getString2("LOADING"), w / 2, h - 4, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        // Every screen above 10 (map, level choice, play, pause, banner) is painted by the level.
        if (screen > 10) {
            level.paint(g);
            return;
        }
        // Screen 6 lies behind the name TextBox, so nothing is drawn.
        if (screen == 6) {
            return;
        }
        // Seven bands from the first theme; the +1 covers the rounding of i * h / 7: for h 320 the
        // bands start at 0, 45 and 91, and each is 46 high.
        for (int i = 0; i < 7; i++) {
            g.setColor(palette[i]);
            g.fillRect(0, i * h / 7, w, h / 7 + 1);
        }
        TextResources.setFontSize(Font.SIZE_MEDIUM);
        g.setColor(0xFFFFFF);
        TextResources.drawCentered(GameConfig.title, TextResources.fontHeight + 2, g, 0);
        int y = TextResources.fontHeight + 6;
        TextResources.setFontSize(Font.SIZE_SMALL);
        final int rowH = TextResources.fontHeight + 2;
        switch (screen) {
        case 1:
        {
            final Sprite[] buttons = {
                SpriteAssets.btnYellow, SpriteAssets.btnRed, SpriteAssets.btnPink,
                SpriteAssets.btnGreen, SpriteAssets.btnBlue, SpriteAssets.btnPurple
            };
            // Each button is one text row plus one frame tile high, with 2 px between buttons.
            final int bh = rowH + buttons[0].getHeight();
            for (int i = 0; i < 6; i++) {
                g.setColor(i == menuIndex ? 0xFFFFFF : 15128735);
                drawPanel(g, buttons[i], w / 2, y, w * 2 / 3, bh, Graphics.HCENTER);
                g.setColor(0);
                TextResources.drawCentered(App.texts.getString2(menuKeys[i]), y + bh - buttons[0].getHeight() / 2, g, 0);
                y += bh + 2;
            }
            // The menu returns here, so it gets no BACK softkey and no beginFrame call.
            return;
        }
        case 2:
        {
            final int mw = SpriteAssets.modeWidth + 6;
            // Centres modeCount icons of mw each, and the +3 is half the 6 px gap: for w 176,
            // modeWidth 40 and three modes, x starts at 22.
            int x = (w - modeCount * mw) / 2 + 3;
            for (int i = 0; i < modeCount; i++) {
                SpriteAssets.modeSprites.setFrame(i);
                SpriteAssets.modeSprites.setPosition(x, y);
                SpriteAssets.modeSprites.paint(g);
                if (i == modeIndex) {
                    g.setColor(0xFFFFFF);
                    g.drawRect(x - 2, y - 2, SpriteAssets.modeWidth + 3, SpriteAssets.modeHeight + 3);
                }
                x += mw;
            }
            g.setColor(0xFFFFFF);
            TextResources.drawCentered(App.texts.getString2(modeKeys[modeIndex]), y + SpriteAssets.modeHeight + rowH + 4, g, 0);
            break;
        }
        default:
        {
            // The default case serves screens 3, 4 and 5.
            final String title = screen == 3 ? "STATS" : screen == 4 ? "AWARDS" : scores.category == 0 ? "HS_STORY" : "HS_ARCADE";
            g.setColor(0xFFFFFF);
            TextResources.drawCentered(App.texts.getString2(title), y + rowH, g, 0);
            // Until the table is ready, the text for its state is shown under the title.
            if (screen == 5 && scores.state != 2) {
                TextResources.drawCentered(App.texts.getString2(stateKeys[scores.state]), y + 2 * rowH, g, 0);
            }
            // The scores screen keeps an extra row for that state line.
            y += rowH + 6 + (screen == 5 ? rowH : 0);
            final Vector labels = App.hud.labelList;
            // Awards leave room on the left for the trophy icon.
            final int x = screen == 4 ? SpriteAssets.trophyWidth + 2 : 2;
            g.setColor(15128735);
            drawPanel(g, SpriteAssets.btnBlue, 0, y - 2, w, labels.size() * rowH + 4, Graphics.LEFT);
            for (int i = 0; i < labels.size(); i++) {
                // A trophy, frame i, is drawn only for an earned award.
                if (screen == 4 && level.achievements[i] == 1) {
                    SpriteAssets.trophies.setFrame(i);
                    SpriteAssets.trophies.setPosition(2, y);
                    SpriteAssets.trophies.paint(g);
                }
                // drawRow returns the row height, which moves y on.
                y += App.hud.drawRow(g, labels.elementAt(i).toString(), App.hud.valueList.elementAt(i).toString(), x, y, w - x - 2, rowH);
            }
        }
        }
        App.hud.beginFrame();
        App.hud.drawButton(g, SpriteAssets.btnRed, App.texts.getString2("BACK"), Graphics.LEFT);
    }
}
