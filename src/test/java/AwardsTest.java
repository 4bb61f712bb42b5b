/*
 * Tests awards and statistics by driving the running MIDlet through the key and wait helpers in
 * Midlet. Each test calls Midlet.reset first, so it starts on the main menu with fresh progress
 * and no saved arcade game or scores. Awards and stats are checked in memory, on the screens that
 * list them, and again after reloading "STATS".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class AwardsTest {
    /**
     * Used after clearLevelZero, which leaves the game on screen 16. FIRE moves on to screen 12,
     * and two soft-key presses lead back to the main menu, screen 1.
     */
    private static void backToMenu() throws Exception {
        Midlet.press(Canvas.FIRE);
        Midlet.waitForScreen(12);
        Midlet.press(Midlet.SOFT);
        Midlet.press(Midlet.SOFT);
        Midlet.waitForScreen(1);
    }

    @Test
    public void anAwardWonInPlayIsShownListedAndKept() throws Exception {
        Midlet.reset();
        // The tables hold scores no test reaches, so clearing the level never asks for a name and
        // the path stays as backToMenu expects.
        Midlet.fullTables();
        final Level level = Game.level;
        Midlet.clearLevelZero();
        // One shot that clears level zero wins award 7 and raises a popup of the same type with
        // the AC_UNLOCKED text.
        assertEquals(1, level.achievements[7]);
        assertEquals(7, App.hud.popupType);
        assertEquals(App.texts.getString2("AC_UNLOCKED"), App.hud.popupText);
        backToMenu();
        Midlet.menu(2);
        Midlet.waitForScreen(4);
        // The award screen lists 12 values: index 7, which was won, shows "+100", and index 6,
        // which was not, shows "-".
        assertEquals(12, App.hud.valueList.size());
        assertEquals("+100", App.hud.valueList.elementAt(7));
        assertEquals("-", App.hud.valueList.elementAt(6));
        // Zeroing the award in memory and then reloading shows that it was written to storage when
        // it was won.
        level.achievements[7] = 0;
        level.loadGame("STATS", true);
        assertEquals(1, level.achievements[7]);
    }

    @Test
    public void statisticsCountAClearedLevel() throws Exception {
        Midlet.reset();
        Midlet.fullTables();
        Midlet.clearLevelZero();
        backToMenu();
        Midlet.menu(3);
        Midlet.waitForScreen(3);
        // On screen 3, entry 0 is the total score and entry 2 the count of cleared levels. Entries
        // 3 to 5 are medal counts whose sum is 1, whichever kind level zero earned.
        assertEquals("" + Game.level.totalScore(), App.hud.valueList.elementAt(0));
        assertEquals("1", App.hud.valueList.elementAt(2));
        final int medals = Integer.parseInt((String)App.hud.valueList.elementAt(3)) + Integer.parseInt((String)App.hud.valueList.elementAt(4))
            + Integer.parseInt((String)App.hud.valueList.elementAt(5));
        assertEquals(1, medals);
    }

    @Test
    public void resetStartsEverythingAgain() throws Exception {
        Midlet.reset();
        final Level level = Game.level;
        // Progress is saved first, so the reload after menu item 4 proves the stored data was
        // wiped, not just the fields in memory.
        level.achievements[3] = 1;
        level.completions[0] = 1;
        level.levelScores[0] = 500;
        level.bestRun = 900;
        level.saveGame("STATS", true);
        Midlet.menu(4);
        Midlet.frames(2);
        level.loadGame("STATS", true);
        assertEquals(0, level.achievements[3]);
        assertEquals(0, level.completions[0]);
        assertEquals(0, level.totalScore());
        assertEquals(0, level.bestRun);
    }

    @Test
    public void anAwardIsGivenOnce() throws Exception {
        Midlet.reset();
        // The first call grants award 5 and returns true; the repeat returns false.
        assertTrue(Game.level.testAchievement(5));
        assertFalse(Game.level.testAchievement(5));
    }
}
