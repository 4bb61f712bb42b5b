/*
 * Checks the first start: after reset the board, sprites and texts are ready, and an unknown text
 * key gives null. FIRE goes from the main menu to screen 2, the soft key comes back, and the game
 * loop has counted frames.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsIntoTheMainMenuAndMovesThroughIt() throws Exception {
        Midlet.reset();
        assertNotNull(Game.level.board);
        assertNotNull(SpriteAssets.btnYellow);
        assertNull(App.texts.getString2("NO_SUCH_TEXT"));
        Midlet.press(Canvas.FIRE);
        Midlet.waitFor("mode select", new Midlet.Check() { boolean ok() { return Game.screen == 2; } });
        Midlet.press(Midlet.SOFT);
        Midlet.waitFor("main menu", new Midlet.Check() { boolean ok() { return Game.screen == 1; } });
        assertTrue(Game.frames > 0);
    }
}
