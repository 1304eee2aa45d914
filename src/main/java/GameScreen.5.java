/*
 * Builds a stage's tile map and actor tables from a map archive and paints the screen for
 * whichever state is current. loadStage decides which resource groups stay loaded. For stage 0 it
 * either decodes the map or reuses the copy cached from an earlier decode; every other stage goes
 * through randomStageLoad. It then rebuilds the background tile images only when the tileset mode
 * or a variant has changed since the last build. placePlayer reads cursorPos and the actor arrays
 * that loading sets, so it has to follow a load. paint switches on currentScreen; the states that
 * don't return early fall through to paint2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
	private Panel battleBoard;
	private BattleMenuScreen menuView;
	private static short[][] tileTable;
	private int blinkCounter;
	private int mapWidth2;
	private int mapHeight2;
	/**
	 * Becomes true once stage 0 has been decoded, and stays true; every later stage 0 load then
	 * restores the cached fields below instead of reading the archive again.
	 */
	private boolean dirty2;
	/**
	 * Stage 0 tiles are decoded into this 65536-byte buffer while loadStage points activeBuffer at
	 * it. Later loads of other stages leave its contents alone.
	 */
	private byte[] mapBuffer = new byte[0x10000];
	/**
	 * This field and the cached fields that follow keep stage 0's dimensions and record arrays, so
	 * a return to stage 0 can restore them without decoding.
	 */
	private byte[][] mapBufferCache;
	private int[] cachedCellIds;
	private int[] cachedCellMeta;
	private byte[] cachedCellLevels;
	private int cachedMapWidth;
	private int cachedMapHeight;
	/**
	 * randomStageLoad points activeBuffer at this 7920-byte buffer, so every stage except 0 shares
	 * it.
	 */
	private byte[] tileBuffer = new byte[7920];
	private byte[] activeBuffer;
	private byte[][] activeTiles;
	private int[] cursorPos;
	private static Sprite objectSprites;
	private int cursorX2 = 37;
	private int cursorY2 = 53;
	private Sprite background;
	private int handleInput;
	private int cursorX3;
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	private int gridOffset;
	private int barHeight;
	private boolean needsRedraw = false;
	// actor indices in drawing order; the first entry is -1
	private byte[] actorIds;
	private boolean active;
	private int entityCount;
	private int[] actorKinds;
	private int[] entityActive;
	private int[] actorTileX;
	private int[] actorTileY;
	private int[] xPositions;
	private int[] objectStartY;
	private int[] actorStates;
	private int[] entityBaseFrame;
	private int[] cardHits;
	private int[] actorSprites;
	private int[] actorFrames;
	private int[] cardFlags;
	private int[] cardCounts;
	private int[] entityStep;
	private int[] actorPalettes;
	private int[] dirtyRows;
	private int[] dirtyCols;
	private int[] entityHomeX;
	private int[] entityHomeY;
	private int[] actorWidths;
	private int[] actorHeights;
	private int[] entityCounter;
	private boolean[] actorLocked;
	private int[] actorScales;
	private int[] entityLives;
	private int[] entityInterval;
	private long[] objectExpire;
	private static byte[] cardTypes;
	private static byte[] cardRanks;
	private static byte[] cardSuits;
	/**
	 * mapWidth, mapHeight and cellLevels are parallel per-record arrays read three bytes at a time
	 * from the map entry; each cellLevels value is stored as the read byte plus one.
	 */
	private int[] mapWidth;
	private int[] mapHeight;
	private byte[] cellLevels;
	/**
	 * flagMode and the three fields after it come from a stage's header bytes; stage 0 resets them
	 * all to zero.
	 */
	private static int flagMode;
	private static int panLimitX;
	private static int computeScale;
	private static int computeOffsets;
	private static int computeEdgeFlags;
	/**
	 * globalCounter and lastVariantA/B hold the mode and variants used by the last tileset build,
	 * which lets loadStage skip an identical rebuild.
	 */
	private static int globalCounter;
	private static int lastVariantA;
	private static int lastVariantB;
	private static byte[] cellTypes;
	private boolean paused;
	private int menuState;
	private int phase;
	private boolean overrideTerrain;
	private int overrideTerrainValue;
	private int encounterChance = -4;
	private int playerCellX;
	private int playerCellY;
	/**
	 * Set false whenever the tileset is rebuilt, and true only when that build also drew a second
	 * background image (modes above 1).
	 */
	private static boolean soundEnabled;
	private static Image backupImageA;
	private static Image backupImageB;
	private static Image[] bgImages = new Image[2];
	private static Menu audio;
	private static int[] stepSizes = {2, 4, 8, 12, 16};
	private int stepIndex = 0;
	private int frameDelay3 = 4;
	private int cellSize = 1;
	private int offsetX;
	private int offsetY;
	private byte directionMask;
	private int mapPixelW;
	private int mapPixelH;
	private int anchorX;
	private int anchorY;
	private int focusX;
	private int focusY;
	private boolean drawEnabled = false;

	/**
	 * Writes the terrain flag for the cursor cell into the save, copies the cursor into the player
	 * and cursor fields, adjusts spawn state, rebuilds the drawing order, rolls encounterChance
	 * and marks the screen active.
	 */
	private void placePlayer() {
		SaveData saveData;
		int terrain;
		if (overrideTerrain) {
			saveData = GameBase.save;
			terrain = this.overrideTerrainValue;
		} else {
			saveData = GameBase.save;
			int x = cursorPos[0];
			int y = cursorPos[1];
			// Decision order: with soundEnabled and tile 13 or 14 the result is 1. Modes 0 and 1
			// give 0, as do mode 6 on tile 31 and mode 4 on tile 63. Otherwise it is 0 below tile
			// 14 and 1 from 14 up. Example: mode 2, tile 20, soundEnabled false gives 1.
			terrain = soundEnabled && (getTile(cursorPos[0], cursorPos[1]) == 13 || getTile(cursorPos[0], cursorPos[1]) == 14) ? 1
					: flagMode == 0 ? 0
					: flagMode == 1 ? 0
					: flagMode == 6 && getTile(x, y) == 31 ? 0
					: flagMode == 4 && getTile(x, y) == 63 ? 0 : getTile(x, y) < 14 ? 0 : 1;
		}
		saveData.terrainFlag = (short) terrain;
		cursorX2 = playerCellX = cursorPos[0];
		cursorY2 = playerCellY = cursorPos[1];
		// Only on stages other than 0 does a tile 13 under the cursor turn into 14.
		if (GameBase.save.currentStage != 0 && getTile(cursorPos[0], cursorPos[1]) == 13) {
			setTile(cursorPos[0], cursorPos[1], 14);
		}
		if (GameBase.save.currentStage != 0) {
			GameBase.save.spawnMode = 0;
		} else if (isDoorTile(cursorPos[0], cursorPos[1])) {
			ensureDifficulty();
		}
		// One slot longer than the actor count; with three actors this starts as {-1, 0, 1, 2}
		// before sortByWeight reorders it.
		actorIds = new byte[entityActive.length + 1];
		for (int i = 0; i < actorIds.length; i++) {
			actorIds[i] = (byte) (i - 1);
		}
		sortByWeight();
		encounterChance = -2 - randomInt(4);
		active = true;
	}

	/**
	 * checkTile is consulted only for stages other than 0.
	 */
	private void loadStage(int stage, boolean checkTile) {
		// Only group stage/10 + 5 stays loaded and groups 5 to 11 are unloaded otherwise. Example:
		// stage 23 keeps group 7; a stage of 70 or above keeps none.
		for (int group = 0; group <= 6; group++) {
			if (stage / 10 == group) {
				Engine.loadGroup(group + 5);
			} else {
				Engine.unloadGroup(group + 5);
			}
		}

		GameBase.save.currentStage = (short) stage;
		// NPC sprites are dropped before freeMemory runs, and every stage load starts with none.
		GameBase.npcSprites = null;
		GameBase.freeMemory();

		// Stage 0 picks its spawn from spawnMode: 2 gives altSpawnA, 3 gives altSpawnB, anything
		// else homeSpawn.
		if (stage == 0) {
			if (GameBase.save.spawnMode == 2) {
				cursorPos = GameBase.save.altSpawnA;
			} else if (GameBase.save.spawnMode == 3) {
				cursorPos = GameBase.save.altSpawnB;
			} else {
				cursorPos = GameBase.save.homeSpawn;
			}

			// 55, raised to 61 when flags[43] is set; other stages use 32.
			blinkCounter = 55;
			if (GameBase.save.flags[43]) {
				blinkCounter += 6;
			}

			// Stage 0 has no header bytes, so the tileset mode and variants fall back to zero and
			// every actor array is made zero length.
			panLimitX = computeOffsets = computeScale = flagMode = 0;
			entityCount = 0;
			entityActive = new int[entityCount];
			actorKinds = new int[entityCount];
			cardHits = new int[entityCount];
			actorTileX = new int[entityCount];
			actorTileY = new int[entityCount];
			xPositions = new int[entityCount];
			objectStartY = new int[entityCount];
			actorStates = new int[entityCount];
			entityBaseFrame = new int[entityCount];
			actorSprites = new int[entityCount];
			cardFlags = new int[entityCount];
			cardCounts = new int[entityCount];
			entityStep = new int[entityCount];
			actorPalettes = new int[entityCount];
			actorFrames = new int[entityCount];
			entityLives = new int[entityCount];
			entityInterval = new int[entityCount];
			actorScales = new int[entityCount];
			objectExpire = new long[entityCount];
			actorWidths = new int[entityCount];
			actorHeights = new int[entityCount];
			dirtyRows = new int[entityCount];
			dirtyCols = new int[entityCount];
			entityHomeX = new int[entityCount];
			entityHomeY = new int[entityCount];
			entityCounter = new int[entityCount];
			actorLocked = new boolean[entityCount];
			activeBuffer = mapBuffer;
			activeTiles = mapBufferCache;
			// The current record arrays are nulled and collected before the cached ones take their
			// place.
			if (dirty2) {
				mapWidth2 = cachedMapWidth;
				mapHeight2 = cachedMapHeight;
				mapWidth = null;
				mapHeight = null;
				cellLevels = null;
				System.gc();
				mapWidth = cachedCellIds;
				mapHeight = cachedCellMeta;
				cellLevels = cachedCellLevels;
				// The tile at (153, 147) is set to 103 on every stage 0 load while flags[34]
				// holds, on both the cached and the decoded path.
				if (GameBase.save.flags[34]) {
					setTile(153, 147, 103);
				}
			} else {
				// Entry 0 holds stage 0. Its five leading bytes are read and discarded, whereas
				// other stages use theirs as header values.
				Engine.openArchive("m", GameBase.mapResource);
				Engine.openEntry(0);
				Engine.readUnsignedByte();
				Engine.readUnsignedByte();
				Engine.readUnsignedByte();
				Engine.readUnsignedByte();
				Engine.readUnsignedByte();
				// mapHeight2 ends up as the column count of the last row read.
				int rows = Engine.readSize();
				mapWidth2 = rows;
				for (int row = 0; row < rows; row++) {
					int cols = Engine.readSize();
					mapHeight2 = cols;
					for (int col = 0; col < cols; col++) {
						// values of 128 and above start a run: low 7 bits are the tile, the next byte the length
						short value;
						// Example: bytes 133 then 3 write tile 5 into three consecutive columns.
						// The inner loop advances col itself, so the outer loop resumes after the
						// run.
						if ((value = Engine.readUnsignedByte()) >= 128) {
							int tile = value & 0x7f;
							int run = Engine.readUnsignedByte();
							setTile(row, col, tile);
							while (run > 1) {
								run--;
								col++;
								setTile(row, col, tile);
							}
						} else {
							setTile(row, col, value);
						}
					}
				}

				int rowCount = Engine.readCount();
				mapWidth = new int[rowCount];
				mapHeight = new int[rowCount];
				cellLevels = new byte[rowCount];
				for (int i = 0; i < rowCount; i++) {
					mapWidth[i] = Engine.readUnsignedByte();
					mapHeight[i] = Engine.readUnsignedByte();
					cellLevels[i] = (byte) (Engine.readUnsignedByte() + 1);
				}

				// One count is read and discarded before the list of byte blocks.
				Engine.readCount();
				int blockCount = Engine.readSize();
				activeTiles = new byte[blockCount][0];
				for (int i = 0; i < blockCount; i++) {
					int length = Engine.readSize();
					activeTiles[i] = Engine.readBytes(length);
				}

				Engine.close();
				// The decoded data is stored in the cache fields; activeBuffer still refers to
				// mapBuffer at this point.
				mapBuffer = activeBuffer;
				cachedMapWidth = mapWidth2;
				cachedMapHeight = mapHeight2;
				cachedCellIds = mapWidth;
				cachedCellMeta = mapHeight;
				cachedCellLevels = cellLevels;
				mapBufferCache = activeTiles;
				dirty2 = true;
				if (GameBase.save.flags[34]) {
					setTile(153, 147, 103);
				}
			}
		} else {
			// Every stage other than 0 spawns at stageSpawn.
			cursorPos = GameBase.save.stageSpawn;
			blinkCounter = 32;
			randomStageLoad(stage);
			// soundEnabled still reflects the previous tileset build here, because any rebuild
			// runs further down.
			if (soundEnabled && checkTile && getTile(cursorPos[0], cursorPos[1]) == 13) {
				setTile(cursorPos[0], cursorPos[1], 14);
			}
		}

		// Mode 0 swaps in backupImageA as the first background and parks the current one in
		// backupImageB. Other modes save the current image as backupImageA only when the last
		// build was mode 0, then use backupImageB.
		if (flagMode == 0) {
			backupImageB = bgImages[0];
			bgImages[0] = backupImageA;
		} else {
			if (globalCounter == 0) {
				backupImageA = bgImages[0];
			}

			bgImages[0] = backupImageB;
		}

		// Entries 2*flagMode and 2*flagMode+1 hold a tileset's header and data; for mode 3 that is
		// entries 6 and 7.
		if (flagMode != globalCounter || panLimitX != lastVariantA || computeScale != lastVariantB) {
			soundEnabled = false;
			Engine.openArchive("ts", GameBase.tilesetResource);
			Engine.openEntry(0 + 2 * flagMode);
			Sprite tileset;
			(tileset = new Sprite()).readHeader();
			Engine.openEntry(1 + 2 * flagMode);
			tileset.readData();
			Engine.close();
			System.gc();
			tileset.variant = panLimitX;
			// Each image is created once at the size of tileset frame 0 and redrawn in place
			// afterwards.
			if (bgImages[0] == null) {
				bgImages[0] = Image.createImage(tileset.getWidth(0), tileset.getHeight(0));
			}

			tileset.draw(bgImages[0].getGraphics(), 0, 0, 0, 0);
			if (flagMode > 1) {
				tileset.variant = computeScale;
				if (bgImages[1] == null) {
					bgImages[1] = Image.createImage(tileset.getWidth(0), tileset.getHeight(0));
				}

				tileset.draw(bgImages[1].getGraphics(), 0, 0, 0, 0);
				soundEnabled = true;
			}

			globalCounter = flagMode;
			lastVariantA = panLimitX;
			lastVariantB = computeScale;
			System.gc();
		}
	}

	/**
	 * Decodes a non-zero stage into tileBuffer. It reads the header values, run-length tile rows
	 * with padding and per-cell records, then actor records and extra byte blocks, and finally
	 * loads an NPC sprite for each actor kind used.
	 */
	private void randomStageLoad(int stage) {
		activeBuffer = tileBuffer;
		activeTiles = null;
		Engine.openArchive("m", GameBase.mapResource);
		Engine.openEntry(stage);
		flagMode = Engine.readUnsignedByte();
		panLimitX = Engine.readUnsignedByte();
		computeScale = Engine.readUnsignedByte();
		computeOffsets = Engine.readUnsignedByte();
		computeEdgeFlags = Engine.readSignedByte();
		int lastCols = 0;
		int rows = Engine.readSize();
		// Stages 62 and 17 get no 24 extra rows of width, and only stage 62 skips the 24 extra
		// columns. Example: 20 rows of 30 columns become 44 by 54 on most stages, 20 by 54 on
		// stage 17 and 20 by 30 on stage 62.
		if (stage != 62 && stage != 17) {
			mapWidth2 = rows + 24;
		} else {
			mapWidth2 = rows;
		}

		for (int row = 0; row < rows; row++) {
			lastCols = Engine.readSize();
			if (stage == 62) {
				mapHeight2 = lastCols;
			} else {
				mapHeight2 = lastCols + 24;
			}

			// The clear has to wait for the first row's column count, because only then is the
			// padded height known. Cells left at zero are later given the stage's default tile.
			if (row == 0) {
				for (int x = 0; x < mapWidth2; x++) {
					for (int y = 0; y < mapHeight2; y++) {
						setTile(x, y, 0);
					}
				}
			}

			for (int col = 0; col < lastCols; col++) {
				// values of 128 and above start a run: low 7 bits are the tile, the next byte the length
				short value;
				if ((value = Engine.readUnsignedByte()) >= 128) {
					int tile = value & 0x7f;
					int run = Engine.readUnsignedByte();
					setTile(row, col, tile);
					while (run > 1) {
						run--;
						col++;
						setTile(row, col, tile);
					}
				} else {
					setTile(row, col, value);
				}
			}
		}

		if (stage != 62 && stage != 17) {
			for (int row = rows; row < rows + 24; row++) {
				mapHeight2 = lastCols + 24;
			}
		}

		// empty cells take the stage's default tile
		for (int x = 0; x < mapWidth2; x++) {
			for (int y = 0; y < mapHeight2; y++) {
				if (getTile(x, y) == 0) {
					setTile(x, y, cellTypes[stage]);
				}
			}
		}

		int rowCount = Engine.readCount();
		// Holds the highest stored level, which already includes the plus one. With levels up to 4
		// and an actor byte of 2, cardHits becomes 2 + 4 + 1 = 7.
		byte maxLevel = 0;
		mapWidth = new int[rowCount];
		mapHeight = new int[rowCount];
		cellLevels = new byte[rowCount];
		for (int i = 0; i < rowCount; i++) {
			mapWidth[i] = Engine.readUnsignedByte();
			mapHeight[i] = Engine.readUnsignedByte();
			cellLevels[i] = (byte) (Engine.readUnsignedByte() + 1);
			if (maxLevel < cellLevels[i]) {
				maxLevel = cellLevels[i];
			}
		}

		int count = Engine.readCount();
		entityCount = count;
		actorKinds = new int[count];
		entityActive = new int[count];
		actorTileX = new int[count];
		actorTileY = new int[count];
		xPositions = new int[count];
		objectStartY = new int[count];
		cardHits = new int[count];
		actorStates = new int[count];
		entityBaseFrame = new int[count];
		actorSprites = new int[count];
		actorFrames = new int[count];
		entityLives = new int[count];
		entityInterval = new int[count];
		entityStep = new int[count];
		actorLocked = new boolean[count];
		actorStates = new int[count];
		entityBaseFrame = new int[count];
		cardFlags = new int[count];
		cardCounts = new int[count];
		entityStep = new int[count];
		actorPalettes = new int[count];
		actorWidths = new int[count];
		actorHeights = new int[count];
		dirtyRows = new int[count];
		dirtyCols = new int[count];
		entityHomeX = new int[count];
		entityHomeY = new int[count];
		entityCounter = new int[count];
		actorScales = new int[count];
		objectExpire = new long[count];

		// Each actor record is eight bytes: x, y, hit offset, state, a signed sprite kind where -1
		// means none, frame, lives and a locked flag. Home and dirty positions start at the read
		// tile.
		for (int n = 0; n < count; n++) {
			actorKinds[n] = n;
			entityActive[n] = 100;
			dirtyRows[n] = actorTileX[n] = Engine.readUnsignedByte();
			dirtyCols[n] = actorTileY[n] = Engine.readUnsignedByte();
			xPositions[n] = actorTileX[n];
			objectStartY[n] = actorTileY[n];
			cardHits[n] = Engine.readUnsignedByte() + maxLevel + 1;
			entityBaseFrame[n] = actorStates[n] = Engine.readUnsignedByte();
			actorSprites[n] = Engine.readSignedByte();
			actorFrames[n] = Engine.readUnsignedByte();
			entityLives[n] = Engine.readUnsignedByte();
			actorLocked[n] = Engine.readUnsignedByte() != 0;
			// Kind 9 is forced to 2 lives whatever the record holds.
			switch (actorSprites[n]) {
			case 9:
				entityLives[n] = 2;
				break;
			default:
				break;
			}

			// The default is 3, and most listed kinds change it only when they have zero lives.
			// Kind 4 with 0 lives gets 2, while kind 4 with 1 life keeps 3. Kind 27 gets 5 only on
			// stage 18.
			cardFlags[n] = 3;
			switch (actorSprites[n]) {
			case 1:
			case 2:
			case 3:
			case 12:
			case 16:
			case 17:
			case 26:
				if (entityLives[n] == 0) {
					cardFlags[n] = 1;
				}
				break;
			case 4:
			case 6:
			case 11:
			case 13:
				if (entityLives[n] == 0) {
					cardFlags[n] = 2;
				}
				break;
			case 9:
			case 28:
				cardFlags[n] = 5;
				break;
			case 20:
				cardFlags[n] = 2;
				break;
			case 21:
			case 23:
			case 25:
				cardFlags[n] = 1;
				break;
			case 24:
				cardFlags[n] = 3;
				break;
			case 27:
				if (stage == 18) {
					cardFlags[n] = 5;
				}
				break;
			default:
				break;
			}

			// The first group of kinds gets a count of 1 only at zero lives; the second group
			// always gets 1.
			cardCounts[n] = 0;
			switch (actorSprites[n]) {
			case 1:
			case 4:
			case 6:
			case 11:
			case 12:
			case 13:
			case 16:
			case 17:
			case 21:
			case 23:
			case 26:
				if (entityLives[n] == 0) {
					cardCounts[n] = 1;
				}
				break;
			case 9:
			case 10:
			case 15:
			case 18:
			case 20:
			case 24:
			case 25:
			case 27:
			case 28:
				cardCounts[n] = 1;
				break;
			default:
				break;
			}

			// cardFlags picks the range of entityStep: 1 uses randomInt(20), 2 uses randomInt(10),
			// anything else randomInt(5).
			actorPalettes[n] = randomInt(1);
			switch (cardFlags[n]) {
			case 1:
				entityStep[n] = randomInt(20);
				break;
			case 2:
				entityStep[n] = randomInt(10);
				break;
			default:
				entityStep[n] = randomInt(5);
				break;
			}
		}

		// Stage 6 needs at least two actors and stage 53 at least three, since these copies index
		// them directly.
		switch (stage) {
		case 6:
			actorPalettes[0] = actorPalettes[1];
			entityStep[0] = entityStep[1];
			break;
		case 53:
			actorPalettes[0] = actorPalettes[1];
			entityStep[1] = entityStep[2];
			break;
		default:
			break;
		}

		// Runs before close because it reads the rest of the open entry.
		activeTiles = readByteArrays();
		Engine.close();

		// currentStage was already set by loadStage. Every index whose stage matches and whose
		// item flag is set puts tile 46 at that index's stored row and column.
		for (int i = 0; i < cardTypes.length; i++) {
			if (cardTypes[i] == GameBase.save.currentStage && GameBase.save.itemFlags[i]) {
				setTile(cardRanks[i], cardSuits[i], 46);
			}
		}

		GameBase.npcSprites = null;
		GameBase.freeMemory();

		Engine.openArchive("np", GameBase.npcResource);

		// There are 29 slots indexed by kind, so each kind is loaded once however many actors use
		// it. Kind 5 uses id 35 and entries 10 and 11.
		GameBase.npcSprites = new Sprite[29];
		for (int i = 0; i < actorSprites.length; i++) {
			int kind;
			if ((kind = actorSprites[i]) != -1 && GameBase.npcSprites[kind] == null) {
				GameBase.npcSprites[kind] = GameBase.loadSprite(kind + 30, 0 + (kind << 1), 1 + (kind << 1));
			}
		}

		Engine.close();
	}

	/**
	 * Reads a count followed by length-prefixed byte arrays. If reading fails, it returns
	 * arrayCount empty arrays, which is zero arrays when the count itself could not be read.
	 */
	private static byte[][] readByteArrays() {
		short arrayCount = 0;

		try {
			byte[][] arrays = new byte[arrayCount = Engine.readLength()][];

			for (int i = 0; i < arrayCount; ++i) {
				int arrayLength = Engine.readLength();
				arrays[i] = Engine.readBytes(arrayLength);
			}

			return arrays;
		} catch (Exception e) {
			return new byte[arrayCount][0];
		}
	}

	/**
	 * Most states draw on the 240 by 320 screen and return; state 2 outside its fade and state 50
	 * fall through to paint2.
	 */
	public final void paint(Graphics g) {
		switch (currentScreen) {
		case 0:
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			return;
		case 1:
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			return;
		case 2:
			// In menu state 6, phase 2 onward draws fade step phase - 2 in place of the screen.
			if (menuState == 6 && phase >= 2) {
				GameBase.fadeStep = phase - 2;
				GameBase.drawFade(g);
				return;
			}
			break;
		case 4:
			g.setColor(0);
			drawGrid(g);
			return;
		case 5:
			battleBoard.paint(g);
			return;
		case 6:
			paint2(g);
			return;
		case 7:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			return;
		case 8:
			// The menu is drawn only while stopAll equals the current state.
			if (stopAll == currentScreen) {
				menuView.paint(g);
			}
			return;
		case 11: {
			drawOverlay(g);
			// Text scrolls upward by handleInput inside a clip inset 10 pixels top and bottom.
			// Whole lines above the clip are skipped. Example: viewY 0, height 200, handleInput
			// 250, line height 15 gives textY -61, then 4 skipped lines and textY -1.
			g.setClip(viewX, viewY + 10, viewWidth, viewHeight - 20);
			int skippedLines = 0;
			int textY;
			if ((textY = viewY + viewHeight - 10 - handleInput - 1) < viewY + 10) {
				skippedLines = (viewY + 10 - textY) / GameBase.lineHeight();
				textY += skippedLines * GameBase.lineHeight();
			}

			Engine.drawTextBlock(g, cursorX3, viewX, textY, viewWidth, viewHeight - 20 + 2 * GameBase.lineHeight(), skippedLines, 1);

			g.setClip(0, 0, 240, 320);
			GameBase.drawFrame(g, false);
			GameBase.drawString(g, 152, 204, 294, 3);
			// Draws gridOffset pixel rows at the top of every 5-pixel band; 64 bands cover all 320
			// rows.
			if (gridOffset > 0) {
				for (int band = 0; band < 64; band++) {
					for (int line = 0; line < gridOffset; line++) {
						g.drawLine(0, band * 5 + line, 240, band * 5 + line);
					}
				}
			}
			return;
		}
		case 12:
		case 30:
			g.setColor(16777215);
			drawGrid(g);
			return;
		case 13:
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			return;
		case 14:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			return;
		case 15:
			return;
		case 16: {
			if (!drawEnabled) {
				return;
			}

			int pixelX = focusX * cellSize;
			int pixelY = focusY * cellSize;
			// The view origin is the focus offset from the anchor in pixels plus offsetX/Y,
			// wrapped once by the map size.
			int startX = (focusX - anchorX) * cellSize + offsetX;
			int startY = (focusY - anchorY) * cellSize + offsetY;
			if (startX > mapPixelW) {
				startX -= mapPixelW;
			}

			if (startY > mapPixelH) {
				startY -= mapPixelH;
			}

			// the map wraps around; draw it in up to four pieces
			boolean singleX = !(startX >= pixelX && startX > mapPixelW - 240);
			boolean singleY = !(startY >= pixelY && startY > mapPixelH - 320);
			if (singleX) {
				if (singleY) {
					drawClippedImage(0, 0, 240, 320, 0 - startX, 0 - startY, g);
				} else {
					int splitY = mapPixelH - startY;
					drawClippedImage(0, 0, 240, splitY, 0 - startX, 0 - startY, g);
					drawClippedImage(0, splitY, 240, 320 - splitY, 0 - startX, splitY, g);
				}
			} else if (singleY) {
				int splitX = mapPixelW - startX;
				drawClippedImage(0, 0, splitX, 320, 0 - startX, 0 - startY, g);
				drawClippedImage(splitX, 0, 240 - splitX, 320, splitX, 0 - startY, g);
			} else {
				int splitX = mapPixelW - startX;
				int splitY = mapPixelH - startY;
				drawClippedImage(0, 0, splitX, splitY, 0 - startX, 0 - startY, g);
				drawClippedImage(splitX, 0, 240 - splitX, splitY, splitX, 0 - startY, g);
				drawClippedImage(0, splitY, splitX, 320 - splitY, 0 - startX, splitY, g);
				drawClippedImage(splitX, splitY, 240 - splitX, 320 - splitY, splitX, splitY, g);
			}

			g.setClip(0, 0, 240, 320);
			paintMarkers(g);
			// Bits 4, 8, 1 and 2 of directionMask each show one arrow button, using its
			// highlighted frame when selectedButton matches.
			if ((directionMask & 4) != 0) {
				GameBase.buttonSprite.draw(g, GameBase.selectedButton == 0 ? 4 : 0, 57, 235, 0);
			}

			if ((directionMask & 8) != 0) {
				GameBase.buttonSprite.draw(g, GameBase.selectedButton == 1 ? 5 : 1, 57, 291, 0);
			}

			if ((directionMask & 1) != 0) {
				GameBase.buttonSprite.draw(g, GameBase.selectedButton == 2 ? 6 : 2, 29, 263, 0);
			}

			if ((directionMask & 2) != 0) {
				GameBase.buttonSprite.draw(g, GameBase.selectedButton == 3 ? 7 : 3, 85, 263, 0);
			}

			// The step buttons appear only when a larger or smaller entry of stepSizes remains.
			if (stepIndex < stepSizes.length - 1) {
				GameBase.buttonSprite.draw(g, GameBase.selectedButton == 4 ? 9 : 8, 199, 1, 0);
				GameBase.iconSprite.draw(g, 9, 219, 21, 0);
			}

			if (stepIndex > 0) {
				GameBase.buttonSprite.draw(g, GameBase.selectedButton == 5 ? 9 : 8, 1, 1, 0);
				GameBase.iconSprite.draw(g, 10, 21, 21, 0);
			}

			GameBase.buttonSprite.draw(g, GameBase.selectedButton == 6 ? 9 : 8, 199, 279, 0);
			GameBase.iconSprite.draw(g, 8, 219, 299, 0);
			return;
		}
		case 18:
		case 19:
		case 20:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			GameBase.titleFont.drawCentered(g, Engine.texts[GameBase.textIds[6]], 120, 160);
			// Blinks on for 8 of every 16 frames.
			if (currentScreen == 19 && Engine.frameCounter % 16 < 8) {
				Engine.selectFont(0);
				GameBase.drawString(g, 333, 120, 266, 3);
				Engine.selectFont(0);
			}
			return;
		case 21:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			return;
		case 22:
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			return;
		case 23:
		case 24:
			GameBase.drawFade(g);
			return;
		case 31:
			drawOverlay(g);
			return;
		case 50:
			break;
		case 51:
			GameBase.drawFade(g);
			return;
		default:
			return;
		}
		paint2(g);
	}
}
