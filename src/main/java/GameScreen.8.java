/*
 * Draws and drives a shop-style screen on a 240x320 MIDP canvas, using four party slots, a coin
 * bar, a scrolling map view and three shared menus. paintState is the per-frame entry point: it
 * repaints the whole background once when fullRedraw is set, then draws the layer for the current
 * state ID and finally a corner panel or softkey bar. applyMenuState moves the three menus between
 * the category list, the stock list and the inventory list as battleState changes. updateUpgrades
 * and drawCostPanel handle buying or selling a quantity. initMenus must run before any of these,
 * because they all use the static menus it creates.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameBase {
	/**
	 * Animation direction for each of the four party slots, passed as the animation argument when
	 * a slot sprite is drawn.
	 */
	private int[] directionStates = new int[4];
	private static short[][] tileTable;
	private int frameTimer;
	private int nextState;
	private boolean locked;
	private static SpriteSheet mapSheet;
	private static SpriteSheet npcSheet;
	private static SpriteSheet playerSheet;
	private int borderSize;
	private SpriteSheet effectSheet;
	private int mode;
	private int viewX;
	private int viewY;
	private int targetX = 0;
	private int targetY = 0;
	private int[] pathX;
	private int[] pathY;
	private int[] npcX;
	private int[] npcY;
	private int[] npcDir;
	private int[] npcKind;
	private int[] npcFrame;
	private int menuState;
	private int phase;
	private int choice;
	private int animFrame;
	private int colIndex;
	private int battleState;
	private int coinCount;
	private SpriteSheet activeDialog;
	private int quantity;
	private int ownedCount;
	private int[] availableSlots;
	/**
	 * Screen anchor for each party slot in {x, y} form; sprites, cursors and comparison markers
	 * are placed at offsets from these points.
	 */
	private int[][] slotPositions = {{155, 140}, {195, 100}, {195, 140}, {195, 180}};
	private int blinkCounter = 0;
	/**
	 * Set from outside this code to ask for a background repaint; states 1, 7 and 10 clear it once
	 * they have redrawn.
	 */
	public static boolean dirtyFlag;
	/**
	 * Brightness multipliers in tenths, one per column of the 16-pixel coin bar.
	 */
	private byte[] barShades = {5, 9, 6, 1, 9, 7, 5, 1, 9, 6, 5, 1, 7, 8, 6, 4};
	private static Menu battleDialog;
	private static Menu audio;
	private static Menu bottomMenu;
	private int pageSize = 4;

	private void paintState(Graphics g, int stateID) {
		// The background is drawn only when fullRedraw is set, not on every frame. The layers
		// drawn after this block are painted over it on each call.
		if (fullRedraw) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xffffff);
			if (animFrame == 0)
				switch (stateID) {
				case 3:
				case 5:
					break;
				case 7:
					drawStatusScreen(g, true);
					break;
				default:
					drawFullScreen(g);
				}
			else
				drawCompactScreen(g);
			fullRedraw = false;
		}

		// blinkCounter wraps at 100 and also acts as the animation tick for slot sprites.
		blinkCounter++;
		if (blinkCounter >= 100)
			blinkCounter = 0;
		switch (stateID) {
		case 1:
			
			if(dirtyFlag){
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xffffff);
				if (animFrame == 0) {
					drawFullScreen(g);
				} else {
					drawCompactScreen(g);
				}
				dirtyFlag = false;
			}
			// Slot cursors appear only on the compact layout, where animFrame is nonzero. The
			// 96x120 rectangle is cleared first so the previous cursor does not remain.
			if (animFrame != 0) {
				g.setColor(0);
				g.fillRect(139, 85, 96, 120);
				paintUnitLabels(g);
				// the cursor blinks on every other frame
				if (blinkCounter % 2 == 0) {
					
					// Offsetting the cursor by (-12, -10) from the slot anchor places it beside
					// the unit. For slot 0 at {155,140}, the cursor is drawn at (143,130).
					cursor.drawFrame(g, 0, slotPositions[availableSlots[selectedIndex]][0] - 12, slotPositions[availableSlots[selectedIndex]][1] - 10);
				}
			}
			battleDialog.paint(g);

			drawPanel(g, 0, 0, 240, 25);
			drawText(g, 60 + coinCount, 5, 12, 6);

			break;
		case 2:
			battleDialog.paint(g);

			drawPanel(g, 0, 0, 240, 25);
			drawText(g, 60 + coinCount, 5, 12, 6);
			break;
		case 4:
			drawStatusScreen(g, true);
			drawStatusDetails(g);

			break;
		case 6:
			drawStatusScreen(g, false);
			drawStatusDetails(g);
			break;
		case 7:
			
			if(dirtyFlag){
				drawStatusScreen(g, true);
				dirtyFlag = false;
			}
			drawPanel(g, 0, 0, 160, textAreaHeight);
			GameUtil.drawWrappedText(g, GameUtil.toBytes(getText(85) + " " + (currentLevel + 1) + "\n"
					+ getText(92)), 0, 0, 160, textAreaHeight, 3);
			drawPanel(g, 160, 40, 80, 0 + textAreaHeight - 40);
			break;
		case 8:
		case 9:
			
			// The map states repaint everything on every frame, because the view may have scrolled
			// since the last one.
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			renderMap(g);
			drawPlayerSprite(g);
			drawPointer(g);
			drawNpcs(g);
			// black out the shrinking border around the map
			g.fillRect(0, 0, 240, borderSize<<2);
			g.fillRect(0, 320 - (borderSize<<2), 240, borderSize<<2);
			g.fillRect(0, borderSize<<2, borderSize<<2, 320 - (borderSize<<3));
			g.fillRect(240 - (borderSize<<2), borderSize<<2, borderSize<<2, 320 - (borderSize<<3));
			// When an overlay state is active, it covers the map and the header is skipped. The
			// colour is reset to white before the early return.
			if (isStateActive()) {
				paintOverlay(g);
				g.setColor(rgb(0xff, 0xff, 0xff));
				return;
			}
			g.setClip(borderSize<<2, borderSize<<2, 240 - (borderSize<<3), 320 - (borderSize<<2));
			drawPanel(g, 0, 0, 240, 25);
			drawText(g, 60 + coinCount, 5, 12, 6);
			g.setClip(0, 0, 240, 320);
			break;
		case 10:
			 
			if(animFrame == 1 ){
				if(dirtyFlag){
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					g.setColor(0xffffff);
					drawCompactScreen(g);
					dirtyFlag = false;
				}
			}
			drawHeader(g);
			g.setColor(0);
			g.fillRect(139, 85, 96, 120);
			
			drawPartyPanel(g, false);
			paintUnitLabels(g);
			// The cursor needs layoutSlots to have produced availableSlots, so it is skipped while
			// that array is still null.
			if (availableSlots != null)
			cursor.drawFrame(g, 0, slotPositions[availableSlots[selectedIndex]][0] - 12, slotPositions[availableSlots[selectedIndex]][1] - 10);
			drawPanel(g, 0, 0, 240, 25);
			drawText(g, 60 + coinCount, 5, 12, 6);
			break;
		case 11:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			int slot = availableSlots[selectedIndex];
			// Centres the chosen unit horizontally. For a frame 48 pixels wide, basex is
			// (240-48)/2 = 96.
			int basex = (240 - unitSprites[party.members[slot].spriteIndex].frameWidth(directionStates[slot]))/2;
			unitSprites[party.members[slot].spriteIndex].drawAnimated(g, directionStates[slot], blinkCounter, basex, 80, true);
			iconSprite.drawCell(g, 1, BattleMenuScreen.iconFrame, basex+12,  104);
			break;
		}
		// The bottom-right element is drawn in every case except one: mode nonzero, menuState 9 or
		// 0, and choice 9, 6, 11 or 3. When choice is 2, the softkey bar replaces the corner
		// panel.
		if (mode == 0 || menuState != 9 && menuState != 0
				|| choice != 9 && choice != 6 && choice != 11 && choice != 3) {
			if(choice != 2)
				drawCornerPanel(g, 192, 272, 48, 48);
			else
				drawSoftkeyBar(g);
		}
	}

	
	
	/**
	 * Rebuilds the category menu's entries for the current animFrame. Frames 0 to 2 and 5 offer
	 * three entries in a 130-pixel-tall box. Other frames offer two entries in a 90-pixel-tall
	 * box. Selection and scroll are reset to the top, so any earlier cursor position is lost.
	 */
	private void setupMenus() {
		byte[][] options;
		if (animFrame <= 2 || animFrame == 5) {
			options = new byte[][] { GameUtil.getTextBytes(96), GameUtil.getTextBytes(97),
					GameUtil.getTextBytes(91) };
		}
		else{
			options = new byte[][] { GameUtil.getTextBytes(96), GameUtil.getTextBytes(91) };
		}
		if (animFrame <= 2 || animFrame == 5) {
			battleDialog.setBounds(0, 48, 80, 130);

		}
		else{
			battleDialog.setBounds(0, 48, 80, 90);
		}
		battleDialog.items = options;
		battleDialog.selected = 0;
		battleDialog.scrollTop = 0;
		battleDialog.refresh();
	}

	private void drawFullScreen(Graphics g) {
		// While an overlay is active, only the background image and the overlay are drawn. Anchor
		// 20 is TOP|LEFT.
		if (isStateActive()) {
			g.drawImage(GameUtil.backgroundImage, 0, 0, 20);
			g.setClip(0, 0, 240, 320);
			paintOverlay(g);
			g.setColor(rgb(0xff, 0xff, 0xff));
			return;
		}
		
		drawFrameBox(g, 0, 150, 10, 150);
		drawFrameBox(g, 160, 10, 120, 40);
		drawPanel(g, 0, 272, 240, 48);
		drawPanel(g, 0, 217, 161, 55);
		drawPanel(g, 160, 217, 80, 55);
		drawString(g, party.gold + " " + getText(0x2c), 235, 36, 10);
		drawText(g, 93, 40, 36, 3);
		drawText(g, 94, 5, 284, 6);
		drawString(g, shopNames[colIndex][animFrame] + " " + getText(0x2c), 156,
				244, 10);
		drawCoinBar(g, 1, 93, 250, 150, 100);
		// All four party members are drawn 15 pixels above their slot anchors, animated by
		// blinkCounter.
		for (int i = 0; i < 4; i++) {
			unitSprites[party.members[i].spriteIndex]
					.drawAnimated(
							g,
							directionStates[i],
							blinkCounter, slotPositions[i][0],
							slotPositions[i][1] - 15, true);
		}

		// The dialog frame index is animFrame shifted by 6.
		activeDialog.drawFrame(g, animFrame + 6, 90, 110);

		g.setColor(rgb(0xff, 0xff, 0xff));
	}

	/**
	 * Compact layout used when animFrame is nonzero. It swaps the gold frame for a top header
	 * panel and adds unit labels.
	 */
	private void drawCompactScreen(Graphics g) {
		drawFrameBox( g, 0, 150, 10, 150);
		drawPanel(g, 0, 272, 240, 48);
		drawPanel(g, 0, 217, 161, 55);
		drawPanel(g, 160, 217, 80, 55);

		

		drawPanel(g, 0, 0, 240, 25);
		drawText(g, 60 + coinCount, 5, 12, 6);
		drawText(g, 95, 40, 36, 3);
		drawString(g, shopNames[colIndex][animFrame] + " " + getText(0x2c), 156,
				244, 10);
		activeDialog.drawFrame(g, animFrame + 6, 90, 110);
		paintUnitLabels(g);
	}

	/**
	 * Draws the 16-column bar at x 123 to 138, starting at startY. Types 0 and 1 draw the shaded
	 * body and base, type 0 adds a dash pattern, and type 3 draws a different striped body. Each
	 * column's colour is the component divided by 10, times that column's shade. For r=250 and
	 * shade 9, red is 225.
	 */
	private void drawCoinBar(Graphics g, int type, int startY, int r, int gNew, int b) {
		if (type < 2)
			for (int i = 0; i < 16; i++) {
				g.setColor(rgb(r / 10 * barShades[i], gNew / 10
						* barShades[i], b / 10 * barShades[i]));
				g.drawLine(123 + i, startY, 123 + i, startY + 87);

				// The 2-pixel lip under each column uses fifteenths of (shade-1). For r=250 and
				// shade 9, red is 250/15*8 = 128, and a shade of 1 gives black.
				g.setColor(rgb(r / 15 * (barShades[i] - 1),
						gNew / 15 * (barShades[i] - 1), b / 15
								* (barShades[i] - 1)));
				g.drawLine(123 + i, startY + 87, 123 + i, startY + 87 + 2);
			}
		if (type == 0) {
			g.setColor(rgb(0, 0, 0));
			// Seven rows, 8 pixels apart, of four 4-pixel dashes with alternate dashes 4 pixels
			// lower give a staggered pattern.
			for (int i = 0; i < 7; i++) {
				g.setColor(rgb(0, 0, 0));
				g.drawLine(123, 2 + startY + (i << 3), 126, 2 + startY
						+ (i << 3));
				g.drawLine(127, 2 + startY + 4 + (i << 3), 130, 2 + startY + 4
						+ (i << 3));
				g.drawLine(131, 2 + startY + (i << 3), 134, 2 + startY
						+ (i << 3));
				g.drawLine(135, 2 + startY + 4 + (i << 3), 138, 2 + startY + 4
						+ (i << 3));
			}
		}

		if (type < 2) {
			g.setColor(rgb(r / 10 * 7, gNew / 10 * 7, b / 10 * 7));
			g.drawRect(124, startY + 87 + 4, 13, 4);

			g.setColor(rgb(r / 10 * 4, gNew / 10 * 4, b / 10 * 4));
			g.drawRect(125, startY + 87 + 5, 11, 2);

			g.setColor(rgb(r / 10 * 8, gNew / 10 * 8, b / 10 * 8));
			g.drawLine(126, startY + 87 + 6, 135, startY + 87 + 6);

			g.setColor(rgb(r / 10 * 5, gNew / 10 * 5, b / 10 * 5));
			g.drawLine(124, startY + 87 + 4, 137, startY + 87 + 4);

			g.fillRect(125, startY + 87 + 6, 1, 1);
			g.fillRect(136, startY + 87 + 6, 1, 1);
			g.fillRect(124, startY + 87 + 8, 1, 1);
			g.fillRect(137, startY + 87 + 8, 1, 1);

			g.setColor(rgb(r / 15 * 3, gNew / 15 * 3, b / 15 * 3));
			g.drawLine(123, startY + 87 + 3, 138, startY + 87 + 3);
			g.drawLine(124, startY + 87 + 9, 137, startY + 87 + 9);
			g.drawLine(123, startY + 87 + 5, 123, startY + 87 + 7);
			g.drawLine(138, startY + 87 + 5, 138, startY + 87 + 7);
		}

		if (type == 3) {
			g.setColor(rgb(250, 100, 75));
			g.fillRect(123, startY, 17, 87);

			g.setColor(rgb(220, 220, 75));
			// 43 two-pixel steps cover the 87-pixel body. i%2 shifts each stripe one pixel on
			// alternate steps.
			for (int i = 0; i < 43; i++) {
				g.drawLine(124 + i % 2, startY + (i << 1), 124 + i % 2, startY
						+ (i << 1) + 2);
				g.drawLine(129 + i % 2, startY + (i << 1), 129 + i % 2, startY
						+ (i << 1) + 2);
				g.drawLine(132 + i % 2, startY + (i << 1), 132 + i % 2, startY
						+ (i << 1) + 2);
				g.drawLine(138 + i % 2, startY + (i << 1), 138 + i % 2, startY
						+ (i << 1) + 2);
			}

			g.setColor(rgb(175, 175, 35));
			g.drawLine(123, startY + 87, 139, startY + 87);
			for (int i = 0; i < 9; i++) {
				g.setColor(rgb(175, 175, 35));
				g.drawLine(123 + (i << 1), startY + 87 + 2, 123 + (i << 1),
						startY + 87 + 7);
				if (i < 8)
					g.drawLine(123 + (i << 1) + 1, startY + 87 + 2,
							123 + (i << 1) + 1, startY + 87 + 3);

				g.setColor(rgb(200, 100, 75));
				g.drawLine(123 + (i << 1), startY + 87 + 2, 123 + (i << 1),
						startY + 87 + 3);
			}
		}
	}

	

	private void drawSideBackground(Graphics g) {
		// Phases 1 and 6 show the category menu instead, as drawMenus does, so no side panels are
		// drawn there.
		if (phase != 1 && phase != 6)
			switch (animFrame) {
			case 3:
			case 4:
				drawPanel(g, 0, 81, 161, 192);
				drawPanel(g, 160, 81, 80, 192);
				break;

			default:
				
				drawPanel(g, 0, 81, 161, 192);
				drawPanel(g, 160, 81, 80, 192);
				break;
			}
	}

	/**
	 * Marks each party member who can use the item selected by tab: frame 25 if it would lower
	 * their stat, frame 24 if it would raise it, "=" if it leaves it unchanged. Members whose
	 * class mask shares no bit with the item's mask get no mark.
	 */
	private void drawComparisons(Graphics g, int tab) {
		int[] stats = new int[2];
		// Tabs 8 to 47 are weapons with index tab-7. Any other tab is armour with index tab-48.
		if (tab > 7 && tab < 48) {
			for (int i = 0; i < 4; i++) {
				if ((weaponTable[tab - 7][2] & party.members[i].classMask()) == 0)
					continue;
				stats[0] = weaponStatWith(i, (byte) (tab - 7));
				stats[1] = weaponBonusWith(i, (byte) (tab - 7));
				if (stats[0] < weaponStat(i)) {
					markerSprite.drawTransformed(g, 25, slotPositions[i][0] - 8,
							slotPositions[i][1] + 12, 0, false);
				} else if (stats[0] > weaponStat(i)) {
					markerSprite.drawTransformed(g, 24, slotPositions[i][0] - 8,
							slotPositions[i][1] + 12, 0, false);
				} else {
					drawString(g, "=", slotPositions[i][0] - 8,
							slotPositions[i][1] + 12, 6);
				}
			}
		} else {
			for (int i = 0; i < 4; i++) {
				if ((armorTable[tab - 48][0] & party.members[i].classMask()) == 0)
					continue;
				// The armour tab range picks the equipment category passed to armorStatWith. For
				// example, tab 70 gives armour index 22 in category 1.
				if (tab >= 49 && tab <= 64) {
					stats[0] = armorStatWith(i, 3, (byte) (tab - 48));
					stats[1] = armorBonusWith(i, 3, (byte) (tab - 48));
				} else if (tab >= 65 && tab <= 73) {
					stats[0] = armorStatWith(i, 1, (byte) (tab - 48));
					stats[1] = armorBonusWith(i, 1, (byte) (tab - 48));
				} else if (tab >= 74 && tab <= 80) {
					stats[0] = armorStatWith(i, 2, (byte) (tab - 48));
					stats[1] = armorBonusWith(i, 2, (byte) (tab - 48));
				} else if (tab >= 81 && tab <= 88) {
					stats[0] = armorStatWith(i, 4, (byte) (tab - 48));
					stats[1] = armorBonusWith(i, 4, (byte) (tab - 48));
				}
				if (stats[0] < armorStat(i)) {
					markerSprite.drawTransformed(g, 25, slotPositions[i][0] - 8,
							slotPositions[i][1] + 12, 0, false);
				} else if (stats[0] > armorStat(i)) {
					markerSprite.drawTransformed(g, 24, slotPositions[i][0] - 8,
							slotPositions[i][1] + 12, 0, false);
				} else {
					drawString(g, "=", slotPositions[i][0] - 8,
							slotPositions[i][1] + 12, 6);
				}
			}
		}
		g.setColor(rgb(0xff, 0xff, 0xff));
	}

	
	/**
	 * Sets which quantity keys are live. Both masks are disabled first, then enabled again only
	 * when allowed. back selects buying from the stock list (audio) over selling from the
	 * inventory (bottomMenu).
	 */
	private void updateUpgrades(boolean back) {
		disableKeys(keyMask(32784L,
				32784L));
		disableKeys(keyMask(65600L,
				65600L));
		// The first mask is live only above quantity 1, so the quantity never drops below 1.
		if (quantity > 1) {
			enableKeys(keyMask(32784L, 32784L));
		}
		
		boolean canAdd;
		if(back){
			// Buying one more unit needs the stock kept under 99, counting units owned and held,
			// and the gold to cover the new total. At price 30 with 100 gold, quantity 3 cannot
			// grow, because 4*30 = 120 is more than 100.
			canAdd = (quantity + ownedCount + itemCount(shopStock[animFrame][colIndex][audio.selected]) < 99)
			&& (quantity + 1) * itemData[shopStock[animFrame][colIndex][audio.selected]][0] <= party.gold;
		}
		else{
			// Selling one more unit needs quantity below the count held in the selected inventory
			// slot.
			canAdd = quantity < party.inventory[bottomMenu.selected][1];
		}
		
		if (canAdd) {
			enableKeys(keyMask(65600L,
					65600L));
		}
	}
	

	private void drawCostPanel(Graphics g, boolean buy, int slot) {
		clearPanel(g, 0, 81, 161, 192);
		// Item names are text entries at 349 plus twice the item id.
		drawText(g, 349 + (slot << 1), 80, 93, 3);

		drawString(g, "" + quantity, 80, 120, 3);

		if (buy) {
			drawString(g, (quantity * itemData[slot][0]) + " "
					+ getText(0x2c), 80, 148, 3);
		} else {
			// The sell price is half the price per unit, using integer division. A price of 25
			// sells for 12 each, so 3 units give 36.
			drawString(g, (quantity * (itemData[slot][0] / 2))
					+ " " + getText(0x2c), 80, 148, 3);
		}
		drawText(g, buy ? 96 : 97, 80, 175, 3);
	}

	
	/**
	 * Creates the three static menus. battleDialog is the category list, sized by animFrame the
	 * same way setupMenus sizes it. audio is the stock list with values. bottomMenu is the
	 * two-column inventory grid.
	 */
	private void initMenus() {
		battleDialog = new Menu();
		battleDialog.columns = 1;
		battleDialog.focused = true;
		int height;
		if (animFrame <= 2 || animFrame == 5) {
			height = 130;
		}
		else{
			height = 90;
		}
		battleDialog.init(0, 48, 80, height, true, null);
		audio = new Menu();
		audio.columns = 1;
		audio.showValues = true;
		audio.framed = false;
		bottomMenu = new Menu();
		bottomMenu.init(0, 81, 240, 192, true, null);
		bottomMenu.focused = false;
		bottomMenu.columns = 2;
		bottomMenu.framed = false;
	}

	private void drawMenus(Graphics g) {
		if (phase == 1 || phase == 6) {
			battleDialog.paint(g);
		} else {
			audio.paint(g);

			bottomMenu.paint(g);
		}
	}
	
	/**
	 * Applies battleState to the menus: which menu is active or focused, what it lists, and which
	 * category stays marked. It ends by setting fullRedraw so the next paintState repaints the
	 * background.
	 */
	private void applyMenuState() {
		if (battleState == 0) {
			setSoftkeys(149, -1);
		} else {
			setSoftkeys(149, 150);
		}
		
		switch (battleState) {
		case 0:
		case 1:

			// Going back to category selection unmarks the category and resets the stock and
			// inventory cursors.
			battleDialog.markedIndex = -1;
			battleDialog.active = true;

			audio.init(0, 81, 161, 192, true, null);
			bottomMenu.focused = false;
			bottomMenu.selected = 0;
			audio.selected = 0;
			layoutSlots();
			break;
		case 2:
			
			audio.focused = true;
			battleDialog.active = false;
			battleDialog.markedIndex = battleDialog.selected;
			byte[][] options;
			// Element 5 of a stock row holds the number of entries, and elements 0 onward hold
			// item ids. Each entry pairs a name with its price as the value.
			byte[][] optionCosts = new byte[(options = new byte[shopStock[animFrame][colIndex][5]][]).length][];
			for (int a = 0; a < options.length; a++) {
				options[a] = GameUtil.getTextBytes(349
						+ (shopStock[animFrame][colIndex][a] << 1));
				optionCosts[a] = GameUtil.toBytes(String.valueOf((int) itemData[shopStock[animFrame][colIndex][a]][0]));
			}
			audio.values = optionCosts;
			audio.scrollTop = 0;
			audio.resize(0, 81, 161, 192);
			audio.showValues = true;
			audio.items = options;
			audio.rebuild(false);
			audio.active = true;
			layoutSlots();
			break;
		case 3:
			audio.focused = false;
			updateUpgrades(true);
			break;
		case 4:
			
			bottomMenu.focused = true;
			byte[][] itemNames;
			byte[][] itemQuantities =
					new byte[(itemNames = new byte[party.inventory.length][]).length][];
			int[] itemColors = new int[itemNames.length];
			// Empty inventory slots keep blank entries rather than being removed, so menu indices
			// stay equal to inventory indices. Selling relies on this when it reads
			// party.inventory[bottomMenu.selected].
			for (int a = 0; a < itemNames.length; a++) {
				itemColors[a] = -1;
				if ((party.inventory[a][1] != 0)) {
					// '\u00ff' marks an item without a colour; its entry stays -1
					if (itemData[party.inventory[a][0]][2] != '\u00ff')
						itemColors[a] = (int) itemData[party.inventory[a][0]][2];
					itemNames[a] = GameUtil.getTextBytes(349 + (party.inventory[a][0] << 1));
					itemQuantities[a] = GameUtil.toBytes(String.valueOf(party.inventory[a][1]));
				} else {
					itemNames[a] = GameUtil.toBytes("");
					itemQuantities[a] = GameUtil.toBytes("");
				}
			}
			bottomMenu.items = itemNames;
			bottomMenu.values = itemQuantities;
			bottomMenu.itemColors = itemColors;
			bottomMenu.scrollTop = 0;
			audio.init(0, 81, 161, 192, true, null);
			bottomMenu.rebuild(false);
			battleDialog.active = false;
			battleDialog.markedIndex = battleDialog.selected;
			bottomMenu.active = true;
			layoutSlots();
			break;
		case 5:
			bottomMenu.focused = false;
			updateUpgrades(false);
			break;
		case 6:
			battleDialog.markedIndex = -1;
			battleDialog.active = true;

			audio.init(0, 81, 161, 192, true, null);
			bottomMenu.focused = false;
			layoutSlots();
			break;
		case 7:
			
			battleDialog.active = false;
			battleDialog.markedIndex = battleDialog.selected;
			audio.active = true;
			audio.markedIndex = -1;
			short weaponCount;
			// Weapon names start at text 0x242. Each value is text 41 followed by ((id-1)%32/4+1),
			// then weaponData[id][10]. For id 13 that number is 12/4+1 = 4.
			options = new byte[weaponCount = shopStock[animFrame][colIndex][5]][];
			optionCosts = new byte[weaponCount][];
			for (int a = 0; a < weaponCount; a++) {
				options[a] = GameUtil.getTextBytes(0x242
						+ (shopStock[animFrame][colIndex][a] << 1));
				optionCosts[a] = GameUtil.toBytes(getText(41)
						+ ((shopStock[animFrame][colIndex][a] - 1) % 32 / 4 + 1)
						+ "   "
						+ java.lang.Integer.toString(weaponData[shopStock[animFrame][colIndex][a]][10]));
			}
			audio.items = options;
			audio.values = optionCosts;
			audio.scrollTop = 0;
			audio.resize(0, 81, 161, 192);
			audio.showValues = true;
			audio.items = options;
			audio.rebuild(false);
			layoutSlots();
			// listOffset is reset here so a new weapon list starts unscrolled.
			listOffset = 0;
			break;
		}
		fullRedraw = true;

	}
	

	/**
	 * Gold frame and amount, as in the full layout, drawn for states that show only the header.
	 */
	private static void drawHeader(Graphics g) {
		drawFrameBox(g, 160, 10, 120, 40);
		drawString(g, party.gold + " " + getText(0x2c), 235, 36, 10);
	}

	/**
	 * Fills the footer area, draws text box index there, then the softkey bar.
	 */
	private static void drawFooter(Graphics g, int index) {
		fillPanel(g, 0, 272, 152, 48, 658100);
		GameUtil.drawTextBox(g, index, 5, 272, 142, 48, 0, 6);
		drawSoftkeyBar(g);
	}

}
