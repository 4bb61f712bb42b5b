/*
 * Tests high-score tables, both through the arcade game and directly on GameEngine. table() builds
 * a fresh engine for category 1 and prepares it, so each call shows what is stored. save() fills
 * the name and value buffers and runs SaveThread on the calling thread, then returns the engine
 * state: 2 when the entry is taken, 7 when it is refused. Rows are kept in falling score order,
 * five per table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HighScoreTest {
    private static GameEngine table() {
        final GameEngine scores = new GameEngine();
        scores.category = 1;
        GameEngine.prepare(scores);
        return scores;
    }

    private static int save(final GameEngine scores, final String name, final int value) {
        GameEngine.getNameText(scores).setLength(0);
        GameEngine.getNameText(scores).append(name);
        GameEngine.getValueText(scores).setLength(0);
        GameEngine.getValueText(scores).append(value);
        // run() rather than start(), so the save has finished before state is read.
        new SaveThread(scores).run();
        return scores.state;
    }

    @Test
    public void anArcadeScoreIsEnteredSavedAndShown() throws Exception {
        Midlet.reset();
        final Level level = Game.level;
        Midlet.startArcade();
        // reset deleted "SCORES", so 750 enters an empty table. Screen 6 shows a TextBox for the
        // name, and commandAction with a null command submits it.
        level.player.score = 750;
        Midlet.overflow();
        Midlet.press(Canvas.FIRE);
        Midlet.waitForScreen(6);
        final TextBox box = (TextBox)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        box.setString("ANNA");
        App.canvas.commandAction(null, box);
        Midlet.waitFor("the table", new Midlet.Check() { boolean ok() { return Game.screen == 5 && App.canvas.scores.state == 2; } });
        // The star marks the new entry at rank 1, and the reloaded table shows it was stored.
        assertEquals("* 1. ANNA", App.hud.labelList.elementAt(0));
        assertEquals("750", App.hud.valueList.elementAt(0));
        final GameEngine stored = table();
        assertEquals("ANNA", GameEngine.getNames(stored)[1][0]);
        assertEquals("750", GameEngine.getValues(stored)[1][0]);
    }

    @Test
    public void anEmptyNameOrALowScoreIsNotEntered() throws Exception {
        Midlet.reset();
        GameEngine scores = table();
        save(scores, "BEN", 500);
        save(scores, "CID", 400);
        save(scores, "DAN", 300);
        save(scores, "EVE", 200);
        save(scores, "FAY", 100);
        // With five rows full, a blank name is refused even at 900. A score of 100, which only
        // equals the lowest row, is refused too, and the stored names stay unchanged.
        assertEquals(7, save(scores, "  ", 900));
        assertEquals(7, save(scores, "GUS", 100));
        assertArrayEquals(new String[] {"BEN", "CID", "DAN", "EVE", "FAY"}, GameEngine.getNames(table())[1]);
    }

    @Test
    public void aHigherScorePushesLowerRowsDown() throws Exception {
        Midlet.reset();
        final GameEngine scores = table();
        save(scores, "BEN", 500);
        save(scores, "CID", 300);
        save(scores, "DAN", 200);
        save(scores, "EVE", 150);
        save(scores, "FAY", 100);
        // 400 falls between 500 and 300, so it lands in slot 1 and FAY's 100 drops off the end.
        // The flag marks the new row.
        assertEquals(2, save(scores, "GUS", 400));
        assertEquals(1, GameEngine.getSlot(scores));
        assertArrayEquals(new String[] {"BEN", "GUS", "CID", "DAN", "EVE"}, GameEngine.getNames(scores)[1]);
        assertArrayEquals(new String[] {"500", "400", "300", "200", "150"}, GameEngine.getValues(table())[1]);
        assertTrue(GameEngine.getFlags(scores)[1][1]);
    }
}
