/*
 * Unlocks all 50 story levels and plays each in turn: after 15 frames the level must be on screen
 * 18, two soft presses leave it for screen 12, and FIRE starts the next one.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelsTest {
    @Test
    public void everyLevelStartsAndPlays() throws Exception {
        Midlet.reset();
        final Level level = Game.level;
        for (int i = 0; i < 50; i++) {
            level.completions[i] = 1;
            level.locked[i] = 0;
        }
        Midlet.startLevel(0);
        for (int n = 0; n < 50; n++) {
            final int number = n;
            Midlet.frames(15);
            assertEquals("level " + n, 18, Game.screen);
            Midlet.press(Midlet.SOFT);
            Midlet.press(Midlet.SOFT);
            assertEquals(12, Game.screen);
            // The next level is split into world and stage; for example, n = 9 gives world 1,
            // stage 0, so level 10.
            level.world = (n + 1) / 10;
            level.stage = (n + 1) % 10;
            if (n < 49) {
                Midlet.press(Canvas.FIRE);
                Midlet.waitFor("level " + (n + 1), new Midlet.Check() { boolean ok() { return Game.screen == 18 && level.levelNum == number + 1; } });
            }
        }
    }
}
