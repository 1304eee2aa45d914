/*
 * Draws the map screen and runs a tick-driven state machine for buying, selling and placing items
 * bought with the game's money. paint2 picks its output by mode: 0 draws the map with actors,
 * hero, dialog panel and touch buttons, 1 hands off to menu painting, 2 clears to black. update
 * copies battleState into phase one tick late and then runs the handler for that phase. coinCount
 * holds the message on show and takes nextMessageId once messageTimer runs out. waitTicks freezes
 * input and soft keys, and resetGame ends the flow by returning to map mode. updateIntro is a
 * simpler flow that loops over updateState until it returns 12.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameBase
{
	private static short[][] tileTable;
	private int timer;
	private int subState;
	private int[] tempValues;
	private int[] savedValues;
	/**
	 * Indexes 0 and 1 are tile coordinates that paint2 puts at the hero's fixed screen spot
	 * (112,160), and index 2 is passed as the hero sprite's first drawFrame argument.
	 */
	private int[] cursorPos;
	private static Sprite rideSprite;
	private static Sprite iconSprite;
	private static Sprite effectSprite;
	private int facing;
	private int cursorX = 37;
	private int cursorY = 53;
	private Sprite background;
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	private int gridOffset;
	private int barHeight;
	private int mode; // текущий режим
	private int frameDelay = 4; 
	private int modeTimer;
	private int counter;
	private boolean needsRedraw = false;
	private int scrollX = 0;
	private int scrollY = 0;
	/**
	 * After sortActors this is the draw order; a negative entry marks where the hero or overlay is
	 * painted, so actors listed before it end up beneath the hero.
	 */
	private byte[] actorIds;
	private boolean active;
	private int entityCount;
	private int[] actorKinds;
	private int[] entityActive;
	private int[] actorTileX;
	private int[] actorTileY;
	private int[] actorStates;
	private int[] actorSprites;
	private int[] actorFrames;
	private int[] actorPalettes;
	private int[] actorWidths;
	private int[] actorHeights;
	private boolean[] actorLocked;
	private int[] actorScales;
	private boolean paused;
	private int phase2;
	private int phaseStep;
	private int fillColor;
	private int actorOffsetY;
	private int menuState;
	private int phase;
	private boolean anchorPending;
	private int facing2 = 0;
	private int dialogMode = 5;//5 hide
	private String[][] dialogLines;
	private int dialogHeight;
	private int charIndex;
	private int dialogPage;
	private int dialogLineCount;
	private int choice;
	private int animFrame;
	private int colIndex;
	private int battleState;
	private boolean doneFlag;
	/**
	 * Message id on show; update replaces it with nextMessageId once messageTimer reaches 0.
	 */
	private int coinCount;
	private int nextMessageId;
	private int messageTimer;
	/**
	 * While above 0, update skips its state handlers, counts down instead, and blanks and disables
	 * both soft keys.
	 */
	private int waitTicks = 0;
	private Sprite activeDialog;
	private int quantity;
	private int ownedCount;
	private int scrollOffset = 0;
	
	public static boolean dirtyFlag;
	private static int lastAction;
	private static Menu battleDialog;
	private static Menu audio;
	private static Menu bottomMenu;

	private static int backColor;
	
	/**
	 * Paints one frame; during a screen change it only draws black letterbox bars, and only when
	 * the target screen is 10.
	 */
	private  void paint2(Graphics g)
	{		
		if(currentScreen!=targetScreen)
		{
			if(targetScreen==10)
			{
				g.setColor(0);
				g.fillRect(0,0,240,barHeight);
				g.fillRect(0,320-barHeight,240,barHeight);
			}
			return;
		}
		// mode 0 is the full map view, 1 returns early after menu painting so no buttons are
		// drawn, and 2 clears the screen to black.
		switch(mode)
		{
			case 0:
				renderMap(g);
				g.setClip(0, 0, 240, 320);
				// Only when phase2 and phaseStep are both 1 is the screen flooded with fillColor
				// before sprites, so sprites still show on top of it.
				switch(phase2)
				{
					case 1: 
						switch(phaseStep)
						{
							case 1:
								g.setColor(fillColor);
								g.fillRect(0, 0, 240, 320);
								break;
							default:
						}
						break;
					default:
				}
				drawPlayerSprite(g);
				drawPointer(g);
				drawNpcs(g);
				sortActors();
				for(int i=0; i < actorIds.length; i++)
				{
					if(-1 < actorIds[i])
					{
						boolean drawActorImage;
						int animationFrame;
						// Screen origin that puts tile cursorPos at pixel (112,160): with
						// cursorPos[0]=10 and facing 0, sX=112-160=-48, and an actor on tile 10 is
						// drawn at -48+160=112; facing*scroll adds a sub-tile shift.
						int sX =112-( (cursorPos[0]*16 - facing * scrollX * 16/16) );
				        int sY =160-( (cursorPos[1]*16 - facing * scrollY * 16/16) );
	
				        byte actorId = actorIds[i];
						animationFrame = 0;
	
						// Visible tile window with one tile of margin: cursorPos[0]=10 gives
						// minTileX=(160-112)/16-1=2 and maxTileX=(160+128)/16+1=19.
						int minTileX = (cursorPos[0]*16 - 112) / 16 - 1;
						int maxTileX = (cursorPos[0]*16 + 128) / 16 + 1;
						int minTileY = (cursorPos[1]*16 - 160) / 16 - 1;
						int maxTileY = (cursorPos[1]*16 + 160) / 16 + 1;
	
						// skip actors that are inactive, off screen or on the other layer
						if(entityActive[actorId] == 0 || actorSprites[actorId] < 0
								|| actorTileX[actorId] < minTileX || maxTileX < actorTileX[actorId]
								|| actorTileY[actorId] < minTileY || maxTileY < actorTileY[actorId]
								|| GameBase.gameData.layer == 1 && !actorLocked[actorId] || GameBase.gameData.layer == 0 && actorLocked[actorId])
							drawActorImage = false;
						else
							drawActorImage = true;
						if(drawActorImage)
						{
							// Sprite 14 shows its state only once quests[36] is set and frame 4
							// otherwise; sprite 19 shows frame 2 for state 1 and 0 otherwise;
							// other sprites map states 0 to 3 directly, and any other state stays
							// 0.
							switch(actorSprites[actorId])
							{
								case 14:
									if(GameBase.gameData.quests[36])
										animationFrame = actorStates[actorId];
									else
										animationFrame = 4;
									break;
								case 19:
									switch(actorStates[actorId])
									{
										case 1:
											animationFrame = 2;
											break;
										default:
											animationFrame = 0;
									}
									break;
								default:
									switch(actorStates[actorId])
									{
										case 0: 
											animationFrame = 0;
											break;
										case 1: 
											animationFrame = 1;
											break;
										case 2: 
											animationFrame = 2;
											break;
										case 3: 
											animationFrame = 3;
											break;
										default:
									}
							}
							// Adding sizeX/16 shifts the actor by width*scale pixels, for example
							// width 2 and scale 1 give 32/16=2 pixels to the right.
							int sizeX = actorWidths[actorId] * actorScales[actorId] * 16;
							int sizeY= actorHeights[actorId] * actorScales[actorId] * 16;
							// The sprite set is shared by all actors, so the forced frame is set
							// just for this draw and put back to -1 right after.
							GameBase.actorSpriteSet[actorSprites[actorId]].forcedFrame  = (actorFrames[actorId]);
							GameBase.actorSpriteSet[actorSprites[actorId]].drawFrame(g, animationFrame,
									actorPalettes[actorId],
									sX + actorTileX[actorId] * 16 + (sizeX / 16),
									sY + actorTileY[actorId] * 16 + (sizeY / 16) - 6);
							GameBase.actorSpriteSet[actorSprites[actorId]].forcedFrame  = (-1);
						}
					}
					else
					{
						// Hero slot: a state overlay takes priority, then the phase-6 hero clipped
						// to one tile, then the normal hero, which appears only when active and
						// travelMode is below 2.
						if(isStateActive())
							drawStateOverlay(g);
						else
						if(isPhase(6))
						{
							
							int fr;
							int xO;
							g.setClip(112, 160, 16, 16);
							// Integer scaling of facing, for example facing 8 gives (8*2)/16=1.
							fr = (facing*2)/16;
							xO = 0;
							GameBase.heroSprites[GameBase.gameData.heroes[0].spriteIndex].drawFrame(g,cursorPos[2],fr,112+xO,160+actorOffsetY);
                            g.setClip(0, 0, 240, 320);

						}
						else
						if( active && GameBase.gameData.travelMode<2 )
						{
							// When both the player's tile and the cursor tile fall in these
							// tile-id ranges on map type 0, the clip keeps only rows 154 to 165 of
							// the sprite drawn at 154, hiding the rest.
							if(
									GameBase.gameData.mapType == 0 &&
									(getTile(GameBase.gameData.position[0],GameBase.gameData.position[1]) >= 15 && getTile(GameBase.gameData.position[0],GameBase.gameData.position[1]) <= 20) 
									&& 
									(getTile(cursorX,cursorY) >= 15 && getTile(cursorX,cursorY) <= 23)
							)
								g.setClip(112, 160-6, 16, 12);
							// travelMode 1 draws rideSprite, with its column shifted by 4 whenever
							// facing is nonzero, and its frame fixed at 1 while isPhaseActive
							// holds; otherwise it follows the global frame counter.
							if(GameBase.gameData.travelMode==1)
							{
								int x1 = cursorPos[2];
								if(facing!=0)
									x1+=4;
								if(isPhaseActive())
									rideSprite.drawFrame(g, x1, 1, 112, 160-6);
								else 
									rideSprite.drawFrame(g, x1, MainCanvas.frameCounter, 112, 160-6);
							}
							else
							{
								int fr;
								int xO;
								fr = (facing*2)/16;
								xO = 0;
								GameBase.heroSprites[GameBase.gameData.heroes[0].spriteIndex].drawFrame(g,cursorPos[2],fr,112+xO,160-6);
							}
							g.setClip(0, 0, 240, 320);
						}
						g.setClip(0, 0, 240, 320);
					}
				}
				// Modes 1 and 4 draw an empty panel centred on y=35, mode 2 draws full lines plus
				// a partly revealed last line, and mode 3 draws four full lines; 5 and other
				// values draw nothing.
				switch(dialogMode)
				{
					case 1:
						GameBase.drawPanel(g, 0, 35-dialogHeight/2, 240, dialogHeight);
						break;
					case 2:
						GameBase.drawPanel(g, 0, 0, 240, 70);
						// dialogLines[dialogPage] needs at least dialogLineCount+1 entries and
						// charIndex must not exceed the last line's length, or the substring below
						// throws.
						if(dialogLineCount>0)
						for(int i = 0; i < dialogLineCount; i++)
						{	
							GameBase.drawString(g, dialogLines[dialogPage][i], 5, 5+i*15+7, Graphics.LEFT|Graphics.VCENTER);
						}
						// the last line is revealed up to the current character
						GameBase.drawString(g, dialogLines[dialogPage][dialogLineCount].substring(0, charIndex), 5, 5+dialogLineCount*15+7, Graphics.LEFT|Graphics.VCENTER);
						break;
					case 3:
						GameBase.drawPanel(g, 0, 0, 240, 70);
						for(int i = 0; i < 4; i++)
						{
							GameBase.drawString(g, dialogLines[dialogPage][i], 5, 5+i*15+7, Graphics.LEFT|Graphics.VCENTER);
						}
						break;
					case 4:
						GameBase.drawPanel(g, 0, 35-dialogHeight/2, 240, dialogHeight);
						break;
					default:
				}
				
				drawTransition(g);
				paintOverlay(g);
				
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				
				// Touch controls: four direction buttons in a cross around (57,263), each swapping
				// its frame 0 to 3 for the pressed frame 4 to 7 while touched.
				if(GameBase.rightSoftKey == 154)
				{
					GameBase.buttonSprite.drawFrameAt(g, (GameBase.touchedButton == 0)? 4:0, 57, 235, 0);
					GameBase.buttonSprite.drawFrameAt(g, (GameBase.touchedButton == 1)? 5:1, 57, 291, 0);
					GameBase.buttonSprite.drawFrameAt(g, (GameBase.touchedButton == 2)? 6:2, 29, 263, 0);
					GameBase.buttonSprite.drawFrameAt(g, (GameBase.touchedButton == 3)? 7:3, 85, 263, 0);
					// This extra button and its label appear only when isBlockedAhead reports
					// true.
					if(isBlockedAhead())
					{
						GameBase.buttonSprite.drawFrameAt(g, (GameBase.touchedButton == 4)? 10: 11,146,279,0);
						GameBase.drawText(g, 335,172,299,Graphics.HCENTER|Graphics.VCENTER);
					}
					GameBase.buttonSprite.drawFrameAt(g, (GameBase.touchedButton == 5)? 9: 8,199,279,0);
					GameBase.drawText(g, 154,219,299,Graphics.HCENTER|Graphics.VCENTER);
					if(GameBase.gameData.mapType == 0)
					{
						GameBase.buttonSprite.drawFrameAt(g, (GameBase.touchedButton == 6)? 9: 8,199,1,0);
						GameBase.drawText(g, 309,219,21,Graphics.HCENTER|Graphics.VCENTER);
					}
				}
				if(GameBase.leftSoftKey == 153) 
				{
					GameBase.buttonSprite.drawFrameAt(g, (GameBase.touchedButton == 0)? 10: 11,146,279,0);
					GameBase.drawText(g, 153,172,299,Graphics.HCENTER|Graphics.VCENTER);
				}
				break;
			// Returns at once so none of the map-mode buttons are drawn over the menu.
			case 1:	
	            if(menuState == 8)
	            	paintScreen(g);
	            else paintState(g, choice);
				return;
			case 2:
				g.setColor(0);
				g.fillRect(0,0,240,320);
				break;
			default:
		}
	}
	
	/**
	 * Fills the screen with backColor, anchors the background image to the bottom-right corner of
	 * the view rectangle, then covers the top and bottom 10 pixels of the view in backColor.
	 */
	private  void drawOverlay(Graphics g)
	{
		g.setColor(backColor);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
		background.drawImage(g, 0, viewX+viewWidth - background.frameWidth(0), viewY+viewHeight - background.frameHeight(0));
		g.fillRect(viewX, viewY, viewWidth, 10);
		g.fillRect(viewX, viewY + viewHeight - 10, viewWidth, 10);
	}
	
	private  void drawGrid(Graphics g)
	{
		for(int i = 0; i <= 64; i++)
		{
			g.drawLine(0, i*5+gridOffset, 240, i*5+gridOffset);
		}
	}
	
	/**
	 * Ends the flow: stops channel 0, puts battleState back to 0 so the next entry starts at phase
	 * 0 again, and switches to map mode with screen target 2.
	 */
	private void resetGame()
	{
		GameBase.stopSound(0);
		battleState = 0;
		cursorPos[2] = 0;
		facing2 = 0;
		mode = 0;
		needsRedraw = true;
		targetScreen = 2;
		enterPhase(2);
		GameBase.setSoftKeys(-1, 154);
		layoutButtons(currentScreen);
		
		System.gc();
	}
	
	/**
	 * Runs one tick and returns true when the flow closed this tick; every path that calls
	 * resetGame sets the flag.
	 */
	private  boolean update()
	{
		boolean flag = false;
		{
			// Cycles 0 to 99 once per call.
			scrollOffset++;
			if(scrollOffset>=100)
				scrollOffset=0;
			// Menus are created lazily on the first call.
			if(battleDialog == null)
				initMenus();
			// A state chosen during a tick only becomes the phase on the next call, so
			// applyMenuState and the button layout run once per change and before that state's
			// handler.
			if(battleState != phase)
			{
				dirtyFlag = true;
				
				phase = battleState;
				applyMenuState();
				layoutButtons(currentScreen);
			}
			
			// Once doneFlag is set, and outside phase 0, sound 7 on channel 0 is restarted on
			// every tenth frame if it has stopped.
			if(doneFlag && phase != 0)
			{
				if(MainCanvas.frameCounter%10==0)
					if(!GameBase.isSoundPlaying(0,7))
							GameBase.playSound(0,7);
			}
			
			switch(phase)
			{
				// On release the touched button is cleared; buttons 1 to 4 set the orientation
				// from their codes, and with no button touched, touch input goes to the audio
				// menu.
				case 8:
					if(GameBase.touchState > 0)
					{
						if(MainCanvas.pointerHeld==0)
						{
							GameBase.touchedButton = -1;
						}
						else 
						if(GameBase.touchedButton>0 && GameBase.touchedButton<=4)
						{
							GameBase.orientation = GameBase.buttonCodes[GameBase.touchedButton];
						}
						if(GameBase.touchedButton == -1)
						{
                            audio.handleInput();
						}
					}
					break;
				default:		
			}
			
			if(waitTicks==0)
				switch(phase)
				{
					case 0: 
						GameBase.stopSound(0);
						GameBase.setSoftKeys(149,-1);
						// Both bytes must be read in this order; animFrame above 2 except 5 opens
						// the placement states at 6 with message 16, and the rest open the list at
						// state 1.
						animFrame = readByte();
                        colIndex = readByte();
						messageTimer = 0;
						coinCount = 0;
						nextMessageId = 0;
						initPlayerPosition();
						mode = 1;
						GameBase.fullRedraw = true;
						updateDirectionStates(0);
						facing2 = 0;
		                if(animFrame>2 && animFrame!=5)
					    {
		                	nextMessageId=16;
					        battleState=6;
					    }
		                else 
		                {
							battleState = 1;
							if(animFrame == 5 && GameBase.gameData.quests[10])
								colIndex = 1;
		                }
		                setupMenus();
		                break;
					case 1:
						// -2 closes the flow and -1 only asks for a redraw when the menu changed;
						// index 0 goes to buying (state 2), 1 to selling (state 4), and any other
						// index closes the flow.
						int selected = battleDialog.handleInput();
						switch(selected)
						{
							case -2:
								GameBase.playSound(1,8);
								flag = true;
								resetGame();
								break;
							case -1:
								if(battleDialog.changed)
									dirtyFlag = true;
								break;
							default:
								GameBase.playSound(1,1);
								if( selected == 0 )
								{
									// The item id minus 48 indexes productData for list 1 and
									// minus 7 indexes toolData for list 0, so ids below those
									// offsets would give a negative index.
									if(animFrame == 1)
										updateDirectionStates(GameBase.productData[GameBase.shopItems[animFrame][colIndex][audio.selectedIndex]-48][0]);
									else
										if(animFrame == 0)
											updateDirectionStates(GameBase.toolData[GameBase.shopItems[animFrame][colIndex][audio.selectedIndex]-7][2]);
									battleState = 2;
									nextMessageId = 2;
								}
								else
								if( selected == 1)
								{
									nextMessageId = 6;
									battleState = 4;
								}
								else
								{
									flag = true;
									resetGame();
								}
						}
						break;
					case 2:
						// Input is ignored while a timed message is still showing.
						if(messageTimer <= 0)
						{
							int arrElem;
							
							// The owned count is recomputed every tick and is 0 when the item has
							// no inventory slot.
							if((arrElem = GameBase.findInventorySlot(GameBase.shopItems[animFrame][colIndex][audio.selectedIndex])) == -1)
								ownedCount = 0;
							else
								ownedCount = GameBase.gameData.inventory[arrElem][1];
							
							int selection;
							switch(selection = audio.handleInput())
							{
							case -2:
								GameBase.playSound(1,8);
								// A touched button whose code is 1 closes the whole flow;
								// otherwise the player goes back to state 1 and message 1 shows at
								// once.
								if(GameBase.touchedButton != -1 && GameBase.buttonCodes[GameBase.touchedButton] == 1)
								{
									flag = true;
									resetGame();
								}
								else
								{
									GameBase.setSoftKeys(149,150);
									coinCount = 1;
									updateDirectionStates(0);
									battleState = 1;
								}
								
								break;
							case -1:
								if(audio.changed)
								{
									dirtyFlag = true;
									if(animFrame == 1)
										updateDirectionStates(GameBase.productData[GameBase.shopItems[animFrame][colIndex][audio.selectedIndex]-48][0]);
									else
										if(animFrame == 0)
											updateDirectionStates(GameBase.toolData[GameBase.shopItems[animFrame][colIndex][audio.selectedIndex]-7][2]);
									if((arrElem = GameBase.findInventorySlot(GameBase.shopItems[animFrame][colIndex][audio.selectedIndex])) == -1)
										ownedCount = 0;
									else
										ownedCount = GameBase.gameData.inventory[arrElem][1];
								}
								break;
							default:
								dirtyFlag = true;
								if(animFrame == 1)
									updateDirectionStates(GameBase.productData[GameBase.shopItems[animFrame][colIndex][selection]-48][0]);
								else
									if(animFrame == 0)
										updateDirectionStates(GameBase.toolData[GameBase.shopItems[animFrame][colIndex][selection]-7][2]);
								// A purchase is refused when held plus stored stock is exactly 99
								// (message 3) or the unit price exceeds money (message 4); both
								// freeze input for 20 ticks before message 2 returns.
								if((ownedCount + GameBase.storedCount(GameBase.shopItems[animFrame][colIndex][audio.selectedIndex])) == 99)
								{
									GameBase.playSound(1,2);
									waitTicks=20;
									coinCount = 3;
									nextMessageId=2;
									messageTimer=20;
								}
								else
								if(GameBase.itemPrices[GameBase.shopItems[animFrame][colIndex][audio.selectedIndex]][0] > GameBase.gameData.money)
								{
							        GameBase.playSound(1,2);
							        waitTicks=20;
							        coinCount = 4;
							        nextMessageId=2;
							        messageTimer=20;
								}
								else
								{
									GameBase.playSound(1,1);
									quantity = 1;
									nextMessageId = 5;
									battleState = 3;
								}		
									                	
								
								break;
								
							}
		
						}
						break;
					case 3:
						coinCount = 5;
						if(MainCanvas.isKeyDown(532480L))
						{
							GameBase.playSound(1,8);
							if(GameBase.touchedButton != -1 && GameBase.buttonCodes[GameBase.touchedButton] == 1)
							{
								flag = true;
								resetGame();
								break;
							}
							else
							{
								battleState = 2;
								nextMessageId = 2;
							}		
						}
						else
						if(MainCanvas.isKeyDown(20512L))
						{
				        	GameBase.playSound(1,0xA);
				        	// Items below id 89 are added and then paid for; the rest are paid,
				        	// added, set quests[10] and switch colIndex to 1, so the next list
				        	// shown is different.
				        	if(GameBase.shopItems[animFrame][colIndex][audio.selectedIndex] < 89)
				        	{
				        		GameBase.addItem(GameBase.shopItems[animFrame][colIndex][audio.selectedIndex], quantity);  
				        		GameBase.gameData.money -= quantity * GameBase.itemPrices[GameBase.shopItems[animFrame][colIndex][audio.selectedIndex]][0];
				        	}
				        	else
				        	{
				        		GameBase.gameData.money -= quantity * GameBase.itemPrices[GameBase.shopItems[animFrame][colIndex][audio.selectedIndex]][0];
				        		GameBase.addItem(GameBase.shopItems[animFrame][colIndex][audio.selectedIndex], quantity);
				        		GameBase.gameData.quests[10] = true;
				        		colIndex = 1;
				        	}
							waitTicks=20;
							coinCount = 8;
							nextMessageId=1;
							messageTimer=20;
							battleState = 2;
						}	
						else
						{
							// The quantity steps by 10 or by 1, but stays fixed when animFrame is
							// 5 and quests[10] is not yet set.
							int tempCount = quantity;
				        	if(!(animFrame==5 && !GameBase.gameData.quests[10]))
				        	{
								if(MainCanvas.isKeyDown(262400L))
									quantity -=10;
								else
								if(MainCanvas.isKeyDown(131076L))
									quantity +=10;
								else
								if(MainCanvas.isKeyDown(65600L))
									quantity ++;
								else
								if(MainCanvas.isKeyDown(32784L))
									quantity --;
				        	}
				        	// Clamped to at least 1, then to the 99 stock cap, then to what money
				        	// buys: owned 90 plus stored 5 cuts 10 to 4, then price 30 with money
				        	// 100 gives 5*30>100, so 100/30=3.
				        	if(quantity <=0)
				        		quantity = 1;
				        	
				        	// total stock is capped at 99 and the price at the available money
				        	if(quantity + ownedCount + GameBase.storedCount(GameBase.shopItems[animFrame][colIndex][audio.selectedIndex]) > 99)
				        		quantity = 99 - (ownedCount + GameBase.storedCount(GameBase.shopItems[animFrame][colIndex][audio.selectedIndex]));
				        	if(((quantity + 1)*GameBase.itemPrices[GameBase.shopItems[animFrame][colIndex][audio.selectedIndex]][0] > GameBase.gameData.money))
				        		quantity = GameBase.gameData.money/GameBase.itemPrices[GameBase.shopItems[animFrame][colIndex][audio.selectedIndex]][0];
							
				        	if(tempCount != quantity)
				        		GameBase.playSound(1,0);
						}
						// The upgrade display refreshes every tick of the quantity step, whichever
						// key was pressed.
						updateUpgrades(true);break;
					case 4:
						// Sell list: choosing a slot whose count is 0 only plays the refusal
						// sound; otherwise the quantity chooser opens at 1.
						if(messageTimer<=0)
							switch(bottomMenu.handleInput())
							{
								case -2:
									GameBase.playSound(1,8);
									if(GameBase.touchedButton != -1 && GameBase.buttonCodes[GameBase.touchedButton] == 1)
									{												
										flag = true;
										resetGame();
									}
									else
									{
										nextMessageId = 1;
										battleState = 1;	
									}
									break;
								case -1:
									break;
								default:
									if(GameBase.gameData.inventory[bottomMenu.selectedIndex][1] == 0)
									{
										GameBase.playSound(1,2);
									}
									else
									{
										GameBase.playSound(1,1);
										quantity = 1;
										nextMessageId = 7;
										battleState = 5;
									}
							}
						break;
					case 5:
						// Kept to play the tick sound only when the quantity actually changes.
						int tempCount = quantity;
						coinCount = 7;
						if(MainCanvas.isKeyDown(532480L))
						{
							GameBase.playSound(1,8);
							if(GameBase.touchedButton != -1 && GameBase.buttonCodes[GameBase.touchedButton] == 1)
							{												
								flag = true;
								resetGame();
								break;
							}
							else
							{
								nextMessageId = 6;
								battleState = 4;
							}
								
						}
						else
						if(MainCanvas.isKeyDown(20512L))
						{
				        	GameBase.playSound(1,0xA);
							waitTicks=20;
							coinCount = 8;
							nextMessageId=6;
							messageTimer=20;
							// items sell for half their price
				        	GameBase.gameData.money += quantity * (GameBase.itemPrices[GameBase.gameData.inventory[bottomMenu.selectedIndex][0]][0]/2);
			        	
				        	GameBase.removeItem(GameBase.gameData.inventory[bottomMenu.selectedIndex][0],quantity);
							// Money is capped at 999999; with a price of 25 each unit sells for
							// 25/2=12.
							if(GameBase.gameData.money>999999)
								GameBase.gameData.money=999999;
							battleState = 4;
						}
						else
						{
							if(MainCanvas.isKeyDown(262400L))
								quantity -=10;
							else
							if(MainCanvas.isKeyDown(131076L))
								quantity +=10;
							else
							if(MainCanvas.isKeyDown(65600L))
								quantity ++;
							else
							if(MainCanvas.isKeyDown(32784L))
								quantity --;
							if(quantity <=0)
								quantity = 1;
							// The sale quantity cannot exceed the count held in the selected slot.
							if(quantity > GameBase.gameData.inventory[bottomMenu.selectedIndex][1])
								quantity = GameBase.gameData.inventory[bottomMenu.selectedIndex][1];
							if(tempCount != quantity)
									GameBase.playSound(1,0);
						}
						updateUpgrades(false);
						break;
					// The preview is cleared each tick; index 0 moves on to placing with a preview
					// from column 9 of the first listed item, and 1 closes the flow.
					case 6:
						updateDirectionStates(0);
						switch(battleDialog.handleInput())
						{
							case -2:
								GameBase.playSound(1,8);
								flag = true;
								resetGame();
								break;
							case -1:
								if(battleDialog.changed)
									dirtyFlag = true;
								break;
							default:
								GameBase.playSound(1,1);
								if(battleDialog.selectedIndex == 0)
								{
									nextMessageId = 19;
									updateDirectionStates(GameBase.buildingData[GameBase.shopItems[animFrame][colIndex][0]][9]);
									battleState = 7;
								}
								else
								if(battleDialog.selectedIndex == 1)
								{
									flag = true;
									resetGame();
								}
						}
						break;
					// A one-tick step so the phase change to 8 triggers a fresh menu setup.
					case 7:
						battleState = 8;
						break;
					case 8:
						// Confirming tries to place the selected item with the current
						// orientation, and the two step keys turn the orientation round through 0
						// to 3.
						coinCount = 11;
						if(MainCanvas.isKeyDown(532480L))
						{
							GameBase.playSound(1,8);
							if(GameBase.touchedButton != -1 && GameBase.buttonCodes[GameBase.touchedButton] == 1)
							{												
								flag = true;
								resetGame();
							}
							else
							{
								updateDirectionStates(GameBase.buildingData[GameBase.shopItems[animFrame][colIndex][audio.selectedIndex]][9]);
								nextMessageId = 9;
								battleState = 6;
							}
							
						}	
						else
						if(MainCanvas.isKeyDown(20512L))
					    {
					    	// tryPlaceCard runs only when checkCost passes, and only when both
					    	// succeed is the success sound played.
					    	if(checkCost(audio.selectedIndex) && tryPlaceCard(GameBase.shopItems[animFrame][colIndex][audio.selectedIndex], GameBase.orientation))
					        {
				        		GameBase.playSound(1,0xA);
					        }
					    	else GameBase.playSound(1,2);
					    }
						else
						if(MainCanvas.isKeyDown(32784L))
						{
							GameBase.playSound(1,0);
							GameBase.orientation--;
							if(GameBase.orientation < 0)
								GameBase.orientation = 3;
						}
						else
						if(MainCanvas.isKeyDown(65600L))
						{
							GameBase.playSound(1,0);
							GameBase.orientation++;
							if(GameBase.orientation > 3)
								GameBase.orientation = 0;
						}						
						// The preview follows the menu selection whenever the audio menu reports a
						// change.
						if(audio.changed)
						{
							dirtyFlag = true;
							updateDirectionStates(GameBase.buildingData[GameBase.shopItems[animFrame][colIndex][audio.selectedIndex]][9]);
						}
						break;
				}
			else
				waitTicks--;
		}
		// After the flow closes, sound lastAction is played on channel 0.
		if(flag)
			GameBase.playSound(0,lastAction);
		
		// When the timer has run out the pending message takes over; otherwise the timer counts
		// down one tick.
		if(messageTimer<=0)
			coinCount = nextMessageId;
		else
			messageTimer--;
		
		// During a freeze both soft keys are blanked and disabled; afterwards phases 0, 1 and 6
		// get the 149/91 labels and the rest 149/150.
		if(waitTicks>0)
		{
			GameBase.setSoftKeys(-2,-2);
			GameBase.disableKey(GameBase.softKey(0));
			GameBase.disableKey(GameBase.softKey(1));
		}
		else
		{
			GameBase.enableKey(GameBase.softKey(0));
			GameBase.enableKey(GameBase.softKey(1));
			if(phase == 0 || phase == 1  || phase == 6)
				GameBase.setSoftKeys(149,91);
			else
				GameBase.setSoftKeys(149,150);
		}
		return flag;
	}
	
	/**
	 * Marks a redraw and previews column 9 of the item, then compares column 10 with money; when
	 * money is short it freezes input for 10 ticks, shows message 10 and then 9, and returns
	 * false. Otherwise it queues message 11, and money is not deducted here.
	 */
	private boolean checkCost(int selectedOption)
	{
		dirtyFlag = true;
		
		updateDirectionStates(GameBase.buildingData[GameBase.shopItems[animFrame][colIndex][selectedOption]][9]);
		if(GameBase.buildingData[GameBase.shopItems[animFrame][colIndex][selectedOption]][10] > GameBase.gameData.money)
		{
			waitTicks=10;
	        coinCount = 10;
	        nextMessageId=9;
	        messageTimer=10;
	        return false;
		}
		else
			nextMessageId = 11;
		return true;
	}
	/**
	 * Sets phase directly rather than through battleState; phase 0 reads the same two bytes as
	 * update, and phase 1 passes choice to updateState each tick, returning true and dropping
	 * activeDialog once it reaches 12.
	 */
	private  boolean updateIntro()
	{
		boolean r = false;
		{		
			switch(phase)
			{
				case 0:
					 choice = 0;
					 animFrame = readByte();
					 colIndex = readByte();
					 dirtyFlag = true;
				     phase = 1;
				     messageTimer = 0;
					 coinCount = 0;
					 nextMessageId = 0;
					 initPlayerPosition();
					break;
				case 1:	
					int old_tc = choice;
					choice = updateState(choice, animFrame, colIndex);
					// Buttons are laid out again only when the choice actually changes.
					if(choice != old_tc)
						layoutButtons(currentScreen);
					if(choice == 12)
					{
						activeDialog = null;
						r = true;
					}
					break;
			}
			
		}
		return r;
	}


}
