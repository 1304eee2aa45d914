/*
 * Drives the field-map screen: it draws the leader and follower sprites, runs short scripted cues
 * on a shared transition state machine, and loads map resources over several frames. Sprites are
 * placed by converting tile coordinates to pixels relative to cursorPos, and then wrapped across
 * the map edges. Each cue calls enterPhase to claim phase2, then polls isPhaseActive while
 * updateTransition advances phase2/phaseStep once per frame and drawTransition paints the current
 * step. runLoadStep must be called until it returns true before anything here relies on the
 * tables, sprites or images it sets up.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {

	/**
	 * FX_SECT is the x centre for effect animations; FX_HEIGHT * 2 is the bottom edge the
	 * transition bars are drawn from, and FX_WIDTH is the bar width and the right wrap limit.
	 */
	private static final int FX_SECT = 120;
	private static final int FX_HEIGHT = 160;
	private static final int FX_WIDTH = 240;

	/**
	 * mode is MODE_SCRIPT while a map script or the closing-bar transition runs, and MODE_MOVE
	 * otherwise.
	 */
	private static final int MODE_MOVE = 0;
	private static final int MODE_SCRIPT = 2;

	private int menuState;
	/**
	 * Step of the running cue: 0 means it is still waiting for enterPhase to accept, 1 means it is
	 * waiting for the transition, and 2 means finished; it must be reset to 0 before the next cue.
	 */
	private int phase;
	private Panel battleBoard;
	private static short[][] tileTable;
	private int ticker;
	private int mapWidth;
	private int mapHeight;
	private boolean dirty2;
	private byte[] activeBuffer;
	private byte[][] activeTiles;
	/**
	 * After syncPlayerPosition runs in viewMode 0, this is the same array as gameData.playerPos,
	 * so writes through either one are seen by both.
	 */
	private int[] cursorPos;

	private int facing;
	private GSprite barSprites;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	private int actionX = 0;
	private int lastKey = 0;
	private int gridOffset;
	private int barHeight;
	private boolean introDone = false;

	private int mode;
	private int showPlayer = 4;
	private int animStep;
	private static short[][] tileLayout;
	private int scrollX = 0;
	private int scrollY = 0;

	private int cardCount;
	private GSprite hintSprite;

	private boolean active;

	private int[] entityActive;
	private int[] actorTileX;
	private int[] actorTileY;
	private int[] cardHits;
	private int[] actorSprites;
	private int[] cardFlags;
	private boolean paused;
	private int showHint = 4;
	private static byte[] cardTypes;
	private static byte[] cardRanks;
	private static byte[] cardSuits;
	private static short[] entryX;
	private static short[] entryY;
	/**
	 * Drives runScriptStep: 0 is idle, and runLoadStep sets it to 1 so the map's first script
	 * starts.
	 */
	private int loadStep;

	private static int globalCounter;
	private static byte[] cellTypes;

	private static GSprite playerSprites;
	private static GSprite npcSprites;
	private static GSprite effectSprites;

	private int introPhase;
	private int introTimer;

	/**
	 * Kind of transition in progress; 0, 1 and 8 count as idle for isPhaseActive and enterPhase,
	 * and updateTransition resets it to 0 when a kind finishes.
	 */
	private int phase2;
	private int phaseStep;
	private int sceneTimer;
	private int eventX;
	private int eventY;
	private int effectX;
	private int effectY;
	private int targetX;
	private int targetY;
	/**
	 * Holds either an RGB value from runCueOneStep or a sprite variant code from checkWarpTile,
	 * which updateTransition case 8 toggles.
	 */
	private int fillColor;
	private int wipeAmount;
	private int actorOffsetY;

	private boolean loadA;
	private boolean loadB;

	private boolean cleared;
	private boolean cachedLevelFlag;

	private boolean closedFlag;
	private int lastTrack = -1;

	private int selectionState = 0;

	private boolean flagX;
	private boolean flagY;
	private boolean anchorPending;
	private boolean alertPending;
	private boolean doneFlag;

	private byte[] dataBytes;
	private int bufferPos;
	private byte[][] frameData;

	private static Image backupImageA;
	private static Image backupImageB;
	private static Image[] bgImages = new Image[2];

	private static Scene scene;
	private int spacing = 4;

	/**
	 * Draws nothing unless mapId is 0 and flags[16] is set. Subtracting cursorPos * 16 from 112
	 * puts the cursor tile at x 112, and the scroll term adds facing * scrollX pixels. The caller
	 * also relies on cardCount holding the frame that was chosen, even when the sprite is skipped.
	 */
	private void drawPlayerSprite(Graphics g) {
		if (gameData.mapId != 0 || !gameData.flags[16])
			return;

		int px = 112 - (cursorPos[0] << 4);
		int py = FX_HEIGHT - (cursorPos[1] << 4);
		int frame = GameUtil.animFrame;
		int sprite = gameData.playerPos[2];

		// Outside viewMode 2 the sprite slides with the scroll and stays on frame 0; in viewMode 2
		// it animates, and a nonzero facing moves it to the sprite set 4 higher.
		if (gameData.viewMode != 2) {
			px += (facing * scrollX << 4) / 16;
			py += (facing * scrollY << 4) / 16;
			frame = 0;
		} else {
			if (facing != 0)
				sprite += 4;
		}

		px += (gameData.playerPos[0] << 4);
		// Wraps positions that are off screen by one map width, for example mapWidth 64 (1024 px)
		// turns px 1100 into 76.
		if (FX_WIDTH < px) {
			px -= mapWidth << 4;
		} else if (px < -16) {
			px += mapWidth << 4;
		}

		py += (gameData.playerPos[1] << 4);
		if (320 < py) {
			py -= mapHeight << 4;
		} else if (py < -16) {
			py += mapHeight << 4;
		}

		if ( !(
				gameData.playerPos[0] == 0x99 &&
				gameData.playerPos[1] == 0x93 &&
				facing == 0
				) ) {
				npcSprites.drawFrame(g, sprite, frame, px, py - 6);
			}

		cardCount = frame;
	}

	/**
	 * Returns true only on map 0 with flags[16] set, with the player on (x, y), and with
	 * eventCounter in 5..9 or 55..59 inclusive; for example 57 passes and 10 fails.
	 */
	private static boolean isTriggerAt(int x, int y) {
		if (gameData.mapId != 0)
			return false;

		if (!gameData.flags[16])
			return false;

		if (gameData.playerPos[0] != x || gameData.playerPos[1] != y)
			return false;

		if( 5 <= gameData.eventCounter && gameData.eventCounter <= 9 || 55 <= gameData.eventCounter && gameData.eventCounter <= 59 )
			return true;

		return false;
	}

	/**
	 * In viewMode 0 it links cursorPos to playerPos and switches to viewMode 2; in any other mode
	 * it copies the three cursor values (x, y, direction) into savedPos.
	 */
	private void syncPlayerPosition() {
		if (gameData.viewMode == 0) {
			cursorPos = gameData.playerPos;
			gameData.viewMode = 2;
			tickCooldown();
		} else {
			gameData.savedPos[0] = cursorPos[0];
			gameData.savedPos[1] = cursorPos[1];
			gameData.savedPos[2] = cursorPos[2];
		}
	}

	/**
	 * Uses the same projection as drawPlayerSprite but for followerPos, and skips the scroll
	 * offset in viewMode 3. When showPlayer is 0, the sprite set comes from followerPos[2];
	 * otherwise it comes from showPlayer. animStep rises on every call with no wrap.
	 */
	private void drawNpcs(Graphics g) {
		if (!isSpecialFlagSet())
			return;

		int px = 112 - (cursorPos[0] << 4);
		int py = FX_HEIGHT - (cursorPos[1] << 4);
		if ( gameData.viewMode != 3 ) {
			px += (facing * scrollX << 4) / 16;
			py += (facing * scrollY << 4) / 16;
		}

		px += (gameData.followerPos[0] << 4);
		if (FX_WIDTH < px) {
			px -= (mapWidth << 4);
		} else if (px < -16) {
			px += (mapWidth << 4);
		}

		py += (gameData.followerPos[1] << 4);
		if (320 < py) {
			py -= (mapHeight << 4);
		} else if (py < -16) {
			py += (mapHeight << 4);
		}

		if( showPlayer == 0 ) {
			effectSprites.drawFrame(g, gameData.followerPos[2], animStep, px, py);
		} else {
			effectSprites.drawFrame(g, showPlayer, animStep, px, py);
		}

		animStep++;
	}

	/**
	 * Tile 4 under the cursor sets fillColor to 1 on maps 28..33 or to 4 on maps 39..43;
	 * updateTransition case 8 later turns this into the leader's sprite variant.
	 */
	private boolean checkWarpTile() {
		if (28 <= gameData.mapId && gameData.mapId <= 33
				&& 4 == getTile(cursorPos[0], cursorPos[1])) {
			fillColor = 1;
			return true;
		}
		if (39 <= gameData.mapId && gameData.mapId <= 43
				&& 4 == getTile(cursorPos[0], cursorPos[1])) {
			fillColor = 4;
			return true;
		}
		return false;
	}

	/**
	 * Only in menuState 7 with lastKey between 119 and 122. It steps one tile along cursorPos[2]
	 * (0 down, 2 up, 1 left, 3 right); any other direction value tests the current tile. The
	 * result is true when an entity stands there with actor sprite 27.
	 */
	private boolean isPushableAhead() {
		if (menuState == 7
				&& (lastKey == 122 || lastKey == 121
				|| lastKey == 120 || lastKey == 119)) {
			int x = cursorPos[0];
			int y = cursorPos[1];
			// step one tile in the facing direction
			if (cursorPos[2] == 0)
				++y;
			if (cursorPos[2] == 2)
				--y;
			if (cursorPos[2] == 1) {
				--x;
			}
			if (cursorPos[2] == 3) {
				++x;
			}
			int entityIndex;
			boolean isPushable = false;
			if (((entityIndex = findEntityAt(x, y)) != -1)
					&& actorSprites[entityIndex] == 27) {
				isPushable = true;
			}
			return isPushable;
		}
		return false;
	}

	/**
	 * The first call loads sprite 26 and sets paused; each later call increments introTimer. It
	 * returns true from the seventh later call onward, when introTimer reaches 7, until load step
	 * 6 resets introPhase.
	 */
	private boolean runIntroCountdown() {
		boolean done = false;

		switch (introPhase) {
		case 0:
			hintSprite = GameBase.getSprite(26);

			introTimer = 0;
			paused = true;
			introPhase = 1;
			break;
		case 1:
			introTimer++;
			if (6 < introTimer) {
				done = true;
			}
			break;
		}

		return done;
	}

	/**
	 * Drawn only while paused, with hintSprite loaded and actor 0 active with sprite 27. The
	 * variant depends on the map and is put back to -1 afterwards, because hintSprite is a shared
	 * sprite object. The frame follows introTimer and holds at 4.
	 */
	private void drawHintMarker(Graphics g) {
		if (entityActive.length == 0)
			return;

		if (!paused)
			return;

		if (hintSprite != null && entityActive[0] != 0
				&& actorSprites[0] == 27) {
			switch (gameData.mapId) {
			case 5:
				hintSprite.variant = 2;
				break;
			case 10:
				hintSprite.variant = 3;
				break;
			case 33:
				hintSprite.variant = 1;
				break;
			case 63:
				hintSprite.variant = 0;
				break;
			default:
				hintSprite.variant = -1;
				break;
			}

			// The scroll term is subtracted here, the opposite of drawPlayerSprite, and the extra
			// 8 px shifts the marker inside the tile.
			int px = 112 - (cursorPos[0] << 4)
					- (facing * scrollX << 4) / 16 + 8;
			int py = FX_HEIGHT - (cursorPos[1] << 4)
					- (facing * scrollY << 4) / 16 + 8;

			if (introTimer < 4) {
				hintSprite.drawFrame(g, 3, introTimer, px
						+ (actorTileX[0] << 4), py + (actorTileY[0] << 4));
			} else {
				hintSprite.drawFrame(g, 3, 4, px + (actorTileX[0] << 4),
						py + (actorTileY[0] << 4));
			}
			hintSprite.variant = -1;
		}
	}

	/**
	 * Retries enterPhase(4) on every call until it is accepted, plays sound 14 once, and then
	 * returns true on the single call where the transition has ended; later calls return false
	 * until phase is reset.
	 */
	private boolean runCueFourStep() {
		boolean done = false;

		switch (phase) {
		case 0:
			if (enterPhase(4)) {
				GameBase.playSoundEffect(14);
				phase = 1;
			}
			break;
		case 1:
			if (!isPhaseActive()) {
				phase = 2;
				done = true;
			}
			break;
		}

		return done;
	}

	/**
	 * Same pattern as runCueFourStep, using transition 5.
	 */
	private boolean runCueFiveStep() {
		boolean done = false;

		switch (phase) {
		case 0:
			if (enterPhase(5)) {
				GameBase.playSoundEffect(14);
				phase = 1;
			}
			break;
		case 1:
			if (!isPhaseActive()) {
				phase = 2;
				done = true;
			}
			break;
		}

		return done;
	}

	/**
	 * The four script bytes are read only once enterPhase(7) accepts, so refused retries do not
	 * consume them. They give the sound, the animation index, and a target tile. For example,
	 * target (12, 7) with the cursor at (10, 10) gives effectX 120 + 32 = 152 and effectY 168 - 48
	 * = 120.
	 */
	private boolean runSpawnBurst() {
		boolean done = false;

		switch (phase) {
		case 0:
			if (enterPhase(7)) {
				eventX = readUnsignedByte();
				eventY = readUnsignedByte();
				targetX = readUnsignedByte();
				targetY = readUnsignedByte();

				// (0, 0) and (255, 255) are fixed screen positions rather than tile positions.
				if (targetX == 0 && targetY == 0) {
					effectX = FX_SECT;
					effectY = 168;
				} else if (targetX == 255 && targetY == 255) {
					effectX = 136;
					effectY = 136;
				} else {
					effectX = FX_SECT + ((targetX - cursorPos[0]) << 4);
					effectY = 168 + ((targetY - cursorPos[1]) << 4);
				}

				if (gameData.viewMode == 3) {
					effectY -= 40;
				}

				GameBase.playSoundEffect(eventX);

				phase = 1;
			}
			break;
		case 1:
			if (!isPhaseActive()) {
				phase = 2;
				done = true;
			}
			break;
		}

		return done;
	}

	/**
	 * Same pattern with transition 6 (runDelayPhase) and no sound.
	 */
	private boolean runCueSixStep() {
		boolean done = false;

		switch (phase) {
		case 0:
			if (enterPhase(6)) {
				phase = 1;
			}
			break;
		case 1:
			if (!isPhaseActive()) {
				phase = 2;
				done = true;
			}
			break;
		}

		return done;
	}

	/**
	 * Reads its three colour bytes before asking enterPhase, so every call in phase 0 consumes
	 * three bytes whether or not transition 1 is accepted.
	 */
	private boolean runCueOneStep() {
		boolean done = false;

		switch (phase) {
		case 0:
			fillColor = GameBase.rgb(readUnsignedByte(),
					readUnsignedByte(), readUnsignedByte());

			if (enterPhase(1)) {
				phase = 1;
			}
			break;
		case 1:
			if (!isPhaseActive()) {
				phase = 2;
				done = true;
			}
			break;
		}

		return done;
	}

	/**
	 * From idle 0 any target is accepted; from 1 only 1, 2 or 3; from 8 only 8, 2 or 3. While
	 * kinds 2..7 are running, every request is refused, and phaseStep restarts at 0 only when a
	 * request is accepted.
	 */
	private boolean enterPhase(int target) {
		boolean success = false;

		switch (phase2) {
		case 0:
			phase2 = target;
			phaseStep = 0;
			success = true;
			break;
		case 1:
			if (target == 1 || target == 3
					|| target == 2) {
				phase2 = target;
				phaseStep = 0;
				success = true;
			}
			break;
		case 8:
			if (target == 8 || target == 3
					|| target == 2) {
				phase2 = target;
				phaseStep = 0;
				success = true;
			}
			break;
		}

		return success;
	}


	/**
	 * Kinds 1 and 8 report inactive even though updateTransition keeps stepping them until they
	 * return to 0.
	 */
	private boolean isPhaseActive() {
		if (phase2 == 0 || phase2 == 1
				|| phase2 == 8) {
			return false;
		}
		return true;
	}

	private boolean isPhase(int target) {
		if (phase2 == target) {
			return true;
		}
		return false;
	}

	/**
	 * Advances one step per call; steps 0 and 1 of each kind are set-up frames. In kind 2 the wipe
	 * shrinks by 8 per frame, so from 160 it goes negative on the 21st decrement, is clamped to 0,
	 * and finishes. Music 154 starts only when hasRecord is false.
	 */
	private void updateTransition() {
		boolean done = false;

		switch (phase2) {
		case 1:
			switch (phaseStep) {
			case 0:
				phaseStep = 1;
				break;
			case 1:
				phaseStep = 2;
				break;
			case 2:
				done = true;
				break;
			}
			break;
		case 2:
			switch (phaseStep) {
			case 0:
				GameBase.changeMusic(-1, -1);

				wipeAmount = 160;
				phaseStep = 1;
				break;
			case 1:
				phaseStep = 2;
				break;
			case 2:
				wipeAmount += -8;
				if (wipeAmount < 0) {
					wipeAmount = 0;
					if (!hasRecord()) {
						GameBase.changeMusic(-1, 154);
					}
					done = true;
				}
				break;
			}
			break;
		case 3:
			switch (phaseStep) {
			case 0:
				wipeAmount = 160;

				barHeight = 0;

				phaseStep = 1;
				break;
			case 1:
				phaseStep = 2;
				break;
			case 2:
				// 23 frames of 7 give 161, which is the first value over 160; the bars then cover
				// the screen and script mode begins.
				barHeight += 7;
				if (160 < barHeight) {
					mode = MODE_SCRIPT;
					done = true;
				}
				break;
			}
			break;
		case 4:
			switch (phaseStep) {
			case 0:
				GameBase.changeMusic(-1, -1);
				sceneTimer = 0;
				phaseStep = 1;
				break;
			case 1:
				phaseStep = 2;
				break;
			case 2:
				// active is cleared partway through the animation (after frame 10 here, 23 in kind
				// 5), while the animation itself keeps playing until isAnimationDone.
				if (10 < sceneTimer) {
					active = false;
				}
				if (GameBase.effectAnim.isAnimationDone(0, sceneTimer)) {
					done = true;
				} else {
					sceneTimer++;
				}
				break;
			}
			break;
		case 5:
			switch (phaseStep) {
			case 0:
				GameBase.changeMusic(-1, -1);
				sceneTimer = 0;
				phaseStep = 1;
				break;
			case 1:
				phaseStep = 2;
				break;
			case 2:
				if (23 < sceneTimer) {
					active = false;
				}
				if (GameBase.effectAnim.isAnimationDone(1, sceneTimer)) {
					done = true;
				} else {
					sceneTimer++;
				}
				break;
			}
			break;
		case 6:
			done = runDelayPhase();
			break;
		case 7:
			switch (phaseStep) {
			case 0:
				sceneTimer = 0;
				phaseStep = 1;
				break;
			case 1:
				phaseStep = 2;
				break;
			case 2:
				++sceneTimer;
				// eventY is the animation index read by runSpawnBurst.
				if (GameBase.effectAnim.isAnimationDone(eventY, sceneTimer)) {
					done = true;
				}
				break;
			}
			break;
		case 8:
			switch (phaseStep) {
			case 0:
				phaseStep = 1;
				// Toggles variant 1 and 2 and turns 4 into 3; the next step clears every party
				// sprite variant again.
				if (fillColor == 1) {
					fillColor = 2;
				} else if (fillColor == 2) {
					fillColor = 1;
				} else if (fillColor == 4) {
					fillColor = 3;
				}

				GameBase.sprites[gameData.party[0].spriteIndex].variant = fillColor;
				break;
			case 1:
				clearSpriteStates();
				phaseStep = 2;
				break;
			case 2:
				done = true;
				break;
			}
			break;
		case 0:
			return;
		}

		if (done) {
			phase2 = 0;
		}
	}

	/**
	 * Paints only the steps that have valid values. Kinds 2 and 3 draw black bands of equal height
	 * from the top and bottom edges, so a shrinking wipeAmount opens the view and a growing
	 * barHeight closes it.
	 */
	private void drawTransition(Graphics g) {
		switch (phase2) {
		case 2:
			switch (phaseStep) {
			case 0:
			case 1:
			case 2:
				g.setColor(GameBase.rgb(0, 0, 0));
				g.fillRect(0, 0, FX_WIDTH, wipeAmount);
				g.fillRect(0, FX_HEIGHT * 2 - wipeAmount, FX_WIDTH,
						wipeAmount);
				break;
			}
			break;
		case 3:
			switch (phaseStep) {
			case 0:
			case 1:
			case 2:
				g.setColor(0);
				g.fillRect(0, 0, FX_WIDTH, barHeight);
				g.fillRect(0, FX_HEIGHT * 2 - barHeight, FX_WIDTH,
						barHeight);
				break;
			}
			break;
		case 4:
			switch (phaseStep) {
			case 2:
				GameBase.effectAnim.drawFrame(g, 0, sceneTimer, FX_SECT, 168);
				break;
			}
			break;
		case 5:
			switch (phaseStep) {
			case 2:
				GameBase.effectAnim.drawFrame(g, 1, sceneTimer, FX_SECT, 168);
				break;
			}
			break;
		case 7:
			switch (phaseStep) {
			case 2:
				GameBase.effectAnim.drawFrame(g, eventY, sceneTimer, effectX, effectY);
				break;
			}
			break;
		}
	}

	/**
	 * actorOffsetY rises 4, 8, 12, 16, 20; at 20 it clears active. The final step blocks the
	 * calling thread for one second and ignores an interruption.
	 */
	private boolean runDelayPhase() {
		boolean done = false;

		switch (phaseStep) {
		case 0:
			actorOffsetY = 4;

			phaseStep = 1;
			break;
		case 1:
			actorOffsetY += 4;
			if (16 < actorOffsetY) {
				phaseStep = 2;
				active = false;
			}
			break;
		case 2:
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			done = true;
			break;
		default:
			break;
		}

		return done;
	}

	/**
	 * Drops the references and sprite slots filled in load step 0, including party slots 4..7.
	 */
	private static void releaseSprites() {
		playerSprites = null;
		npcSprites = null;
		effectSprites = null;

		GameBase.markerSprites = null;
		GameBase.tileSprites = null;

		GameBase.releaseSprite(65);
		GameBase.releaseSprite(66);
		GameBase.releaseSprite(67);
		GameBase.releaseSprite(29);
		GameBase.releaseSprite(28);
		GameBase.leaderSprite = null;

		for (int i = 0; i < 4; i++) {
			GameBase.releaseSprite(i + 4);
		}
	}

	/**
	 * backupImageB is the same Image object as bgImages[0], so drawing into one shows in the
	 * other.
	 */
	private static void createImages() {
		backupImageA = Image.createImage(256, 112);
		bgImages[0] = Image.createImage(256, 112);

		bgImages[1] = Image.createImage(256, 96);

		backupImageB = bgImages[0];

		globalCounter = -1;
	}

	/**
	 * loadCounter rises on every call, so work happens only at counts 0, 3, 6, 9 and 12. The
	 * method returns true at count 15, the sixteenth call.
	 */
	private boolean runLoadStep() {
		boolean done = false;

		switch (GameBase.loadCounter) {
		case 0:
			lastKey = 0;
			GameUtil.openArchive("c", GameBase.commonArchive);

			playerSprites = GameBase.loadSpriteSet(65, 22, 23, 0);

			npcSprites = GameBase.loadSpriteSet(66, 24, 25, 0);

			effectSprites = GameBase.loadSpriteSet(67, 26, 27, 0);

			GameBase.markerSprites = GameBase.loadSpriteSet(29, 16, 17, 0);

			GameBase.tileSprites = GameBase.loadSprite(28, 2, 3);

			GameUtil.closeArchive();
			GameUtil.openArchive("ch", GameBase.charaArchive);

			for (int i = 0; i < 4; ++i) {
				System.gc();

				short spriteType = gameData.party[i].spriteType;
				gameData.party[i].spriteIndex = i + 4;

				// Each character type uses four frames of the archive, for example spriteType 2
				// loads entries 10 and 11 into slot 4 + i.
				GameBase.loadSprite(gameData.party[i].spriteIndex, 2 + (spriteType << 2),
						3 + (spriteType << 2));
			}

			GameBase.leaderSprite = GameBase.sprites[gameData.party[0].spriteIndex];

			GameUtil.closeArchive();

			for (int i = 0; i < GameBase.counters.length; i++) {
				GameBase.counters[i] = 0;
			}
			break;
		case 3:
			battleBoard = new Panel();
			break;
		case 6:
			hintSprite = null;

			introPhase = 0;
			lastTrack = -1;
			selectionState = 0;
			flagX = false;
			flagY = false;
			anchorPending = false;
			alertPending = false;
			paused = false;
			cachedLevelFlag = false;
			closedFlag = false;

			showPlayer = 0;
			if( gameData.viewMode != 3 ) {
				showPlayer = 4;
			}

			GameUtil.clearCache();

			menuState = 0;
			phase = 0;
			loadA = true;
			loadB = false;

			dataBytes = null;
			bufferPos = 0;
			activeTiles = null;

			GameUtil.openArchive("cp", GameBase.tableArchive);

			byte[] data = GameUtil.readEntry(26);

			// Each table begins with a short row count followed by fixed-size rows: 2 bytes for
			// entry 26, 4 for 27, 7 for 28 (three bytes and two shorts), and 1 for 29.
			int rows = GameUtil.readShort(data, 0);
			int pos = 2;

			tileTable = new short[rows][2];

			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < 2; j++) {
					// The tile tables are masked to 0..255, while the bytes read from entry 28 and
					// 29 keep their sign.
					tileTable[i][j] = (short) (data[pos] & 255);
					pos++;
				}
			}

			data = GameUtil.readEntry(27);

			rows = GameUtil.readShort(data, 0);
			pos = 2;

			tileLayout = new short[rows][4];

			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < 4; j++) {
					tileLayout[i][j] = (short) (data[pos] & 255);
					pos++;
				}
			}

			data = GameUtil.readEntry(28);

			rows = GameUtil.readShort(data, 0);
			pos = 2;

			cardTypes = new byte[rows];
			cardRanks = new byte[rows];
			cardSuits = new byte[rows];
			entryX = new short[rows];
			entryY = new short[rows];

			for (int i = 0; i < rows; i++) {
				cardTypes[i] = data[pos++];
				cardRanks[i] = data[pos++];
				cardSuits[i] = data[pos++];

				entryX[i] = (short) GameUtil
						.readShort(data, pos);
				entryY[i] = (short) GameUtil.readShort(
						data, pos + 2);
				pos += 4;
			}

			data = GameUtil.readEntry(29);

			rows = GameUtil.readShort(data, 0);
			pos = 2;

			cellTypes = new byte[rows];

			for (int i = 0; i < rows; i++) {
				cellTypes[i] = data[pos++];
			}

			GameUtil.closeArchive();
			GameUtil.openArchive("m", GameBase.mapArchive);

			GameUtil.selectEntry(68);
			frameData = readByteArrays();

			GameUtil.closeArchive();

			GameBase.random.setSeed(System.currentTimeMillis());
			break;
		case 9:
			loadStage(gameData.mapId, true);
			break;
		case 12:
			GameUtil.unloadEntry(12);
			GameUtil.unloadEntry(3);
			GameUtil.unloadEntry(4);

			initPlayerPosition();
			// The first flag is true on maps 0, 17 and 62, and the second only on 0 and 62.
			setWrapping(
					gameData.mapId == 0 || gameData.mapId == 17
					|| gameData.mapId == 62, gameData.mapId == 0
					|| gameData.mapId == 62);

			GameBase.setState(0);

			cleared = false;

			introDone = false;
			// Starts runScriptStep on the map's first script.
			loadStep = 1;

			onMapReady();

			doneFlag = true;
			break;
		case 15:
			done = true;
			GameBase.leaderSprite = null;
			break;
		}

		GameBase.loadCounter++;

		return done;
	}

	/**
	 * Assumes exactly four party members, each with a main sprite slot and an auxiliary sprite
	 * slot.
	 */
	private static void clearSpriteStates() {
		GameBase.sprites[gameData.party[0].spriteIndex].variant = -1;
		GameBase.sprites[gameData.party[1].spriteIndex].variant = -1;
		GameBase.sprites[gameData.party[2].spriteIndex].variant = -1;
		GameBase.sprites[gameData.party[3].spriteIndex].variant = -1;

		GameBase.sprites[gameData.party[0].auxSpriteIndex].variant = -1;
		GameBase.sprites[gameData.party[1].auxSpriteIndex].variant = -1;
		GameBase.sprites[gameData.party[2].auxSpriteIndex].variant = -1;
		GameBase.sprites[gameData.party[3].auxSpriteIndex].variant = -1;
	}

	/**
	 * Step 1 runs activeTiles[0] as the script, and step 2 waits one call. Step 3 returns to
	 * movement: on the first pass it only marks the intro done, and afterwards it starts wipe
	 * transition 2 with message 58 and waits in step 4 until the wipe ends.
	 */
	private void runScriptStep() {
		switch (loadStep) {
		case 0:
			return;

		case 1:
			mode = MODE_SCRIPT;
			setupScript(activeTiles[0]);

			loadStep = 2;
			return;

		case 2:
			loadStep = 3;
			return;

		case 3:
			mode = MODE_MOVE;

			if (!introDone) {
				loadStep = 0;

				introDone = true;
				cleared = true;
			} else {
				enterPhase(2);

				loadStep = 4;
				GameBase.showMessage(1, 58);
			}
			return;

		case 4:
			if (!isPhaseActive()) {
				loadStep = 0;
				cleared = true;
			}
			break;
		}
	}
}
