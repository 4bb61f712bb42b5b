/*
 * Plays one arcade run through the test helpers: it starts a game, shoots, quits through the pause
 * screen and checks that the run was saved. It then continues the save from the mode screen and
 * checks that the score and the top board row came back. After the board overflows, it checks the
 * game-over banner, the best run, the restart count, that the save is gone, and that the best run
 * reaches the stored STATS.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ArcadeTest {
    @Test
    public void arcadeIsSavedContinuedAndEndsWithItsBestRun() throws Exception {
        Midlet.reset();
        Midlet.fullTables();
        final Level level = Game.level;
        Midlet.startArcade();
        assertTrue(level.arcadeMode);
        final int left = level.spawnTimer;
        Midlet.setBoard(new int[][] {Midlet.row(1, 1)});
        Midlet.shoot();
        assertTrue(level.spawnTimer < left);
        // The first SOFT pauses; the second, on the pause screen, quits the arcade game, which
        // stores it under ARCADE.
        Midlet.press(Midlet.SOFT);
        final int score = level.player.score;
        assertTrue(score > 0);
        // A copy of the top row is taken before quitting, to compare after the continue.
        final int[] top = (int[])level.board.aiMatrix[0].clone();
        Midlet.press(Midlet.SOFT);
        Midlet.waitForScreen(1);
        assertTrue(SettingsStore.canLoadGame2("ARCADE"));

        // Zeroing the score shows that the continue restores it.
        level.player.score = 0;
        Midlet.menu(0);
        // On the mode screen with three modes, LEFT from index 0 wraps to 2, continue.
        Midlet.press(Canvas.LEFT);
        Midlet.press(Canvas.FIRE);
        Midlet.waitForScreen(20);
        assertEquals(score, level.player.score);
        assertArrayEquals(top, level.board.aiMatrix[0]);
        Midlet.overflow();
        assertEquals(19, App.hud.bannerId);
        assertEquals(level.player.score, level.bestRun);
        assertEquals(1, level.restarts);
        assertFalse(SettingsStore.canLoadGame2("ARCADE"));
        // Reaching screen 1 after FIRE means the score did not beat the fifth table row, so no
        // name entry opened.
        Midlet.press(Canvas.FIRE);
        Midlet.waitForScreen(1);
        // Clearing bestRun before loading STATS shows that the value came from the store.
        level.bestRun = 0;
        level.loadGame("STATS", true);
        assertEquals(level.player.score, level.bestRun);
    }
}
