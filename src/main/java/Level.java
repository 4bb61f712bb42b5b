/*
 * Runs one play session of a pearl-shooting board game and keeps the saved progress for fifty
 * story levels plus an arcade mode. The constructor allocates the per-level record arrays and the
 * 25-slot figure tables, shares those tables with GameConfig, loads the STATS record store and
 * recomputes which levels are open. A session starts with initBoard and then prepareLevel or
 * prepareArcade. After that, each update call moves the shot, board, figures and timers and
 * decides win or loss, while paint draws the map, level-select or play screens and also advances
 * the reload and launch animations. Progress is written by saveGame and read by loadGame as one
 * record per store, through paired write and read methods that must keep the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Holds both the saved progress and the live state of the running level in one object. Much of the
 * per-tick code reaches the board and player through Game.level rather than through these fields
 * directly, so it assumes this instance is the one stored there.
 */
final class Level
{

    /**
     * Countdown length for story levels that have no entry of their own in targetScore.
     */
    private static int defaultScore = 20000;
    /**
     * Countdown length targetScore returns for any level whose board type is 5, which prepareLevel
     * sets for levels 40 to 43.
     */
    private static int bonusScore = 18000;
    /**
     * Size of every per-level array. levelNum is world * 10 + stage, so worlds 0 to 4 with stages
     * 0 to 9 cover indices 0 to 49.
     */
    private static int levelCount = 50;
    boolean arcadeMode;
    int levelNum;
    /**
     * Level clock in milliseconds, as formatTime reads it. update adds 60 per call on most levels
     * and subtracts 60 on the timed ones, where reaching zero or below ends the level.
     */
    int timeLeft;
    /**
     * Units left in the current countdown. Each updateLevel call takes 30 off, and startCountdown
     * refills it from targetScore. Once it is below zero and no shot is in the air, the level's
     * timed event fires.
     */
    private int countdown;
    /**
     * Starting value of the countdown, used as the full length of the countdown bar on the status
     * line. A value of zero hides that bar.
     */
    private int countdownMax;
    /**
     * While this is positive, updateLevel only takes 30 off it and skips every countdown event.
     * paint fills the time box with a solid colour during the freeze.
     */
    int freezeTimer;
    /**
     * Makes the next status-bar paint redraw its background and every box, not only the boxes
     * marked dirty.
     */
    boolean needsRedraw;
    boolean scoreDirty;
    boolean timeDirty;
    Player player;
    PerlBoard board;
    private int cellWidth;
    private int halfCell;
    /**
     * Type code of each of the 25 figure slots, with -1979 for an empty slot. The same index in
     * the parallel static arrays holds that figure's position, frame and extra data.
     */
    private int figureTypes[] = new int[25];
    /**
     * Per-slot state. Only the starfish slot reads it, moving from 0 to 3 to 4 and back to 0
     * through onPlayerDeath and paint.
     */
    private static byte figureStates[];
    private static byte figureFrames[];
    private static byte figureX[];
    private static byte figureRows[];
    private static byte figureCols[];
    private static int figureY[];
    /**
     * Also published as GameConfig.figurePerl. Each slot therefore uses it either as an angle
     * (starfish, type 23 heads) or as the pearl a shrimp carries, depending on the slot's type.
     */
    private static int figureAngle[];
    private static int figureExtra[];
    /**
     * Left edge where paint last drew a fish or head of type 6, 7, 13, 16 or 17. hitFigure tests
     * against this value, so hit boxes follow the last drawn position rather than the logical one.
     */
    private static int figureTurn[];
    /**
     * Slot of the starfish, which initFigures adds before any other figure. onPlayerDeath and
     * paint drive the reload animation through this index.
     */
    private int specialIndex;
    private int killCount;
    private int hitCount;
    /**
     * Slot of the row fish last created by addRowOnTop, reset to -1979 when that fish leaves the
     * screen.
     */
    private int lastFigure;
    int world;
    int stage;
    int levelScores[] = null;
    int totalScores[] = null;
    int levelTimes[] = null;
    int levelCatches[] = null;
    /**
     * Per level: 1 locks the level button and 0 opens it. updateUnlocks recomputes most entries
     * from completions.
     */
    byte locked[] = null;
    /**
     * Per level: -1 means no medal yet. update stores 0, 1 or 2, where 0 is the highest score
     * band.
     */
    byte medals[] = null;
    /**
     * Per level: 0 means never finished, 1 to 99 counts wins, and 100 marks a failed last attempt.
     * Only values from 1 to 99 count as completed anywhere in this class.
     */
    byte completions[] = null;
    /**
     * Twelve flags, each set to 1 once unlocked. achievementBonus gives the points each one is
     * worth.
     */
    byte achievements[] = null;
    /**
     * Board offset captured by startCountdown. Levels 40 to 43 scroll the board down from this
     * base.
     */
    private int startY;
    /**
     * Alternates which side the row fish enters from on levels above 37. prepareLevel and
     * prepareArcade reset it to false.
     */
    private boolean flipSide;
    long arcadeTotalTime;
    long playTime;
    long totalTicks;
    /**
     * Number of arcade runs ended by overflow, counted by onArcadeRestart.
     */
    int restarts;
    /**
     * Highest arcade score held at the moment the board overflowed.
     */
    int bestRun;
    /**
     * Saved and loaded with the stats and zeroed by resetStory.
     */
    private long storyElapsed;
    boolean allWorldsDone;
    /**
     * Shrimp hits in the current level. The fifth one unlocks achievement 6, and prepareLevel
     * resets the count.
     */
    private int hits;
    /**
     * Arcade value shown on the status bar. When updateLevel finds it at zero or below, it raises
     * the arcade level and rearms it to 50 plus ten per level.
     */
    int spawnTimer;
    /**
     * The same Vector objects the hud owns, so buildResults fills the lists that the level-select
     * screen draws.
     */
    private Vector menuLabels;
    private Vector menuValues;
    private RecordStore store = null;
    /**
     * Status-bar colours, chosen per world by applyLevelTheme.
     */
    private int bgColor;
    private int bgColor2;
    private int borderColor;
    private int lineColor;
    /**
     * Three fill colours for the countdown bar, picked by how full the countdown is. They are only
     * used when countdownMax exceeds 3000.
     */
    private int scoreColors[] = {
        14510384, 15956289, 16356975
    };
    /**
     * Lets the first paint draw the status bar, which is otherwise throttled to every fifth frame
     * on screens 18 and 20.
     */
    boolean firstFrame = true;
    /**
     * World-map marker positions, paired with menuY. Together they give 16 points, where every
     * fifth index is a world flag and the others are buoys.
     */
    private int menuX[] = {
        39, 61, 74, 82, 93, 101, 90, 76, 64, 56, 
        41, 35, 29, 23, 17, 3
    };
    private int menuY[] = {
        1, 16, 15, 16, 27, 30, 49, 57, 66, 78, 
        88, 92, 81, 70, 62, 39
    };
    /**
     * Bobbing phase for the buoys, advanced once per marker drawn and wrapped from 120 back to
     * -120.
     */
    private int animTick = 0;

    Level()
    {
        // Allocation must come before loadGame, because readStats writes straight into these
        // arrays. On a first run the STATS store does not exist, so loadGame's catch calls
        // resetStats, which writes a default record.
        Log.log("Level() - in");
        levelScores = new int[levelCount];
        totalScores = new int[levelCount];
        levelTimes = new int[levelCount];
        levelCatches = new int[levelCount];
        locked = new byte[levelCount];
        medals = new byte[levelCount];
        completions = new byte[levelCount];
        achievements = new byte[12];
        menuLabels = App.hud.labelList;
        menuValues = App.hud.valueList;
        player = new Player();
        board = new PerlBoard();
        figureTypes = new int[25];
        figureStates = new byte[25];
        figureFrames = new byte[25];
        figureX = new byte[25];
        figureRows = new byte[25];
        figureCols = new byte[25];
        figureY = new int[25];
        figureAngle = new int[25];
        figureExtra = new int[25];
        figureTurn = new int[25];
        // GameConfig receives references to these same arrays, so a write through either name
        // changes the same slot.
        GameConfig.figureFrames = figureFrames;
        GameConfig.figureX = figureX;
        GameConfig.figureAngle = figureAngle;
        GameConfig.figureRows = figureRows;
        GameConfig.figureCols = figureCols;
        GameConfig.figureY = figureY;
        // figurePerl is given the figureAngle array, not an array of its own.
        GameConfig.figurePerl = figureAngle;
        GameConfig.figureExtra = figureExtra;
        GameConfig.figureTurn = figureTurn;
        arcadeMode = false;
        loadGame("STATS", true);
        // Unlocks are recomputed even after a successful load. For every index updateUnlocks
        // writes, the stored locked byte is replaced by what the stored completions imply.
        updateUnlocks();
        Log.log("Level() - out");
    }

    final void resetStory()
    {
        // Clears story progress for all 50 levels and the 12 achievements, recomputes unlocks and
        // saves. Times and medals go back to -1, while scores, catches and completions go back to
        // 0.
        Log.log("Level.resetStory() - in");
        world = 0;
        stage = 0;
        for(int i = levelScores.length - 1; i >= 0; i--)
        {
            levelScores[i] = 0;
            totalScores[i] = 0;
            levelTimes[i] = -1;
            levelCatches[i] = 0;
            locked[i] = 0;
            medals[i] = -1;
            completions[i] = 0;
        }

        for(int i = achievements.length - 1; i >= 0; i--)
            achievements[i] = 0;

        // With every completion at zero, this opens levels 0 to 2, locks 3 to 9 and locks every
        // threshold-gated level of the later worlds.
        updateUnlocks();
        storyElapsed = 0L;
        allWorldsDone = false;
        saveGame("STATS", true);
        Log.log("Level.resetStory() - out");
    }

    final void resetStats()
    {
        // resetStory saves once already. The second save below, after the play counters are
        // cleared, is the one that stores those counters.
        Log.log("Level.resetStats() - in");
        resetStory();
        playTime = 0L;
        totalTicks = 0L;
        arcadeTotalTime = 0L;
        restarts = 0;
        bestRun = 0;
        saveGame("STATS", true);
        Log.log("Level.resetStats() - out");
    }

    private void updateUnlocks()
    {
        // Only completion values from 1 to 99 count as finished. Indices 10 to 13, 20 to 22, 30,
        // 31, 40 and 41 are never written here and keep whatever value they held before.
        int lastCompleted = 0;
        // World 0 begins with levels 0 to 2 open and 3 to 9 locked. Any finished level is then
        // reopened in the next loop.
        for(int i = 0; i < 10; i++)
            if(i < 3)
                locked[i] = 0;
            else
                locked[i] = 1;

        int finCount = 0;
        for(int i = 0; i < 10; i++)
            if(completions[i] > 0 && completions[i] < 100)
            {
                // Example: finishing levels 0, 1 and 4 gives finCount 3 and lastCompleted 4, so
                // level 5 opens while level 3 stays locked.
                locked[i] = 0;
                finCount++;
                lastCompleted = i;
            }

        // After three finished levels, the level after the highest finished index opens. When that
        // index is 9, this writes index 10, the first level of world 1.
        if(finCount >= 3)
            locked[lastCompleted + 1] = 0;
        finCount = 0;
        for(int i = 0; i < 10; i++)
            if(completions[i + 10] > 0 && completions[i + 10] < 100)
                finCount++;

        // World 1 thresholds: levels 14 and 15 need four finished levels in that world, 16 and 17
        // need six, and 18 and 19 need eight.
        for(int i = 5; i >= 4; i--)
            locked[i + 10] = (byte)(finCount < 4 ? 1 : 0);

        for(int i = 7; i >= 6; i--)
            locked[i + 10] = (byte)(finCount < 6 ? 1 : 0);

        for(int i = 9; i >= 8; i--)
            locked[i + 10] = (byte)(finCount < 8 ? 1 : 0);

        finCount = 0;
        for(int i = 0; i < 10; i++)
            if(completions[i + 20] > 0 && completions[i + 20] < 100)
                finCount++;

        // World 2 thresholds: levels 23 to 25 need three finished levels in that world, and 26 to
        // 29 need six.
        for(int i = 5; i >= 3; i--)
            locked[i + 20] = (byte)(finCount < 3 ? 1 : 0);

        for(int i = 9; i >= 6; i--)
            locked[i + 20] = (byte)(finCount < 6 ? 1 : 0);

        finCount = 0;
        for(int i = 0; i < 10; i++)
            if(completions[i + 30] > 0 && completions[i + 30] < 100)
                finCount++;

        // Worlds 3 and 4 share one ladder: the third level needs two finished, the fourth to sixth
        // need three, the seventh needs six, the eighth needs seven, and the last two need eight.
        locked[32] = (byte)(finCount < 2 ? 1 : 0);
        for(int i = 5; i >= 3; i--)
            locked[i + 30] = (byte)(finCount < 3 ? 1 : 0);

        locked[36] = (byte)(finCount < 6 ? 1 : 0);
        locked[37] = (byte)(finCount < 7 ? 1 : 0);
        for(int i = 9; i >= 8; i--)
            locked[i + 30] = (byte)(finCount < 8 ? 1 : 0);

        finCount = 0;
        for(int i = 0; i < 10; i++)
            if(completions[i + 40] > 0 && completions[i + 40] < 100)
                finCount++;

        locked[42] = (byte)(finCount < 2 ? 1 : 0);
        for(int i = 5; i >= 3; i--)
            locked[i + 40] = (byte)(finCount < 3 ? 1 : 0);

        locked[46] = (byte)(finCount < 6 ? 1 : 0);
        locked[47] = (byte)(finCount < 7 ? 1 : 0);
        for(int i = 9; i >= 8; i--)
            locked[i + 40] = (byte)(finCount < 8 ? 1 : 0);

    }

    final void destroy()
    {
        // Saves stats first, then drops every array reference, including the static figure arrays
        // shared with GameConfig and the board's buffers, and releases the math tables. Any later
        // call that indexes these arrays would find null.
        Log.log("Level.destroy() - in");
        saveGame("STATS", true);
        figureTypes = null;
        figureStates = null;
        figureFrames = null;
        figureX = null;
        figureRows = null;
        figureCols = null;
        figureY = null;
        figureAngle = null;
        figureExtra = null;
        figureTurn = null;
        levelScores = null;
        totalScores = null;
        levelTimes = null;
        levelCatches = null;
        locked = null;
        medals = null;
        completions = null;
        achievements = null;
        player = null;
        PerlBoard perls = board;
        perls.iaPerlsPulse = null;
        perls.iaStackedPerls = null;
        perls.iaStackedPerlsTmp = null;
        perls.iaPerlsToDie = null;
        perls.iaPerlsToDieTmp = null;
        perls.iaZumaPerls = null;
        perls.iaPerlsInGame = null;
        perls.iaPerlsInQue = null;
        // Each matrix row is cleared before the matrix itself, using the mRows value set by
        // initBoard.
        for(int i = 0; i < perls.mRows; i++)
            perls.aiMatrix[i] = null;

        perls.aiMatrix = null;
        MathUtil.releaseTables();
        board = null;
        System.gc();
        Log.log("Level.destroy() - out");
    }

    final void countCatch(int type)
    {
        // In arcade mode a catch only increments playTime and totalTicks. In story mode it
        // increments the current level's catch count, which buildResults later shows as bubbles or
        // fishes.
        if(arcadeMode)
        {
            playTime++;
            totalTicks++;
            return;
        }
        levelCatches[levelNum]++;
    }

    private void writeStats(DataOutputStream dataoutputstream)
    {
        // The field order here is the record format. readStats reads the same fields in the same
        // order, including walking the level arrays from index 49 down to 0, so any new field must
        // go in the same place in both. Errors are only logged, and saveGame then stores whatever
        // reached the buffer.
        try
        {
            dataoutputstream.writeLong(arcadeTotalTime);
            dataoutputstream.writeLong(totalTicks);
            dataoutputstream.writeInt(restarts);
            dataoutputstream.writeInt(bestRun);
            dataoutputstream.writeLong(storyElapsed);
            dataoutputstream.writeBoolean(allWorldsDone);
            dataoutputstream.writeInt(world);
            dataoutputstream.writeInt(stage);
            // Each level takes four ints and three bytes, 19 bytes. The whole record is 41 header
            // bytes, 950 level bytes and 12 achievement bytes, 1003 in all.
            for(int i = levelScores.length - 1; i >= 0; i--)
            {
                dataoutputstream.writeInt(levelScores[i]);
                dataoutputstream.writeInt(totalScores[i]);
                dataoutputstream.writeInt(levelTimes[i]);
                dataoutputstream.writeInt(levelCatches[i]);
                dataoutputstream.writeByte(locked[i]);
                dataoutputstream.writeByte(medals[i]);
                dataoutputstream.writeByte(completions[i]);
            }

            for(int i = achievements.length - 1; i >= 0; i--)
                dataoutputstream.writeByte(achievements[i]);

        }
        catch(Throwable e)
        {
            Log.log(e.toString());
        }
    }

    private void writeLevel(DataOutputStream dataoutputstream)
    {
        try
        {
            // Serializes the running level so it can be resumed: level counters, the 25 figure
            // slots, the board matrix and flags, the board's int lists and the player's motion
            // state. readLevel reads the same fields in this exact order.
            dataoutputstream.writeInt(levelNum);
            dataoutputstream.writeInt(timeLeft);
            dataoutputstream.writeInt(countdownMax);
            dataoutputstream.writeInt(countdown);
            dataoutputstream.writeInt(freezeTimer);
            // All 25 slots are written, empty ones included, so the reader needs no count.
            for(int i = 0; i < 25; i++)
            {
                dataoutputstream.writeInt(figureTypes[i]);
                dataoutputstream.writeByte(figureStates[i]);
                dataoutputstream.writeByte(figureFrames[i]);
                dataoutputstream.writeByte(figureX[i]);
                dataoutputstream.writeByte(figureRows[i]);
                dataoutputstream.writeByte(figureCols[i]);
                dataoutputstream.writeInt(figureY[i]);
                dataoutputstream.writeInt(figureAngle[i]);
                dataoutputstream.writeInt(figureExtra[i]);
                dataoutputstream.writeInt(figureTurn[i]);
            }

            dataoutputstream.writeInt(specialIndex);
            dataoutputstream.writeInt(killCount);
            dataoutputstream.writeInt(hitCount);
            dataoutputstream.writeInt(lastFigure);
            dataoutputstream.writeInt(startY);
            dataoutputstream.writeInt(hits);
            PerlBoard perls = board;
            DataOutputStream file = dataoutputstream;
            try
            {
                // The matrix is written row by row using the current mRows and mCols. The reader
                // therefore needs a board of the same size, as built by initBoard, before
                // readLevel runs.
                for(int rr = 0; rr < perls.mRows; rr++)
                {
                    for(int cc = 0; cc < perls.mCols; cc++)
                        file.writeInt(perls.aiMatrix[rr][cc]);

                }

                file.writeInt(perls.miPerlsToKill);
                file.writeInt(perls.iStackedPerlsCount);
                for(int cc = 0; cc < perls.mCols; cc++)
                    file.writeInt(perls.iaPerlsPulse[cc]);

                file.writeInt(perls.miDangerPulse);
                file.writeBoolean(perls.mbZumaPerlsKilled);
                file.writeBoolean(perls.mbPerlReady);
                file.writeInt(perls.iPreparedPerl);
                file.writeInt(perls.miShotsToBonus);
                file.writeInt(perls.miPerlsToBonus);
                file.writeInt(perls.miLastRisedCol);
                file.writeInt(perls.miSpecialPerl);
                file.writeInt(perls.iLevel);
                file.writeInt(perls.miLastStackCount);
                file.writeInt(perls.miTotalPerls);
                file.writeInt(perls.miColoredPerls);
                file.writeInt(perls.miComboTimer);
                file.writeInt(perls.miComboCount);
                // IntList.write handles each list's own layout. The six lists follow in a fixed
                // order that readLevel repeats.
                IntList.write(perls.iaStackedPerls, file);
                IntList.write(perls.iaStackedPerlsTmp, file);
                IntList.write(perls.iaPerlsToDie, file);
                IntList.write(perls.iaPerlsToDieTmp, file);
                IntList.write(perls.iaPerlsInQue, file);
                IntList.write(perls.iaPerlsInGame, file);
            }
            catch(Throwable e)
            {
                Log.log(e.toString());
            }
            Player plr = player;
            DataOutputStream out = dataoutputstream;
            // The player section has its own try block, so it is still attempted after an error in
            // the board section.
            try
            {
                out.writeInt(plr.anchorX);
                out.writeInt(plr.anchorY);
                out.writeInt(plr.angle);
                out.writeInt(plr.mode);
                out.writeInt(plr.frame);
                out.writeInt(plr.arms);
                out.writeInt(plr.timer);
                out.writeInt(plr.bounces);
                out.writeInt(plr.fixedX);
                out.writeInt(plr.x);
                out.writeInt(plr.fixedY);
                out.writeInt(plr.y);
                out.writeInt(plr.launchAngle);
                out.writeInt(plr.flying);
                out.writeInt(plr.velX);
                out.writeInt(plr.velY);
                out.writeInt(plr.figure);
                out.writeInt(plr.score);
            }
            catch(Throwable e)
            {
                Log.log(e.toString());
            }
        }
        catch(Throwable e)
        {
            Log.log(e.toString());
        }
    }

    private void readLevel(DataInputStream datainputstream)
    {
        try
        {
            // Mirror of writeLevel. Any error outside the two inner sections ends in resetStats,
            // which wipes all story progress and counters and saves them.
            levelNum = datainputstream.readInt();
            timeLeft = datainputstream.readInt();
            countdownMax = datainputstream.readInt();
            countdown = datainputstream.readInt();
            freezeTimer = datainputstream.readInt();
            for(int i = 0; i < 25; i++)
            {
                figureTypes[i] = datainputstream.readInt();
                figureStates[i] = datainputstream.readByte();
                figureFrames[i] = datainputstream.readByte();
                figureX[i] = datainputstream.readByte();
                figureRows[i] = datainputstream.readByte();
                figureCols[i] = datainputstream.readByte();
                figureY[i] = datainputstream.readInt();
                figureAngle[i] = datainputstream.readInt();
                figureExtra[i] = datainputstream.readInt();
                figureTurn[i] = datainputstream.readInt();
            }

            specialIndex = datainputstream.readInt();
            killCount = datainputstream.readInt();
            hitCount = datainputstream.readInt();
            lastFigure = datainputstream.readInt();
            startY = datainputstream.readInt();
            hits = datainputstream.readInt();
            PerlBoard perls = board;
            DataInputStream data = datainputstream;
            // The board's bonus flag is set before the saved board state is read, and no field
            // written by writeLevel overrides it.
            perls.mbBonusLevel = true;
            try
            {
                for(int rr = 0; rr < perls.mRows; rr++)
                {
                    for(int cc = 0; cc < perls.mCols; cc++)
                        perls.aiMatrix[rr][cc] = data.readInt();

                }

                perls.miPerlsToKill = data.readInt();
                perls.iStackedPerlsCount = data.readInt();
                for(int cc = 0; cc < perls.mCols; cc++)
                    perls.iaPerlsPulse[cc] = data.readInt();

                perls.miDangerPulse = data.readInt();
                perls.mbZumaPerlsKilled = data.readBoolean();
                perls.mbPerlReady = data.readBoolean();
                perls.iPreparedPerl = data.readInt();
                perls.miShotsToBonus = data.readInt();
                perls.miPerlsToBonus = data.readInt();
                perls.miLastRisedCol = data.readInt();
                perls.miSpecialPerl = data.readInt();
                perls.iLevel = data.readInt();
                perls.miLastStackCount = data.readInt();
                perls.miTotalPerls = data.readInt();
                perls.miColoredPerls = data.readInt();
                perls.miComboTimer = data.readInt();
                perls.miComboCount = data.readInt();
                IntList.read(perls.iaStackedPerls, data);
                IntList.read(perls.iaStackedPerlsTmp, data);
                IntList.read(perls.iaPerlsToDie, data);
                IntList.read(perls.iaPerlsToDieTmp, data);
                IntList.read(perls.iaPerlsInQue, data);
                IntList.read(perls.iaPerlsInGame, data);
            }
            catch(Throwable e)
            {
                Log.log(e.toString());
            }
            // Colour data in play is rebuilt from the matrix just read, even if the board section
            // stopped partway.
            perls.updatePerlsInGameArray();
            Player pl = player;
            DataInputStream in = datainputstream;
            try
            {
                pl.anchorX = in.readInt();
                pl.anchorY = in.readInt();
                pl.angle = in.readInt();
                pl.mode = in.readInt();
                pl.frame = in.readInt();
                pl.arms = in.readInt();
                pl.timer = in.readInt();
                pl.bounces = in.readInt();
                pl.fixedX = in.readInt();
                pl.x = in.readInt();
                pl.fixedY = in.readInt();
                pl.y = in.readInt();
                pl.launchAngle = in.readInt();
                pl.flying = in.readInt();
                pl.velX = in.readInt();
                pl.velY = in.readInt();
                pl.figure = in.readInt();
                pl.score = in.readInt();
            }
            catch(Throwable e)
            {
                Log.log(e.toString());
            }
        }
        catch(Throwable e)
        {
            Log.log(e.toString());
            resetStats();
        }
    }

    private void readStats(DataInputStream dis)
    {
        try
        {
            // Reads the layout that writeStats produces. Any read error, such as a record shorter
            // than 1003 bytes, falls into resetStats, which clears all progress and writes a fresh
            // record.
            arcadeTotalTime = dis.readLong();
            totalTicks = dis.readLong();
            restarts = dis.readInt();
            bestRun = dis.readInt();
            storyElapsed = dis.readLong();
            allWorldsDone = dis.readBoolean();
            world = dis.readInt();
            stage = dis.readInt();
            for(int i = levelScores.length - 1; i >= 0; i--)
            {
                levelScores[i] = dis.readInt();
                totalScores[i] = dis.readInt();
                levelTimes[i] = dis.readInt();
                levelCatches[i] = dis.readInt();
                locked[i] = dis.readByte();
                medals[i] = dis.readByte();
                completions[i] = dis.readByte();
            }

            for(int i = achievements.length - 1; i >= 0; i--)
                achievements[i] = dis.readByte();

        }
        catch(Throwable ex)
        {
            Log.log(ex.toString());
            resetStats();
        }
    }

    public final void saveGame(String name, boolean stats)
    {
        // Each store ends up holding one record. The old store is deleted first, then reopened
        // with creation allowed and given a single new record built by writeStats or writeLevel.
        // If an exception occurs, the store is deleted again, so loadGame finds no store rather
        // than a partial one.
        Log.log("Level.saveGame(" + (stats ? "STATS" : "") + ") - in");
        deleteSavedGame(name);
        try
        {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            if(stats)
                writeStats(dos);
            else
                writeLevel(dos);
            // toByteArray is called twice and returns equal contents both times, so offset 0 and
            // that length cover the whole buffer.
            store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            store.closeRecordStore();
        }
        catch(Exception ex)
        {
            Log.log(ex.toString());
            deleteSavedGame(name);
        }
        finally
        {
            // The store is closed here as well, so it also gets closed when an exception skipped
            // the close above. Closing an already closed store raises an exception, which the
            // empty catch absorbs.
            if(store != null)
                try
                {
                    store.closeRecordStore();
                }
                catch(Exception exception) { }
        }
        Log.log("Level.saveGame() - out");
    }

    public static void deleteSavedGame(String storeName)
    {
        // A missing store makes deleteRecordStore throw. That is only logged, so callers can
        // delete without checking first.
        Log.log("Level.deleteSavedGame(boolean) - in");
        try
        {
            RecordStore.deleteRecordStore(storeName);
        }
        catch(Exception ex)
        {
            Log.log(ex.toString());
        }
        Log.log("Level.deleteSavedGame(boolean) - out");
    }

    public final boolean loadGame(String name, boolean stats)
    {
        // Opens the named store without creating it and reads the first record the enumeration
        // returns, which is the only record saveGame writes. A missing or empty store throws, and
        // the catch then calls resetStats whichever kind of record was requested.
        Log.log("Level.loadGame(" + (stats ? "STATS" : "") + ") - in");
        try
        {
            store = RecordStore.openRecordStore(name, false);
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            int recordId = re.nextRecordId();
            byte data[] = store.getRecord(recordId);
            re.destroy();
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            if(stats)
                readStats(dis);
            else
                readLevel(dis);
            store.closeRecordStore();
        }
        catch(Exception ex)
        {
            Log.log(ex.toString());
            resetStats();
        }
        finally
        {
            if(store != null)
                try
                {
                    store.closeRecordStore();
                }
                catch(Exception exception) { }
            // Clearing the field makes the next open start fresh, and System.gc asks for the byte
            // buffers to be reclaimed.
            store = null;
            System.gc();
        }
        Log.log("Level.loadGame(" + (stats ? "STATS" : "") + ") - out");
        return false;
    }

    static int achievementBonus(int iType)
    {
        // Points for achievement indices 0 to 11; any other index is worth 0. totalScore adds
        // these only after allWorldsDone has been set.
        switch(iType)
        {
        case 0:
            return 100;

        case 1:
            return 500;

        case 2:
            return 100;

        case 3:
            return 200;

        case 4:
            return 100;

        case 5:
            return 200;

        case 6:
            return 500;

        case 7:
            return 100;

        case 8:
            return 250;

        case 9:
            return 500;

        case 10:
            return 500;

        case 11:
            return 1000;
        }
        return 0;
    }

    final int totalScore()
    {
        // Sums the scores of indices 0 to 39 only, so levels 40 to 49 add nothing here.
        int tot = 0;
        for(int iLevelNum = 39; iLevelNum >= 0; iLevelNum--)
            tot += levelScores[iLevelNum];

        // Achievement points are added only after the last world has been passed. The loop runs
        // over as many entries as App.hud.awardKeys has, which must not exceed the 12 achievement
        // flags.
        if(allWorldsDone)
        {
            int ac = App.hud.awardKeys.length;
            for(int a = 0; a < ac; a++)
                if(achievements[a] == 1)
                    tot += achievementBonus(a);

        }
        return tot;
    }

    final int totalLevelTime()
    {
        // Adds the stored clocks of levels 0 to 39.
        int tot = 0;
        for(int iLevelNum = 39; iLevelNum >= 0; iLevelNum--)
            tot += levelTimes[iLevelNum];

        return tot;
    }

    final int totalCatches()
    {
        int tot = 0;
        for(int iLevelNum = 39; iLevelNum >= 0; iLevelNum--)
            tot += levelCatches[iLevelNum];

        return tot;
    }

    final int countMedals(int iMedal)
    {
        // Counts levels 0 to 39 holding the given medal value. Passing -1 counts levels that have
        // no medal.
        int cnt = 0;
        for(int iLevelNum = 39; iLevelNum >= 0; iLevelNum--)
            if(medals[iLevelNum] == iMedal)
                cnt++;

        return cnt;
    }

    final int countCompletedLevels()
    {
        // A level counts when its completion value is between 1 and 99, so failed attempts (100)
        // and unplayed levels (0) are excluded.
        int cnt = 0;
        for(int iLevelNum = 39; iLevelNum >= 0; iLevelNum--)
            if(completions[iLevelNum] > 0 && completions[iLevelNum] < 100)
                cnt++;

        return cnt;
    }

    final int completionPercent()
    {
        // Each of the 40 counted levels with a positive score is worth 2.5 percent. Seventeen such
        // levels give 170 / 4 = 42 after integer division, and all 40 give 100.
        int cnt = 0;
        for(int iLevelNum = 39; iLevelNum >= 0; iLevelNum--)
            if(levelScores[iLevelNum] > 0)
                cnt++;

        return (cnt * 10) / 4;
    }

    final boolean testAchievement(int typ)
    {
        // Returns true only when a story-mode call sets a flag that was not yet 1. That call saves
        // stats and queues a hud popup with a time of 1000 and the achievement index. Arcade calls
        // return false without touching the flags, and an index outside 0 to 11 throws.
        Log.log("Level.testAchievement() - in");
        System.out.println("typ: " + typ);
        if(arcadeMode)
            return false;
        if(achievements[typ] != 1)
        {
            achievements[typ] = 1;
            saveGame("STATS", true);
            App.hud.popupTime = 1000;
            App.hud.popupType = typ;
            App.hud.popupText = App.texts.loadString("AC_UNLOCKED");
            Log.log("Level.testAchievement() - out 1");
            return true;
        } else
        {
            Log.log("Level.testAchievement() - out 2");
            return false;
        }
    }

    final void initBoard()
    {
        // Builds an 11-column by 10-row board with every cell set to the empty marker, then resets
        // the board and player. It must run before prepareLevel, prepareArcade and readLevel,
        // because all three index these arrays.
        Log.log("Level.init() - in");
        playTime = 0L;
        countdownMax = 0;
        PerlBoard perls = board;
        Log.log("Perls.init() - in");
        perls.mCols = 11;
        perls.mRows = 10;
        perls.iaPerlsPulse = new int[perls.mCols];
        perls.iaStackedPerls = new int[perls.mCols * perls.mRows];
        perls.iaStackedPerlsTmp = new int[perls.mCols * perls.mRows];
        perls.iaPerlsToDie = new int[perls.mCols * perls.mRows];
        perls.iaPerlsToDieTmp = new int[perls.mCols * perls.mRows];
        // The track array has 11 * 9 = 99 cells, and the track levels fill the first 60 of them.
        perls.iaZumaPerls = new int[perls.mCols * (perls.mRows - 1)];
        // Seven entries each for the colours in play and the colours in the queue.
        perls.iaPerlsInGame = new int[7];
        perls.iaPerlsInQue = new int[7];
        perls.aiMatrix = new int[perls.mRows][];
        for(int row = 0; row < perls.mRows; row++)
        {
            perls.aiMatrix[row] = new int[perls.mCols];
            for(int col = 0; col < perls.mCols; col++)
                perls.aiMatrix[row][col] = -1979;

        }

        perls.reset();
        Log.log("Perls.init() - out");
        resetPlayer();
        Log.log("Level.init() - out");
    }

    final void resetPlayer()
    {
        // Returns the shooter to its start: anchor at 67,108, pearl base 2 px left of and 4 px
        // below the anchor, angle 90, eight aiming dots and no pearl loaded.
        board.reset();
        Player plr = player;
        Log.log("Player.reset() - in");
        plr.anchorX = 67;
        plr.anchorY = 108;
        plr.baseX = plr.anchorX - 2;
        plr.baseY = plr.anchorY + 4;
        plr.mode = 0;
        plr.frame = 0;
        plr.angle = 90;
        plr.arms = 8;
        plr.figure = -1979;
        plr.score = 0;
        // minX and maxX keep the pearl's centre half a pearl inside the board walls. The same half
        // width is cached below as halfCell for the hit tests.
        plr.minX = Game.level.board.mLeftBorder + SpriteAssets.pearlWidth / 2;
        plr.maxX = Game.level.board.mRightBorder - SpriteAssets.pearlWidth / 2;
        // The dot timer restarts at 3000. update only spends it when there are more than 10 dots.
        plr.timer = 3000;
        Log.log("Player.reset() - out");
        cellWidth = SpriteAssets.pearlWidth;
        halfCell = SpriteAssets.pearlWidth / 2;
        App.hud.reset();
        needsRedraw = true;
    }

    private void setLevelTimer()
    {
        // Arcade levels use only a countdown taken from targetScore, with the clock at zero.
        if(arcadeMode)
        {
            timeLeft = 0;
            startCountdown(targetScore());
            return;
        }
        // Story levels default countdownMax to 1000. Each listed level starts a countdown, and
        // some also start the clock at a non-zero value, such as 30000 for levels 13, 14, 29 and
        // 36.
        countdownMax = 1000;
        switch(levelNum)
        {
        case 10:
        case 11:
        case 12:
            timeLeft = 0;
            startCountdown(targetScore());
            return;

        case 13:
        case 14:
        case 36:
            timeLeft = 30000;
            startCountdown(targetScore());
            return;

        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            timeLeft = 60000;
            startCountdown(targetScore());
            return;

        case 22:
            timeLeft = 60000;
            startCountdown(targetScore());
            return;

        case 29:
            timeLeft = 30000;
            startCountdown(targetScore());
            return;

        case 40:
        case 41:
        case 42:
        case 43:
            timeLeft = 0;
            startCountdown(targetScore());
            return;

        case 44:
            // Levels 44 and 45 use fixed countdowns of 5000 and 7000 instead of targetScore, and
            // their clocks start at 180000 and 240000.
            timeLeft = 180000;
            startCountdown(5000);
            return;

        case 45:
            timeLeft = 240000;
            startCountdown(7000);
            return;
        }
        // Unlisted levels start the clock at zero and keep countdownMax at 1000 without calling
        // startCountdown.
        timeLeft = 0;
    }

    private void initFigures()
    {
        // Clears every figure slot and adds the starfish first. It then adds the moving figures
        // some levels need: two rows of fish on levels 13 and 14 (plus a row of heads on level
        // 14), four circling heads on levels 20 and 21, and a row of heads on level 22.
        Log.log("Level.initFigures() - in");
        IntList.clear(figureTypes);
        lastFigure = -1979;
        specialIndex = IntList.add(figureTypes, 4);
        // The starfish starts idle with angle, frame and state at 0, so paint shows the prepared
        // pearl in its resting spot.
        GameConfig.figureAngle[specialIndex] = 0;
        GameConfig.figureFrames[specialIndex] = 0;
        figureStates[specialIndex] = 0;
        if(levelNum > 12 && levelNum < 15)
        {
            // m is how many fish fit across two screen widths when each takes its width plus a
            // fifth, and k = 200 / m is the step through the -100 to 100 range. Example: a 176 px
            // screen and 20 px fish give m = 352 / 24 = 14 and k = 14, so fish start at -100, -86
            // and so on up to 96, fifteen per row.
            int m = 2 * GameConfig.screenWidth / (SpriteAssets.fishBlueWidth + SpriteAssets.fishBlueWidth / 5);
            int k = 200 / m;
            int j = -100;
            do
            {
                if(j >= 100)
                    break;
                int fish = IntList.add(figureTypes, 16);
                // Positions are stored in a byte and scaled to pixels through
                // GameConfig.fixedScale against 100 and the screen width, so the -100 to 100 range
                // fits.
                GameConfig.figureX[fish] = (byte)j;
                GameConfig.figureY[fish] = 10;
                GameConfig.figureExtra[fish] = 2;
                GameConfig.figureFrames[fish] = 0;
                fish = IntList.add(figureTypes, 17);
                GameConfig.figureX[fish] = (byte)j;
                // The second row sits one and a half fish heights below the first and moves at
                // speed 1 instead of 2.
                GameConfig.figureY[fish] = 10 + (SpriteAssets.fishBlueHeight * 3) / 2;
                GameConfig.figureExtra[fish] = 1;
                GameConfig.figureFrames[fish] = 0;
                if(levelNum == 14)
                {
                    fish = IntList.add(figureTypes, 13);
                    GameConfig.figureFrames[fish] = 0;
                    GameConfig.figureX[fish] = (byte)j;
                    // Heads sit four fish heights down and move left, because figureExtra is -1.
                    GameConfig.figureY[fish] = 10 + (SpriteAssets.fishBlueHeight << 2);
                    GameConfig.figureExtra[fish] = -1;
                }
                j += k;
            } while(true);
        }
        if(levelNum == 20 || levelNum == 21)
        {
            // The four heads start a quarter turn apart at 0, 90, 180 and 270. updateFigures turns
            // each by its figureExtra of 1 per update.
            for(int iAngle = 0; iAngle < 360; iAngle += 90)
            {
                int fish = IntList.add(figureTypes, 23);
                GameConfig.figureX[fish] = (byte)iAngle;
                GameConfig.figureAngle[fish] = iAngle;
                GameConfig.figureExtra[fish] = 1;
                GameConfig.figureFrames[fish] = 0;
            }

        }
        if(levelNum == 22)
        {
            // The same spacing as levels 13 and 14, with heads only.
            int m = 2 * GameConfig.screenWidth / (SpriteAssets.fishBlueWidth + SpriteAssets.fishBlueWidth / 5);
            int k = 200 / m;
            int j = -100;
            do
            {
                if(j >= 100)
                    break;
                int fish = IntList.add(figureTypes, 13);
                GameConfig.figureFrames[fish] = 0;
                GameConfig.figureX[fish] = (byte)j;
                GameConfig.figureY[fish] = 10 + (SpriteAssets.fishBlueHeight << 2);
                GameConfig.figureExtra[fish] = -1;
                j += k;
            } while(true);
        }
        Log.log("Level.initFigures() - out");
    }

    private void applyLevelTheme(int worldId)
    {
        // Sets the status-bar colours, the wall image and seven row colours for a world. Worlds 3
        // and 4 share colours and palette entries 21 to 27 but load different wall images. Any
        // other worldId leaves the previous theme in place.
        switch(worldId)
        {
        case 0:
            bgColor = 9952004;
            bgColor2 = 9417984;
            borderColor = 5865984;
            lineColor = 16710651;
            SpriteAssets.setBorder("/b1.png");
            for(int i = 0; i < 7; i++)
                Game.rowColors[i] = Game.palette[i];

            break;

        case 1:
            bgColor = 16571172;
            bgColor2 = 16560932;
            borderColor = 14716441;
            lineColor = 16579322;
            SpriteAssets.setBorder("/b2.png");
            for(int i = 0; i < 7; i++)
                Game.rowColors[i] = Game.palette[i + 7];

            break;

        case 2:
            bgColor = 16546190;
            bgColor2 = 15096433;
            borderColor = 13389924;
            lineColor = 16579322;
            SpriteAssets.setBorder("/b3.png");
            for(int i = 0; i < 7; i++)
                Game.rowColors[i] = Game.palette[i + 14];

            break;

        case 3:
            bgColor = 16548691;
            bgColor2 = 16277299;
            borderColor = 13582103;
            lineColor = 16579322;
            SpriteAssets.setBorder("/b4.png");
            for(int i = 0; i < 7; i++)
                Game.rowColors[i] = Game.palette[i + 21];

            break;

        case 4:
            bgColor = 16548691;
            bgColor2 = 16277299;
            borderColor = 13582103;
            lineColor = 16579322;
            SpriteAssets.setBorder("/b5.png");
            for(int i = 0; i < 7; i++)
                Game.rowColors[i] = Game.palette[i + 21];

            break;
        }
    }

    final void prepareLevel()
    {
        Log.log("Level.prepareLevel() - in");
        // Sets up story level world * 10 + stage. It applies the world theme, clears the board's
        // per-level flags, builds the board from a loaded layout, a random fill or a track
        // depending on the index, and starts the timers and figures.
        levelNum = world * 10 + stage;
        hits = 0;
        flipSide = false;
        applyLevelTheme(levelNum / 10);
        PerlBoard perls = board;
        int num = levelNum;
        Log.log("Perls.prepareLevel() - in");
        perls.iLevel = num;
        perls.miComboCount = 0;
        perls.miComboTimer = 0;
        perls.mbBonusLevel = false;
        perls.mbOverflow = false;
        perls.mbRisePerls = false;
        perls.mbAutoDrop = false;
        perls.mbBlocksSupport = false;
        perls.miLastDamageRow = -1;
        perls.miLastDamageCol = -1;
        perls.miPerlsToBonus = -1;
        perls.miTotalPerls = 0;
        perls.miColoredPerls = 0;
        // Board types used below: 1 is the ordinary grid, 3 the snake track, 4 the bird-and-plants
        // board, 5 the board with the anchor chain above it, and 6 the free pearls. paint draws
        // each type differently.
        switch(num)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
            perls.miBoardType = 1;
            perls.loadLevel(num);
            break;

        case 10:
        case 11:
        case 12:
            perls.miBoardType = 1;
            perls.loadLevel(num);
            // Levels 10 to 12 also set the board's rise flag after loading.
            perls.mbRisePerls = true;
            break;

        case 13:
        case 14:
            perls.miBoardType = 1;
            break;

        case 15:
            perls.miBoardType = 1;
            perls.createRandomPerls(5, 3, 0);
            // Bonus trigger count. With random(2) giving 1 and random(11) giving 4, it is (2 + 1)
            // * 11 + 4 = 37.
            perls.miPerlsToBonus = (2 + MathUtil.random(2)) * perls.mCols + MathUtil.random(perls.mCols);
            break;

        case 16:
            perls.miBoardType = 1;
            perls.createRandomPerls(5, 5, 0);
            perls.miPerlsToBonus = (2 + MathUtil.random(2)) * perls.mCols + MathUtil.random(perls.mCols);
            break;

        case 17:
        case 18:
        case 19:
            perls.miBoardType = 1;
            // Levels 17, 18 and 19 pass 6, 7 and 8 as the second argument.
            perls.createRandomPerls(5, num - 11, 0);
            perls.miPerlsToBonus = (1 + MathUtil.random(2)) * perls.mCols + MathUtil.random(perls.mCols);
            break;

        case 25:
        case 26:
        case 27:
        case 28:
            perls.miBoardType = 1;
            perls.loadLevel(num);
            break;

        case 29:
            // Board type 6 keeps its pearls as free sprites in matrix rows 0 to 2, as paint reads
            // them.
            perls.miBoardType = 6;
            perls.miSpawnTimer = 2000;
            break;

        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
            perls.miRisePerlsRate = 3;
            perls.mbBlocksSupport = true;
            perls.miBoardType = 1;
            perls.loadLevel(num);
            break;

        case 35:
        case 36:
            perls.miBoardType = 1;
            perls.loadLevel(num);
            // Auto-drop levels reset the drop timer here. paint then uses miDropDelay minus
            // miDropTimer to time the bird.
            perls.mbAutoDrop = true;
            perls.resetDropTimer();
            break;

        case 37:
        case 38:
        case 39:
            perls.miBoardType = 4;
            perls.loadLevel(num);
            perls.resetDropTimer();
            perls.miDropDelay = 70;
            perls.miColsShifted = 5;
            // The bird's size is cached on the board, and only a quarter of its height starts in
            // view.
            perls.miBirdHeight = SpriteAssets.bird.getHeight();
            perls.miBirdShown = perls.miBirdHeight / 4;
            perls.miBirdWidth = SpriteAssets.bird.getWidth();
            perls.miBirdHalfWidth = perls.miBirdWidth / 2;
            break;

        case 40:
        case 41:
        case 42:
        case 43:
            perls.miBoardType = 5;
            perls.loadLevel(num);
            break;

        case 44:
            perls.miBoardType = 1;
            perls.createRandomPerls(6, 5, 5);
            break;

        case 45:
            perls.miBoardType = 1;
            perls.createRandomPerls(6, 7, 5);
            break;

        case 46:
        case 47:
        case 48:
        case 49:
            perls.miBoardType = 3;
            perls.miZumaPerlsEnd = 0;
            int last = -1;
            int repeats = 0;
            // no colour may appear more than twice in a row on the track
            for(int cell = 0; cell < 60; cell++)
            {
                // The colour bound grows with the level: 3 on level 46 up to 6 on level 49.
                perls.iaZumaPerls[cell] = MathUtil.random(num - 43);
                if(last == perls.iaZumaPerls[cell])
                {
                    // Worked case with last = 2: a first repeat of 2 is kept and counted. A second
                    // repeat is rerolled until it differs, and repeats then resets to 0.
                    if(++repeats <= 1)
                        continue;
                    do
                        perls.iaZumaPerls[cell] = MathUtil.random(num - 43);
                    while(last == perls.iaZumaPerls[cell]);
                }
                repeats = 0;
                last = perls.iaZumaPerls[cell];
            }

            perls.miZumaPerlsCount = 60;
            perls.resetBonusShotCountdown();
            perls.miZumaPerlsFired = -ScreenSize.screenWidth;
            break;

        default:
            Log.log("level " + num + " -> Perls.prepare() not defined");
            break;
        }
        // These three calls follow every layout, so the danger state, the colour lists and the
        // first queued pearl all match the new board.
        perls.updateDangerZone();
        perls.updatePerlsInGameArray();
        perls.prepareNextPerl();
        Log.log("Perls.prepareLevel() - out");
        setLevelTimer();
        initFigures();
        App.hud.reset();
        App.hud.refreshBoard();
        System.out.println("--------------------------- iLevelNum: " + levelNum);
        // Starting a level erases its stored score, time, catches and medal. The previous record
        // is lost until update writes a new one on a win.
        levelScores[levelNum] = 0;
        totalScores[levelNum] = 0;
        levelTimes[levelNum] = 0;
        levelCatches[levelNum] = 0;
        medals[levelNum] = -1;
        Log.log("Level.prepareLevel() - out");
    }

    final void prepareArcade()
    {
        // Mirrors prepareLevel for arcade level 0 with the world-0 theme and a random board from
        // createRandomPerls(5, 4, 0). spawnTimer starts at 50, and the per-level story records are
        // not touched.
        Log.log("Level.prepareArcade() - in");
        levelNum = 0;
        hits = 0;
        flipSide = false;
        spawnTimer = 50;
        applyLevelTheme(0);
        PerlBoard perls = board;
        Log.log("Perls.prepareArcade() - in");
        perls.iLevel = 0;
        perls.miComboCount = 0;
        perls.miComboTimer = 0;
        perls.mbBonusLevel = true;
        perls.mbOverflow = false;
        perls.mbRisePerls = false;
        perls.mbAutoDrop = false;
        perls.mbBlocksSupport = false;
        perls.miLastDamageRow = -1;
        perls.miLastDamageCol = -1;
        perls.miPerlsToBonus = -1;
        perls.miTotalPerls = 0;
        perls.miColoredPerls = 0;
        perls.miBoardType = 1;
        perls.createRandomPerls(5, 4, 0);
        // The same bonus trigger formula as story levels 15 and 16.
        perls.miPerlsToBonus = (2 + MathUtil.random(2)) * perls.mCols + MathUtil.random(perls.mCols);
        perls.updateDangerZone();
        perls.updatePerlsInGameArray();
        perls.prepareNextPerl();
        Log.log("Perls.prepareArcade() - out");
        setLevelTimer();
        initFigures();
        App.hud.reset();
        App.hud.refreshBoard();
        Log.log("Level.prepareArcade() - out");
    }

    private int targetScore()
    {
        // Returns the countdown length for the current level. Levels not listed below get
        // defaultScore.
        if(arcadeMode)
        {
            // Arcade example at levelNum 12: iLevel = 2 + 13 / 2 = 8 and iBottomRow = 4 - 13 / 5 =
            // 2. While fewer than 8 * 11 = 88 coloured pearls remain and the last row is above row
            // 8, the countdown is only 100, so a new row comes soon; otherwise it is 15000 - 300 -
            // 300 = 14400.
            int iLevel = 2 + (levelNum + 1) / 2;
            int iBottomRow;
            if((iBottomRow = 4 - (levelNum + 1) / 5) < 2)
                iBottomRow = 2;
            if(board.miColoredPerls < iLevel * board.mCols && board.findLastRow() < board.mRows - iBottomRow)
                return 100;
            return 15000 - (levelNum / 10) * 300 - (levelNum % 10) * 150;
        }
        // This check comes before the switch, so levels 40 to 43 receive bonusScore.
        if(board.miBoardType == 5)
            return bonusScore;
        switch(levelNum)
        {
        case 3:
            return 10000;

        case 4:
        case 5:
            return 15000;

        case 6:
        case 7:
            return 15000;

        case 10:
        case 11:
            return 15000;

        case 12:
        case 13:
            return 25000;

        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            return 10000;

        case 38:
            // An overflowed board gets a long countdown of 20000.
            if(board.mbOverflow)
                return 20000;
            // With 10 rows the threshold is (10 / 6) * 5 * 11 = 55 coloured pearls. A board
            // sparser than that, whose last row is above row 7, gets a short countdown of 200.
            if(board.findLastRow() < board.mRows - 3 && board.miColoredPerls < (board.mRows / 6) * 5 * board.mCols)
                return 200;
            return 12000;

        case 39:
            if(board.mbOverflow)
                return 20000;
            // Here the threshold is (10 / 5 << 2) * 11 = 88 pearls with the last row above 8.
            if(board.findLastRow() < board.mRows - 2 && board.miColoredPerls < (board.mRows / 5 << 2) * board.mCols)
                return 200;
            return 18000;

        case 44:
            if(board.mbOverflow)
                return 20000;
            if(board.findLastRow() < board.mRows - 3 && board.miColoredPerls < (board.mRows / 6) * 5 * board.mCols)
                return 200;
            return 12000;

        case 45:
            if(board.mbOverflow)
                return 20000;
            if(board.findLastRow() < board.mRows - 2 && board.miColoredPerls < (board.mRows / 5 << 2) * board.mCols)
                return 200;
            return 18000;
        }
        return defaultScore;
    }

    private void startCountdown(int iScore)
    {
        // Starts a countdown of iScore units, which is also the bar's maximum. It records the
        // board's current offset as the scroll base and ends any freeze.
        countdown = iScore;
        countdownMax = countdown;
        startY = board.mBoardYOffset2;
        freezeTimer = 0;
    }

    final void addTime(int iSec)
    {
        // Extends the countdown but never beyond its starting value. With 900 of 1000 left, adding
        // 300 gives 1000, not 1200.
        countdown += iSec;
        if(countdown > countdownMax)
            countdown = countdownMax;
    }

    private void updateFigures()
    {
        // -1979 marks an empty figure slot
        for(int i = 24; i >= 0; i--)
            if(figureTypes[i] != -1979)
                switch(figureTypes[i])
                {
                case 5:
                    // Shrimp drift right by figureExtra and free their slot once at 125 or beyond.
                    if(GameConfig.figureX[i] < 125)
                        GameConfig.figureX[i] += GameConfig.figureExtra[i];
                    else
                        figureTypes[i] = -1979;
                    break;

                case 6:
                case 7:
                    if(!board.mbOverflow)
                    {
                        // figureRows is the column paint computed from the fish's drawn x, so
                        // pearls go into the column the fish is over. Levels above 37 push two per
                        // step, and nothing is pushed once the board has overflowed.
                        board.pushPerlIntoColumn(GameConfig.figureRows[i]);
                        if(levelNum > 37)
                            board.pushPerlIntoColumn(GameConfig.figureRows[i]);
                    }
                    if(GameConfig.figureX[i] < 100)
                    {
                        GameConfig.figureX[i] += 4;
                    } else
                    {
                        // When the fish reaches 100, the board's mbDyingPointsGiven flag is set
                        // and unlinked pearls are removed. Both the slot and lastFigure are then
                        // freed, so addRowOnTop can create the next fish.
                        board.mbDyingPointsGiven = true;
                        board.removeUnlinkedPerls();
                        figureTypes[i] = -1979;
                        lastFigure = -1979;
                    }
                    break;

                case 13:
                    // Heads move by figureExtra, which is -1, and jump back to 100 after reaching
                    // -100.
                    if(GameConfig.figureX[i] > -100)
                        GameConfig.figureX[i] += GameConfig.figureExtra[i];
                    else
                        GameConfig.figureX[i] = 100;
                    break;

                case 16:
                case 17:
                    // Fish wrap from 100 back to -100.
                    if(GameConfig.figureX[i] < 100)
                        GameConfig.figureX[i] += GameConfig.figureExtra[i];
                    else
                        GameConfig.figureX[i] = -100;
                    break;

                case 23:
                    if(GameConfig.figureAngle[i] < 360)
                        GameConfig.figureAngle[i] += GameConfig.figureExtra[i];
                    else
                        GameConfig.figureAngle[i] = 0;
                    break;
                }

    }

    final int hitFigure(int x, int y)
    {
        // Tests a point against every live figure from slot 24 down and returns the first slot
        // hit, or -1. Shrimp and fish hits score points, head hits cost 5. Whenever the result is
        // not -1, update ends the shot.
        for(int i = 24; i >= 0; i--)
            if(figureTypes[i] != -1979)
                switch(figureTypes[i])
                {
                case 5:
                {
                    int figx2 = SpriteAssets.shrimpWidth;
                    int figy2 = SpriteAssets.shrimpHeight;
                    int figX = GameConfig.fixedScale(GameConfig.figureX[i], 100, ScreenSize.screenWidth);
                    // The left edge repeats where paint draws the shrimp. A point is accepted only
                    // when it is at least halfCell inside every side, so a pearl must overlap the
                    // body by half its width.
                    int offSetX = x - (figX - (figx2 - (cellWidth / 4) * 3));
                    int offSetY = y - GameConfig.figureY[i];
                    if(offSetX >= halfCell && offSetX <= figx2 - halfCell && offSetY >= halfCell && offSetY <= figy2 - halfCell)
                    {
                        // Worth 20 points, or 40 when the shrimp still carries a pearl, which is
                        // then taken away. figureExtra 3 makes the shrimp swim away faster.
                        int points = 20;
                        if(GameConfig.figurePerl[i] != -1979)
                        {
                            GameConfig.figurePerl[i] = -1979;
                            points = 40;
                        }
                        hits++;
                        if(hits == 5)
                            testAchievement(6);
                        GameConfig.figureExtra[i] = 3;
                        player.addScore(points);
                        App.hud.showPopup(x, y, points);
                        return i;
                    }
                    break;
                }

                case 6:
                case 7:
                case 13:
                case 16:
                case 17:
                {
                    int objY = GameConfig.figureY[i];
                    if(figureTypes[i] == 13)
                        objY += Math.abs(GameConfig.figureFrames[i] / 3);
                    int objH = SpriteAssets.fishBlueHeight;
                    int objW = SpriteAssets.fishBlueWidth;
                    if(figureTypes[i] == 13)
                    {
                        objW = SpriteAssets.headWidth;
                        objH = SpriteAssets.headHeight;
                    }
                    int halfH = objH / 2;
                    int halfW = objW / 2;
                    int dy = y - (objY + halfH);
                    int dx = x - (GameConfig.figureTurn[i] + halfW);
                    // Vertical tolerance is half a pearl either side of the figure's centre line,
                    // and horizontal tolerance is half the figure's width.
                    if(dy <= halfCell && dy >= -halfCell && dx <= halfW && dx >= -halfW)
                    {
                        if(figureTypes[i] == 13)
                        {
                            player.addScore(-5);
                            App.hud.showPopup(x, y, -5);
                        } else
                        {
                            countCatch(1);
                            board.increaseCombo();
                            // pause(4) is called once for every 4 px of figure width, rounded up:
                            // a 20 px fish gives five calls.
                            for(int k = 0; k < objW; k += 4)
                                MathUtil.pause(4);

                            // Types 6 and 16 are worth 5 and types 7 and 17 are worth 2,
                            // multiplied by the combo count raised just above. A combo of 3 on a
                            // type-16 fish adds 15.
                            int worth = 2;
                            if(figureTypes[i] == 6 || figureTypes[i] == 16)
                                worth = 5;
                            if(board.miComboCount > 1)
                                App.hud.showComboPopup(x, y, board.miComboCount, worth);
                            else
                                App.hud.showPopup(x, y, worth);
                            player.addScore(worth * board.miComboCount);
                            figureTypes[i] = -1979;
                            int blu = 0;
                            int size = figureTypes.length;
                            // The scan stops at the first remaining fish of type 16 or 17. If none
                            // is found, achievement 10 is tested.
                            for(int zz = size - 1; zz >= 0 && blu == 0; zz--)
                                if(figureTypes[zz] != -1979 && (figureTypes[zz] == 17 || figureTypes[zz] == 16))
                                    blu++;

                            if(blu == 0)
                                testAchievement(10);
                        }
                        return i;
                    }
                    break;
                }

                case 23:
                {
                    int figx = SpriteAssets.headWidth;
                    int figy = SpriteAssets.headHeight;
                    // The same position formula paint uses to draw type 23 heads, so the hit box
                    // matches the sprite.
                    int headX = GameConfig.screenWidth / 2 + ((MathUtil.cosine(GameConfig.figureAngle[i]) * ((GameConfig.screenWidth - SpriteAssets.headWidth) / 2)) >> 8) - SpriteAssets.headWidth / 2;
                    int headY = (MathUtil.sine(GameConfig.figureAngle[i]) * (GameConfig.screenWidth / 2)) >> 8;
                    int offX = x - headX;
                    int offY = y - headY;
                    if(offX >= halfCell && offX <= figx - halfCell && offY >= halfCell && offY <= figy - halfCell)
                    {
                        player.addScore(-5);
                        App.hud.showPopup(x, y, -5);
                        return i;
                    }
                    break;
                }
                }

        return -1;
    }

    static int levelType(int iLevel)
    {
        // Classifies a level for the results list: 0 shows the catch count as bubbles, 2 shows it
        // as fishes, and 1 shows the level time.
        switch(iLevel)
        {
        case 13:
        case 14:
            return 2;

        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 43:
        case 44:
            return 0;
        }
        return 1;
    }

    private void updateLevel()
    {
        // Runs the timed events once the shot and figures have moved. A freeze suspends all of
        // them.
        if(freezeTimer > 0)
        {
            freezeTimer -= 30;
            return;
        }
        if(arcadeMode)
        {
            countdown -= 30;
            // The event waits while a shot is flying, so the countdown can fall further below zero
            // before it fires.
            if(countdown < 0 && player.flying == 0)
            {
                startCountdown(targetScore());
                addRowOnTop();
            }
            if(spawnTimer <= 0 && !board.mbOverflow)
            {
                // The rearm uses the level number before the increment, so going from level 4 to
                // level 5 sets spawnTimer to 50 + 40 = 90.
                spawnTimer = 50 + levelNum * 10;
                App.hud.showPopup(0, 0, SpriteAssets.sliderLightBlue);
                levelNum++;
                Game.level.timeDirty = true;
                // Colour count after the increment: levelNum 7 gives 4 + 7 / 3 = 6 colours, and
                // levelNum 10 drops back to 4. Both lists are refilled with colours 0 up to that
                // count.
                int ib = 4 + (levelNum % 10) / 3;
                IntList.clear(board.iaPerlsInGame);
                IntList.clear(board.iaPerlsInQue);
                for(int ii = 0; ii < ib; ii++)
                {
                    IntList.add(board.iaPerlsInGame, ii);
                    IntList.add(board.iaPerlsInQue, ii);
                }

            }
            return;
        }
        switch(levelNum)
        {
        case 6:
        case 7:
        case 25:
        case 26:
        case 27:
        case 28:
            countdown -= 30;
            if(countdown < 0 && player.flying == 0)
            {
                startCountdown(targetScore());
                Log.log("addPerlOnBottom() - in");
                // Only one shrimp may exist at a time. An existing shrimp cancels this spawn after
                // the countdown has already restarted.
                for(int i = 24; i >= 0; i--)
                    if(figureTypes[i] != -1979 && figureTypes[i] == 5)
                        return;

                int shrimp = IntList.add(figureTypes, 5);
                GameConfig.figureFrames[shrimp] = 0;
                GameConfig.figureX[shrimp] = 0;
                // The shrimp targets the board's last row. A negative result means no row to
                // attach under, and the new slot is freed at once.
                GameConfig.figureCols[shrimp] = (byte)Game.level.board.findLastRow();
                if(GameConfig.figureCols[shrimp] < 0)
                {
                    figureTypes[shrimp] = -1979;
                    break;
                }
                // The shrimp swims one row below the target row, at that row's y plus one cell.
                GameConfig.figureY[shrimp] = (GameConfig.figureCols[shrimp] + 1) * cellWidth + Game.level.board.mBoardYOffset2;
                PerlBoard perls = Game.level.board;
                byte row = GameConfig.figureCols[shrimp];
                int filled = 0;
                for(int col = 0; col < perls.mCols; col++)
                    if(perls.aiMatrix[row][col] != -1979)
                        filled++;

                // pick counts down through the occupied cells of the row. With four occupied cells
                // and random returning 1, pick is 3 and the third occupied column is chosen.
                int pick = filled - MathUtil.random(filled);
                int column = -1;
                for(int col = 0; col < perls.mCols; col++)
                    if(perls.aiMatrix[row][col] != -1979 && --pick == 0)
                    {
                        column = col;
                        break;
                    }

                GameConfig.figureRows[shrimp] = (byte)column;
                // The carried pearl is a colour currently in play. On levels 25 to 28 it becomes
                // pearl 9 when random(100) is below 60.
                GameConfig.figurePerl[shrimp] = IntList.get(board.iaPerlsInGame, MathUtil.random(IntList.count(board.iaPerlsInGame)));
                if((levelNum == 25 || levelNum == 26 || levelNum == 27 || levelNum == 28) && MathUtil.random(100) < 60)
                    GameConfig.figurePerl[shrimp] = 9;
                GameConfig.figureExtra[shrimp] = 2;
                Log.log("addPerlOnBottom() - out");
                return;
            }
            break;

        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 44:
        case 45:
            countdown -= 30;
            if(countdown < 0 && player.flying == 0)
            {
                startCountdown(targetScore());
                addRowOnTop();
                return;
            }
            break;

        case 40:
        case 41:
        case 42:
        case 43:
            countdown -= 30;
            if(countdown < 0 && player.flying == 0)
            {
                startCountdown(targetScore());
                return;
            }
            // GameConfig.fixedScale maps the elapsed part of the countdown, target minus countdown
            // out of target, onto the cell width, so the board slides down from startY within one
            // cell per countdown. When the countdown restarts, startY takes the new offset and the
            // board keeps descending.
            board.mBoardYOffset2 = startY + GameConfig.fixedScale(targetScore() - countdown, targetScore(), board.mCellW);
            SpriteAssets.pearlBufferReady = true;
            // The colours in play are rebuilt only when the frame counter is a multiple of 3.
            if(Game.frames % 3L == 0L)
                board.updatePerlsInGameArray();
            break;
        }
    }

    // bonus when the stored level time is below the level's limit
    final int levelBonus(int iLevel)
    {
        // Levels not listed, and any level whose stored time is not below its limit, return 0.
        // update adds the 150 to both the level score and the total score records.
        switch(iLevel)
        {
        case 0:
            if(levelTimes[iLevel] < 50000)
                return 150;
            break;

        case 1:
            if(levelTimes[iLevel] < 80000)
                return 150;
            break;

        case 2:
            if(levelTimes[iLevel] < 80000)
                return 150;
            break;

        case 3:
            if(levelTimes[iLevel] < 90000)
                return 150;
            break;

        case 8:
            if(levelTimes[iLevel] < 55000)
                return 150;
            break;

        case 9:
            if(levelTimes[iLevel] < 65000)
                return 150;
            break;

        case 10:
            if(levelTimes[iLevel] < 60000)
                return 150;
            break;

        case 11:
            if(levelTimes[iLevel] < 60000)
                return 150;
            break;

        case 12:
            if(levelTimes[iLevel] < 120000)
                return 150;
            break;

        case 13:
            if(levelTimes[iLevel] < 90000)
                return 150;
            break;

        case 14:
            if(levelTimes[iLevel] < 90000)
                return 150;
            break;

        case 15:
            if(levelTimes[iLevel] < 60000)
                return 150;
            break;

        case 16:
            if(levelTimes[iLevel] < 65000)
                return 150;
            break;

        case 17:
            if(levelTimes[iLevel] < 70000)
                return 150;
            break;

        case 18:
            if(levelTimes[iLevel] < 60000)
                return 150;
            break;

        case 19:
            if(levelTimes[iLevel] < 50000)
                return 150;
            break;

        case 20:
            if(levelTimes[iLevel] < 200000)
                return 150;
            break;

        case 21:
            if(levelTimes[iLevel] < 120000)
                return 150;
            break;

        case 22:
            if(levelTimes[iLevel] < 120000)
                return 150;
            break;

        case 23:
            if(levelTimes[iLevel] < 50000)
                return 150;
            break;

        case 25:
            if(levelTimes[iLevel] < 100000)
                return 150;
            break;

        case 26:
            if(levelTimes[iLevel] < 60000)
                return 150;
            break;

        case 27:
            if(levelTimes[iLevel] < 50000)
                return 150;
            break;

        case 28:
            if(levelTimes[iLevel] < 50000)
                return 150;
            break;

        case 29:
            if(levelTimes[iLevel] < 50000)
                return 150;
            break;

        case 30:
            if(levelTimes[iLevel] < 60000)
                return 150;
            break;

        case 31:
            if(levelTimes[iLevel] < 140000)
                return 150;
            break;

        case 32:
            if(levelTimes[iLevel] < 110000)
                return 150;
            break;

        case 33:
            if(levelTimes[iLevel] < 90000)
                return 150;
            break;

        case 34:
            if(levelTimes[iLevel] < 120000)
                return 150;
            break;

        case 35:
            if(levelTimes[iLevel] < 120000)
                return 150;
            break;

        case 37:
            if(levelTimes[iLevel] < 50000)
                return 150;
            break;
        }
        return 0;
    }

    final void onArcadeRestart()
    {
        // Adds the run's clock to the arcade total, counts the restart, saves stats and removes
        // the ARCADE store.
        Log.log("Level.onArcadeRestart() - in");
        arcadeTotalTime += timeLeft;
        restarts++;
        saveGame("STATS", true);
        deleteSavedGame("ARCADE");
        Log.log("Level.onArcadeRestart() - out");
    }

    final void onStoryRestart(boolean withGivenUp)
    {
        // Marks the current level as failed by setting its completion to 100 and clears its score
        // and catches. A later win turns 100 back into a first finish, and buildResults shows such
        // a level as failed.
        Log.log("Level.onStoryRestart() - in");
        levelCatches[levelNum] = 0;
        levelScores[levelNum] = 0;
        completions[levelNum] = 100;
        saveGame("STATS", true);
        Log.log("Level.onStoryRestart() - out");
    }

    final void update()
    {
        // Loss is declared only once the board has overflowed and no pearls are still waiting to
        // die, so the final clearing finishes first.
        boolean _over = board.mbOverflow ? (IntList.count(board.iaPerlsToDie) == 0) : false;
        if(_over)
        {
            if(arcadeMode)
            {
                // Arcade runs keep the best score before ending with banner 19. Story levels are
                // marked failed and end with banner 22.
                if(player.score > bestRun)
                    bestRun = player.score;
                onArcadeRestart();
                App.hud.showBanner(19);
                return;
            }
            onStoryRestart(true);
            App.hud.showBanner(22);
            return;
        }
        if(arcadeMode)
        {
            _over = false;
        } else
        {
            switch(levelNum)
            {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                // These levels are won when no pearls remain to be killed, none are mid-removal,
                // no hud popup is animating, and the board has not overflowed.
                _over = board.miPerlsToKill == 0 && board.iStackedPerlsCount == 0 && App.hud.popupFrames == 0 && !board.mbOverflow;
                break;

            case 13:
            case 14:
                int aCount = 0;
                int size = figureTypes.length;
                for(int zz = size - 1; zz >= 0 && aCount == 0; zz--)
                    if(figureTypes[zz] != -1979 && (figureTypes[zz] == 17 || figureTypes[zz] == 16))
                        aCount++;

                // Fish levels end when time runs out or when the scan finds no fish of type 16 or
                // 17 left.
                _over = !(timeLeft > 0 && aCount != 0);
                break;

            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                _over = timeLeft <= 0;
                break;

            case 29:
                _over = timeLeft <= 0;
                break;

            case 44:
            case 45:
                _over = timeLeft <= 0;
                break;

            case 46:
            case 47:
            case 48:
            case 49:
                // Track levels are won once the track is empty and the last removal and popup have
                // finished.
                _over = board.miZumaPerlsCount == 0 && board.iStackedPerlsCount == 0 && App.hud.popupFrames == 0;
                break;

            default:
                Log.log("level " + levelNum + " -> Level.objectiveCompleted() not defined");
                _over = false;
                break;
            }
        }
        if(_over)
        {
            System.out.println("::::::::::::::::::::::::::::::::::: ------");
            System.out.println("pred odomknutim: " + levelNum);
            // The win records the player's score and the clock as they stand now.
            totalScores[levelNum] = 0;
            levelScores[levelNum] = player.score;
            levelTimes[levelNum] = timeLeft;
            int score = levelScores[levelNum];
            byte medal;
            switch(levelNum)
            {
            case 0:
                // Medal 0 is the top band. On level 0 a score of 680 is below 750 but at least
                // 600, so the medal is 1.
                medal = score >= 750 ? (byte)0 : score >= 600 ? (byte)1 : (byte)2;
                break;

            case 1:
                medal = score >= 650 ? (byte)0 : score >= 400 ? (byte)1 : (byte)2;
                break;

            case 2:
                medal = score >= 700 ? (byte)0 : score >= 600 ? (byte)1 : (byte)2;
                break;

            case 3:
                medal = score >= 800 ? (byte)0 : score >= 600 ? (byte)1 : (byte)2;
                break;

            case 4:
                medal = score >= 600 ? (byte)0 : score >= 400 ? (byte)1 : (byte)2;
                break;

            case 5:
                medal = score >= 350 ? (byte)0 : score >= 250 ? (byte)1 : (byte)2;
                break;

            case 6:
                medal = score >= 500 ? (byte)0 : score >= 400 ? (byte)1 : (byte)2;
                break;

            case 7:
                medal = score >= 550 ? (byte)0 : score >= 350 ? (byte)1 : (byte)2;
                break;

            case 8:
                medal = score >= 700 ? (byte)0 : score >= 500 ? (byte)1 : (byte)2;
                break;

            case 9:
                medal = score >= 900 ? (byte)0 : score >= 700 ? (byte)1 : (byte)2;
                break;

            case 10:
                medal = score >= 500 ? (byte)0 : score >= 350 ? (byte)1 : (byte)2;
                break;

            case 11:
                medal = score >= 600 ? (byte)0 : score >= 400 ? (byte)1 : (byte)2;
                break;

            case 12:
                medal = score >= 500 ? (byte)0 : score >= 350 ? (byte)1 : (byte)2;
                break;

            case 13:
                medal = score >= 140 ? (byte)0 : score >= 110 ? (byte)1 : (byte)2;
                break;

            case 14:
                medal = score >= 150 ? (byte)0 : score >= 115 ? (byte)1 : (byte)2;
                break;

            case 15:
                medal = score >= 700 ? (byte)0 : score >= 500 ? (byte)1 : (byte)2;
                break;

            case 16:
                medal = score >= 600 ? (byte)0 : score >= 450 ? (byte)1 : (byte)2;
                break;

            case 17:
                medal = score >= 550 ? (byte)0 : score >= 350 ? (byte)1 : (byte)2;
                break;

            case 18:
                medal = score >= 500 ? (byte)0 : score >= 350 ? (byte)1 : (byte)2;
                break;

            case 19:
                medal = score >= 220 ? (byte)0 : score >= 180 ? (byte)1 : (byte)2;
                break;

            case 20:
                medal = score >= 600 ? (byte)0 : score >= 400 ? (byte)1 : (byte)2;
                break;

            case 21:
                medal = score >= 430 ? (byte)0 : score >= 370 ? (byte)1 : (byte)2;
                break;

            case 22:
                medal = score >= 450 ? (byte)0 : score >= 370 ? (byte)1 : (byte)2;
                break;

            case 23:
                medal = score >= 400 ? (byte)0 : score >= 300 ? (byte)1 : (byte)2;
                break;

            case 24:
                medal = score >= 650 ? (byte)0 : score >= 500 ? (byte)1 : (byte)2;
                break;

            case 25:
                medal = score >= 250 ? (byte)0 : score >= 200 ? (byte)1 : (byte)2;
                break;

            case 26:
                medal = score >= 220 ? (byte)0 : score >= 180 ? (byte)1 : (byte)2;
                break;

            case 27:
                medal = score >= 300 ? (byte)0 : score >= 250 ? (byte)1 : (byte)2;
                break;

            case 28:
                medal = score >= 290 ? (byte)0 : score >= 240 ? (byte)1 : (byte)2;
                break;

            case 29:
                medal = score >= 900 ? (byte)0 : score >= 600 ? (byte)1 : (byte)2;
                break;

            case 30:
                medal = score >= 500 ? (byte)0 : score >= 400 ? (byte)1 : (byte)2;
                break;

            case 31:
                medal = score >= 500 ? (byte)0 : score >= 380 ? (byte)1 : (byte)2;
                break;

            case 32:
                medal = score >= 450 ? (byte)0 : score >= 350 ? (byte)1 : (byte)2;
                break;

            case 33:
                medal = score >= 220 ? (byte)0 : score >= 180 ? (byte)1 : (byte)2;
                break;

            case 34:
                medal = score >= 220 ? (byte)0 : score >= 140 ? (byte)1 : (byte)2;
                break;

            case 35:
                medal = score >= 220 ? (byte)0 : score >= 140 ? (byte)1 : (byte)2;
                break;

            case 36:
                medal = score >= 900 ? (byte)0 : score >= 600 ? (byte)1 : (byte)2;
                break;

            case 37:
                medal = score >= 700 ? (byte)0 : score >= 500 ? (byte)1 : (byte)2;
                break;

            case 38:
                medal = score >= 1000 ? (byte)0 : score >= 700 ? (byte)1 : (byte)2;
                break;

            case 39:
                medal = score >= 800 ? (byte)0 : score >= 600 ? (byte)1 : (byte)2;
                break;

            case 40:
            case 41:
            case 42:
            case 43:
                medal = score >= 800 ? (byte)0 : score >= 600 ? (byte)1 : (byte)2;
                break;

            case 44:
                medal = score >= 1000 ? (byte)0 : score >= 700 ? (byte)1 : (byte)2;
                break;

            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
                medal = score >= 800 ? (byte)0 : score >= 600 ? (byte)1 : (byte)2;
                break;

            default:
                medal = 2;
                break;
            }
            medals[levelNum] = medal;
            // A failed attempt stored as 100 is reset before counting, so a win after a failure
            // records a count of 1 and earns the 100-point first-finish bonus again.
            if(completions[levelNum] == 100)
                completions[levelNum] = 0;
            completions[levelNum]++;
            if(completions[levelNum] == 1)
            {
                levelScores[levelNum] += 100;
                totalScores[levelNum] += 100;
            }
            // The time bonus from levelBonus is added on every win, not only the first.
            int add = levelBonus(levelNum);
            if(add > 0)
            {
                levelScores[levelNum] += add;
                totalScores[levelNum] += add;
            }
            System.out.println("po odomknuti iLevelNum: " + levelNum);
            // Unlocks are recomputed from the new completion before the stage advances.
            updateUnlocks();
            // The stage after the level just won becomes current, whichever level was won. After
            // stage 9 the world advances, and past world 4 it stays at 4 with allWorldsDone set,
            // which lets totalScore add achievement points.
            stage++;
            if(stage > 9)
            {
                stage = 0;
                world++;
                if(world > 4)
                {
                    world = 4;
                    allWorldsDone = true;
                }
            }
            saveGame("STATS", true);
            App.hud.showBanner(21);
            return;
        }
        Player plr = player;
        // The key bits come from the shared Game.keys state.
        plr.leftPressed = (Game.keys & GameCanvas.LEFT_PRESSED) != 0;
        plr.rightPressed = (Game.keys & GameCanvas.RIGHT_PRESSED) != 0;
        plr.firePressed = (Game.keys & GameCanvas.FIRE_PRESSED) != 0;
        // Aim changes by 2 per update and stays between 10 and 170.
        if(plr.rightPressed && plr.angle < 170)
            plr.angle += 2;
        if(plr.leftPressed && plr.angle > 10)
            plr.angle -= 2;
        // Fire only starts the throw animation. paint launches the pearl when that animation ends.
        if(plr.firePressed && plr.figure != -1979 && plr.flying == 0)
            plr.mode = 1;
        // Above 10 dots, one dot is lost each time the timer empties. It falls 60 per update from
        // 3000, so one dot goes every 50 updates.
        if(plr.arms > 10)
            if(plr.timer > 0)
            {
                plr.timer -= 60;
            } else
            {
                plr.timer = 3000;
                plr.arms--;
            }
        Player pl = plr;
        // With no pearl loaded, a ready pearl triggers onPlayerDeath, which starts the starfish
        // reload.
        if(plr.figure == -1979)
        {
            if(Game.level.board.mbPerlReady)
                Game.level.onPlayerDeath();
        } else
        if(pl.flying != 0)
        {
            // Position keeps 4 fraction bits: fixedX 1615 gives x = 1615 >> 4 = 100.
            pl.fixedX += pl.velX;
            pl.fixedY += pl.velY;
            pl.x = pl.fixedX >> 4;
            pl.y = pl.fixedY >> 4;
            int cx = SpriteAssets.pearlWidth / 2;
            // Touching either wall mirrors velX and moves the pearl back to exactly half a pearl
            // inside the wall. The fixed value is rebuilt from the clamped x so the two stay in
            // step.
            if(pl.x - cx <= Game.level.board.mLeftBorder)
            {
                // Figure 15 bounces without adding to the bounce count, which multiplies track
                // scores in paint.
                if(pl.figure != 15)
                    pl.bounces++;
                App.hud.showBounce(pl.x, pl.y, pl.bounces + 1);
                pl.velX = -pl.velX;
                pl.x = Game.level.board.mLeftBorder + cx;
                pl.fixedX = pl.x << 4;
            } else
            if(pl.x + cx >= Game.level.board.mRightBorder)
            {
                if(pl.figure != 15)
                    pl.bounces++;
                App.hud.showBounce(pl.x, pl.y, pl.bounces + 1);
                pl.velX = -pl.velX;
                pl.x = Game.level.board.mRightBorder - cx;
                pl.fixedX = pl.x << 4;
            } else
            if(pl.y + cx < 0)
            {
                // Leaving the top costs 2 points, except for figure 15.
                if(pl.figure != 15)
                {
                    pl.addScore(-2);
                    App.hud.showPopup(pl.x, 3 * SpriteAssets.pearlWidth, -2);
                }
                pl.figure = -1979;
                Game.level.onPlayerDeath();
            } else
            {
                PerlBoard perls = Game.level.board;
                // A pearl below the last board row while still moving down is lost without a
                // penalty.
                if(pl.y + cx > perls.mBoardYOffset + perls.mRows * perls.mCellH && pl.velY > 0)
                {
                    pl.figure = -1979;
                    Game.level.onPlayerDeath();
                } else
                {
                    // A figure hit consumes the pearl. The collision tests below still run in the
                    // same update, with figure set to -1979.
                    if(Game.level.hitFigure(pl.x, pl.y) != -1)
                    {
                        pl.figure = -1979;
                        Game.level.onPlayerDeath();
                    }
                    // On levels 23 and 24 the short look-ahead is skipped. Otherwise the pearl
                    // first checks a sixth of its velocity ahead and stops if checkCollision
                    // reports contact; if that is clear, a second check two sixths ahead can stop
                    // it a step early.
                    if(Game.level.levelNum > 22 && Game.level.levelNum < 25 || !Game.level.board.checkCollision(pl.fixedX, pl.fixedY, pl.velX / 6, pl.velY / 6, pl.figure))
                    {
                        if(Game.level.board.checkCollision(pl.fixedX, pl.fixedY, (pl.velX << 1) / 6, (pl.velY << 1) / 6, pl.figure))
                        {
                            pl.figure = -1979;
                            pl.flying = 0;
                        }
                    } else
                    {
                        pl.figure = -1979;
                        pl.flying = 0;
                    }
                }
            }
        }
        // The board, figures and timed events update in this order after the shot has moved.
        board.update();
        updateFigures();
        updateLevel();
        // Timed levels count timeLeft down by 60 per update. Arcade and all other levels count it
        // up, and that upward clock is what levelTimes stores on a win.
        if(!arcadeMode)
            switch(levelNum)
            {
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 29:
            case 44:
            case 45:
                timeLeft -= 60;
                return;
            }
        timeLeft += 60;
    }

    final void onPlayerDeath()
    {
        // Starts the reload: the starfish enters state 3 at angle 105 with frame 0. paint steps
        // its frames up to 5, then switches to state 4, where the next pearl moves along an arc at
        // angles 105, 125, 145, 165 and 185 before it is loaded into the shooter. Clearing
        // mbPerlReady stops update from calling this again while the reload runs.
        player.bounces = 0;
        GameConfig.figureAngle[specialIndex] = 105;
        figureStates[specialIndex] = 3;
        GameConfig.figureFrames[specialIndex] = 0;
        Game.level.board.mbPerlReady = false;
    }

    private void addRowOnTop()
    {
        // Sends one fish across the top, which feeds pearls into the columns it passes. Nothing is
        // added while a fish of type 6 or 7 already exists.
        Log.log("addPerlRowOnTop() - in");
        for(int i = 24; i >= 0; i--)
            if(figureTypes[i] != -1979)
                if(figureTypes[i] == 6)
                    return;
                else
                if(figureTypes[i] == 7)
                    return;

        if(levelNum > 37)
        {
            // Above level 37 the entry side alternates through flipSide. Below that, a random draw
            // picks type 6 or type 7.
            if(flipSide)
                lastFigure = IntList.add(figureTypes, 6);
            else
                lastFigure = IntList.add(figureTypes, 7);
            flipSide = !flipSide;
        } else
        {
            lastFigure = IntList.add(figureTypes, MathUtil.random(100) % 2 != 0 ? 7 : 6);
        }
        Log.log("created : " + lastFigure);
        GameConfig.figureX[lastFigure] = 0;
        // The column stays -1 until paint computes the real one from the fish's drawn x. The
        // board's miLastRisedCol is reset at the same time.
        GameConfig.figureRows[lastFigure] = -1;
        GameConfig.figureFrames[lastFigure] = 0;
        GameConfig.figureY[lastFigure] = SpriteAssets.fishBlueHeight / 4;
        Game.level.board.miLastRisedCol = -1;
        Log.log("addPerlRowOnTop() - out");
    }

    private int drawScoreBox(Graphics graphics, int x, boolean bPrint)
    {
        // Draws Game.text in a framed box at y 1 and returns the box's width: two tiles wider than
        // the text, minus 2 px. Six characters with 5 px tiles give 38 px. With bPrint set, the
        // given x is the right edge instead of the left.
        int w = (Game.text.length() + 2) * SpriteAssets.surfaceTileWidth - 2;
        if(bPrint)
            x -= w;
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.setColor(16776173);
        graphics.fillRect(x, 1, w, SpriteAssets.surfaceHeight + 1);
        graphics.setColor(borderColor);
        graphics.drawRect(x, 1, 1, SpriteAssets.surfaceHeight + 1);
        graphics.drawRect(x + w - 1, 1, 1, SpriteAssets.surfaceHeight + 1);
        TextResources.drawImageText(graphics, SpriteAssets.surfaceImage, Game.text.toString(), x + SpriteAssets.surfaceTileWidth, 2);
        return w;
    }

    static void formatTime(long msec)
    {
        // Writes mm:ss into Game.text. For example, 65432 ms gives 65 s, which is 1 minute and 5
        // seconds, padded to 01:05. Minutes are not capped, so 100 or more minutes print three
        // digits.
        long sec = msec / 1000L;
        long min = sec / 60L;
        sec %= 60L;
        Game.text.setLength(0);
        Game.text.append(sec);
        if(Game.text.length() < 2)
            Game.text.insert(0, '0');
        Game.text.insert(0, ':');
        Game.text.insert(0, min);
        if(min < 10L)
            Game.text.insert(0, '0');
    }

    final boolean isWorldCleared()
    {
        // True when completed levels reach ten per world index. World 0 always passes, and world 2
        // needs 20 completed levels counted across all worlds.
        if(countCompletedLevels() >= world * 10)
            return true;
        return false;
    }

    private void drawWorldMap(Graphics g)
    {
        // Draws the map image, or a flat fill when no image is loaded, then the 16 markers.
        if(SpriteAssets.mapImage != null)
            g.drawImage(SpriteAssets.mapImage, 0, 0, 20);
        else
        {
            g.setColor(7208423);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
        Sprite flagsSprite = SpriteAssets.flags;
        Sprite buoysSprite = SpriteAssets.buoys;
        int size = menuX.length;
        int opened = countCompletedLevels();
        for(int k = 0; k < size; k++)
        {
            int yy = 0;
            // Flag k / 5 shows its world frame once completed levels reach (k / 5) * 10, and frame
            // 0 otherwise. The current world's flag also gets a highlight frame.
            if(k % 5 == 0)
            {
                if(opened < (k / 5) * 10)
                    flagsSprite.setFrame(0);
                else
                    flagsSprite.setFrame((k / 5) + 1);
                flagsSprite.setPosition(menuX[k], menuY[k]);
                flagsSprite.paint(g);
                if(k / 5 == world)
                    g.drawImage(SpriteAssets.flagFrame, menuX[k] - 2, menuY[k] - 2, 20);
            } else
            {
                // Buoys compare the total completed count with the marker index. With 7 completed,
                // buoys 1 to 4, 6 and 7 show open, while 8, 9 and the later ones stay closed.
                if(opened < k)
                {
                    buoysSprite.setFrame(0);
                } else
                {
                    if(k < 10)
                        buoysSprite.setFrame(2);
                    else
                        buoysSprite.setFrame(1);
                    // Open buoys bob by up to 3 px, since animTick / 40 ranges from -3 to 3 before
                    // Math.abs. Odd and even markers move in opposite directions.
                    yy = Math.abs(animTick / 40) * (k % 2 != 0 ? -1 : 1);
                }
                buoysSprite.setPosition(menuX[k], menuY[k] + yy);
                buoysSprite.paint(g);
            }
            // animTick advances once per marker, so each map paint moves it 16 steps.
            if(animTick < 120)
                animTick++;
            else
                animTick = -120;
        }

    }

    final void buildResults()
    {
        // Rebuilds the results list for the selected stage of the current world, using the shared
        // hud vectors.
        int idx = world * 10 + stage;
        menuLabels.removeAllElements();
        menuValues.removeAllElements();
        // A completion of 100 shows only the failed line. A positive count shows the score, the
        // catches or time, and a medal when the score is positive. Zero shows the not-played line.
        if(completions[idx] == 100)
        {
            menuLabels.addElement(App.texts.loadString("LEVELFAILED"));
            menuValues.addElement("");
        } else
        if(completions[idx] > 0)
        {
            menuLabels.addElement(App.texts.loadString("LSCORE"));
            menuValues.addElement("" + levelScores[idx]);
            int iType = levelType(idx);
            if(iType == 0)
            {
                menuLabels.addElement(App.texts.loadString("LBUBBLES"));
                menuValues.addElement("" + levelCatches[idx]);
            } else
            if(iType == 2)
            {
                menuLabels.addElement(App.texts.loadString("LFISHES"));
                menuValues.addElement("" + levelCatches[idx]);
            } else
            {
                formatTime(levelTimes[idx]);
                menuLabels.addElement(App.texts.loadString("LTIME"));
                menuValues.addElement(Game.text.toString());
            }
            if(levelScores[idx] > 0)
            {
                menuLabels.addElement(App.texts.loadString("LMEDAL"));
                // The value string is #m followed by the medal number.
                menuValues.addElement("#m" + medals[idx]);
            }
        } else
        {
            menuLabels.addElement(App.texts.loadString("NOT_PLAYED"));
            menuValues.addElement("");
        }
        // The running total is appended in every case, and the hud then lays out the rows.
        menuLabels.addElement(App.texts.loadString("TOTSCORE"));
        menuValues.addElement("" + totalScore());
        App.hud.layoutResults();
    }

    private static void drawFigure(Graphics g, int x, int y, int level)
    {
        // Composes a level's button icon. dx and dy centre the background sprite, rx and ry centre
        // a small sprite, and px and py place a small sprite against the right or bottom edge of
        // the square button. Five successive switches add layers, so one level can receive a
        // background plus several overlays.
        int dx = (SpriteAssets.squareButtonWidth - SpriteAssets.iconBgWidth) / 2;
        int dy = (SpriteAssets.squareButtonWidth - SpriteAssets.iconBgHeight) / 2;
        int rx = (SpriteAssets.squareButtonWidth - SpriteAssets.iconSmallWidth) / 2;
        int ry = (SpriteAssets.squareButtonWidth - SpriteAssets.iconSmallHeight) / 2;
        int px = SpriteAssets.squareButtonWidth - SpriteAssets.iconSmallWidth;
        int py = SpriteAssets.squareButtonWidth - SpriteAssets.iconSmallHeight;
        Sprite bgSprite = SpriteAssets.iconButtonBg;
        Sprite smSprite = SpriteAssets.iconButtonSmall;
        switch(level)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 23:
        case 24:
            bgSprite.setFrame(1);
            bgSprite.setPosition(x + dx, y + dy);
            bgSprite.paint(g);
            break;

        case 4:
            smSprite.setFrame(2);
            smSprite.setPosition(x + rx, y + ry);
            smSprite.paint(g);
            break;

        case 5:
            smSprite.setFrame(3);
            smSprite.setPosition(x + rx, y + ry);
            smSprite.paint(g);
            break;

        case 6:
        case 7:
            bgSprite.setFrame(4);
            bgSprite.setPosition(x + dx, y + dy);
            bgSprite.paint(g);
            break;

        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
            bgSprite.setFrame(10);
            bgSprite.setPosition(x + dx, y + dy);
            bgSprite.paint(g);
            break;

        case 13:
        case 14:
            bgSprite.setFrame(9);
            bgSprite.setPosition(x + dx, y + dy);
            bgSprite.paint(g);
            break;

        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            bgSprite.setFrame(0);
            bgSprite.setPosition(x + dx, y + dy);
            bgSprite.paint(g);
            break;

        case 25:
        case 26:
        case 27:
        case 28:
            bgSprite.setFrame(4);
            bgSprite.setPosition(x + dx, y + dy);
            bgSprite.paint(g);
            break;

        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
            bgSprite.setFrame(2);
            bgSprite.setPosition(x + dx, y + dy);
            bgSprite.paint(g);
            break;

        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
            bgSprite.setFrame(6);
            bgSprite.setPosition(x + dx, y + dy);
            bgSprite.paint(g);
            break;

        case 40:
        case 41:
        case 42:
        case 43:
            bgSprite.setFrame(3);
            bgSprite.setPosition(x + dx, y + dy);
            bgSprite.paint(g);
            break;

        case 44:
            bgSprite.setFrame(8);
            bgSprite.setPosition(x + dx, y + dy);
            bgSprite.paint(g);
            break;

        case 45:
            bgSprite.setFrame(9);
            bgSprite.setPosition(x + dx, y + dy);
            bgSprite.paint(g);
            break;

        case 46:
        case 47:
        case 48:
        case 49:
            bgSprite.setFrame(5);
            bgSprite.setPosition(x + dx, y + dy);
            bgSprite.paint(g);
            break;
        }
        switch(level)
        {
        case 8:
        case 9:
        case 10:
        case 11:
            smSprite.setFrame(4);
            smSprite.setPosition(x + rx, y + py);
            smSprite.paint(g);
            break;

        case 29:
            smSprite.setFrame(4);
            smSprite.setPosition(x, y + SpriteAssets.iconSmallHeight / 3);
            smSprite.paint(g);
            smSprite.setPosition(x + px, y);
            smSprite.paint(g);
            smSprite.setFrame(5);
            smSprite.setPosition(x + ry, y + py);
            smSprite.paint(g);
            break;
        }
        switch(level)
        {
        case 1:
        case 2:
        case 3:
        case 9:
        case 10:
        case 11:
        case 16:
        case 17:
        case 26:
        case 27:
        case 42:
        case 47:
        case 48:
        case 49:
            smSprite.setFrame(0);
            smSprite.setPosition(x + py, y + py);
            smSprite.paint(g);
            break;

        case 6:
            smSprite.setFrame(3);
            smSprite.setPosition(x + py, y + py);
            smSprite.paint(g);
            break;

        case 7:
            smSprite.setFrame(2);
            smSprite.setPosition(x + py, y + py);
            smSprite.paint(g);
            break;

        case 12:
            smSprite.setFrame(3);
            smSprite.setPosition(x + ry, y + py);
            smSprite.paint(g);
            break;

        case 14:
            smSprite.setFrame(1);
            smSprite.setPosition(x + ry, y + py);
            smSprite.paint(g);
            break;

        case 18:
            smSprite.setFrame(1);
            smSprite.setPosition(x + ry, y + py);
            smSprite.paint(g);
            break;

        case 19:
            smSprite.setFrame(9);
            smSprite.setPosition(x + ry, y + py);
            smSprite.paint(g);
            break;

        case 32:
            smSprite.setFrame(8);
            smSprite.setPosition(x + ry, y + py);
            smSprite.paint(g);
            break;

        case 40:
            smSprite.setFrame(5);
            smSprite.setPosition(x + ry, y + py);
            smSprite.paint(g);
            break;

        case 41:
            smSprite.setFrame(5);
            smSprite.setPosition(x + ry, y + py);
            smSprite.paint(g);
            smSprite.setFrame(0);
            smSprite.setPosition(x + py, y + py);
            smSprite.paint(g);
            break;

        case 43:
            smSprite.setFrame(9);
            smSprite.setPosition(x + ry, y + py);
            smSprite.paint(g);
            break;
        }
        switch(level)
        {
        case 2:
        case 3:
        case 10:
        case 11:
        case 17:
        case 27:
        case 42:
        case 48:
        case 49:
            smSprite.setFrame(0);
            smSprite.setPosition(x, y + py);
            smSprite.paint(g);
            break;

        case 20:
            smSprite.setFrame(4);
            smSprite.setPosition(x + rx, y + ry);
            smSprite.paint(g);
            smSprite.setFrame(1);
            smSprite.setPosition(x + ry, y);
            smSprite.paint(g);
            smSprite.setPosition(x + py, y + py);
            smSprite.paint(g);
            smSprite.setPosition(x, y + py);
            smSprite.paint(g);
            break;

        case 21:
            bgSprite.setFrame(1);
            bgSprite.setPosition(x + dx, y + dy);
            bgSprite.paint(g);
            smSprite.setFrame(1);
            smSprite.setPosition(x + ry, y);
            smSprite.paint(g);
            smSprite.setPosition(x + py, y + py);
            smSprite.paint(g);
            smSprite.setPosition(x, y + py);
            smSprite.paint(g);
            break;

        case 22:
            smSprite.setFrame(4);
            smSprite.setPosition(x + rx, y + ry);
            smSprite.paint(g);
            smSprite.setFrame(1);
            smSprite.setPosition(x + ry, y);
            smSprite.paint(g);
            smSprite.setPosition(x + py, y + py);
            smSprite.paint(g);
            // fall through

        case 24:
            smSprite.setFrame(3);
            smSprite.setPosition(x, y + py);
            smSprite.paint(g);
            break;

        case 23:
            smSprite.setFrame(2);
            smSprite.setPosition(x, y + py);
            smSprite.paint(g);
            break;
        }
        switch(level)
        {
        case 3:
        case 11:
        case 49:
            smSprite.setFrame(0);
            smSprite.setPosition(x + rx, y);
            smSprite.paint(g);
            break;
        }
    }

    final void paint(Graphics g)
    {
        // Dispatches on the current screen. Screens 11 to 13 draw the world map with a panel or
        // buttons on top, and screens 14 to 18 and 20 draw the game board.
        switch(Game.screen)
        {
        case 11:
            drawWorldMap(g);
            App.hud.beginFrame();
            App.hud.drawButton(g, SpriteAssets.btnRed, App.texts.getString2("MENU"), Graphics.LEFT);
            return;

        case 12:
        {
            drawWorldMap(g);
            TextResources.setFontSize(Font.SIZE_SMALL);
            int mr = TextResources.fontHeight + 2;
            int no = SpriteAssets.btnRed.getWidth();
            int cr = SpriteAssets.btnRed.getWidth();
            // The panel holds five buttons with 3 px gaps, plus edge margins the width of the red
            // button image on each side.
            int width = 5 * SpriteAssets.squareButtonWidth + 18 + no * 2;
            int height = 2 * SpriteAssets.squareButtonWidth + cr * 2 + 6;
            int sx = (GameConfig.screenWidth - width) / 2;
            int q = world * 10;
            int o = 0;
            // While the hud scrolls, the panel slides in from above by the scroll limit's share on
            // a 100 scale.
            if(App.hud.scrolling != 0)
                o = 0 - (sx + height - GameConfig.fixedScale(App.hud.scrollLimits[App.hud.scrollIndex], 100, sx + height));
            g.setColor(15128735);
            Game.drawPanel(g, SpriteAssets.btnRed, sx, o, width, height, 4);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            o += cr + 3;
            int w = sx + no + 3;
            for(int i = 0; i < 5; i++)
            {
                // Locked levels show the plain green button with no icon. The selected stage gets
                // a frame, and the second row covers stages 5 to 9.
                if(locked[q + i] != 0)
                {
                    g.drawImage(SpriteAssets.squareButtonGreen, w, o, 20);
                } else
                {
                    g.drawImage(SpriteAssets.squareButton, w, o, 20);
                    drawFigure(g, w, o, q + i);
                }
                if(i == stage)
                    g.drawImage(SpriteAssets.squareButtonFrame, w - 1, o - 1, 20);
                w += SpriteAssets.squareButtonWidth + 3;
            }

            o += SpriteAssets.squareButtonWidth + 3;
            w = sx + no + 3;
            for(int ia = 0; ia < 5; ia++)
            {
                if(locked[q + 5 + ia] != 0)
                {
                    g.drawImage(SpriteAssets.squareButtonGreen, w, o, 20);
                } else
                {
                    g.drawImage(SpriteAssets.squareButton, w, o, 20);
                    drawFigure(g, w, o, q + 5 + ia);
                }
                if(ia + 5 == stage)
                    g.drawImage(SpriteAssets.squareButtonFrame, w - 1, o - 1, 20);
                w += SpriteAssets.squareButtonWidth + 3;
            }

            int listY = height;
            int listH = App.hud.scoreListHeight();
            int sw = GameConfig.screenWidth;
            if(App.hud.scrolling != 0)
                listY += listH - GameConfig.fixedScale(App.hud.scrollLimits[App.hud.scrollIndex], 100, listH);
            g.setColor(15128735);
            Game.drawPanel(g, SpriteAssets.btnRed, 0, listY, sw, listH, 4);
            // Result rows are drawn only once scrolling has stopped. Each row advances y by the
            // height drawRow returns plus 2.
            if(App.hud.scrolling == 0)
            {
                int lx = SpriteAssets.btnRed.getWidth();
                int y = listY + SpriteAssets.btnRed.getHeight();
                int z = menuLabels.size();
                for(int i = 0; i < z; i++)
                    y += App.hud.drawRow(g, menuLabels.elementAt(i).toString(), menuValues.elementAt(i).toString(), lx + 0, y, sw - lx * 2, mr) + 2;

            }
            App.hud.beginFrame();
            App.hud.drawButton(g, SpriteAssets.btnRed, App.texts.getString2("BACK"), Graphics.LEFT);
            return;
        }

        case 13:
            drawWorldMap(g);
            App.hud.drawBackdrop(g, SpriteAssets.btnRed);
            App.hud.beginFrame();
            App.hud.drawButton(g, SpriteAssets.btnRed, App.texts.getString2("BACK"), Graphics.LEFT);
            return;

        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 20:
        {
            int top = SpriteAssets.surfaceStep + 1;
            top += 2;
            g.setClip(0, top, GameConfig.screenWidth, GameConfig.screenHeight - top);
            // Six bands each a seventh of the screen high, then the rest of the screen in the
            // sixth band's colour, which is still the current colour.
            int h = GameConfig.screenHeight / 7;
            for(int k = 0; k < 6; k++)
            {
                g.setColor(Game.rowColors[k]);
                g.fillRect(0, k * h, GameConfig.screenWidth, h);
            }

            g.fillRect(0, h * 6, GameConfig.screenWidth, GameConfig.screenHeight - h * 6);
            PerlBoard pe = board;
            if(pe.miBoardType == 3)
            {
                Graphics target = g;
                Sprite pearlsSprite = SpriteAssets.pearls;
                int size = pe.iaZumaPerls.length;
                int dir = 1;
                int m = pe.mCellW + 2;
                // Row pitch depends on screen height: one pixel under the cell width at 130 px or
                // less, the cell width at 160 px or less, and two pixels over it otherwise.
                if(GameConfig.screenHeight <= 130)
                    m = pe.mCellW - 1;
                else
                if(GameConfig.screenHeight <= 160)
                    m = pe.mCellW;
                int halfM = m / 2;
                int clipTop = SpriteAssets.surfaceStep + 1;
                clipTop += 2;
                target.setClip(0, clipTop, GameConfig.screenWidth, GameConfig.screenHeight);
                // The track is redrawn into the pearl buffer only when that buffer is flagged or
                // when the row offset differs from the last one drawn. Otherwise the cached buffer
                // is blitted as it is.
                if(pe.miZumaPerlsFired != pe.getRowOffsetX(1) || SpriteAssets.pearlBufferReady)
                {
                    int rowY = 0;
                    int tx = pe.mHalfCellW;
                    target = SpriteAssets.pearlGraphics;
                    pe.drawBackground(target, -pe.mBoardYOffset2);
                    for(int iTrack = 0; iTrack < size; iTrack++)
                    {
                        int y = 0;
                        // For either direction, cells at a row's end sink and cells at a row's
                        // start rise by miZumaPerlTimer's share of 65, up to half a pitch, so
                        // pearls appear to move between rows.
                        if(iTrack % pe.mCols == pe.mCols - 1 && dir == 1)
                            y = halfM - GameConfig.fixedScale(pe.miZumaPerlTimer, 65, halfM);
                        if(iTrack % pe.mCols == 0 && dir == 1)
                            y = -GameConfig.fixedScale(pe.miZumaPerlTimer, 65, halfM);
                        if(iTrack % pe.mCols == pe.mCols - 1 && dir == -1)
                            y = halfM - GameConfig.fixedScale(pe.miZumaPerlTimer, 65, halfM);
                        if(iTrack % pe.mCols == 0 && dir == -1)
                            y = -GameConfig.fixedScale(pe.miZumaPerlTimer, 65, halfM);
                        // Each new row flips direction, giving a snake-shaped track. tx steps back
                        // one cell so the turn stays in the same column.
                        if(iTrack > 0 && iTrack % pe.mCols == 0)
                        {
                            rowY += m;
                            dir = -dir;
                            tx += pe.mCellW * dir;
                        }
                        if(pe.iaZumaPerls[iTrack] != -1979)
                        {
                            int col = pe.getRowOffsetX(dir);
                            pe.miZumaPerlsFired = Math.abs(col);
                            pearlsSprite.setPosition(tx + col, rowY + y);
                            pearlsSprite.setFrame(pe.iaZumaPerls[iTrack]);
                            pearlsSprite.paint(target);
                            if(pe.iStackedPerlsCount > 0)
                            {
                                int entry;
                                // Stacked entries store the track index as value % 500. Only the
                                // head of the list is compared, so removals happen in list order,
                                // at most one per matching cell as the loop passes it.
                                if((entry = IntList.get(pe.iaStackedPerls, 0)) % 500 == iTrack)
                                {
                                    IntList.remove(pe.iaStackedPerls, entry);
                                    pe.iStackedPerlsCount--;
                                    pe.miZumaPerlsCount--;
                                    pe.iaZumaPerls[iTrack] = -1979;
                                    Game.level.countCatch(1);
                                    if(pe.iStackedPerlsCount == 0)
                                    {
                                        int num = pe.miLastStackCount;
                                        // Worked score: with getPointsPerPerl giving p, one bounce
                                        // doubles it, combo 3 triples it, and 4 removed pearls
                                        // give p * 2 * 3 * 4.
                                        int points = pe.getPointsPerPerl(num, false) * (Game.level.player.bounces > 0 ? Game.level.player.bounces + 1 : 1);
                                        int bonus = pe.miComboCount >= 2 ? pe.miComboCount : 1;
                                        Game.level.player.addScore(points * bonus * pe.miLastStackCount);
                                        App.hud.showComboPopup(tx + col, rowY + y, pe.miLastStackCount, points * bonus);
                                        pe.resetBonusShotCountdown();
                                    }
                                }
                                if(pe.iStackedPerlsCount == 0)
                                {
                                    // Combos of 2, 3 and 4 each get their own slider popup once
                                    // the last stacked pearl is gone.
                                    if(pe.miComboCount == 2)
                                        App.hud.showPopup(tx + col, rowY + y, SpriteAssets.sliderSmall);
                                    if(pe.miComboCount == 3)
                                        App.hud.showPopup(tx + col, rowY + y, SpriteAssets.sliderPurple);
                                    if(pe.miComboCount == 4)
                                        App.hud.showPopup(tx + col, rowY + y, SpriteAssets.sliderBlue);
                                }
                            }
                            // The crab sits on the track's end cell, faces the row's direction and
                            // animates from the same timer.
                            if(iTrack == pe.miZumaPerlsEnd)
                            {
                                SpriteAssets.crab.setPosition(tx + col + pe.mHalfCellW - (dir == 1 ? SpriteAssets.crab.getWidth() : 0), rowY + y);
                                SpriteAssets.crab.setFrame(pe.miZumaPerlTimer % 6 / 3);
                                SpriteAssets.crab.setTransform(dir == 1 ? 2 : 0);
                                SpriteAssets.crab.paint(target);
                            }
                        }
                        tx += pe.mCellW * dir;
                    }

                    SpriteAssets.pearlBufferReady = false;
                }
                g.drawImage(SpriteAssets.splash, GameConfig.screenWidth / 2, GameConfig.screenHeight, 33);
                g.drawImage(SpriteAssets.pearlBuffer, pe.mBoardXOffset - pe.mHalfCellW, pe.mBoardYOffset2, 20);
                // While in the danger state, a white line at the bottom row flashes on every
                // fourth frame.
                if(pe.mbDangerZone && !pe.mbOverflow)
                {
                    target.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    int lm = pe.mCellW + 2;
                    if(GameConfig.screenHeight <= 130)
                        lm = pe.mCellW - 1;
                    else
                    if(GameConfig.screenHeight <= 160)
                        lm = pe.mCellW;
                    int ty = pe.mBoardYOffset + lm * (pe.mRows - 1);
                    if(Game.frames % 4L == 0L)
                    {
                        target.setColor(16777215);
                        target.fillRect(0, ty, GameConfig.screenWidth, 1);
                    }
                }
            }
            if(pe.miBoardType == 1)
            {
                pe.paint(g);
                int phase;
                // Bird drop: while miDropDelay minus miDropTimer is below 46, a random occupied
                // cell from row 2 down is picked once. The bird swoops to it and back, and at
                // phase 23 the cell becomes 308.
                if(pe.mbAutoDrop && (phase = pe.miDropDelay - pe.miDropTimer) < 46)
                {
                    if(pe.miDropRow == -1)
                    {
                        pe.miColsShifted = -1;
                        int s = 0;
                        for(int row = 2; row < pe.mRows; row++)
                        {
                            for(int col = 0; col < pe.mCols; col++)
                                if(pe.aiMatrix[row][col] != -1979)
                                    s++;

                        }

                        // r counts down through the occupied cells. Because the test is --r <= 0,
                        // an r of 0 or 1 both select the first occupied cell.
                        int r = MathUtil.random(s);
                        search:
                        for(int row = 2; row < pe.mRows; row++)
                        {
                            for(int col = 0; col < pe.mCols; col++)
                                if(pe.aiMatrix[row][col] != -1979 && --r <= 0)
                                {
                                    pe.miDropRow = row;
                                    pe.miColsShifted = col;
                                    break search;
                                }

                        }

                    }
                    if(pe.miColsShifted >= 0 && pe.miDropRow > 0)
                    {
                        int birdH = SpriteAssets.bird.getHeight();
                        int w2 = SpriteAssets.bird.getWidth() / 2;
                        // The bird is lowest when the phase is exactly 23, where Math.abs(phase -
                        // 23) is 0, and rises back out on either side of it.
                        int y = -(GameConfig.fixedScale(Math.abs(phase - 23), 23, birdH) + (SpriteAssets.bird.getHeight() - (pe.mBoardYOffset2 + pe.miDropRow * pe.mCellH + pe.mHalfCellH)));
                        g.drawImage(SpriteAssets.bird, pe.mBoardXOffset + pe.miColsShifted * pe.mCellW - w2, y, 20);
                        if(phase == 23)
                        {
                            MathUtil.random(100);
                            pe.aiMatrix[pe.miDropRow][pe.miColsShifted] = 308;
                            SpriteAssets.pearlBufferReady = true;
                        }
                    }
                }
            }
            if(pe.miBoardType == 4)
            {
                int w = SpriteAssets.plant.getWidth();
                int h2 = SpriteAssets.plant.getHeight() / 2;
                int clipTop = SpriteAssets.surfaceStep + 1;
                clipTop += 2;
                g.setClip(0, clipTop, GameConfig.screenWidth, GameConfig.screenHeight - clipTop);
                pe.drawBackground(g, 0);
                pe.paint(g);
                // Plants are tiled from just right of the screen leftwards, shifted by the column
                // offset modulo the plant width so they scroll with the board.
                for(int ww = GameConfig.screenWidth + w + (pe.miColsShifted * pe.mCellW + pe.getRowOffsetX(0)) % w; ww >= -w; ww -= w)
                    g.drawImage(SpriteAssets.plant, ww, pe.mBoardYOffset2 - h2, 20);

                // Only miBirdShown pixels of the bird hang below the top edge.
                g.drawImage(SpriteAssets.bird, pe.mBoardXOffset + pe.miColsShifted * pe.mCellW + pe.getRowOffsetX(0) - pe.miBirdHalfWidth, -pe.miBirdHeight + pe.miBirdShown, 20);
            }
            if(pe.miBoardType == 5)
            {
                pe.paint(g);
                int y = pe.mBoardYOffset2;
                int clipTop = SpriteAssets.surfaceStep + 1;
                clipTop += 2;
                g.setClip(0, clipTop, GameConfig.screenWidth, GameConfig.screenHeight);
                // As many anchor tiles as fit across are centred with margin mx: frame 0 at the
                // left end, 1 in the middle and 3 at the right end. A frame-2 post in the centre
                // is topped by frame-4 chain tiles up to the top edge.
                int xx = GameConfig.screenWidth / SpriteAssets.anchorWidth;
                int mx = (GameConfig.screenWidth - xx * SpriteAssets.anchorWidth) / 2;
                int r = y - SpriteAssets.anchorHeight;
                Sprite anchorSprite = SpriteAssets.anchor;
                anchorSprite.setFrame(0);
                anchorSprite.setPosition(mx, r);
                anchorSprite.paint(g);
                anchorSprite.setFrame(1);
                mx += SpriteAssets.anchorWidth;
                for(int y2 = 1; y2 < xx - 1; y2++)
                {
                    anchorSprite.setPosition(mx, r);
                    anchorSprite.paint(g);
                    mx += SpriteAssets.anchorWidth;
                }

                anchorSprite.setFrame(3);
                anchorSprite.setPosition(mx, r);
                anchorSprite.paint(g);
                int wx = (GameConfig.screenWidth - SpriteAssets.anchorWidth) / 2;
                anchorSprite.setFrame(2);
                anchorSprite.setPosition(wx, r);
                anchorSprite.paint(g);
                anchorSprite.setFrame(4);
                for(int yy = r - SpriteAssets.anchorHeight; yy > -SpriteAssets.anchorHeight; yy -= SpriteAssets.anchorHeight)
                {
                    anchorSprite.setPosition(wx, yy);
                    anchorSprite.paint(g);
                }

                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            }
            if(pe.miBoardType == 6)
            {
                int clipTop = SpriteAssets.surfaceStep + 1;
                clipTop += 2;
                g.setClip(0, clipTop, GameConfig.screenWidth, GameConfig.screenHeight - clipTop);
                pe.drawBackground(g, 0);
                Sprite pearlsSprite = SpriteAssets.pearls;
                for(int i = pe.mCols - 1; i >= 0; i--)
                    if(pe.aiMatrix[0][i] != -1979)
                    {
                        // Free pearls keep their frame in matrix row 0, x in row 1 and y times 4
                        // in row 2.
                        pearlsSprite.setPosition(pe.aiMatrix[1][i], pe.aiMatrix[2][i] >> 2);
                        pearlsSprite.setFrame(pe.aiMatrix[0][i]);
                        pearlsSprite.paint(g);
                    }

            }
            int wallTop = SpriteAssets.surfaceStep + 1;
            wallTop += 2;
            g.setClip(0, wallTop, GameConfig.screenWidth, GameConfig.screenHeight - wallTop);
            Sprite walls = SpriteAssets.border;
            int iWidth = walls.getWidth();
            int iHeight = walls.getHeight();
            // The left wall never starts right of x 0, and the right wall always reaches the right
            // screen edge.
            int leftX = board.mLeftBorder - iWidth;
            if(leftX > 0)
                leftX = 0;
            int rightX = board.mRightBorder;
            if(rightX + iWidth < GameConfig.screenWidth)
                rightX = GameConfig.screenWidth - iWidth;
            int wallY = 0;
            do
            {
                walls.setFrame(0);
                walls.setPosition(leftX, wallY);
                walls.paint(g);
                walls.setFrame(1);
                walls.setPosition(rightX, wallY);
                walls.paint(g);
            } while((wallY += iHeight) < GameConfig.screenHeight);
            Player pl = player;
            int dlt = SpriteAssets.pointerWidth / 2;
            Sprite pointerSprite = SpriteAssets.pointer;
            int frm;
            // The pointer colour follows the loaded pearl. Frame 7 is used when the base type is
            // outside 0 to 6.
            if((frm = PerlBoard.getBaseType(pl.figure)) < 0 || frm > 6)
                frm = 7;
            pointerSprite.setFrame(frm);
            int yy2 = pl.baseY;
            // Dots are spaced 4 px apart along the aim. Each dot is mirrored twice across minX and
            // maxX, and one still left of minX is hidden at y -100. A dot at minX - 6 becomes minX
            // + 6. The loop stops once a dot reaches the top.
            for(int iArm = 0; iArm < pl.arms && yy2 > 0; iArm++)
            {
                int xx = pl.baseX - (MathUtil.cosine(pl.angle) * (iArm + 1 << 2) >> 8);
                yy2 = pl.baseY - (MathUtil.sine(pl.angle) * (iArm + 1 << 2) >> 8);
                if(xx < pl.minX)
                    xx = pl.minX - (xx - pl.minX);
                if(xx > pl.maxX)
                    xx = pl.maxX - (xx - pl.maxX);
                if(xx < pl.minX)
                    xx = pl.minX - (xx - pl.minX);
                if(xx > pl.maxX)
                    xx = pl.maxX - (xx - pl.maxX);
                if(xx < pl.minX)
                    yy2 = -100;
                pointerSprite.setPosition(xx - dlt, yy2 - dlt);
                pointerSprite.paint(g);
            }

            Sprite playerSprite = SpriteAssets.sasFish;
            // The throw animation shows frame / 3 and the idle animation shows frame / 5.
            if(pl.mode == 1)
                playerSprite.setFrame(pl.frame / 3);
            else
                playerSprite.setFrame(pl.frame / 5);
            playerSprite.setPosition(pl.anchorX - playerSprite.getWidth() / 2, pl.anchorY);
            playerSprite.paint(g);
            int cw = SpriteAssets.pearlWidth / 2;
            int y2 = pl.baseY - cw;
            // During the throw, the held pearl dips by 1 or 4 px on some frames so it follows the
            // arm.
            if(pl.mode == 1)
                switch(pl.frame / 2)
                {
                case 2:
                case 4:
                    y2++;
                    break;

                case 3:
                    y2 += 4;
                    break;
                }
            int ccy = y2;
            // A throw runs the frame counter from 0 to 9 and idle runs from 0 to 5. At the end of
            // a throw the pearl leaves the base with velocity -cos / 3 and -sin / 3 in the same
            // 4-fraction-bit units as fixedX, and flying becomes 2.
            if(pl.frame < (pl.mode == 1 ? 9 : 5))
            {
                pl.frame++;
            } else
            {
                if(pl.mode == 1)
                {
                    pl.mode = 0;
                    pl.y = pl.baseY;
                    pl.fixedY = pl.y << 4;
                    pl.flying = 2;
                    pl.launchAngle = pl.angle;
                    pl.velX = -MathUtil.cosine(pl.launchAngle) / 3;
                    pl.velY = -MathUtil.sine(pl.launchAngle) / 3;
                }
                pl.frame = 0;
            }
            if(pl.figure != -1979)
            {
                int half = SpriteAssets.pearlWidth / 2;
                int cy = pl.y - half;
                if(pl.mode == 1)
                    cy = ccy;
                int frame = PerlBoard.getBaseType(pl.figure);
                // Pearl codes in the 600s, 700s and 800s get a sparkle, a fish overlay or a
                // frame-12 overlay drawn on top of the base colour.
                boolean bStar = pl.figure >= 600 && pl.figure < 700;
                boolean bFish = pl.figure >= 700 && pl.figure < 800;
                boolean bGrandeur = pl.figure >= 800 && pl.figure < 900;
                Sprite perl = SpriteAssets.pearls;
                perl.setFrame(frame);
                perl.setPosition(pl.x - half, cy);
                perl.paint(g);
                if(bStar)
                {
                    Sprite sparkle = SpriteAssets.bubble;
                    sparkle.setPosition(pl.x - half, cy);
                    sparkle.setFrame(Math.abs((int)(Game.frames % 12L) / 4));
                    sparkle.paint(g);
                }
                if(bFish)
                {
                    perl.setFrame(14);
                    perl.paint(g);
                }
                if(bGrandeur)
                {
                    perl.setFrame(12);
                    perl.paint(g);
                }
            }
            for(int iFigure = 24; iFigure >= 0; iFigure--)
            {
                if(figureTypes[iFigure] == -1979)
                    continue;
                switch(figureTypes[iFigure])
                {
                case 4:
                {
                    byte frame = GameConfig.figureFrames[iFigure];
                    int x = GameConfig.screenWidth - SpriteAssets.starfishWidth;
                    int y = GameConfig.screenHeight - SpriteAssets.starfishHeight;
                    Sprite starfishSprite = SpriteAssets.starfish;
                    starfishSprite.setPosition(x, y);
                    starfishSprite.setFrame(frame);
                    starfishSprite.paint(g);
                    // Prepared pearls are checked before the starfish shows the next one.
                    board.checkPreparedPerls();
                    Sprite perl = SpriteAssets.pearls;
                    int next = Game.level.board.iPreparedPerl;
                    boolean bStar = next >= 600 && next < 700;
                    boolean bFish = next >= 700 && next < 800;
                    boolean bGrandeur = next >= 800 && next < 900;
                    perl.setFrame(PerlBoard.getBaseType(Game.level.board.iPreparedPerl));
                    if(figureStates[iFigure] != 0 && figureStates[iFigure] != 3)
                    {
                        if(figureStates[iFigure] == 4)
                        {
                            // State 4 carries the next pearl along an ellipse around 86,119, 23 px
                            // wide and 12 px high in radius, moving 20 per frame.
                            perl.setPosition(86 + (MathUtil.cosine(GameConfig.figureAngle[iFigure]) * 23 >> 8), 119 + (MathUtil.sine(GameConfig.figureAngle[iFigure]) * 12 >> 8));
                            perl.paint(g);
                            if(GameConfig.figureAngle[iFigure] < 180)
                            {
                                GameConfig.figureAngle[iFigure] += 20;
                                break;
                            }
                            // Once the angle reaches 180 or more, the starfish goes idle. The
                            // shooter is reset to the base holding the prepared pearl, and the
                            // following pearl is prepared.
                            GameConfig.figureFrames[iFigure] = 0;
                            figureStates[iFigure] = 0;
                            Player shooter = Game.level.player;
                            int loaded = Game.level.board.iPreparedPerl;
                            shooter.x = shooter.baseX;
                            shooter.fixedX = shooter.x << 4;
                            shooter.y = shooter.baseY;
                            shooter.fixedY = shooter.y << 4;
                            shooter.velX = 0;
                            shooter.velY = 0;
                            shooter.flying = 0;
                            shooter.figure = loaded;
                            Game.level.board.prepareNextPerl();
                        }
                        break;
                    }
                    // The held pearl moves with the starfish's frame, from 21 px right at frame 0
                    // to 4 px right and 18 px down at frame 5.
                    switch(frame)
                    {
                    case 0:
                        x += 21;
                        break;

                    case 1:
                        x += 15;
                        y += 12;
                        break;

                    case 2:
                        x += 12;
                        y += 15;
                        break;

                    case 3:
                        x += 11;
                        y += 16;
                        break;

                    case 4:
                        x += 7;
                        y += 17;
                        break;

                    case 5:
                        x += 4;
                        y += 18;
                        break;
                    }
                    perl.setPosition(x, y);
                    perl.paint(g);
                    if(bStar)
                    {
                        Sprite sparkle = SpriteAssets.bubble;
                        sparkle.setPosition(x, y);
                        sparkle.setFrame(Math.abs((int)(Game.frames % 12L) / 4));
                        sparkle.paint(g);
                    }
                    if(bFish)
                    {
                        perl.setFrame(14);
                        perl.paint(g);
                    }
                    if(bGrandeur)
                    {
                        perl.setFrame(12);
                        perl.paint(g);
                    }
                    // State 3 runs the starfish frames up to 5 and then hands over to state 4.
                    if(figureStates[iFigure] == 3)
                    {
                        if(GameConfig.figureFrames[iFigure] < 5)
                        {
                            GameConfig.figureFrames[iFigure]++;
                            break;
                        }
                        figureStates[iFigure] = 4;
                    }
                    break;
                }

                case 5:
                {
                    int x = GameConfig.fixedScale(GameConfig.figureX[iFigure], 100, GameConfig.screenWidth);
                    // The shrimp's current column is found from its x. When it reaches the target
                    // column while still carrying a pearl, it tries to drop that pearl into the
                    // row below its target row.
                    int column = (x - (Game.level.board.mLeftBorder - halfCell)) / cellWidth;
                    if(column == GameConfig.figureRows[iFigure] && GameConfig.figurePerl[iFigure] != -1979)
                    {
                        g.setColor(16711680);
                        PerlBoard perls = Game.level.board;
                        int row = GameConfig.figureCols[iFigure] + 1;
                        boolean attached;
                        // Below the last row the board overflows. Otherwise the drop attaches if
                        // the cell above is filled, or, for even rows, the cell up-left, or, for
                        // odd rows, the cell up-right.
                        if(row > perls.mRows - 1)
                        {
                            perls.mbOverflow = true;
                            attached = true;
                        } else
                        if(row > 0)
                        {
                            if(perls.aiMatrix[row - 1][column] != -1979)
                                attached = true;
                            else
                            if(row % 2 == 0)
                                attached = column > 0 && perls.aiMatrix[row - 1][column - 1] != -1979;
                            else
                                attached = column < perls.mCols - 2 && perls.aiMatrix[row - 1][column + 1] != -1979;
                        } else
                        {
                            attached = false;
                        }
                        if(attached)
                        {
                            int perl = GameConfig.figurePerl[iFigure];
                            if(row > perls.mRows - 1)
                                perls.mbOverflow = true;
                            else
                            if(perls.aiMatrix[row][column] == -1979)
                            {
                                // Pearl 9 is stored as 209 once it is placed on the board.
                                if(perl == 9)
                                    perl += 200;
                                perls.aiMatrix[row][column] = perl;
                                SpriteAssets.pearlBufferReady = true;
                                perls.miTotalPerls++;
                                perls.updatePerlsInGameArray();
                            }
                            GameConfig.figurePerl[iFigure] = -1979;
                        }
                    }
                    Sprite shrimpSprite = SpriteAssets.shrimp;
                    shrimpSprite.setFrame(Math.abs(GameConfig.figureFrames[iFigure] / 2));
                    shrimpSprite.setPosition(x - SpriteAssets.shrimpWidth + (cellWidth / 4) * 3, GameConfig.figureY[iFigure]);
                    shrimpSprite.paint(g);
                    if(GameConfig.figurePerl[iFigure] != -1979)
                    {
                        Sprite perl = SpriteAssets.pearls;
                        perl.setFrame(GameConfig.figurePerl[iFigure]);
                        perl.setPosition(x - halfCell, GameConfig.figureY[iFigure]);
                        perl.paint(g);
                    }
                    // The frame counter runs from -7 to 7, and Math.abs(frame / 2) gives 0 to 3,
                    // so the animation plays forward and then back.
                    if(GameConfig.figureFrames[iFigure] < 7)
                    {
                        GameConfig.figureFrames[iFigure]++;
                        break;
                    }
                    GameConfig.figureFrames[iFigure] = -7;
                    break;
                }

                case 6:
                case 7:
                case 13:
                case 16:
                case 17:
                {
                    // Types 6 and 16 enter from the right and are drawn mirrored from the screen
                    // width. The other types move left to right.
                    boolean bDir = figureTypes[iFigure] == 6 || figureTypes[iFigure] == 16;
                    int x = GameConfig.fixedScale(GameConfig.figureX[iFigure], 100, GameConfig.screenWidth);
                    int y = GameConfig.figureY[iFigure];
                    if(bDir)
                        x = GameConfig.screenWidth - x;
                    int left = Game.level.board.mLeftBorder - halfCell;
                    // The column under the fish is stored for updateFigures to feed pearls into.
                    GameConfig.figureRows[iFigure] = (byte)((x - left) / cellWidth);
                    Sprite sp;
                    if(figureTypes[iFigure] == 13)
                    {
                        sp = SpriteAssets.headFish;
                        sp.setFrame(0);
                        y += Math.abs(GameConfig.figureFrames[iFigure] / 3);
                    } else
                    {
                        sp = bDir ? SpriteAssets.fishBlue : SpriteAssets.fishRed;
                        sp.setFrame(Math.abs(GameConfig.figureFrames[iFigure] / 3));
                    }
                    int drawX = x - (bDir ? SpriteAssets.fishBlueWidth : 0);
                    // The drawn left edge is stored for hitFigure.
                    GameConfig.figureTurn[iFigure] = drawX;
                    sp.setPosition(drawX, y);
                    sp.paint(g);
                    // Frames run from -5 to 5, and Math.abs(frame / 3) gives 0 or 1.
                    if(GameConfig.figureFrames[iFigure] < 5)
                    {
                        GameConfig.figureFrames[iFigure]++;
                        break;
                    }
                    GameConfig.figureFrames[iFigure] = -5;
                    break;
                }

                case 23:
                {
                    Sprite headSprite = SpriteAssets.headFish;
                    // Heads circle around the screen centre, horizontally within half the screen
                    // width less the head's width.
                    headSprite.setPosition(GameConfig.screenWidth / 2 + ((MathUtil.cosine(GameConfig.figureAngle[iFigure]) * ((GameConfig.screenWidth - SpriteAssets.headWidth) / 2)) >> 8) - SpriteAssets.headWidth / 2, (MathUtil.sine(GameConfig.figureAngle[iFigure]) * (GameConfig.screenWidth / 2)) >> 8);
                    headSprite.paint(g);
                    break;
                }
                }
            }

            App.hud.drawTop(g);
            App.hud.drawBottom(g);
            // the status bar is only repainted every fifth frame while playing
            if(!firstFrame && Game.frames % 5L != 0L && (Game.screen == 18 || Game.screen == 20))
                return;
            firstFrame = false;
            // needsRedraw repaints the status-bar background, the separator line and the border
            // before any boxes.
            if(needsRedraw)
            {
                g.setColor(bgColor);
                g.fillRect(0, 0, GameConfig.screenWidth, SpriteAssets.surfaceStep);
                g.setColor(bgColor2);
                g.fillRect(0, SpriteAssets.surfaceDouble, GameConfig.screenWidth, SpriteAssets.surfaceThird);
                g.setColor(lineColor);
                g.fillRect(0, 3, GameConfig.screenWidth, 1);
                g.setColor(borderColor);
                g.drawRect(0, 0, GameConfig.screenWidth, SpriteAssets.surfaceStep);
            }
            int statusX = 0;
            if(scoreDirty || needsRedraw)
            {
                // The score is padded with the O glyph to six characters, so 1234 becomes OO1234.
                // The glyph table includes O for this purpose.
                Game.text.setLength(0);
                Game.text.append(player.score);
                while(Game.text.length() < 6)
                    Game.text.insert(0, 'O');
                TextResources.glyphChars = "0123456789:O";
                statusX = 2 + drawScoreBox(g, 2, false);
                scoreDirty = false;
            }
            // The time box is refreshed every tenth frame or on a full redraw. It gets a countdown
            // bar only when countdownMax is above zero.
            if(needsRedraw || Game.frames % 10L == 0L)
            {
                formatTime(timeLeft);
                if(countdownMax > 0)
                {
                    int boxX = statusX + 2;
                    int ww = (Game.text.length() + 2) * SpriteAssets.surfaceTileWidth - 2;
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    g.setColor(16776173);
                    g.fillRect(boxX, 1, ww, SpriteAssets.surfaceHeight + 1);
                    if(freezeTimer > 0)
                    {
                        g.setColor(65280);
                        g.fillRect(boxX, 1, ww, SpriteAssets.surfaceHeight + 1);
                    } else
                    if(board.miBoardType == 1)
                    {
                        // The bar colour index is the countdown's share of 2, clamped to 0 to 2.
                        // The bar width is the countdown's share of the box width.
                        if(countdownMax > 3000)
                        {
                            int ic;
                            if((ic = GameConfig.fixedScale(countdown, countdownMax, 2)) < 0)
                                ic = 0;
                            if(ic > 2)
                                ic = 2;
                            g.setColor(scoreColors[ic]);
                        }
                        g.fillRect(boxX, 1, GameConfig.fixedScale(countdown, countdownMax, ww), SpriteAssets.surfaceHeight + 1);
                    }
                    g.setColor(borderColor);
                    g.drawRect(boxX, 1, 1, SpriteAssets.surfaceHeight + 1);
                    g.drawRect((boxX + ww) - 1, 1, 1, SpriteAssets.surfaceHeight + 1);
                    TextResources.drawImageText(g, SpriteAssets.surfaceImage, Game.text.toString(), boxX + SpriteAssets.surfaceTileWidth, 2);
                    statusX += 2 + ww;
                } else
                {
                    statusX += 2 + drawScoreBox(g, statusX + 2, false);
                }
            }
            // Arcade adds two boxes, the spawn timer padded to five characters and the level
            // number plus one padded to two.
            if(arcadeMode && (timeDirty || needsRedraw))
            {
                Game.text.setLength(0);
                Game.text.append(spawnTimer);
                while(Game.text.length() < 5)
                    Game.text.insert(0, 'O');
                TextResources.glyphChars = "0123456789:O";
                int next = statusX + (2 + drawScoreBox(g, statusX + 2, false));
                Game.text.setLength(0);
                Game.text.append(levelNum + 1);
                while(Game.text.length() < 2)
                    Game.text.insert(0, 'O');
                TextResources.glyphChars = "0123456789:O";
                drawScoreBox(g, next + 2, false);
                timeDirty = false;
            }
            // The combo count is drawn as two digits in a box aligned to the right edge.
            Game.text.setLength(0);
            Game.text.append(board.miComboCount);
            if(Game.text.length() < 2)
                Game.text.insert(0, '0');
            drawScoreBox(g, GameConfig.screenWidth - 2, true);
            // Except on track boards, a 3 px bar under the status line shows the combo timer as a
            // share of getComboTime across the full width.
            if(board.miBoardType != 3)
            {
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                int w = GameConfig.screenWidth;
                int y = SpriteAssets.surfaceStep;
                g.setColor(26973);
                g.fillRect(0, y, w, 3);
                int w2 = GameConfig.fixedScale(board.miComboTimer, board.getComboTime(), w);
                g.setColor(7208935);
                g.fillRect(0, y, w2, 3);
                g.setColor(borderColor);
                g.drawRect(0, y, w, 2);
            }
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            int w = GameConfig.screenWidth;
            int y = SpriteAssets.surfaceStep;
            g.setColor(16277299);
            g.fillRect(0, y, w, 3);
            break;
        }

        default:
            break;
        }
    }

}
