import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BoardRulesTest {
    private static int perls() {
        final PerlBoard board = Game.level.board;
        int n = 0;
        for (int r = 0; r < board.mRows; r++) {
            for (int c = 0; c < board.mCols; c++) {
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
        assertEquals(11 - 2, perls());
        final int[] alternate = {1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1};
        Midlet.setBoard(new int[][] {alternate});
        Midlet.shoot();
        assertEquals(11 + 1, perls());
    }

    @Test
    public void perlsNoLongerLinkedToTheTopFall() throws Exception {
        Midlet.reset();
        Midlet.startLevel(0);
        final int[] hanging = {-1979, -1979, -1979, -1979, -1979, -1979, -1979, -1979, -1979, 3, -1979};
        Midlet.setBoard(new int[][] {Midlet.row(1, 1), hanging});
        Midlet.shoot();
        assertEquals(0, perls());
    }

    @Test
    public void worldFiveOpensOnlyWithItsOwnProgress() throws Exception {
        Midlet.reset();
        Midlet.fullTables();
        final Level level = Game.level;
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
        for (int n = 1; n < board.mRows; n++) {
            Midlet.loaded();
            Game.level.player.figure = 3 + n % 2;
            Midlet.shoot();
            assertEquals(11 + n, perls());
        }
        int last = 0;
        for (int c = 0; c < board.mCols; c++) {
            last += board.aiMatrix[board.mRows - 1][c] == -1979 ? 0 : 1;
        }
        assertEquals(1, last);
        Midlet.loaded();
        Game.level.player.angle = 90;
        Midlet.press(Canvas.FIRE);
        Midlet.waitForScreen(16);
        assertEquals(22, App.hud.bannerId);
    }
}
