import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet once in MicroEmulator (headless, in this JVM) and drives it through its keys.
final class Midlet {
    /**
     * The soft key is sent as raw code -6, not mapped through getKeyCode.
     */
    static final int SOFT = -6;
    private static boolean started;

    /**
     * The guard runs under synchronization, so the emulator is only ever started once per JVM.
     */
    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            final Thread host = new Thread() {
                public void run() {
                    // With memory RMS, records live only in this JVM. The system class loader lets
                    // the tests share the game's statics.
                    Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--logCallLocation", "false", "App"});
                }
            };
            // As a daemon, the emulator thread does not keep the JVM alive after the tests.
            host.setDaemon(true);
            host.start();
            waitFor("main menu", new Check() { boolean ok() { return Game.screen == 1 && Game.level != null; } });
        }
    }

    // Back to the main menu with fresh progress
    static void reset() throws Exception {
        start();
        // The screen is set directly instead of going through menus.
        Game.screen = 1;
        Game.level.arcadeMode = false;
        Game.level.resetStats();
        // Deleting the saves keeps earlier tests from leaking arcade games or scores.
        Level.deleteSavedGame("ARCADE");
        Level.deleteSavedGame("SCORES");
        frames(2);
    }

    // A key as the device sends it: through the display, so GameCanvas sees it too
    static void press(final int gameAction) throws Exception {
        final int code = gameAction == SOFT ? SOFT : App.canvas.getKeyCode(gameAction);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        // A frame passes between press and release, so the game loop sees the key held.
        frames(1);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        frames(1);
    }

    // Picks a main menu item with the arrow keys and opens it
    static void menu(final int item) throws Exception {
        // The item must be reachable with DOWN, or this loop never ends.
        while (App.canvas.menuIndex != item) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    // Story level n from the main menu, through the map and the level select, until the shooter holds a perl
    static void startLevel(final int n) throws Exception {
        final Level level = Game.level;
        level.world = n / 10;
        level.stage = n % 10;
        menu(0);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        waitFor("level " + n, new Check() { boolean ok() { return Game.screen == 18 && level.levelNum == n; } });
    }

    // Pauses play and sets the board: rows of colours from the top, the rest empty
    static void setBoard(final int[][] rows) throws Exception {
        loaded();
        // The play screen is remembered, because pausing changes Game.screen.
        final int play = Game.screen;
        press(SOFT);
        final PerlBoard board = Game.level.board;
        for (int r = 0; r < board.mRows; r++) {
            for (int c = 0; c < board.mCols; c++) {
                // Each given row needs mCols entries. Rows past rows.length are left empty.
                board.aiMatrix[r][c] = r < rows.length ? rows[r][c] : -1979;
            }
        }
        // The derived board state is rebuilt after the direct writes to aiMatrix.
        board.updatePerlsInGameArray();
        // The shooter is loaded with the top-left colour.
        Game.level.player.figure = rows[0][0];
        SpriteAssets.pearlBufferReady = true;
        press(Canvas.FIRE);
        waitFor("play", new Check() { boolean ok() { return Game.screen == play; } });
    }

    static void loaded() throws Exception {
        waitFor("a loaded shooter", new Check() { boolean ok() { return Game.level.player.figure != -1979; } });
    }

    // Fires the perl straight up and waits until the board has settled
    static void shoot() throws Exception {
        loaded();
        Game.level.player.angle = 90;
        press(Canvas.FIRE);
        waitFor("the shot", new Check() { boolean ok() {
            final PerlBoard b = Game.level.board;
            // The board is settled when nothing flies, the shooter is idle and no perls are
            // stacked or waiting to die.
            return Game.level.player.flying == 0 && Game.level.player.mode == 0 && b.iStackedPerlsCount == 0 && IntList.count(b.iaPerlsToDie) == 0;
        } });
        frames(5);
    }

    // Clears story level 0 with one shot into a top row of one colour, up to the banner
    static void clearLevelZero() throws Exception {
        startLevel(0);
        setBoard(new int[][] {row(0, 0)});
        shoot();
        waitForScreen(16);
    }

    // Arcade from the main menu
    static void startArcade() throws Exception {
        menu(0);
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        waitForScreen(20);
    }

    // Pauses, fills the first column and pushes one more perl into it, as a rising row does; play goes on
    static void overflow() throws Exception {
        press(SOFT);
        final PerlBoard board = Game.level.board;
        for (int r = 0; r < board.mRows; r++) {
            // The alternating colours 0 and 1 keep the full column from popping.
            board.aiMatrix[r][0] = r % 2;
        }
        board.pushPerlIntoColumn(0);
        press(Canvas.FIRE);
        waitForScreen(16);
    }

    // High-score tables no score of a test reaches
    static void fullTables() {
        final GameEngine scores = new GameEngine();
        GameEngine.prepare(scores);
        for (int i = 0; i < 5; i++) {
            GameEngine.getValues(scores)[0][i] = "100000";
            GameEngine.getValues(scores)[1][i] = "100000";
        }
        GameEngine.commit(scores, 0);
    }

    static void waitForScreen(final int screen) throws Exception {
        waitFor("screen " + screen, new Check() { boolean ok() { return Game.screen == screen; } });
    }

    static int[] row(final int a, final int b) {
        final int[] r = new int[11];
        for (int c = 0; c < 11; c++) {
            // Columns 2, 5 and 8 get b, and all others get a.
            r[c] = c % 3 == 2 ? b : a;
        }
        return r;
    }

    static void frames(final int n) throws Exception {
        final long end = Game.frames + n;
        // If ten seconds pass without the frames, the game loop has stalled.
        final long until = System.currentTimeMillis() + 10000;
        while (Game.frames < end) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("the game loop stopped at frame " + Game.frames);
            }
            Thread.sleep(10);
        }
    }

    static abstract class Check {
        abstract boolean ok();
    }

    static void waitFor(final String what, final Check check) throws Exception {
        // Screen changes get thirty seconds before the wait fails.
        final long until = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + Game.screen + ")");
            }
            Thread.sleep(10);
        }
    }
}
