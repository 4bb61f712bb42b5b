/*
 * Tests story progress: clearing level 0 records a score, a completion, a medal, and unlocks level
 * 1. Failing level 1 by overflow is recorded as 100, and both results survive a reload of "STATS".
 * Clearing level 1 afterwards turns its 100 into 1. A second test checks that the FIRE press which
 * resumes from the pause does not shoot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StoryTest {
    @Test
    public void clearingAndFailingLevelsIsRecordedAndKept() throws Exception {
        Midlet.reset();
        Midlet.fullTables();
        final Level level = Game.level;
        Midlet.clearLevelZero();
        assertEquals(21, App.hud.bannerId);
        assertTrue(level.levelScores[0] > 100);
        assertEquals(1, level.completions[0]);
        assertTrue(level.medals[0] >= 0 && level.medals[0] <= 2);
        assertEquals(0, level.locked[1]);
        Midlet.press(Canvas.FIRE);
        Midlet.waitForScreen(12);
        assertEquals(1, level.stage);
        assertEquals(App.texts.getString2("NOT_PLAYED"), App.hud.labelList.elementAt(0));

        Midlet.press(Canvas.FIRE);
        Midlet.waitForScreen(18);
        // Two rows of mixed colours, so the overflow ends the level as a failure with banner 22.
        Midlet.setBoard(new int[][] {Midlet.row(1, 2), Midlet.row(2, 1)});
        Midlet.overflow();
        assertEquals(22, App.hud.bannerId);
        // 100 marks a failed level, shown as LEVELFAILED on screen 12. 1 marks a cleared one, and
        // 0, shown as NOT_PLAYED, one never played.
        assertEquals(100, level.completions[1]);
        Midlet.press(Canvas.FIRE);
        Midlet.waitForScreen(12);
        assertEquals(App.texts.getString2("LEVELFAILED"), App.hud.labelList.elementAt(0));

        // The fields are cleared in memory so that the reload proves both results were saved.
        final int score = level.levelScores[0];
        level.levelScores[0] = 0;
        level.completions[0] = 0;
        level.completions[1] = 0;
        level.loadGame("STATS", true);
        assertEquals(score, level.levelScores[0]);
        assertEquals(1, level.completions[0]);
        assertEquals(100, level.completions[1]);

        Midlet.press(Canvas.FIRE);
        Midlet.waitForScreen(18);
        Midlet.setBoard(new int[][] {Midlet.row(0, 0)});
        Midlet.shoot();
        Midlet.waitForScreen(16);
        assertEquals(1, level.completions[1]);
        assertEquals(2, level.countCompletedLevels());
    }

    @Test
    public void thePressThatResumesFromThePauseIsNoShot() throws Exception {
        Midlet.reset();
        Midlet.startLevel(0);
        Midlet.loaded();
        final Player player = Game.level.player;
        Midlet.press(Midlet.SOFT);
        Midlet.press(Canvas.FIRE);
        // For ten frames after resuming, neither mode nor flying may change, so the resuming press
        // fired nothing, while the next FIRE does.
        for (int i = 0; i < 10; i++) {
            assertEquals(0, player.mode + player.flying);
            Midlet.frames(1);
        }
        Midlet.press(Canvas.FIRE);
        assertTrue(player.mode == 1 || player.flying != 0);
    }
}
