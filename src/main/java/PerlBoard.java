import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// Stores the board/grid state and all methods that operate on it.
final class PerlBoard
{
	// Grid geometry
	int mCellW = 0, mHalfCellW = 0;
	int mCellH = 0, mHalfCellH = 0;
	int mBoardYOffset = 0;
	int mBoardYOffset2 = 0;
	int mBoardXOffset = 0;
	int mLeftBorder = 0, mRightBorder = 0;
	private int mBonusX, mBonusY;

	// Grid cell matrix [row][col]
	int[][] aiMatrix = null;
	int mCols = 0;
	int mRows = 0;

	// Stacked perls (group being popped) and helper lists
	int[] iaStackedPerls = null;
	int[] iaStackedPerlsTmp = null;
	int[] iaPerlsToDie = null;
	int[] iaPerlsToDieTmp = null;
	int[] iaPerlsInQue = null;
	int[] iaPerlsInGame = null;
	int miPerlsToKill;
	int iStackedPerlsCount;
	int miZumaPerlsCount;

	// Per-column bounce animation
	int[] iaPerlsPulse = null;

	// Offset of the dying perls animation
	int miDangerPulse = 0;
	boolean mbAutoDrop;
	boolean mbBlocksSupport;
	boolean mbDangerZone;
	boolean mbBonusLevel;
	boolean mbZumaPerlsKilled;
	boolean mbPerlReady;

	// Bonus / special
	int iPreparedPerl;
	int miShotsToBonus;
	int miPerlsToBonus;
	int miLastRisedCol;
	int miSpecialPerl;

	// Level / mode
	int iLevel;
	int miBoardType;
	boolean mbRisePerls;
	int miRisePerlsRate;
	int miLastDamageRow;
	int miLastDamageCol;

	// Zuma shot
	int miZumaPerlTimer = 65;
	int miZumaPerlsEnd;
	int[] iaZumaPerls = null;
	private int miZumaPerlHole;
	int miZumaPerlsFired;
	int miLastStackCount;
	int miTotalPerls;
	int miColoredPerls;
	private int miBlockCount;

	// Combo and timers
	int miComboTimer;
	int miComboCount;
	int miSpawnTimer;
	int miDropDelay;
	int miDropTimer;
	private int miShiftDir = 1;
	int miDropRow;
	int miColsShifted;
	int miBirdShown;
	int miBirdHeight;
	int miBirdWidth;
	int miBirdHalfWidth;

	// Player movement tracking
	private int miPlayerPerlsRow;
	private int miPlayerPerlsCol;
	private int miPlayerPerlsRowPrev;
	private int miPlayerPerlsColPrev;

	// Overflow state
	boolean mbOverflow;
	boolean mbDyingPointsGiven;

	// -----------------------------------------------------------------------
	// Core grid initialisation / reset
	// -----------------------------------------------------------------------

	// Reset all arrays and state for a fresh game
	final void reset()
	{
		// Recompute grid pixel offsets if the perl sprite is loaded
		if (SpriteAssets.pearls != null)
		{
			mCellW = SpriteAssets.pearlWidth;
			mHalfCellW = mCellW / 2;
			mCellH = SpriteAssets.pearls.getHeight();
			mHalfCellH = mCellH / 2;
			// The vertical offset adds half a cell width, not half a height.
			mBoardYOffset = SpriteAssets.surfaceImage.getHeight() + 6 + mHalfCellW;
			mBoardYOffset2 = mBoardYOffset;
			// Worked: a screen 176 px wide with 8 columns of 20 px gives (176 - 160) / 2 + 5 = 13,
			// so the left border is 3 and the right border is 173. mCols must be set before
			// reset().
			mBoardXOffset = (ScreenSize.screenWidth - mCols * mCellW) / 2 + mHalfCellW / 2;
			mLeftBorder = mBoardXOffset - mHalfCellW;
			mRightBorder = mBoardXOffset + mCols * mCellW;
		}

		// Reset per-column bounce offsets
		for (int i = iaPerlsPulse.length - 1; i >= 0; i--)
			iaPerlsPulse[i] = 0;

		// Zero out all helper arrays
		IntList.clear(iaStackedPerls);
		IntList.clear(iaStackedPerlsTmp);
		IntList.clear(iaPerlsToDie);
		IntList.clear(iaPerlsToDieTmp);
		IntList.clear(iaZumaPerls);

		// Fill the logical grid with empty marker (-1979 = "this cell is empty")
		for (int row = 0; row < mRows; row++)
		{
			for (int col = 0; col < mCols; col++)
			{
				aiMatrix[row][col] = -1979;
			}
		}

		mbZumaPerlsKilled = false;
		mbDyingPointsGiven = false;
		miLastRisedCol = -1;
		miLastStackCount = 0;
		miZumaPerlHole = -1;
	}

	// Return a randomised countdown before the next bonus perl drops
	private int nextBonusCountdown()
	{
		return mCols * (1 + MathUtil.random(2)) + MathUtil.random(mCols);
	}

	// Return a bonus perl type based on current level number
	private int getLevelBonus(int base)
	{
		int t;
		Log.log("getLevelBonus() - in");

		if (!mbBonusLevel)
		{
			switch (iLevel)
			{
			case 5:
			case 6:
			case 7:
				// Worked: base colour 3 becomes 703 or 803, or 603 when the value falls through.
				if ((t = MathUtil.random(100) % 3) == 0)
				{
					Log.log("getLevelBonus() - out1");
					return base + 700;
				}
				else if (t == 1)
				{
					Log.log("getLevelBonus() - out1");
					return base + 800;
				}
				break;
			case 8:
			case 9:
				if (MathUtil.random(100) % 2 == 0)
				{
					Log.log("getLevelBonus() - out1");
					return base + 700;
				}
				break;
			case 10:
			case 11:
			case 12:
			case 14:
				if (MathUtil.random(100) % 2 == 0)
					return base + 800;
				else
					return ((MathUtil.random(100) % 2 == 0) ? 600 : 800) + base;

			case 38:
			case 39:
				return ((MathUtil.random(100) % 2 == 0) ? 600 : 800) + base;

			case 44:
			case 45:
				return ((MathUtil.random(100) % 2 == 0) ? 600 : 800) + base;
			}
		}
		else
		{
			// Bonus round: separate draws for each special type
			if (MathUtil.random(100) % 3 == 0)
				return base + 700;
			if (MathUtil.random(100) % 5 == 0)
				return base + 800;
		}

		Log.log("getLevelBonus() - out2");
		// Levels with no case here, and outcomes that fall through, get the 600 type.
		return base + 600;
	}

	// -----------------------------------------------------------------------
	// Level setup
	// -----------------------------------------------------------------------

	// Load a level from a binary .l file
	final void loadLevel(int level_num)
	{
		int i;
		DataInputStream in;
		InputStream is;
		String s;

		Log.log("loadLevel() - in");
		try
		{
			// Build resource path, e.g. "/5.l"
			s = "/" + level_num + ".l";
			is = getClass().getResourceAsStream(s);
			in = new DataInputStream(is);

			// Read one byte per cell
			for (int row = 0; row < mRows; row++)
			{
				for (int col = 0; col < mCols; col++)
				{
					// readByte() is signed. -1 stays the empty marker, and bytes below -1 are
					// shifted up by 255.
					if ((i = in.readByte()) < -1)
						i += 255;

					if (i == -1)
					{
						aiMatrix[row][col] = -1979;
					}
					else
					{
						// Every non-empty cell counts toward miTotalPerls, walls and blocks
						// included. Worked: byte 8 becomes 308 (three hits), byte 9 becomes 209
						// (two hits), and byte 23 becomes 203.
						miTotalPerls++;

						// Blocks get their hit count in the hundreds; other cells are stored as tens:units
						if (i == 8)
							aiMatrix[row][col] = i + 300;
						else if (i == 9)
							aiMatrix[row][col] = i + 200;
						else if (i == 10)
							aiMatrix[row][col] = i;
						else
							aiMatrix[row][col] = i % 10 + (i / 10) * 100;
					}
				}
			}
			in.close();
			is.close();
			System.gc();
		}
		catch (Exception e)
		{
		}

		// This also runs when opening or reading the resource threw. Cells not yet read keep their
		// previous value.
		updatePerlsInGameArray();
		IntList.clear(iaPerlsInQue);
		IntList.addAll(iaPerlsInQue, iaPerlsInGame);

		Log.log("loadLevel() - out");
	}

	// Generate random perls in the top rows
	// iRows      = how many rows to fill
	// iMaxTypes  = number of different colours
	// doBonus    = how many bonus perls to embed
	final void createRandomPerls(int iRows, int iMaxTypes, int doBonus)
	{
		Log.log("createRandomPerls() - in");
		int perlsToBonus = nextBonusCountdown();

		for (int row = 0; row < iRows; row++)
		{
			for (int col = 0; col < mCols; col++)
			{
				miTotalPerls++;
				// A 7 here becomes 507. perlSpecialCheck() later gives it a colour in play.
				aiMatrix[row][col] = MathUtil.random(iMaxTypes);
				// Type 7 becomes a colour-changing perl
				if (aiMatrix[row][col] == 7)
					aiMatrix[row][col] = 500 + 7;

				// Periodically embed a bonus perl
				if (doBonus > 0)
				{
					// The first bonus perl appears only after a full countdown of cells.
					if (perlsToBonus > 0)
						perlsToBonus--;
					else
					{
						doBonus--;
						perlsToBonus = nextBonusCountdown();
						aiMatrix[row][col] = getLevelBonus(aiMatrix[row][col]);
					}
				}
			}
		}

		// Schedule subsequent bonus drops
		if (doBonus > 0)
			miPerlsToBonus = nextBonusCountdown();

		SpriteAssets.pearlBufferReady = true;

		updatePerlsInGameArray();
		IntList.print(iaPerlsInGame);
		IntList.clear(iaPerlsInQue);
		IntList.addAll(iaPerlsInQue, iaPerlsInGame);
		IntList.print(iaPerlsInQue);

		Log.log("createRandomPerls() - out");
	}

	// Restart the auto-drop timer with a random delay
	final void resetDropTimer()
	{
		miDropTimer = 0;
		// The delay is a multiple of 65 ticks.
		miDropDelay = (MathUtil.random(4) + 2) * 65;
		miDropRow = -1;
	}

	// Push a new perl into the top of a column, moving the column's perls down one row
	final void pushPerlIntoColumn(int iCol)
	{
		if (iCol < 0)
			return;

		// Out-of-range columns are ignored, as is a second push into the column that was pushed
		// last.
		if (iCol > (mCols - 1))
			return;

		// Prevent drop on the same column twice in a row
		if (miLastRisedCol == iCol)
			return;

		// Starts the column's bounce. paint() counts it down and draws the column raised by the
		// remaining amount.
		iaPerlsPulse[iCol] = mHalfCellH;

		int x = iCol;
		int rows = mRows;
		int k = 1;

		// Last row occupied: the board overflows
		if (aiMatrix[rows - 1][x] != -1979)
		{
			// Check the bottom cell before shifting, because the shift below overwrites it.
			mbOverflow = true;
		}

		// Move all perls in this column down by one row
		for (int i = rows - 1; i >= k; i--)
		{
			// Goes from the bottom up, so each cell is copied once and the top cell is left for
			// the new perl.
			aiMatrix[i][x] = aiMatrix[i - 1][x];
			SpriteAssets.pearlBufferReady = true;

			// Also move stacked-perl coordinates to match the new positions
			if (iStackedPerlsCount > 0)
			{
				for (int j = 0; j < iStackedPerlsCount; j++)
				{
					// Modulo 500 keeps the pop delay. Worked with 8 columns: 1037 (row 4, column
					// 5) becomes 1045 (row 5).
					int extra = iaStackedPerls[j] % 500;
					int col = extra % mCols;
					int row = extra / mCols;

					if (col == x && row == i - 1)
					{
						iaStackedPerls[j] -= extra;
						extra = row + 1;
						extra = extra * mCols;
						extra = extra + col;
						iaStackedPerls[j] += extra;
					}
				}
			}
		}

		updateDangerZone();

		// Place new perl at top of column
		aiMatrix[0][iCol] = IntList.get(iaPerlsInQue, MathUtil.random(IntList.count(iaPerlsInQue)));
		int bonus;
		// A value of -1 turns bonus drops off for pushed perls.
		if (miPerlsToBonus != -1)
		{
			// Countdown to next bonus perl
			if (miPerlsToBonus > 0)
			{
				miPerlsToBonus--;
			}
			else
			{
				miPerlsToBonus = nextBonusCountdown();
				bonus = aiMatrix[0][iCol];
				bonus = getLevelBonus(bonus);
				aiMatrix[0][iCol] = bonus;
			}
		}
		SpriteAssets.pearlBufferReady = true;

		IntList.print(iaPerlsInQue);

		miTotalPerls++;
		miLastRisedCol = iCol;

		updateDangerZone();
	}

	// Return the index of the last occupied row, or -1 if grid is empty
	final int findLastRow()
	{
		for (int i = mRows - 1; i >= 0; i--)
		{
			for (int j = 0; j < mCols; j++)
			{
				if (aiMatrix[i][j] != -1979)
					return i;
			}
		}
		return -1;
	}

	// Return the number of occupied cells in the given column
	private int countPerlsInColumn(int iCol)
	{
		Log.log("getPerlsInCol() - in");
		int iCount = 0;
		for (int i = 0; i < mRows; i++)
		{
			if (aiMatrix[i][iCol] != -1979)
				iCount++;
		}
		Log.log("getPerlsInCol() - out " + iCount);
		return iCount;
	}

	// Update mbDangerZone (and mbOverflow) based on the current board type.
	final void updateDangerZone()
	{
		// Zuma shot mode: danger near the end of the chain, overflow at the last slot
		if (miBoardType == 3)
		{
			// Danger starts when the slot one row of slots before the end is filled, and overflow
			// when the last slot is filled.
			mbDangerZone = (iaZumaPerls[(iaZumaPerls.length - 1 - mCols)] != -1979);
			mbOverflow = mbOverflow || (iaZumaPerls[(iaZumaPerls.length - 1)] != -1979);
			return;
		}

		// Descending board
		if (miBoardType == 5)
		{
			int iTmp = findLastRow();
			// This is the free height in pixels between the lowest occupied row and the bottom of
			// the grid. Worked: a bottom at 40 + 10 * 12 = 160 and a lowest row 8 starting at 60
			// leave 160 - 150 = 10 px.
			iTmp = mBoardYOffset + mCellH * mRows - (mBoardYOffset2 + mCellH * (iTmp + 1));
			mbDangerZone = (iTmp < 2 * SpriteAssets.pearlWidth);
			mbOverflow = (mbOverflow || (iTmp <= 0));
			return;
		}

		// Normal mode: danger if second-to-last row has any perl
		for (int i = mCols - 1; i >= 0; i--)
		{
			// Needs at least two rows. Danger means the row above the last one is occupied.
			if (aiMatrix[mRows - 2][i] != -1979)
			{
				mbDangerZone = true;
				return;
			}
		}

		mbDangerZone = false;
	}

	// Rebuild the list of colours in play, count blocks and coloured perls,
	// and award the board-clear bonus when no coloured perl is left.
	final void updatePerlsInGameArray()
	{
		int x;

		Log.log("updatePerlsInGameArray() - in");
		miBlockCount = 0;
		miColoredPerls = 0;
		IntList.clear(iaPerlsInGame);

		// Build unique colour list for normal, column-shift and descending board types
		if (miBoardType == 1 || miBoardType == 4 || miBoardType == 5)
		{
			for (int i = mRows - 1; i >= 0; i--)
			{
				for (int j = 0; j < mCols; j++)
				{
					if ((x = getBaseTypeAt(i, j)) != -1979)
					{
						// Type 7 and the specials are not coloured perls. Only base types 8 and 9
						// count as blocks.
						if (x < 7)
						{
							miColoredPerls++;
							if (!IntList.contains(iaPerlsInGame, x))
								IntList.add(iaPerlsInGame, x);
						}

						// Block cells
						else if (x == 8 || x == 9)
							miBlockCount++;
					}

				}
			}
		}

		// Zuma shot mode: scan the chain array
		if (miBoardType == 3)
		{
			for (int i = iaZumaPerls.length - 1; i >= 0; i--)
			{
				if ((x = iaZumaPerls[i]) != -1979 && x < 7 && !IntList.contains(iaPerlsInGame, x))
					IntList.add(iaPerlsInGame, x);
			}
		}

		// Count remaining coloured perls
		int iCount = 0;

		for (int i = 0; i < mRows; i++)
		{
			for (int col = 0; col < mCols; col++)
			{
				if (aiMatrix[i][col] != -1979)
				{
					int base = getBaseTypeAt(i, col);
					if (base < 7)
						iCount++;
				}
			}
		}

		// The board-clear check runs on every call while no coloured perl is left.
		if (mbBonusLevel)
		{
			// Bonus-level clear
			if ((iCount == 0) && (!mbOverflow))
			{
				App.hud.showPopup(0, 0, SpriteAssets.sliderGreen);
				Game.level.player.addScore(100);
				App.hud.showPopup(mBonusX, mBonusY, 100);
			}
		}
		else if ((iCount == 0) && (Level.levelType(iLevel) == 0)
				&& (!mbOverflow)
				&& (miBoardType != 6))
		{
			Game.level.testAchievement(9);
		}

		// Unlike the colour list, this count runs for every board type.
		miPerlsToKill = iCount;

		Log.log("iaPerlsInGame contains " + IntList.count(iaPerlsInGame));
		Log.log("updatePerlsInGameArray() - out");
	}

	// Set how many shots are fired before the next bonus perl is offered
	final void resetBonusShotCountdown()
	{
		miShotsToBonus = (MathUtil.random(4) + 6);
	}

	// Recolour colour-changing cells (500-599) with colours currently in play
	private void perlSpecialCheck()
	{
		int i;
		if (miBoardType != 3)
		{
			for (int row = 0; row < mRows; row++)
			{
				for (int col = 0; col < mCols; col++)
				{
					// perlSpecialCheck() is only reached when the colour list is not empty.
					if ((i = aiMatrix[row][col]) >= 500 && i < 600)
					{
						// Pick a random colour from those currently in play
						aiMatrix[row][col] = 500 + IntList.get(iaPerlsInGame, MathUtil.random(IntList.count(iaPerlsInGame)));
					}
				}
			}
		}
		SpriteAssets.pearlBufferReady = true;
	}

	// Make sure the prepared perl and the shooter's held perl use colours still in play
	final void checkPreparedPerls()
	{
		if (IntList.count(iaPerlsInGame) == 0)
			return;

		// Ensure iPreparedPerl refers to a colour still in the game
		if (iPreparedPerl > 6)
			return;
		// Only plain colours 0-6 are replaced. A special prepared perl stays.
		if (!IntList.contains(iaPerlsInGame, iPreparedPerl))
			iPreparedPerl = IntList.get(iaPerlsInGame, MathUtil.random(IntList.count(iaPerlsInGame)));

		// Same for the perl the shooter holds, unless it is already flying or special
		if (Game.level.player.figure == -1979)
			return;
		if (Game.level.player.flying != 0)
			return;
		if (Game.level.player.figure > 6)
			return;
		if (!IntList.contains(iaPerlsInGame, Game.level.player.figure))
			Game.level.player.figure = IntList.get(iaPerlsInGame, MathUtil.random(IntList.count(iaPerlsInGame)));
	}

	// Determine the perl type for the next shot: a random colour in play,
	// or from time to time a bonus perl depending on the level.
	final void prepareNextPerl()
	{
		int bonusPerl = 0;

		Log.log("Perls.prepareNextPerl() - in");
		// The colour list and counts must be fresh before the checks below.
		updatePerlsInGameArray();

		// Blocks make up at least half of the board: offer an area-blast perl
		if (miBlockCount > 0
				&& miBlockCount >= (miColoredPerls / 2))
		{
			iPreparedPerl = 14;
			mbPerlReady = true;
			return;
		}

		// No colours left: offer a random colour immediately
		if (IntList.count(iaPerlsInGame) == 0)
		{
			iPreparedPerl = MathUtil.random(7);
			mbPerlReady = true;
			return;
		}

		// The colour list is not empty here, so a random entry can be taken.
		iPreparedPerl = IntList.get(iaPerlsInGame, MathUtil.random(IntList.count(iaPerlsInGame)));
		Log.log("iPreparedPerl = " + iPreparedPerl);

		// Bonus countdown
		if (miShotsToBonus > 0)
			miShotsToBonus--;
		else
		{
			resetBonusShotCountdown();

			// Determine bonus perl type for this level
			int bonus;
			// Below level 6 a bonus level always offers the wildcard.
			if (mbBonusLevel)
			{
				bonus = MathUtil.random(200);
				if (Game.level.levelNum > 5)
				{
					if (bonus % 3 == 0)
						bonus = 14;
					else
						bonus = 11;
				}
				else
				{
					bonus = 11;
				}
			}
			else
			{
				switch (iLevel)
				{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					bonus = -1979;
					break;
				case 6:
				case 7:
				case 8:
				case 9:
					bonus = -1979;
					break;
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
					bonus = -1979;
					break;
				case 11:
				case 12:
				case 13:
					if (MathUtil.random(100) % 2 == 0)
						bonus = 11;
					else
						bonus = -1979;
					break;
				case 31:
					if (MathUtil.random(100) % 2 == 0)
						bonus = 15;
					else
						bonus = -1979;
					break;
				case 32:
					// random(300) / 100 selects one of three cases: 0 (the default), 1 or 2.
					switch (bonus = MathUtil.random(300) / 100)
					{
					case 1:
						bonus = 15;
						break;
					case 2:
						bonus = 14;
						break;
					default:
						bonus = 11;
						break;
					}
					break;
				case 37:
				case 38:
				case 39:
					if (MathUtil.random(100) % 2 == 0)
						bonus = 11;
					else
						bonus = 14;
					break;
				case 44:
				case 45:
					if (MathUtil.random(100) % 2 == 0)
						bonus = 11;
					else
						bonus = 14;
					break;
				case 80:
					switch (bonus = MathUtil.random(300) / 100)
					{
					case 1:
						bonus = 14;
						break;
					case 2:
						bonus = -1979;
						break;
					default:
						bonus = 11;
						break;
					}
					break;
				default:
					Log.log("level " + iLevel + " -> Perls.getBonusPerlType() not defined");
					bonus = -1979;
					break;
				}
			}
			bonusPerl = bonus;
			Log.log("bonusPerl = " + bonusPerl);
			if (bonusPerl != -1979)
				iPreparedPerl = bonusPerl;
		}

		mbPerlReady = true;
		perlSpecialCheck();

		Log.log("Perls.prepareNextPerl() - out");
	}

	// Time window for the next combo step; it gets shorter as the combo grows
	final int getComboTime()
	{
		// The combo count is capped at 10, so from a combo of 10 onward the scaled part gets 0 as
		// its first argument.
		return 2500 + GameConfig.fixedScale(10 - ((miComboCount < 10) ? miComboCount : 10), 10, 2500);
	}

	// Increment the combo counter and unlock the award at a combo of 15
	final void increaseCombo()
	{
		// The timer comes from the count before it is raised.
		miComboTimer = getComboTime();
		miComboCount++;
		if (miComboCount == 15)
		{
			Game.level.testAchievement(1);
		}
	}

	// Place a perl into the grid and collect any resulting group.
	// (x, y) is the cell that was hit. Returns false only when a type-15 perl
	// hits in rising mode, true otherwise.
	private boolean placePerl(int row, int col, int x, int y, int iType)
	{
		Log.log("placePerl " + row + ", " + col + ", " + x + ", " + y);

		// placePerl() clears miSpecialPerl here; only a type-14 shot sets it again below.
		miSpecialPerl = -1979;

		// In rising mode: damage the rising perls around the hit cell
		if (mbRisePerls)
		{
			// The rising branch clears the group list, so no pop animation follows.
			damagePerls(iaStackedPerls, x, y, iType, (iType == 15) ? 4 : 3);
			IntList.clear(iaStackedPerls);
			iStackedPerlsCount = 0;
			if (iType == 15)
				return false;
		}

		IntList.clear(iaStackedPerls);
		aiMatrix[row][col] = iType;

		SpriteAssets.pearlBufferReady = true;
		updateDangerZone();

		if (iType == 11)
		{
			// Wildcard perl: take each neighbour's colour and collect groups of three or more
			int[] stack = iaStackedPerls;
			// For each neighbour the wildcard first takes its colour and then fills from it, so
			// the wildcard cell joins that group. Groups of three or more are merged.
			IntList.clear(iaStackedPerlsTmp);
			if (row > 0)
			{
				// If a group was found, the cell keeps the colour of the last neighbour it tried.
				aiMatrix[row][col] = getBaseTypeAt(row - 1, col);
				if (!isMarked(iaStackedPerls, row - 1, col))
				{
					floodFillSameType(iaStackedPerlsTmp, row - 1, col);
					if (IntList.count(iaStackedPerlsTmp) >= 3)
						IntList.addAll(stack, iaStackedPerlsTmp);
					IntList.clear(iaStackedPerlsTmp);
				}
				if (row % 2 == 0)
				{
					if (col > 0)
					{
						aiMatrix[row][col] = getBaseTypeAt(row - 1, col - 1);
						if (!isMarked(stack, row - 1, col - 1))
						{
							floodFillSameType(iaStackedPerlsTmp, row - 1, col - 1);
							if (IntList.count(iaStackedPerlsTmp) >= 3)
								IntList.addAll(stack, iaStackedPerlsTmp);
							IntList.clear(iaStackedPerlsTmp);
						}
					}
				}
				else if (col < mCols - 1)
				{
					aiMatrix[row][col] = getBaseTypeAt(row - 1, col + 1);
					if (!isMarked(stack, row - 1, col + 1))
					{
						floodFillSameType(iaStackedPerlsTmp, row - 1, col + 1);
						if (IntList.count(iaStackedPerlsTmp) >= 3)
							IntList.addAll(stack, iaStackedPerlsTmp);
						IntList.clear(iaStackedPerlsTmp);
					}
				}
			}
			if (row < mRows - 1)
			{
				aiMatrix[row][col] = getBaseTypeAt(row + 1, col);
				if (!isMarked(stack, row + 1, col))
				{
					floodFillSameType(iaStackedPerlsTmp, row + 1, col);
					if (IntList.count(iaStackedPerlsTmp) >= 3)
						IntList.addAll(stack, iaStackedPerlsTmp);
					IntList.clear(iaStackedPerlsTmp);
				}
				if (row % 2 == 0)
				{
					if (col > 0)
					{
						aiMatrix[row][col] = getBaseTypeAt(row + 1, col - 1);
						if (!isMarked(stack, row + 1, col - 1))
						{
							floodFillSameType(iaStackedPerlsTmp, row + 1, col - 1);
							if (IntList.count(iaStackedPerlsTmp) >= 3)
								IntList.addAll(stack, iaStackedPerlsTmp);
							IntList.clear(iaStackedPerlsTmp);
						}
					}
				}
				else if (col < mCols - 1)
				{
					aiMatrix[row][col] = getBaseTypeAt(row + 1, col + 1);
					if (!isMarked(stack, row + 1, col + 1))
					{
						floodFillSameType(iaStackedPerlsTmp, row + 1, col + 1);
						if (IntList.count(iaStackedPerlsTmp) >= 3)
							IntList.addAll(stack, iaStackedPerlsTmp);
						IntList.clear(iaStackedPerlsTmp);
					}
				}
			}
			if (col > 0)
			{
				aiMatrix[row][col] = getBaseTypeAt(row, col - 1);
				if (!isMarked(stack, row, col - 1))
				{
					floodFillSameType(iaStackedPerlsTmp, row, col - 1);
					if (IntList.count(iaStackedPerlsTmp) >= 3)
						IntList.addAll(stack, iaStackedPerlsTmp);
					IntList.clear(iaStackedPerlsTmp);
				}
			}
			if (col < mCols - 1)
			{
				aiMatrix[row][col] = getBaseTypeAt(row, col + 1);
				if (!isMarked(stack, row, col + 1))
				{
					floodFillSameType(iaStackedPerlsTmp, row, col + 1);
					if (IntList.count(iaStackedPerlsTmp) >= 3)
						IntList.addAll(stack, iaStackedPerlsTmp);
					IntList.clear(iaStackedPerlsTmp);
				}
			}
		}
		else if (iType == 14)
		{
			// Area-blast perl: collect everything within four steps
			miSpecialPerl = row * mCols + col;

			explodePerls(iaStackedPerls, row, col, 4);
		}
		else
		{
			floodFillSameType(iaStackedPerls, row, col);
		}
		iStackedPerlsCount = IntList.count(iaStackedPerls);
		Log.log("iStackedPerlsCount = " + iStackedPerlsCount);

		// A type-14 shot always counts as a group, even with fewer than three cells.
		if (iStackedPerlsCount < 3 && iType != 14)
		{
			// Not enough same-colour neighbours; a wildcard takes the colour of the hit cell
			if (iType == 11)
				aiMatrix[row][col] = getBaseTypeAt(x, y);

			iStackedPerlsCount = 0;
			IntList.clear(iaStackedPerls);
			mbPerlReady = true;
		}
		else
		{
			// Group achieved
			if (iStackedPerlsCount >= 25)
				Game.level.testAchievement(8);
			else if (iStackedPerlsCount >= 10)
				Game.level.testAchievement(7);

			if (Game.level.player.bounces == 2)
				Game.level.testAchievement(4);
			if (Game.level.player.bounces > 2)
				Game.level.testAchievement(5);

			// Check the group for special perls
			int iType_600 = 0;
			int iType_700 = 0;
			int iType_800 = 0;
			int h = 0;
			int g = 0;
			// The loop runs backwards, so g and h end on the first entry. For a normal shot that
			// is the cell just placed.
			for (int i = (iStackedPerlsCount - 1); i >= 0; i--)
			{
				if (iaStackedPerls[i] != -1979)
				{
					int extra = iaStackedPerls[i];
					int iType2 = aiMatrix[extra / mCols][extra % mCols];

					iType_600 = (iType_600 != 0 || (iType2 >= 600 && iType2 < 700)) ? 1 : 0;
					iType_700 = (iType_700 != 0 || (iType2 >= 700 && iType2 < 800)) ? 1 : 0;
					iType_800 = (iType_800 != 0 || (iType2 >= 800 && iType2 < 900)) ? 1 : 0;

					g = iaStackedPerls[i] / mCols;
					h = iaStackedPerls[i] % mCols;
				}
			}

			// 700-type perl in the group: add a blast around the last group cell
			if (iType_700 != 0)
			{
				// A fresh list is used so the blast adds only cells not already in the group.
				IntList.clear(iaStackedPerlsTmp);
				explodePerls(iaStackedPerlsTmp, g, h, 4);
				IntList.addAllUnique(iaStackedPerls, iaStackedPerlsTmp);
				iStackedPerlsCount = IntList.count(iaStackedPerls);
			}

			if (iType_600 != 0)
			{
				Game.level.player.score += 10;
			}
			if (iType_800 != 0)
			{
				Game.level.freezeTimer = 15000;
			}

			// Add a pop animation delay to each stacked perl
			for (int i = iStackedPerlsCount - 1; i >= 0; i--)
			{
				if (iaStackedPerls[i] != -1979)
				{
					// Adding 1000 gives each entry a pop delay of 2 on top of its cell index
					// (delay * 500 + index), so every index must stay below 500. Worked: cell 37
					// becomes 1037, which paint() reads as delay 2, index 37.
					iaStackedPerls[i] += 1000;
				}
			}

			// Kept for scoring once the last perl of the group has popped.
			miLastStackCount = iStackedPerlsCount;

			increaseCombo();

			// Show combo banners at milestones
			if (miComboCount == 3)
			{
				App.hud.showPopup(0, 0, SpriteAssets.sliderPurple);
			}
			if (miComboCount == 6)
			{
				App.hud.showPopup(0, 0, SpriteAssets.sliderBlue);
			}
			if (miComboCount == 10)
			{
				App.hud.showPopup(0, 0, SpriteAssets.sliderGreen);
			}

		}  // end if stacked >= 3

		return true;
	}

	// Return the horizontal pixel offset for this row.
	// Column-shift mode slides the board; zuma shot mode slides each row in turn.
	final int getRowOffsetX(int iRow)
	{
		if ((miBoardType == 1) || (miBoardType == 5))
		{
			return 0;
		}
		else if (miBoardType == 4)
		{
			// Column-shift mode: slide the board by up to one cell in the shift direction
			return GameConfig.fixedScale(miDropTimer, miDropDelay, mCellW)
					* miShiftDir;
		}
		else if (miBoardType == 3)
		{
			// Worked: row 2 with the timer at 65 is shifted left by one full cell.
			return -iRow * mHalfCellW
					+ GameConfig.fixedScale((65 - miZumaPerlTimer), 65, mCellW)
					* iRow;
		}
		return 0;
	}

	// Hit a block cell: one hit less, removed when no hits are left
	private void hitBlock(int i, int j, int k)
	{
		// Each hit removes one hundred. Worked: 308 goes to 208, then 108, then 8. Below 100 the
		// cell is cleared, so a 308 block takes three hits.
		int l = aiMatrix[i][j];
		l -= 100;
		aiMatrix[i][j] = l;
		SpriteAssets.pearlBufferReady = true;

		// Block destroyed
		if (l < 100)
		{
			// Clearing a block sets mbZumaPerlsKilled, so update() looks for unlinked perls on the
			// next frame.
			aiMatrix[i][j] = -1979;
			miBlockCount--;
			mbZumaPerlsKilled = true;
			Game.level.spawnTimer--;
			Game.level.timeDirty = true;
		}
	}

	// Check the flying perl at (x, y) (fixed point, 4 fractional bits) moving by (w, h)
	// against the board. Returns true when the perl has landed or hit something.
	final boolean checkCollision(int x, int y, int w, int h, int type)
	{
		mbPerlReady = false;

		if ((miBoardType == 1) || (miBoardType == 5) || (miBoardType == 4))
		{
			// Grid board: find the cell the perl is in and the cell it is moving into
			int cy = mBoardYOffset2 << 4;
			// Positions carry 4 fractional bits. Worked: cy = 640 (40 px), y = 1200 and mCellH 16
			// give 560 / 16 = 35, and 35 >> 4 is row 2.
			miPlayerPerlsRow = (y - cy) / mCellH >> 4;
			int next_row = ((y + h) - cy) / mCellH >> 4;
			// The perl is still below the grid. It never lands here; it only sets mbOverflow when
			// its next cell is already taken.
			if (miPlayerPerlsRow > mRows - 1)
			{
				Log.log("  >> iPlayerRow = " + miPlayerPerlsRow + " => " + next_row);
				if (next_row < mRows)
				{
					Log.log(" iPlayerRowNext = " + next_row + " -> " + mRows);
					int col_next = ((x + w) - ((mBoardXOffset + getRowOffsetX(next_row) - ((next_row % 2 == 0) ? mHalfCellW : 0)) << 4)) / mCellW >> 4;
					if (0 <= col_next && col_next < mCols)
					{
						if (aiMatrix[next_row][col_next] != -1979)
						{
							mbOverflow = true;
						}
					}
				}
				miPlayerPerlsRowPrev = miPlayerPerlsRow;
				return false;
			}
			if (next_row >= mRows)
			{
				miPlayerPerlsRowPrev = miPlayerPerlsRow;
				return false;
			}
			boolean needs_update = false;
			// In the descending board the rows can sit lower than the shot, so a negative row is
			// clamped to 0 and the perl is placed at once instead of ignored.
			if (miBoardType != 5)
			{
				if (miPlayerPerlsRow < 0)
				{
					return false;
				}
			}
			else if (miPlayerPerlsRow < 0)
			{
				miPlayerPerlsRow = 0;
				needs_update = true;
			}
			miPlayerPerlsCol = (x - ((mBoardXOffset + getRowOffsetX(miPlayerPerlsRow) - ((miPlayerPerlsRow % 2 == 0) ? mHalfCellW : 0)) << 4)) / mCellW >> 4;
			if (miPlayerPerlsCol < 0)
			{
				return false;
			}
			if (miPlayerPerlsCol > mCols - 1)
			{
				return false;
			}
			int x2 = x + w;
			int y2 = y + h;
			if (miBoardType != 5)
			{
				if (next_row < 0)
				{
					return false;
				}
			}
			else if (next_row < 0)
			{
				next_row = 0;
				needs_update = true;
			}
			int xOffset = (mBoardXOffset + getRowOffsetX(next_row) - ((next_row % 2 == 0) ? mHalfCellW : 0)) << 4;
			int playerPerlColNext = (x2 - xOffset) / mCellW >> 4;
			if (playerPerlColNext < 0)
			{
				return false;
			}
			if (playerPerlColNext > mCols - 1)
			{
				return false;
			}
			int hit = aiMatrix[next_row][playerPerlColNext];
			// needs_update skips the block, wall and fallback checks and places the perl directly.
			if (!needs_update)
			{
				if ((hit >= 100 && hit < 500) && type != 14)
				{
					// Target is a block - hit it
					hitBlock(next_row, playerPerlColNext, xOffset);
					// Any other type lands on the block. A type-15 perl goes on to the checks
					// below after hitting it.
					if (type != 15)
					{
						mbPerlReady = true;
						return true;
					}
				}
				if (hit != -1979)
				{
					if (miPlayerPerlsRow > mRows - 1)
					{
						mbOverflow = true;
						return true;
					}
					int st = aiMatrix[miPlayerPerlsRow][miPlayerPerlsCol];
					// Perl is inside a wall cell - bounce vertically
					if (st != -1979 && type != 15 && st == 10)
					{
						int play_row_w = ((y2 + h) - cy) / mCellH >> 4;
						if (miPlayerPerlsRow == play_row_w)
						{
							Game.level.player.velY = -Game.level.player.velY;
						}
						return false;
					}
					// Hit a wall cell - bounce
					if (hit == 10)
					{
						boolean moving_right;
						int play_col_w = ((x2 + w) - xOffset) / mCellW >> 4;
						if (w < 0)
						{
							moving_right = false;
						}
						else
						{
							moving_right = true;
						}
						if (moving_right)
						{
							if (miPlayerPerlsCol == play_col_w + 1)
							{
								Game.level.player.velX = -Game.level.player.velX;
							}
						}
						else if (miPlayerPerlsCol == play_col_w - 1)
						{
							Game.level.player.velX = -Game.level.player.velX;
						}
						Game.level.player.velY = -Game.level.player.velY;
						return false;
					}
					// When the current cell is taken, the perl falls back to the last free cell
					// recorded on an earlier frame.
					if (aiMatrix[miPlayerPerlsRow][miPlayerPerlsCol] != -1979)
					{
						// Current cell is taken - fall back to the previous free cell
						miPlayerPerlsRow = miPlayerPerlsRowPrev;
						miPlayerPerlsCol = miPlayerPerlsColPrev;
						if (miPlayerPerlsRow > mRows - 1)
						{
							mbOverflow = true;
							return false;
						}
					}
					return placePerl(miPlayerPerlsRow, miPlayerPerlsCol, next_row, playerPerlColNext, type);
				}
				miPlayerPerlsRowPrev = miPlayerPerlsRow;
				miPlayerPerlsColPrev = miPlayerPerlsCol;
				return false;
			}
			return placePerl(miPlayerPerlsRow, miPlayerPerlsCol, next_row, playerPerlColNext, type);
		}
		if (miBoardType == 3)
		{
			// Zuma shot: find the chain slot the perl touches
			int length = iaZumaPerls.length;
			int iRowY = mBoardYOffset2;
			int iSlotX = mBoardXOffset;
			int alternate_dir = 1;

			// The vertical gap between chain rows depends on the screen height: one pixel under a
			// cell up to 130 px, exactly one cell up to 160 px, and cell + 2 above that.
			int iPadding = mCellW + 2;
			if (GameConfig.screenHeight <= 130)
			{
				iPadding = mCellW - 1;
			}
			else if (GameConfig.screenHeight <= 160)
			{
				iPadding = mCellW;
			}

			// The chain is laid out in rows of mCols slots whose direction alternates, and the
			// first and last slot of each row sway with miZumaPerlTimer.
			for (int i = 0; i < length; i++)
			{
				int waviness = 0;
				if ((i) % mCols == mCols - 1 && alternate_dir == 1)
				{
					waviness = (iPadding / 2)
							- GameConfig.fixedScale(miZumaPerlTimer, 65, iPadding / 2);
				}
				if ((i) % mCols == 0 && alternate_dir == 1)
				{
					waviness = -GameConfig.fixedScale(miZumaPerlTimer, 65,
							iPadding / 2);
				}
				if ((i) % mCols == mCols - 1 && alternate_dir == -1)
				{
					waviness = (iPadding / 2)
							-
							GameConfig.fixedScale(miZumaPerlTimer, 65, iPadding / 2);
				}
				if ((i) % mCols == 0 && alternate_dir == -1)
				{
					waviness = -GameConfig.fixedScale(miZumaPerlTimer, 65,
							iPadding / 2);
				}
				if (i > 0 && i % mCols == 0)
				{
					iRowY += iPadding;
					alternate_dir = -alternate_dir;
					iSlotX += mCellW * alternate_dir;
				}
				if (iaZumaPerls[i] == -1979)
				{
					iSlotX += mCellW * alternate_dir;
				}
				else
				{
					// In this mode the row argument scales the slide, so passing the direction (+1
					// or -1) makes the offset follow this row's direction.
					int sc_zuma_x = getRowOffsetX(alternate_dir);
					if (alternate_dir == -1)
						sc_zuma_x += mCellW;
					int dx = Math.abs(((iSlotX + sc_zuma_x) << 4) - (x + w));
					int dy = Math.abs(((iRowY + waviness) << 4) - (y + h));
					iSlotX += mCellW * alternate_dir;
					// A hit within one cell on both axes inserts the shot here and pushes the rest
					// of the chain one slot toward the end.
					if (dx <= (mCellW << 4) && dy <= (mCellW << 4))
					{
						shiftZumaRight(i);
						iaZumaPerls[i] = type;
						miZumaPerlsCount++;
						miZumaPerlsEnd--;
						miComboCount = 0;
						checkZumaChain(i);
						return true;
					}
				}
			}
		}
		if (miBoardType == 6)
		{
			// Falling perls mode: catch a perl close to the shot
			x >>= 4;
			y >>= 4;

			// In falling mode the first four matrix rows are per-column slots. Row 0 holds the
			// type or empty, row 1 the x pixel, row 2 the y with 2 fractional bits, and row 3 the
			// fall speed. mRows must be at least 4.
			for (int i = mCols - 1; i >= 0; i--)
			{
				if (aiMatrix[0][i] != -1979)
				{
					if (Math.abs(aiMatrix[1][i] - x) <= mCellW
							&&
							Math.abs((aiMatrix[2][i] >> 2) - y) <= mCellH)
					{
						increaseCombo();
						int points = 10;
						if (aiMatrix[0][i] == type)
						{
							points = 50;
							App.hud.showPopup(0, 0, SpriteAssets.sliderPurple);
						}

						// Worked: a matching catch with 1 bounce and combo count 3 scores 50 * 2 *
						// 3 = 300.
						points *=
								(Game.level.player.bounces > 0) ? (Game.level.player.bounces + 1) : 1;
						Game.level.player.addScore(miComboCount * points);

						if (miComboCount > 1)
						{
							App.hud.showComboPopup(aiMatrix[1][i] + mHalfCellW, (aiMatrix[2][i] >> 2)
									+ mHalfCellH,
									miComboCount, points);
						}
						else
						{
							App.hud.showPopup(aiMatrix[1][i] + mHalfCellW, (aiMatrix[2][i] >> 2)
									+ mHalfCellH,
									points);
						}
						aiMatrix[0][i] = -1979;
						Game.level.countCatch(1);

						mbPerlReady = true;
						return true;
					}
				}
			}

		}
		return false;
	}

	// Find all same-colour chain perls connected to this slot and check for a group
	private void checkZumaChain(int index)
	{
		IntList.clear(iaStackedPerls);
		collectZumaChain(iaStackedPerls, index);

		iStackedPerlsCount = IntList.count(iaStackedPerls);
		if (iStackedPerlsCount < 3)
		{
			iStackedPerlsCount = 0;
			IntList.clear(iaStackedPerls);
			mbPerlReady = true;
		}
		else
		{
			// Group found: add a pop animation delay to each perl
			miComboCount++;
			// In chain mode the combo grows here directly, without resetting the combo timer.
			for (int i = iStackedPerlsCount - 1; i >= 0; i--)
			{
				if (iaStackedPerls[i] != -1979)
				{
					iaStackedPerls[i] += 1000;
				}
			}
			miLastStackCount = iStackedPerlsCount;
			mbPerlReady = true;
		}
		SpriteAssets.pearlBufferReady = true;
	}

	// Split the board into connected groups; groups not attached to the top row
	// (and not resting on blocks) are removed.
	final void removeUnlinkedPerls()
	{
		// Load all occupied cells into temp array
		IntList.clear(iaStackedPerlsTmp);
		for (int i = 0; i < mRows; i++)
		{
			for (int iCol = 0; iCol < mCols; iCol++)
			{
				if (aiMatrix[i][iCol] != -1979)
				{
					IntList.add(iaStackedPerlsTmp, i * mCols + iCol);
				}
			}
		}

		miDangerPulse = 0;
		IntList.clear(iaPerlsToDie);
		// collectLinked() removes every visited cell from iaStackedPerlsTmp, so each outer pass
		// takes one connected group until the list is empty.
		do
		{
			// The scan goes over the whole array and skips entries holding the empty marker.
			for (int i = 0, iMax = iaStackedPerlsTmp.length; i < iMax; i++)
			{
				if (iaStackedPerlsTmp[i] != -1979)
				{
					IntList.clear(iaPerlsToDieTmp);
					collectLinked(iaStackedPerlsTmp[i]);

					int iGroupSize = IntList.count(iaPerlsToDieTmp);
					boolean bUpper = false;
					boolean bSupported = false;
					// A group made only of cells whose type is 7 or higher dies unless it touches
					// the top row, even when it rests on a block.
					boolean bBlockGroup = getBaseTypeAtIndex(IntList.get(iaPerlsToDieTmp, 0)) >= 7 && mbBlocksSupport;

					// The scan stops at the first cell that touches the top row or rests on
					// something.
					for (int j = 0; j < iGroupSize && !bUpper && !bSupported; j++)
					{
						int idx = IntList.get(iaPerlsToDieTmp, j);
						// Group is anchored to the top row
						if (idx < mCols)
							bUpper = true;
						if (bBlockGroup && getBaseTypeAtIndex(IntList.get(iaPerlsToDieTmp, j)) < 7)
							bBlockGroup = false;

						int j3 = idx / mCols;
						idx = idx % mCols;

						boolean flag2;
						// Group rests on a block below
						if (mbBlocksSupport && j3 < mRows - 1)
						{
							if (getBaseTypeAt(j3 + 1, idx) >= 7)
								flag2 = true;
							else if (j3 % 2 == 0)
							{
								if (idx > 0 && getBaseTypeAt(
										j3 + 1, idx - 1) >= 7)
									flag2 = true;
								else
									flag2 = false;
							}
							else
								flag2 = (idx < mCols - 1 && getBaseTypeAt(
										j3 + 1, idx + 1) >= 7);
						}
						else
							flag2 = false;
						// Support means a cell of type 7 or higher directly below, or diagonally
						// below on the hex side. An empty cell never counts, because getBaseType()
						// keeps the marker negative.
						bSupported = flag2;
					}

					// Not anchored and not supported - mark all as dead
					if ((!bUpper && !bSupported) || (bBlockGroup && !bUpper))
					{
						for (int k = 0, l = IntList.count(iaPerlsToDieTmp); k < l; k++)
						{
							int pos = IntList.get(iaPerlsToDieTmp, k);
							IntList.add(iaPerlsToDie, pos);
						}
					}

					IntList.clear(iaPerlsToDieTmp);
				}
			}

		}
		while (IntList.count(iaStackedPerlsTmp) > 0);

		// Remove all marked perls in the grid
		if (IntList.count(iaPerlsToDie) > 0)
		{
			int iPerlsToKilled;
			// Worked: 15 dropped perls give award 2, and 20 or more give award 3 instead.
			if ((iPerlsToKilled = IntList.count(iaPerlsToDie)) >= 20)
			{
				Game.level.testAchievement(3);
			}
			else if (iPerlsToKilled >= 10)
			{
				Game.level.testAchievement(2);
			}
			for (int i = 0; i < iPerlsToKilled; i++)
			{
				int i1 = IntList.get(iaPerlsToDie, i);
				int j1 = i1 / mCols;
				int k1 = i1 % mCols;
				aiMatrix[j1][k1] = -1979;
			}

			updateDangerZone();
		}
		SpriteAssets.pearlBufferReady = true;
		mbZumaPerlsKilled = false;
		mbPerlReady = true;
	}

	// Recursive helper that moves all cells connected to index into iaPerlsToDieTmp
	private void collectLinked(int index)
	{
		// The recursion can go as deep as the number of cells in the group.
		IntList.addUnique(iaPerlsToDieTmp, index);
		IntList.remove(iaStackedPerlsTmp, index);
		int i = index % mCols;
		int j = index / mCols;
		if (i > 0)
		{
			int fj = j * mCols + (i - 1);
			if (IntList.contains(iaStackedPerlsTmp, fj))
			{
				collectLinked(fj);
			}
		}
		if (i < mCols - 1)
		{
			int fj = j * mCols + (i + 1);
			if (IntList.contains(iaStackedPerlsTmp, fj))
			{
				collectLinked(fj);
			}
		}
		if (j > 0)
		{
			// Hex neighbours above and below: even rows also link to column i - 1, odd rows to
			// column i + 1, which matches the half-cell shift paint() gives even rows.
			int fj = j - 1;
			if (j % 2 == 0)
			{
				if (i > 0)
				{
					int v = fj * mCols + (i - 1);
					if (IntList.contains(iaStackedPerlsTmp, v))
					{
						collectLinked(v);
					}
				}
			}
			else if (i < mCols - 1)
			{
				int v = fj * mCols + (i + 1);
				if (IntList.contains(iaStackedPerlsTmp, v))
				{
					collectLinked(v);
				}
			}
			int v = fj * mCols + i;
			if (IntList.contains(iaStackedPerlsTmp, v))
			{
				collectLinked(v);
			}
		}
		if (j < mRows - 1)
		{
			int fj = j + 1;
			if (j % 2 == 0)
			{
				if (i > 0)
				{
					int v = fj * mCols + (i - 1);
					if (IntList.contains(iaStackedPerlsTmp, v))
					{
						collectLinked(v);
					}
				}
			}
			else if (i < mCols - 1)
			{
				int v = fj * mCols + (i + 1);
				if (IntList.contains(iaStackedPerlsTmp, v))
				{
					collectLinked(v);
				}
			}
			int v = fj * mCols + i;
			if (IntList.contains(iaStackedPerlsTmp, v))
			{
				collectLinked(v);
			}
		}
	}

	// Return the type component of a flat grid index
	private int getBaseTypeAtIndex(int idx)
	{
		return getBaseTypeAt(idx / mCols, idx % mCols);
	}

	// Return true if (row, col) is already in the list
	private boolean isMarked(int[] list, int row, int col)
	{
		return IntList.contains(list, row * mCols + col);
	}

	// Extract the colour/type component from a compound cell value:
	// 100-900 keep the type in the last two digits, 1000+ store (type + 1) * 1000 plus a life value.
	static int getBaseType(int value)
	{
		// Ranges: 100-900 keep the type in the last two digits, 1000 and up hold (type + 1) * 1000
		// plus a life of 0-999, and anything else, the empty marker included, is returned
		// unchanged. Worked: 308 gives 8, 3450 gives 2.
		int i = value;
		if (value >= 100 && i <= 900)
		{
			return i % 100;
		}
		if (i >= 1000)
		{
			return (i / 1000 - 1);
		}
		return i;
	}

	// Return the type component of the cell at (row, col)
	private int getBaseTypeAt(int row, int col)
	{
		return getBaseType(aiMatrix[row][col]);
	}

	// Flood-fill mark all cells of the same type reachable from (row, col)
	private void floodFillSameType(int[] iaMark, int row, int col)
	{
		int iType = getBaseTypeAt(row, col);
		if (iType == -1979)
			return;

		IntList.addUnique(iaMark, row * mCols + col);

		if (row > 0)
		{
			// Same-column neighbour above
			if (getBaseTypeAt(row - 1, col) == iType &&
					!isMarked(iaMark, row - 1, col))
			{
				floodFillSameType(iaMark, row - 1, col);
			}
			// Hex offset: even rows look left-up, odd rows look right-up
			if (row % 2 == 0)
			{
				if (col > 0 &&
						getBaseTypeAt(row - 1, col - 1) == iType &&
						!isMarked(iaMark, row - 1, col - 1))
				{
					floodFillSameType(iaMark, row - 1, col - 1);
				}
			}
			else if (col < mCols - 1)
			{
				if (getBaseTypeAt(row - 1, col + 1) == iType &&
						!isMarked(iaMark, row - 1, col + 1))
				{
					floodFillSameType(iaMark, row - 1, col + 1);
				}
			}
		}

		if (row < mRows - 1)
		{
			// Same-column neighbour below
			if (getBaseTypeAt(row + 1, col) == iType &&
					!isMarked(iaMark, row + 1, col))
			{
				floodFillSameType(iaMark, row + 1, col);
			}
			// Hex offset: even rows look left-down, odd rows look right-down
			if (row % 2 == 0)
			{
				if (col > 0 &&
						getBaseTypeAt(row + 1, col - 1) == iType &&
						!isMarked(iaMark, row + 1, col - 1))
				{
					floodFillSameType(iaMark, row + 1, col - 1);
				}
			}
			else if (col < mCols - 1)
			{
				if (getBaseTypeAt(row + 1, col + 1) == iType &&
						!isMarked(iaMark, row + 1, col + 1))
				{
					floodFillSameType(iaMark, row + 1, col + 1);
				}
			}
		}

		// Left neighbour
		if (col > 0)
		{
			if (getBaseTypeAt(row, col - 1) == iType &&
					!isMarked(iaMark, row, col - 1))
			{
				floodFillSameType(iaMark, row, col - 1);
			}
		}

		// Right neighbour
		if (col < mCols - 1)
		{
			if (getBaseTypeAt(row, col + 1) == iType &&
					!isMarked(iaMark, row, col + 1))
			{
				floodFillSameType(iaMark, row, col + 1);
			}
		}
	}

	// Mark all perls within iSteps steps of (x, y); a 700-type perl restarts the blast radius
	private void explodePerls(int[] iaMask, int x, int y, int iSteps)
	{
		// With iSteps 4 the start cell and cells up to three steps away are marked, because a call
		// with 0 steps marks nothing.
		if (iSteps == 0)
			return;
		// The blast does not cross empty cells.
		if (aiMatrix[x][y] == -1979)
			return;

		int id = (x) * mCols + (y);
		Log.log("explodePerls [" + x + "][" + y + "] = " + aiMatrix[x][y]);
		int i = iSteps;

		// A cell is visited only once, so its remaining steps come from the first path that
		// reaches it.
		IntList.addUnique(iaMask, id);

		// Blast perl reached by another blast: unlock an award and restart the radius
		int iPerlType;
		if ((iPerlType = aiMatrix[x][y]) >= 700 && iPerlType < 800)
		{
			if (miSpecialPerl != -1979 && miSpecialPerl != id)
			{
				Game.level.testAchievement(0);
			}
			// miSpecialPerl is set only for a type-14 shot, so the award can only come from a
			// 700-type perl inside that blast.
			i = 4;
		}

		iSteps = i - 1;

		if (x > 0)
		{
			// Same-column neighbour above
			if (!isMarked(iaMask, x - 1, y))
			{
				explodePerls(iaMask, x - 1, y, iSteps);
			}
			// Hex offset: even rows look left-up, odd rows look right-up
			if (x % 2 == 0)
			{
				if (y > 0 && !isMarked(iaMask, x - 1, y - 1))
				{
					explodePerls(iaMask, x - 1, y - 1, iSteps);
				}
			}
			else if (y < mCols - 1)
			{
				if (!isMarked(iaMask, x - 1, y + 1))
				{
					explodePerls(iaMask, x - 1, y + 1, iSteps);
				}
			}
		}

		if (x < mRows - 1)
		{
			// Same-column neighbour below
			if (!isMarked(iaMask, x + 1, y))
			{
				explodePerls(iaMask, x + 1, y, iSteps);
			}
			// Hex offset: even rows look left-down, odd rows look right-down
			if (x % 2 == 0)
			{
				if (y > 0 && !isMarked(iaMask, x + 1, y - 1))
				{
					explodePerls(iaMask, x + 1, y - 1, iSteps);
				}
			}
			else if (y < mCols - 1)
			{
				if (!isMarked(iaMask, x + 1, y + 1))
				{
					explodePerls(iaMask, x + 1, y + 1, iSteps);
				}
			}
		}

		// Left neighbour
		if (y > 0)
		{
			if (!isMarked(iaMask, x, y - 1))
			{
				explodePerls(iaMask, x, y - 1, iSteps);
			}
		}

		// Right neighbour
		if (y < mCols - 1)
		{
			if (!isMarked(iaMask, x, y + 1))
			{
				explodePerls(iaMask, x, y + 1, iSteps);
			}
		}

		updateDangerZone();
	}

	// Damage rising perls around (x, y): their life drops by 300 per remaining step level.
	// A type-15 perl also hits blocks and is ignored when it hits the same cell twice in a row.
	private void damagePerls(int[] iaMask, int x, int y, int iPerlType, int iSteps)
	{
		if (iPerlType == 15)
		{
			if (miLastDamageRow == x)
			{
				if (miLastDamageCol == y)
				{
					return;
				}
			}
		}
		if (iSteps == 0)
			return;

		// Rising perls lose life
		if (aiMatrix[x][y] >= 1000)
		{
			int h = (aiMatrix[x][y] % 1000);
			int damage = 300;

			// iSteps is at least 1 here, so the damage is 600 at one step left and 900 at two or
			// more. Worked: life 750 with three steps left drops to 0, so 2750 becomes 2000.
			if (iSteps >= 1)
				damage += 300;
			if (iSteps >= 2)
				damage += 300;

			if (h - damage < 0)
				h = 0;
			else
				h = h - damage;

			aiMatrix[x][y] = (((aiMatrix[x][y] / 1000))
					* 1000) + h;
		}
		// Blocks are only hit by type 15
		else if (aiMatrix[x][y] >= 100 && aiMatrix[x][y] < 500)
		{
			if (iPerlType == 15)
				hitBlock(x, y, getRowOffsetX(y));
		}
		if (aiMatrix[x][y] != -1979)
			IntList.addUnique(iaMask, x * mCols + y);

		iSteps--;

		// Spreading upward needs x > 1 and downward needs x < mRows - 2, so row 0 and the last row
		// are never reached from a neighbour. Diagonals also keep off the first and last column.
		if (x > 1)
		{
			if (!isMarked(iaMask, x - 1, y))
			{
				damagePerls(iaMask, x - 1, y, iPerlType, iSteps);
			}
			if (x % 2 == 0)
			{
				if (y > 1 && !isMarked(iaMask, x - 1, y - 1))
				{
					damagePerls(iaMask, x - 1, y - 1, iPerlType, iSteps);
				}
			}
			else if (y < mCols - 2)
			{
				if (!isMarked(iaMask, x - 1, y + 1))
				{
					damagePerls(iaMask, x - 1, y + 1, iPerlType, iSteps);
				}
			}
		}
		if (x < mRows - 2)
		{
			if (!isMarked(iaMask, x + 1, y))
			{
				damagePerls(iaMask, x + 1, y, iPerlType, iSteps);
			}
			if (x % 2 == 0)
			{
				if (y > 1 && !isMarked(iaMask, x + 1, y - 1))
				{
					damagePerls(iaMask, x + 1, y - 1, iPerlType, iSteps);
				}
			}
			else if (y < mCols - 2)
			{
				if (!isMarked(iaMask, x + 1, y + 1))
				{
					damagePerls(iaMask, x + 1, y + 1, iPerlType, iSteps);
				}
			}
		}
		if (y > 0)
		{
			if (!isMarked(iaMask, x, y - 1))
			{
				damagePerls(iaMask, x, y - 1, iPerlType, iSteps);
			}
		}
		if (y < mCols - 1)
		{
			if (!isMarked(iaMask, x, y + 1))
			{
				damagePerls(iaMask, x, y + 1, iPerlType, iSteps);
			}
		}

		// The outermost call writes these last, so they end up holding the cell the damage started
		// from.
		miLastDamageRow = x;
		miLastDamageCol = y;
	}

	// Collect same-colour neighbours of a chain slot
	private void collectZumaChain(int[] iaMask, int idx)
	{
		int iPerlType;
		if ((iPerlType = iaZumaPerls[idx]) == -1979)
			return;

		IntList.addUnique(iaMask, idx);

		if (idx > 0 && iaZumaPerls[idx - 1] == iPerlType)
			if (!IntList.contains(iaMask, idx - 1))
			{
				collectZumaChain(iaMask, idx - 1);
			}

		// The search to the right stops before the last two slots.
		if (idx < iaZumaPerls.length - 2 && iaZumaPerls[idx + 1] == iPerlType)
			if (!IntList.contains(iaMask, idx + 1))
			{
				collectZumaChain(iaMask, idx + 1);
			}
	}

	// Grow the life of rising perls; plain perls become rising perls
	private void updateRisingPerls()
	{
		int iChanged = 0;

		for (int row = 0; row < mRows; row++)
		{
			for (int col = 0; col < mCols; col++)
			{
				if (aiMatrix[row][col] != -1979)
				{
					// Re-draw only when enough visible frames change
					if (aiMatrix[row][col] >= 1000)
					{
						int iLife;
						// Life stops at 900. Worked: life 880 with a rate of 50 grows by only 20.
						if ((iLife = (aiMatrix[row][col] % 1000)) < 900)
						{
							int step = miRisePerlsRate;
							if (iLife + miRisePerlsRate > 900)
								step = 900 - iLife;

							// The overlay frame runs 0-3 as life goes from 300 to 900.
							int iFrame = GameConfig.fixedScale(iLife - 300, 600, 4);
							aiMatrix[row][col] += step;
							iLife = GameConfig.fixedScale((aiMatrix[row][col] % 1000) - 300, 600, 4);

							if (iLife != iFrame)
								iChanged++;
						}
					}
					// Plain perl starts rising at the 1000-base
					else if (aiMatrix[row][col] < 7)
					{
						// The +1 keeps colour 0 distinct from a life of 0. Worked: colour 2
						// becomes 3000, which getBaseType() reads back as 2.
						aiMatrix[row][col] = (aiMatrix[row][col] + 1) * 1000;
					}
				}
			}
		}

		// The board buffer is redrawn only when more than five cells change overlay frame.
		if (iChanged > 5)
			SpriteAssets.pearlBufferReady = true;
	}

	// Shift all perls right from the given index (used in Zuma shot mode)
	private void shiftZumaRight(int iIndex)
	{
		// While a group is popping, iaStackedPerls holds chain indices, so the chain must not
		// move.
		if (IntList.count(iaStackedPerls) > 0)
			return;

		// The content of the last slot is overwritten, and the slot at iIndex is left empty for
		// the new perl.
		for (int j = iaZumaPerls.length - 2; j >= iIndex; j--)
		{
			iaZumaPerls[j + 1] = iaZumaPerls[j];
			iaZumaPerls[j] = -1979;
		}
		miZumaPerlsEnd++;

		SpriteAssets.pearlBufferReady = true;
	}

	// Shift all perls left from the given index (used in Zuma shot mode)
	private void shiftZumaLeft(int iIndex)
	{
		if (IntList.count(iaStackedPerls) > 0)
			return;

		// The slot at iIndex is overwritten, and the last slot ends up empty.
		for (int j = iIndex, k = iaZumaPerls.length; j < k - 1; j++)
		{
			iaZumaPerls[j] = iaZumaPerls[j + 1];
			iaZumaPerls[j + 1] = -1979;
		}
		SpriteAssets.pearlBufferReady = true;
	}

	// Remove zuma holes (empty slots in the chain array) - return true if one was found and closed
	private boolean removeZumaHoles()
	{
		if (IntList.count(iaStackedPerls) > 0)
			return false;

		int iChainLength = 0;

		// First pass: count non-empty entries
		for (int i = iaZumaPerls.length - 1; i >= 0; i--)
		{
			if (iaZumaPerls[i] != (-1979))
				iChainLength++;
		}

		boolean bLastNotEmpty = false;
		int k = iaZumaPerls.length;

		// Second pass: close the first hole found
		for (int i = 0, iTmp = k - 1; i < iTmp; i++)
		{
			if (iaZumaPerls[i] != (-1979))
			{
				if (bLastNotEmpty == false)
					bLastNotEmpty = true;
				iChainLength--;
				continue;
			}

			// An empty slot counts as a hole only when there is a perl both before it and after
			// it.
			if (!bLastNotEmpty || iChainLength <= 0)
				continue;

			// Fill the hole
			shiftZumaLeft(i);

			// Only one hole is closed per call. The closed index is kept so a new group can be
			// checked once no holes are left.
			miZumaPerlHole = i;
			Log.log("removeZumaHoles() - out(true) " + miZumaPerlHole + " -> " + iChainLength);

			return true;
		}

		// No more holes - check the closed gap for a group
		if (miZumaPerlHole != -1)
		{
			// Closing gaps can bring same-colour perls together, so the last closed slot is
			// checked for a new group.
			checkZumaChain(miZumaPerlHole);
			miZumaPerlHole = -1;
		}

		return false;
	}

	// Spawn a falling perl in a free slot if one is left
	private void spawnFallingPerl()
	{
		PerlBoard board;
		int count;

		board = this;
		count = 0;
		for (int i = board.mCols - 1; i >= 0; i--)
		{
			if (board.aiMatrix[0][i] != -1979)
			{
				count++;
			}
		}
		if (count == mCols)
			return;
		for (int i = mCols - 1; i >= 0; i--)
		{
			if (aiMatrix[0][i] == -1979)
			{
				aiMatrix[0][i] = MathUtil.random(7);
				// The x pixel is taken between the two board margins.
				aiMatrix[1][i] = mBoardXOffset + MathUtil.random(GameConfig.screenWidth - 2 * mBoardXOffset);
				// The start y is above the top of the board and is stored shifted left by 2, like
				// the value update() adds the speed to.
				aiMatrix[2][i] = -(mBoardYOffset2 + (1 + MathUtil.random(3)) * mCellH) << 2;
				aiMatrix[3][i] = (4 + MathUtil.random(3));
				return;
			}
		}

	}

	// Per-frame update
	final void update()
	{
		if ((miBoardType == 1) || (miBoardType == 5) || (miBoardType == 4)
				|| (miBoardType == 6))
		{
			// Board overflow: once the columns have settled, let every perl die
			if (mbOverflow)
			{
				// Overflow clearing waits until every column bounce has reached 0. Bounces only
				// count down while paint() redraws the board.
				boolean bCleared = true;
				for (int ii = mCols - 1; ii >= 0 && bCleared; ii--)
				{
					if (iaPerlsPulse[ii] != 0)
						bCleared = false;
				}
				if (bCleared)
				{
					PerlBoard board = this;
					int i_length = aiMatrix.length;
					IntList.clear(board.iaPerlsToDie);
					for (int x = 0; x < i_length; x++)
					{
						for (int y = 0; y < board.mCols; y++)
						{
							if (board.aiMatrix[x][y] != -1979)
							{
								board.aiMatrix[x][y] = -1979;
								IntList.addUnique(board.iaPerlsToDie,
										x * board.mCols + y);
								SpriteAssets.pearlBufferReady = true;
							}
						}
					}
					board.mbDangerZone = false;
				}
				SpriteAssets.pearlBufferReady = true;
			}

			// Combo time runs out
			if (miComboTimer > 0)
			{
				// Each frame takes 60 off the combo time. When it runs out the combo count goes
				// back to 0.
				miComboTimer -= 60;
				if (miComboTimer <= 0)
				{
					miComboTimer = 0;
					miComboCount = 0;
				}
			}
			// Trigger removal after any pop
			if (iStackedPerlsCount > 0)
			{
				mbZumaPerlsKilled = true;
			}
			// Unlinked perls are removed only after every perl in the popped group has finished
			// its pop in paint().
			if (mbZumaPerlsKilled && iStackedPerlsCount == 0)
			{
				removeUnlinkedPerls();
			}
			if (mbAutoDrop)
			{
				if (miDropTimer < miDropDelay)
				{
					miDropTimer++;
				}
				else
				{
					// While fewer than a third of miTotalPerls are coloured, the timer stays at
					// its limit and update() returns here every frame. The column shift, chain,
					// falling and rising steps are skipped.
					if (miColoredPerls < miTotalPerls / 3)
						return;

					resetDropTimer();
				}
			}

			if (miBoardType == 4)
			{
				if (miDropTimer < miDropDelay)
					miDropTimer++;
				else
				{
					miDropTimer = 0;
					if (miShiftDir < 0)
					{
						miColsShifted--;
						Log.log("shiftColsLeft() - in");
						// The copy toward column 0 overwrites it, and the last column ends up
						// empty.
						for (int y = 1; y < mCols; y++)
						{
							for (int j2 = mRows - 1; j2 >= 0; j2--)
							{
								aiMatrix[j2][y - 1] = aiMatrix[j2][y];
								aiMatrix[j2][y] = -1979;
							}
						}
						SpriteAssets.pearlBufferReady = true;
						Log.log("shiftColsLeft() - out");
						// The direction flips once column 0 holds perls again, and on the right
						// once the last column does.
						if (countPerlsInColumn(0) != 0)
							miShiftDir = 1;
					}
					else
					{
						miColsShifted++;
						PerlBoard board = this;
						Log.log("shiftColsRight() - in");
						// The loop starts at mCols - 2 and copies right-to-left so that no column
						// is copied twice.
						int y = board.mCols - 2;
						for (int ob = y; ob >= 0; ob--)
						{
							for (int j2 = board.mRows - 1; j2 >= 0; j2--)
							{
								Log.log(ob + " , " + j2);
								board.aiMatrix[j2][ob + 1] = board.aiMatrix[j2][ob];
								board.aiMatrix[j2][ob] = -1979;
							}
						}
						SpriteAssets.pearlBufferReady = true;
						Log.log("shiftColsRight() - out");
						if (board.countPerlsInColumn(board.mCols - 1) != 0)
							miShiftDir = -1;
					}
				}
			}
		}
		// Zuma shot mode
		if (miBoardType == 3)
		{
			if (mbOverflow)
			{
				// During overflow the timer is reset to 1, so the chain moves one slot every other
				// frame and pushes perls off the end.
				if (miZumaPerlTimer > 0)
				{
					miZumaPerlTimer -= 2;
					return;
				}
				miZumaPerlTimer = 1;
				shiftZumaRight(0);
				return;
			}
			else if (removeZumaHoles())
			{
				return;
			}
			else if (iaZumaPerls[miZumaPerlsEnd] != (-1979))
			{
				// The chain moves one slot every 33 frames: 65 counted down by 2.
				if (miZumaPerlTimer > 0)
				{
					miZumaPerlTimer -= 2;
					return;
				}
				miZumaPerlTimer = 65;
				shiftZumaRight(0);
			}
			else
			{
				// Empty tail - advance immediately
				shiftZumaLeft(miZumaPerlsEnd);
			}
			updateDangerZone();
		}
		if (miBoardType == 6)
		{
			// Falling perls mode: spawn new perls and let them fall
			if (miSpawnTimer > 0)
			{
				// Counting down 60 per frame from 2000, a perl spawns about every 34 frames.
				miSpawnTimer -= 60;
			}
			else
			{
				miSpawnTimer = 2000;
				spawnFallingPerl();
			}
			for (int j = mCols - 1; j >= 0; j--)
			{
				if (aiMatrix[0][j] != -1979)
				{
					// The speed of 4-6 is in quarter pixels, so a perl falls 1 to 1.5 px per
					// frame.
					aiMatrix[2][j] += aiMatrix[3][j];
					if ((aiMatrix[2][j] >> 2) > GameConfig.screenHeight - SpriteAssets.btnRowHeight - mCellH)
					{
						aiMatrix[0][j] = -1979;
					}
				}
			}
		}
		if (mbRisePerls)
		{
			updateRisingPerls();
		}
	}

	// Points per perl: doubled for dropped perls and for special types, times the combo while it runs
	final int getPointsPerPerl(int iMax, boolean pda_mult)
	{
		int d = 1;
		if (pda_mult)
			d = 2;
		// Callers pass a perl count here, so more than six perls doubles the value. Worked: 8
		// popped perls with combo count 3 give 2 * 3 = 6 per perl.
		if (iMax > 6)
			d = d << 1;
		// Without a running combo there is no combo multiplier.
		if (miComboTimer > 0)
			d *= (miComboCount);
		return d;
	}

	// Draw the background colour bands and the bottom image
	final void drawBackground(Graphics g, int yOffset)
	{
		int iRowHeight = GameConfig.screenHeight / 7;
		for (int i = 0; i < 6; i++)
		{
			g.setColor(Game.rowColors[i]);
			g.fillRect(0, i * iRowHeight - mBoardYOffset2, GameConfig.screenWidth, iRowHeight);
		}
		g.fillRect(0, iRowHeight * 6, GameConfig.screenWidth, GameConfig.screenHeight - iRowHeight * 6 + yOffset);

		if (SpriteAssets.splash != null)
			g.drawImage(SpriteAssets.splash, -mBoardXOffset + mHalfCellW, GameConfig.screenHeight + yOffset,
					Graphics.BOTTOM | Graphics.LEFT);
	}

	// Render the board, pop animations, dying perls and the danger line
	final void paint(Graphics graphics2)
	{
		Sprite cell = SpriteAssets.pearls;
		int k = mBoardYOffset2;
		int rr = SpriteAssets.surfaceStep + 1;
		rr += 2;
		graphics2.setClip(0, rr, GameConfig.screenWidth, GameConfig.screenHeight - rr);

		// Redraw the board if needed
		if (SpriteAssets.pearlBufferReady || miBoardType == 4)
		{
			Graphics g2 = SpriteAssets.pearlGraphics;

			// The column-shift board slides every frame, so it is drawn straight to the screen.
			// The others are drawn into the buffer from y 0 and copied at mBoardYOffset2.
			if (miBoardType == 4)
				g2 = graphics2;
			else
				k = 0;

			drawBackground(g2, -mBoardYOffset2);

			for (int iRow = 0; iRow < mRows; iRow++)
			{
				int l1 = getRowOffsetX(iRow);
				int y = mHalfCellW;
				if (miBoardType == 4)
					y = mBoardXOffset;
				// Even rows sit half a cell to the left, matching the hex neighbours used by the
				// fills.
				y -= ((iRow % 2 == 0) ? mHalfCellW : 0);
				for (int x = 0; x < mCols; x++)
				{
					int type = aiMatrix[iRow][x];
					int pulseOffset = 0;
					if (miBoardType == 1 || miBoardType == 5)
					{
						pulseOffset = -iaPerlsPulse[x];
					}

					// The bounce goes down once for every row drawn, so a column's bounce drops by
					// mRows per redraw.
					if (iaPerlsPulse[x] > 0)
						iaPerlsPulse[x] -= 1;

					if (type != -1979)
					{
						// Decode cell type
						boolean isBonusNumericCell = (type >= 1000);
						int iNumericCell = 0;

						if (isBonusNumericCell)
						{
							iNumericCell = type % 1000;
							type = (type / 1000 - 1);
						}

						boolean isBaseType = (type >= 100 && type < 500);
						boolean isBaseType_500 = (type >= 500 && type < 600);
						boolean isBaseType_600 = (type >= 600 && type < 700);
						boolean isBaseType_700 = (type >= 700 && type < 800);
						boolean isBaseType_800 = (type >= 800 && type < 900);

						// Blocks: the hundreds give the frame (hits left)
						if (isBaseType)
						{
							// The sprite frame is the hits left minus one. Worked: 308 draws rock
							// frame 2.
							int idx = type / 100 - 1;
							type %= 100;
							cell = (type == 8) ? SpriteAssets.rock : SpriteAssets.shell;
							type = idx;
						}

						if (isBaseType_500)
							type -= 500;
						if (isBaseType_600)
							type -= 600;
						if (isBaseType_700)
							type -= 700;
						if (isBaseType_800)
							type -= 800;

						cell.setPosition(y + l1, k + pulseOffset);
						cell.setFrame(type);
						cell.paint(g2);

						// Rising perl overlay
						if (isBonusNumericCell && iNumericCell > 300)
						{
							Sprite spriteTmp = SpriteAssets.frozen;
							spriteTmp.setPosition(y + l1, k + pulseOffset);
							spriteTmp.setFrame(GameConfig.fixedScale(iNumericCell - 300, 600, 4));
							spriteTmp.paint(g2);
						}

						if (isBaseType)
							cell = SpriteAssets.pearls;

						// Overlays of special perls
						if (isBaseType_500)
						{
							Sprite sTmp = SpriteAssets.swordfish;
							sTmp.setPosition(y + l1, k + pulseOffset);
							sTmp.setFrame(Math.abs((int)(Game.frames % 12L) / 4));
							sTmp.paint(g2);
						}
						if (isBaseType_700)
						{
							cell.setPosition(y + l1, k + pulseOffset);
							cell.setFrame(14);
							cell.paint(g2);
						}

						if (isBaseType_600)
						{
							Sprite sTmp = SpriteAssets.bubble;
							sTmp.setPosition(y + l1, k + pulseOffset);
							sTmp.setFrame(Math.abs((int)(Game.frames % 12L) / 4));
							sTmp.paint(g2);
						}
						if (isBaseType_800)
						{
							cell.setPosition(y + l1, k + pulseOffset);
							cell.setFrame(12);
							cell.paint(g2);
						}
					}

					y += mCellW;
				}
				k += mCellH;
			}
			SpriteAssets.pearlBufferReady = false;
		}

		// Composite background
		graphics2.setClip(0, rr, GameConfig.screenWidth, GameConfig.screenHeight - rr);
		if (SpriteAssets.splash != null)
			graphics2.drawImage(SpriteAssets.splash, GameConfig.screenWidth / 2, GameConfig.screenHeight,
					Graphics.BOTTOM | Graphics.HCENTER);

		if (miBoardType != 4)
			graphics2.drawImage(SpriteAssets.pearlBuffer, mBoardXOffset - mHalfCellW,
					mBoardYOffset2, Graphics.TOP | Graphics.LEFT);

		// Pop animation: entries hold (delay * 500 + cell index)
		for (int i = 0; i < 6; i++)
		{
			// The loop handles only the head entry, up to six passes per frame. An entry with
			// delay 2 draws explosion frame 1, then frame 0, then is removed, so one perl can pop
			// and the next can start in the same frame.
			if (iStackedPerlsCount > 0)
			{

				Sprite spriteTmp = SpriteAssets.explosion;

				int perl_entry = IntList.get(iaStackedPerls, 0);
				// Take the index modulo 500 and the delay by dividing by 500. Worked: 537 is index
				// 37 with delay 1.
				int perl_index = perl_entry % 500;
				int timer = perl_entry / 500;

				int perl_row = perl_index / mCols;
				int perl_col = perl_index % mCols;
				int perl_x = perl_col * mCellW
						+ mHalfCellW;
				int perl_y = perl_row * mCellH
						+ mBoardYOffset2;

				if (timer == 0)
				{
					if (aiMatrix[perl_row][perl_col] != -1979)
					{
						aiMatrix[perl_row][perl_col] = -1979;
						SpriteAssets.pearlBufferReady = true;
						Game.level.countCatch(1);
						Game.level.spawnTimer--;
						Game.level.timeDirty = true;
					}
					IntList.remove(iaStackedPerls, perl_entry);
					Log.log("POP " + iStackedPerlsCount);
					iStackedPerlsCount--;
					if (iStackedPerlsCount == 0)
					{
						// Scoring runs once, when the last entry of the group is removed. Worked:
						// 5 perls, combo count 2 with the timer running, 1 bounce: 2 points per
						// perl times 2 is 4, so 20 points and 1000 added to the time.
						int h = miLastStackCount;
						PerlBoard board = this;
						int points = board.getPointsPerPerl(h, false);
						points *=
								(Game.level.player.bounces > 0) ? (Game.level.player.bounces + 1) : 1;
						Game.level.player.addScore(miLastStackCount * points);
						Game.level.addTime(miLastStackCount * 200);

						mBonusX = perl_x;
						mBonusY = perl_y;

						updatePerlsInGameArray();

						App.hud.showComboPopup(perl_x, perl_y, miLastStackCount,
								points);

						updateDangerZone();
						checkPreparedPerls();
					}
				}
				else
				{
					spriteTmp.setPosition(perl_x - SpriteAssets.explosionWidth / 2,
							perl_y - SpriteAssets.explosionHeight / 2);
					spriteTmp.setFrame(timer - 1);
					spriteTmp.paint(graphics2);
					timer--;
					IntList.set(iaStackedPerls, 0, timer * 500
							+ perl_index);
				}
			}
		}

		// Dying perls slide down and give points at the end
		Sprite spriteTmp;
		spriteTmp = SpriteAssets.pearls;
		spriteTmp.setFrame(16);

		int h = IntList.count(iaPerlsToDie);
		if (h > 0)
		{
			spriteTmp.setFrame(16);
			for (int i = 0; i < h; i++)
			{
				int perl_index = IntList.get(iaPerlsToDie, i);
				int perl_row = perl_index / mCols;
				perl_index = perl_index % mCols;
				int perl_y = mBoardYOffset2 + perl_row * mCellH;
				int perl_x = mBoardXOffset
						-
						((perl_row % 2 == 0) ? mHalfCellW : 0)
						+ perl_index * mCellW;
				spriteTmp.setPosition(perl_x + getRowOffsetX(perl_row),
						perl_y + miDangerPulse);
				spriteTmp.paint(graphics2);
				// Worked: 12 dropped perls with no combo are worth 4 each, 48 in all.
				if (miDangerPulse == 15 && i == h - 1
						&& !mbDyingPointsGiven)
				{
					int points = getPointsPerPerl(h, true);
					Game.level.player.addScore(h * points);
					App.hud.showComboPopup(perl_x, perl_y, h, points);
				}
			}
			// The dying perls slide down one pixel per frame for 15 frames, then the list is
			// cleared and the colours are recounted.
			if (miDangerPulse < 15)
			{
				miDangerPulse++;
			}
			else
			{
				mbDyingPointsGiven = false;
				IntList.clear(iaPerlsToDie);
				updatePerlsInGameArray();
			}
		}

		// Danger indicator
		if (mbDangerZone && !mbOverflow)
		{
			k = mBoardYOffset + mCellH * mRows;
			// The danger line flashes on every fourth frame at the bottom of the grid.
			if (Game.frames % 4L == 0L)
			{
				graphics2.setColor(0x00FFFFFF);
				graphics2.fillRect(0, k, GameConfig.screenWidth, 1);
			}
		}
	}
}
