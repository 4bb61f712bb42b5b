import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StoryTest {
    @Test
    public void clearingLevelZeroRecordsItsResultAndKeepsIt() throws Exception {
        Midlet.reset();
        final Level level = Game.level;
        Midlet.startLevel(0);
        Midlet.setBoard(new int[][] {Midlet.row(0, 0)});
        Midlet.shoot();
        Midlet.waitFor("the level complete banner", new Midlet.Check() { boolean ok() { return Game.screen == 16; } });
        assertEquals(21, App.hud.bannerId);
        assertTrue(level.levelScores[0] > 100);
        assertEquals(1, level.completions[0]);
        assertTrue(level.medals[0] >= 0 && level.medals[0] <= 2);
        assertEquals(1, level.stage);
        assertEquals(0, level.locked[1]);
        final int score = level.levelScores[0];
        level.levelScores[0] = 0;
        level.completions[0] = 0;
        level.loadGame("STATS", true);
        assertEquals(score, level.levelScores[0]);
        assertEquals(1, level.completions[0]);
    }
}
