import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameScreen extends GameCanvas implements Runnable {
	private static byte flags = 0;
	private static byte saveSlot = -1;
	private static byte[][] saveData = null;
	private static long animTick = 0;
	private static byte gameState = 9;
	private static boolean drawBackground = true;
	private byte difficulty = 2;
    private static Level[] actors = new Level[0];
	protected static GameSettings[] enemies = null;
	protected static byte castleLevel = 10;
	private static byte fadeLevel = 10;
	private static byte fadeStep = 0;
    protected static short baseScore = 10;
    private static short score2 = 0;
    protected static boolean soundEnabled = true;
    private static short bestScore = 0;
    private static boolean cleanRun = true;
    protected static int score = 0;
    private static int achievedMask = 0;
    private static Sprite[] towers = null;
    private static Sprite[] enemies2 = null;
    private static byte coinCount = 0;
    private static short cooldownMax = 255;
    private static byte cursor = 0;
    private final Graphics graphics = getGraphics();
    private static int cameraX = 0;
    private static int cameraY = 0;
    protected static boolean fireRequested = false;
    private static int index2 = 0;
    protected static Image spriteSheet = null;
    private static int mapRows = 0;
    private static byte currentLevel = 0;
    private static byte selection = 0;
    private static int badgeIndex = 0;
    private static int badgeX = 0;
    private static byte listCursor = 0;
    private static byte[] buildableTypes = new byte[0];
    private static byte[] actionData = new byte[]{};
    private static byte scrollY = 0;
    private static byte[][] helpTable = new byte[5][0];
    private static SpriteActor[] effects = null;
    private static int gridIndex = 0;
    private static String message = null;
	private static short[][] levelTable = new short[][] {{0x0000, 153, 87}, {0x0001, 129, 108}, 
		{0x0002, 146, 121}, {0x0003, 163, 131}, {0x0004, 144, 150},
		{0x0005, 110, 139}, {0x0006, 58, 58}, {0x0007,76,51},
		{0x0008,96,42}, {0x0009,30,29}, {0x000a,9,69},
		{0x000b,11,121}};
	private static byte[][] highscoreTable = null;
	private static boolean cheatEnabled = false;
	private static boolean allLevelsOpen = false;
	private static byte loadMode = 0;
	private Runnable gameLoop = new GameLoop(this);
	
	/**
	 * The results panel shows the score and the code right-aligned to x 146, then one icon per
	 * earned badge bit.
	 */
	private final void drawResults() {
		int y;
		this.drawFrame(this.graphics, 24, (y = 58), 128, 36, 0);
		this.drawEncodedText(this.graphics, this.helpTable[3], 59, y + 4);
		this.drawEncodedText(this.graphics, this.helpTable[4], 45, y + 18);
		this.drawFrame(this.graphics, 24, (y = 104), 128, 36, 0);
		this.drawEncodedText(this.graphics, this.helpTable[1], 30, y + 3);
		this.drawText(this.graphics, "" + gridIndex, 146 - this.measureText(new StringBuffer().append("").append(gridIndex).toString()), y + 3);
		this.drawEncodedText(this.graphics, this.helpTable[2], 30, y + 17);
		this.drawText(this.graphics, "" + message, 146 - this.measureText(new StringBuffer().append("").append(message).toString()), y + 17);
		badgeX = 0;
		if (listCursor != (byte) -1) {
			// One icon per badge earned on this level, 20 pixels apart
			for (badgeIndex = 0; badgeIndex < 4; ++badgeIndex) {
				if ((saveData[1][(listCursor << 1) + 1] >> badgeIndex & 1) != 0) {
					switch (pathOffsets[(listCursor << 2) + badgeIndex]) {
						case 0:
							// Clip to one 16x16 cell and offset the whole sheet so the wanted cell
							// lands inside it. Anchor 20 is TOP|LEFT.
							this.graphics.setClip(33 + badgeX, 142, 16, 16);
							this.graphics.drawImage(spriteSheet, (33 + badgeX) - 76, 113, 20);
							break;
						case 1:
							this.graphics.setClip(33 + badgeX, 142, 16, 16);
							this.graphics.drawImage(spriteSheet, (33 + badgeX) - 176, 142, 20);
							break;
						case 2:
							// This kind uses a 12x12 cell inset by 2 pixels.
							this.graphics.setClip(33 + badgeX + 2, 144, 12, 12);
							this.graphics.drawImage(spriteSheet, 33 + badgeX + 2, 48, 20);
							break;
						case 3:
							this.graphics.setClip(33 + badgeX, 142, 16, 16);
							this.graphics.drawImage(spriteSheet, (33 + badgeX) - 48, 62, 20);
							break;
						case 4:
							this.graphics.setClip(33 + badgeX, 142, 16, 16);
							this.graphics.drawImage(spriteSheet, (33 + badgeX) - 80, 62, 20);
							break;
						case 5:
							this.graphics.setClip(33 + badgeX, 142, 16, 16);
							this.graphics.drawImage(spriteSheet, (33 + badgeX) - 64, 62, 20);
							break;
						case 6:
							this.graphics.setClip(33 + badgeX, 142, 16, 16);
							this.graphics.drawImage(spriteSheet, (33 + badgeX) - 96, 62, 20);
					}
					badgeX += 20;
				}
			}
		}
	}
	
	private final synchronized void createHighscoreStore() {
		boolean scanResult = false;
		String[] scanResults;
		// Create the store only if it is absent; otherwise the blank records would be appended
		// again and the slot numbers would shift.
		if ((scanResults = RecordStore.listRecordStores()) != null) {
			for (int i = 0; i < scanResults.length; ++i) {
				if (scanResults[i].equals("VDBTHighscore")) {
					scanResult = true;
				}
			}
		}
		if (!scanResult) {
			RecordStore recordStore = null;
			byte[] blankRecord = new byte[]{0x00};
			try {
				recordStore = RecordStore.openRecordStore("VDBTHighscore", true);
				// Six one-byte blank records per level, 72 for twelve levels. A length of 1 marks
				// an empty slot.
				for (int i = 0; i < this.levelTable.length * 6; ++i) {
					recordStore.addRecord(blankRecord, 0, blankRecord.length);
				}
			} catch (RecordStoreException e) {
				e.printStackTrace();
			} finally {
				if (recordStore != null) {
					try {
						recordStore.closeRecordStore();
					} catch (RecordStoreException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private final synchronized void loadHighscores() {
		RecordStore recordStore = null;
		byte[] recordData = null;
		// Six entries, each a name row followed by a two-byte score row.
		this.highscoreTable = new byte[12][2];
		try {
			// The store is opened without create, so a missing store ends in the catch and leaves
			// the table empty.
			recordStore = RecordStore.openRecordStore("VDBTHighscore", false);
			int i, y = 0;
			for (i = this.currentLevel * 6; i < this.currentLevel * 6 + 6; ++i) {
				recordData = recordStore.getRecord(i + 1);
				if (recordData.length > 1) {
					this.highscoreTable[y << 1] = new byte[recordData[0] & 0xff];
					System.arraycopy(recordData, 1, this.highscoreTable[y << 1], 0, recordData[0] & 0xff);
					this.highscoreTable[(y << 1) + 1][0] = recordData[recordData.length - 2];
					this.highscoreTable[(y << 1) + 1][1] = recordData[recordData.length - 1];
				}
				y++;
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private static final synchronized void recordScore(int levelId, boolean defeat) {
	    RecordStore store = null;
	    byte levelIndex = -1;
	    boolean allMet;
	    int i;
		
		// The last entry whose low four bits match wins. No match leaves -1, which skips both the
		// badges and the table insert.
		for (i = 0; i < levelTable.length; ++i) {
	        if((levelTable[i][0] & 15) == levelId) {
	            levelIndex = (byte)i;
	        }
	    }
	
	    // drawResults reads this, and -1 hides the badge row.
	    listCursor = levelIndex;
	    if(!defeat && levelIndex != (byte)-1) {
	        // pathOffsets holds four badge kinds per level. Bit i of saveData[1][level*2+1]
	        // records whether the badge in slot i was earned.
	        for(i = 0; i < 4; ++i) {
	            switch(pathOffsets[(levelIndex << 2) + i]) {
	            case 0:
	                if(soundEnabled) {
	                    saveData[1][(levelIndex << 1) + 1] |= 1 << i;
	                }
	                break;
	            case 1:
	            	// The badge is earned when (total − score2) is at most 20 percent of the
	            	// total, e.g. 255*4 = 1020 and score2 900 give 11.
	            	int totalBaseLife = cooldownMax * coinCount;
					int sec = (totalBaseLife - score2) * 100 / totalBaseLife;
					
					if (sec <=20) {
						saveData[1][(levelIndex << 1) + 1] |= 1 << i;
					}
	                break;
	            case 2:
	                allMet = true;
	
	                // Every level entry of every non-null tower must be nonzero.
	                for(int j = towers.length - 1; j != -1; --j) {
	                    if(towers[j] != null && towers[j].levels != null) {
	                        for(int k = towers[j].levels.length - 1; k != -1; --k) {
	                            if(towers[j].levels[k] == 0) {
	                                allMet = false;
	                                break;
	                            }
	                        }

	                        // The inner break only leaves the level loop; this one stops the tower
	                        // scan.
	                        if(!allMet) {
	                            break;
	                        }
	                    }
	                }

	                if(allMet) {
	                    saveData[1][(levelIndex << 1) + 1] |= 1 << i;
	                }
	                break;
	            case 3:
	                allMet = true;
		                // Each actionData byte is a bit index that must be set in score. Null data
		                // counts as met.
		                if(actionData != null) {
		                    for(int j = actionData.length - 1; j != -1; --j) {
		                        if((score >> (actionData[j] & 255) & 1) == 0) {
		                            allMet = false;
		                            break;
		                        }
		                    }
		                }

	                if(allMet) {
	                    saveData[1][(levelIndex << 1) + 1] |= 1 << i;
	                }
	                break;
	            case 4:
	                allMet = true;
	
	                // Bit j of achievedMask must be set for every buildable type j, so an empty
	                // list counts as met.
	                for(int j = buildableTypes.length - 1; j != -1; --j) {
	                    if((achievedMask >> j & 1) == 0) {
	                        allMet = false;
	                        break;
	                    }
	                }
	
	                if(allMet) {
	                    saveData[1][(levelIndex << 1) + 1] |= 1 << i;
	                }
	                break;
	            case 5:
	                if(enemies2 == null || enemies2.length == 0) {
	                    saveData[1][(levelIndex << 1) + 1] |= 1 << i;
	                }
	                break;
	            case 6:
	                // Example: bestScore 1 with coinCount 5 gives exactly 20, which qualifies.
	                if(bestScore * 100 / coinCount >= 20) {
	                    saveData[1][(levelIndex << 1) + 1] |= 1 << i;
	                }
	            }
	        }
	    }
	
	    gridIndex = baseScore;
	
	    for(i = towers.length - 1; i != -1; --i) {
	        if(towers[i] != null) {
	        	gridIndex += towers[i].getScore();
	        }
	    }
	
	    gridIndex += score2;
	    if(castleLevel > (byte)0) {
	    	// Example: castleLevel 10 with fadeLevel 10 adds 600.
	    	gridIndex += (castleLevel * 600) / fadeLevel;
	    }
	
	    // Difficulty 0 scales by 0.6 and 2 by 1.2, e.g. 1000 becomes 600 or 1200. Any other value
	    // leaves the score unchanged.
	    switch(GameSettings.difficulty) {
	    case 0:
	    	gridIndex = (gridIndex * 6) / 10;
	        break;
	    case 2:
	    	gridIndex = (gridIndex * 12) / 10;
	    }
	
	    // Pack score, level, badges and difficulty into a 40-bit code
	    long code = 0L;
	    // Bits 39 down to 0 hold a random bit, fixed marker bits, then the four score nibbles
	    // interleaved with level bits, badge bits and difficulty. Only the low 16 bits of
	    // gridIndex make it into the code.
	    code |= (long)randomInt(2) << 39;
	    code |= 0x6800000000L;
	    code |= (long)(gridIndex >> 12 & 15) << 31;
	    code |= (long)(currentLevel >> 2 & 3) << 29;
	    code |= 0x10000000L;
	    // This guard keeps the saveData index within the twelve levels.
	    if(currentLevel < (byte)12) {
	        code |= (long)(saveData[1][(currentLevel << 1) + 1] & 15) << 24;
	    }

	    code |= (long)(gridIndex >> 8 & 15) << 20;
	    code |= (long)(currentLevel & 3) << 18;
	    code |= 163840L;
	    code |= (long)(gridIndex >> 4 & 15) << 10;
	    code |= (long)(GameSettings.difficulty & 3) << 8;
	    code |= 16L;
		code |= (long)(gridIndex & 15);
		message = "";
		
		// Spell the code as eight characters of five bits each
	    for(i = 35; i >= 0; i -= 5) {
	        if(((int)(code >> i & 31L) + 1) > 26) {
	        	message += " ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž".charAt((int)((code >> i & 31L) + 4));
	        } else {
	        	message += " ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž".charAt((int)((code >> i & 31L) + 1));
	        }
	
	        if(i == 20) {
	        	message += "-";
	        }
	    }
	  	
	    // A zero score still gets its code but never enters the table.
	    if(gridIndex == 0) {
	        return;
	    }
	
	    // Insert into this level's six highscore slots, moving lower entries down
	    try {
	        if((store = RecordStore.openRecordStore("VDBTHighscore", false)) != null) {
	            // Slot i of a level lives in record i+1, because record IDs start at 1. A record
	            // is [name length][name][score high][score low]. A one-byte record is an empty
	            // slot.
	            for(i = levelIndex * 6; i < levelIndex * 6 + 6 && levelIndex > (byte)-1; ++i) {
	                byte[] record = store.getRecord(i + 1);
	                if(record.length == 1) {
	                    byte[] entry = new byte[1 + saveData[0].length + 2];
	                    entry[0] = (byte)saveData[0].length;
	                    System.arraycopy(saveData[0], 0, entry, 1, saveData[0].length);
	                    entry[entry.length - 2] = (byte)(gridIndex >> 8);
	                    entry[entry.length - 1] = (byte)gridIndex;
	                    store.setRecord(i + 1, entry, 0, entry.length);
	                    break;
	                }
	                // The comparison is strict, so an equal score goes below the existing entry.
	                if(((record[record.length - 2] & 255) << 8 | record[record.length - 1] & 255) < gridIndex) {
	                    byte[] shifted = record;
	                    byte[] entry = new byte[1 + saveData[0].length + 2];
	                    entry[0] = (byte)saveData[0].length;
	                    System.arraycopy(saveData[0], 0, entry, 1, saveData[0].length);
	                    entry[entry.length - 2] = (byte)(gridIndex >> 8);
	                    entry[entry.length - 1] = (byte)gridIndex;
	                    store.setRecord(i + 1, entry, 0, entry.length);
	                    // Every later entry moves down one slot, and the sixth one falls off.
	                    for(int next = i + 1; next < levelIndex * 6 + 6; ++next) {
	                        byte[] following = store.getRecord(next + 1);
	                        store.setRecord(next + 1, shifted, 0, shifted.length);
	                        shifted = following;
	                    }
	                    break;
	                }
	            }
	        }
	    } catch (RecordStoreException e) {
	        e.printStackTrace();
	    } finally {
	        if(store != null) {
	            try {
	                store.closeRecordStore();
	            } catch (RecordStoreException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	}
	
	private static void spawnItems(boolean level) {
		int limit = GameScreen.effects != null ? GameScreen.effects.length : 0;
		// This runs at most once, and only while fewer than 8 effects exist.
		for (int index = limit; index < 8 && index < limit + 1; index++) {
			if (level) {
				// A random point on the 176x208 screen, shifted into world coordinates by the
				// camera.
				GameScreen.addOverlay(new SpriteActor(-cameraX + GameScreen.randomInt(176), -cameraY + GameScreen.randomInt(208), (byte) 1));
				GameScreen.addOverlay(new SpriteActor(-cameraX + GameScreen.randomInt(176), -cameraY + GameScreen.randomInt(208), (byte) 6));
			} else {
				switch (GameScreen.randomInt(3)) {
					case 0: {
						GameScreen.addOverlay(new SpriteActor(-cameraX + GameScreen.randomInt(176), -cameraY + GameScreen.randomInt(208), (byte) 0));
						break;
					}
					case 1: {
						GameScreen.addOverlay(new SpriteActor(-cameraX + GameScreen.randomInt(176), -cameraY + GameScreen.randomInt(208), (byte) 2));
						break;
					}
					case 2: {
						GameScreen.addOverlay(new SpriteActor(-cameraX + GameScreen.randomInt(176), -cameraY + GameScreen.randomInt(208), (byte) 3));
						break;
					}
				}
			}
		}
	}
	
	private final void startNewGame() {
		// Effects advance on even ticks only.
		if ((GameScreen.animTick & 1) == 0 && GameScreen.effects != null) {
			for (index2 = GameScreen.effects.length - 1; index2 != -1; --index2) {
				GameScreen.effects[index2].update();
			}
			GameScreen.spawnItems(true);
		}
		// Bit 16 is a one-shot request. It is cleared before the loader thread starts so the next
		// frame does not start a second one.
		if ((GameScreen.flags & 16) != 0) {
			GameScreen.flags &= -17;
			GameScreen.gameState = 4;
			drawBackground = false;
			loadMode = 1;
			new Thread(gameLoop).start();
			GameScreen.fireRequested = true;
		}
	}
	
	private final void startResumedGame() {
		if ((GameScreen.animTick & 1) == 0 && GameScreen.effects != null) {
			for (index2 = GameScreen.effects.length - 1; index2 != -1; --index2) {
				GameScreen.effects[index2].update();
			}
			GameScreen.spawnItems(false);
		}
		if ((GameScreen.flags & 16) != 0) {
			GameScreen.flags &= -17;
			GameScreen.gameState = 4;
			drawBackground = false;
			loadMode = 1;
			new Thread(gameLoop).start();
			GameScreen.fireRequested = true;
		}
	}
	
	private final void endLevel(int level, boolean defeat) {
		// Only the first end of a clean run bumps bestScore.
		if (GameScreen.cleanRun) {
			++GameScreen.bestScore;
		}
		GameScreen.cleanRun = false;
		GameScreen.spawnItems(defeat);
		if (defeat) {
			if (!GameScreen.cheatEnabled) {
				GameScreen.recordScore(currentLevel, true);
			}
			for (int i = 0; i < enemies.length; ++i) {
				if (enemies[i] != null) {
					GameScreen.enterLevel(enemies[i], false);
				}
			}
			GameScreen.gameState = 7;
		} else {
			if (!GameScreen.cheatEnabled) {
				// The score is recorded before currentLevel advances, so the code and the slots
				// refer to the level just played.
				GameScreen.recordScore(currentLevel, false);
			}
			if (!GameScreen.allLevelsOpen) {
				for (int i = 0; i < levelTable.length; ++i) {
					if ((levelTable[i][0] & 15) == level) {
						// Unlock the level whose id matches level and make it current.
						saveData[1][i << 1] = 1;
						currentLevel = (byte) i;
					}
				}
			}
			// The old save is deleted before the slot is written again.
			deleteStore("TDSave" + saveSlot);
			storeSaveSlot(GameScreen.saveSlot);
			GameScreen.gameState = 6;
		}
	}
	
	
}
