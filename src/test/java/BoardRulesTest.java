import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BoardRulesTest {
    private static int perls() {
        final PerlBoard board = Game.level.board;
        int n = 0;
        for (int r = 0; r < board.mRows; r++) {
            for (int c = 0; c < board.mCols; c++) {
                // -1979 marks an empty cell throughout these tests.
                if (board.aiMatrix[r][c] != -1979) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void threeOfAColourPopAndTwoStay() throws Exception {
        Midlet.reset();
        Midlet.startLevel(0);
        Midlet.setBoard(new int[][] {Midlet.row(1, 2)});
        Midlet.shoot();
        // The row reads 1,1,2,1,1,2,1,1,2,1,1 and the shot is colour 1. Nine perls are left out of
        // the twelve.
        assertEquals(11 - 2, perls());
        final int[] alternate = {1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1};
        Midlet.setBoard(new int[][] {alternate});
        Midlet.shoot();
        // No colour has three in a line here, so the shot only adds one perl.
        assertEquals(11 + 1, perls());
    }

    @Test
    public void perlsNoLongerLinkedToTheTopFall() throws Exception {
        Midlet.reset();
        Midlet.startLevel(0);
        final int[] hanging = {-1979, -1979, -1979, -1979, -1979, -1979, -1979, -1979, -1979, 3, -1979};
        // Clearing the top row cuts off the colour 3 perl below it, so it falls too.
        Midlet.setBoard(new int[][] {Midlet.row(1, 1), hanging});
        Midlet.shoot();
        assertEquals(0, perls());
    }

    // Level 30, where blocks hold perls up: the shot pops the top left and each cell still linked stays
    @Test
    public void everyLinkedPerlAndAGroupRestingOnABlockStay() throws Exception {
        Midlet.reset();
        // Levels 0 to 29 are marked done so that level 30 can be chosen.
        for (int i = 0; i < 30; i++) {
            Game.level.completions[i] = 1;
        }
        Midlet.startLevel(30);
        // e is written for the empty cell to keep the grid readable.
        final int e = -1979;
        Midlet.setBoard(new int[][] {
            {1, 1, 1, 1, e, 3, e, e, e, 4, e},
            {e, e, e, e, e, 3, e, 3, e, 4, e},
            {e, e, e, e, e, e, 3, 3, e, e, 4},
            {e, e, e, e, e, e, e, e, e, e, e},
            {e, e, e, e, e, e, e, e, e, e, e},
            {e, e, e, e, e, e, 308, 2, e, e, e},
            {e, e, e, e, e, e, e, e, 308, e, e}});
        Midlet.shoot();
        final int[][] grid = Game.level.board.aiMatrix;
        assertEquals("popped", e, grid[0][0]);
        assertEquals("linked only to the perl below it", 3, grid[1][7]);
        assertEquals("linked only up-left, at the right edge", 4, grid[2][10]);
        assertEquals("a block first, a perl on a block", 2, grid[5][7]);
    }

    @Test
    public void setWritesTheEntryAtItsIndex() {
        final int[] list = {-1979, 4, -1979, 5, 6};
        // get(list, 0) yields the 4 from slot 1, so indexes here do not address array slots
        // directly.
        IntList.set(list, 1, 7);
        assertEquals(4, IntList.get(list, 0));
        assertEquals(7, IntList.get(list, 1));
    }

    @Test
    public void worldFiveOpensOnlyWithItsOwnProgress() throws Exception {
        Midlet.reset();
        Midlet.fullTables();
        final Level level = Game.level;
        // Only world five's own first levels are done, so level 32 opens and later levels stay
        // locked.
        level.completions[30] = 1;
        level.completions[31] = 1;
        Midlet.clearLevelZero();
        assertEquals(0, level.locked[32]);
        assertEquals(1, level.locked[42]);
        assertEquals(1, level.locked[46]);
    }

    @Test
    public void aColumnFiredStraightUpGrowsToTheLastRowAndOneMoreLosesTheLevel() throws Exception {
        Midlet.reset();
        Midlet.fullTables();
        Midlet.startLevel(0);
        Midlet.setBoard(new int[][] {{1, 2, 1, 2, 1, 2, 1, 2, 1, 3, 4}});
        final PerlBoard board = Game.level.board;
        // This fires one shot for each row below the top, so the column reaches the last row.
        for (int n = 1; n < board.mRows; n++) {
            Midlet.loaded();
            // The colours alternate between 3 and 4, so three of a colour never line up and
            // nothing pops.
            Game.level.player.figure = 3 + n % 2;
            Midlet.shoot();
            assertEquals(11 + n, perls());
        }
        int last = 0;
        for (int c = 0; c < board.mCols; c++) {
            last += board.aiMatrix[board.mRows - 1][c] == -1979 ? 0 : 1;
        }
        // Exactly one perl sits in the last row. The next shot up has no room.
        assertEquals(1, last);
        Midlet.loaded();
        Game.level.player.angle = 90;
        Midlet.press(Canvas.FIRE);
        Midlet.waitForScreen(16);
        // 22 is the banner that StoryTest also sees when a level is lost.
        assertEquals(22, App.hud.bannerId);
    }
}
