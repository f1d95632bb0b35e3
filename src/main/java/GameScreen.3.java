import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A single run() loop drives the game, with screenState choosing the work each pass. 0 is map
 * play, 1 story text, 2 in-game menu, 3 title screen, 4 loading, 8 splash and 9 first-run setup.
 * Nearly all state is static.
 */
final class GameScreen extends GameCanvas implements Runnable {
   // pressed keys: 1 up, 2 down, 4 left, 8 right, 0x10 fire, 0x20 back, 0x40 highlight
   private static byte keyState = 0;
   private static long lastKeyTime = 0L;
   private static Random random = new Random(System.currentTimeMillis());
   /**
    * -1 means no slot chosen. Saves go to the record store "TDSave" plus the slot number.
    */
   private static byte saveSlot = -1;
   private static byte[][] saveSlotData = null;
   private static boolean introSeen = false;
   /**
    * run() loops only while this field names the running thread. Storing anything else stops it at
    * the next pass, and volatile makes that write visible.
    */
   private volatile Thread thread = null;
   private static long frameStart = 0L;
   private static long frameTime = 0L;
   private static long tickCount = 0L;
   private static byte screenState = 9;
   private static boolean loadFlag = true;
   private byte bobStep = 1;
   private byte bobOffset = 0;
   private byte lastDirection = 2;
   /**
    * The cursor is in pixels and tiles are 16 pixels. It is on a tile only when both low 4 bits
    * are 0.
    */
   private static int cursorX = 0;
   private static int cursorY = 0;
   private boolean buildReady = false;
   protected static Enemy[] enemies = null;
   protected static byte castleLevel = 10;
   private static byte maxCastleLevel = 10;
   private static byte repairCount = 0;
   protected static short money = 10;
   private static byte maxTowers = 10;
   private static byte towerCount = 0;
   private static boolean upgradesUnlocked = false;
   /**
    * All tower and blocker prices are scaled as price * pricePercent / 100 with integer division.
    * For example, price 25 at 90 costs 22. The shop lowers it by 10 per purchase and stops once it
    * is 60 or below: 100, 90, 80, 70, 60.
    */
   protected static byte pricePercent = 100;
   private static short timeBonus = 0;
   protected static boolean soundEnabled = true;
   private static short thriftyWaves = 0;
   private static boolean noSpending = true;
   protected static int score = 0;
   /**
    * One bit per position in the build list, set through 1 << menuCursor.
    */
   private static int builtTypesMask = 0;
   private static Tower[] towers = null;
   private static Tower[] blockers = null;
   private static short waveMonsterSet = 0;
   private static byte waveParamA = 0;
   private static byte waveParamB = 0;
   private static byte enemiesToSpawn = 0;
   private static byte waveTotal = 0;
   private static byte waveNumber = 0;
   private static short waveCountdown = 0;
   /**
    * Counted in phase-3 passes, which come every fourth loop pass, and each pass takes at least 25
    * ms. So the default 255 means roughly 1020 passes, at least about 25.5 s before the wave goes
    * active.
    */
   private static short waveDelay = 255;
   private static String waveLabel = "";
   private static byte spawnX = 0;
   private static byte spawnY = 0;
   private static byte spawnTimer = 0;
   private static byte[][] script = null;
   private static int scriptPos = 0;
   private static boolean scriptRunning = false;
   private static boolean waveActive = false;
   private static byte scriptDelay = 0;
   private final Graphics graphics = getGraphics();
   private static int scrollX = 0;
   private static int scrollY = 0;
   protected static boolean repaintNeeded = false;
   private static int loopIndex = 0;
   /**
    * 11 * 16 + 32 = 208 and 13 * 16 + 16 = 224. These are the periods the background scroll
    * offsets wrap at.
    */
   private static final short tileWrapWidth = (short) (int) (Math.ceil(11.0) * 16.0 + 32.0);
   private static final short tileWrapHeight = (short) (int) (Math.ceil(13.0) * 16.0 + 16.0);
   private static Image backgroundImage = null;
   private static int scrollOffsetX = 0;
   private static int scrollOffsetY = 0;
   protected static int mapCols = 0;
   private static int mapRows = 0;
   private static byte level = 0;
   private static int menuSlideX = 0;
   private static int slideOffset = 0;
   private static byte listCursor = 0;
   private static byte[] buildableTypes = new byte[0];
   private static byte menuId = 0;
   private static byte menuCursor = 0;
   private static byte language = 0;
   private static byte[] upgradeOptions = null;
   private static byte menuItemCount = 1;
   private static int menuCenterX = 88;
   private static int menuTopY = 104;
   private static byte slideDirection = -1;
   private static byte slideStep = 0;
   private static byte slideTarget = 0;
   private static byte selectedTower = -1;
   private static byte selectedBlocker = -1;
   private static boolean highlightActive = false;
   private static byte highlightedTower = -1;
   private static byte highlightedBlocker = -1;
   private static int storyPos = 0;
   private static byte[] storyText = null;
   private static byte[][] mainMenuLabels = new byte[6][0];
   private static byte[][] resultLabels = new byte[5][0];
   private static byte[][] tickerLines = new byte[29][0];
   private static byte messageId = -1;
   private static byte loadingFrame = 0;
   private static Effect[] effects = null;
   private static int resultScore = 0;
   private static String resultText = null;
   private static short tickerX = 0;
   private static boolean eventSeen = false;
   private static boolean bonusSeen = false;
   private static byte pendingMenu = 0;
   private static int storyLine = 0;
   private static int storyLength = 0;
   private static int volume = 60;
   private static byte stage = 0;
   /**
    * A single Runnable is started on a new Thread each time. stage tells it which job to run.
    */
   private Runnable loaderTask = new LoadingTask(this);

   public final void run() {
      try {
         while (thread == Thread.currentThread()) {
            frameStart = System.currentTimeMillis();
            tickCount += 1L;
            switch (screenState) {
               case 0:
                  // Spawning happens only on phase-1 passes, and only after the countdown has run
                  // out. spawnTimer therefore counts phase-1 passes, not frames. Spawn tiles
                  // become pixels by <<4, so spawnX 3 gives x = 48.
                  if (enemiesToSpawn > 0 && waveCountdown <= 0 && (tickCount & 3L) == 1L && --spawnTimer <= 0) {
                     spawnEnemy(new Enemy(spawnX << 4, spawnY << 4), false);
                     enemiesToSpawn--;
                     spawnTimer = Enemy.nextSpawnDelay();
                  }
                  // Work is spread over four phases of tickCount, so each system runs only every
                  // fourth pass. Phase 0 updates effects; phase 1 runs the script, blockers,
                  // enemies and the castle check; phase 2 updates effects again and moves the bob;
                  // phase 3 runs towers or the wave countdown.
                  switch ((int) (tickCount & 3L)) {
                     case 0:
                        if (effects != null) {
                           loopIndex = effects.length - 1;
                           while (loopIndex != -1) {
                              effects[loopIndex].update();
                              loopIndex--;
                           }
                        }
                        break;
                     case 1:
                        if (scriptDelay > 0) {
                           // scriptDelay counts down only while positive. The script resumes when
                           // it reaches 0, and only if entries remain.
                           scriptRunning = --scriptDelay <= 0 && script != null && scriptPos < script.length;
                        }
                        // Script entries run back to back in one pass until one clears
                        // scriptRunning (story text, wave start, level end) or the script runs
                        // out. scriptPos is still advanced past the entry that stopped it, so
                        // resuming continues at the following entry.
                        while (scriptRunning && script != null && scriptPos < script.length) {
                           switch (script[scriptPos][0]) {
                              case 3:
                                 storyPos = 0;
                                 storyText = null;
                                 // The story record id is big-endian across [1] and [2]. For
                                 // example, 0x01 and 0x02 give 258.
                                 storyText = loadRecord("TTD_STORY", (script[scriptPos][1] & 0xff) << 8 | script[scriptPos][2] & 0xff);
                                 storyLine = 0;
                                 // Text screen 1 is shown only if the record has any text.
                                 // Otherwise play continues on the map and the script stays paused
                                 // until something sets scriptRunning again.
                                 screenState = hasNextTextChar() ? (byte) 1 : (byte) 0;
                                 scriptRunning = false;
                                 repaintNeeded = true;
                                 break;
                              case 8:
                                 // Opcode 8 takes its delay as an unsigned byte, 0..255. On
                                 // difficulty 2 it is cut by 50 with a floor of 1, so 40 becomes 1
                                 // and 120 becomes 70.
                                 waveDelay = (short) (script[scriptPos][1] & 0xff);
                                 if (Enemy.difficulty == 2 && (waveDelay -= 50) < 1) {
                                    waveDelay = 1;
                                 }
                                 break;
                              case 14:
                                 {
                                    // save the game, then start the next wave
                                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                    DataOutputStream out = new DataOutputStream(bytes);
                                    try {
                                       // The fields below are the save-record format, read back in
                                       // this exact order and width. Reordering, resizing or
                                       // inserting a field makes every existing save unreadable.
                                       // The scriptPos written here still points at this
                                       // wave-start entry, because scriptPos++ runs only after the
                                       // switch, and waveNumber has not been raised yet.
                                       out.writeByte(level);
                                       out.writeLong(tickCount);
                                       out.writeShort(money);
                                       out.writeByte(castleLevel);
                                       out.writeByte(maxCastleLevel);
                                       out.writeByte(repairCount);
                                       out.writeByte(waveNumber);
                                       out.writeShort(waveDelay);
                                       out.writeInt(scriptPos);
                                       out.writeByte(spawnX);
                                       out.writeByte(spawnY);
                                       out.writeByte(Enemy.boostLevel);
                                       out.writeByte(Enemy.boostAmount);
                                       out.writeByte(pricePercent);
                                       // Each array length is written as one byte, so these arrays
                                       // must hold at most 255 entries to read back. Entries are
                                       // written from the last index down. A byte of 255 stands
                                       // for an empty slot, so 255 cannot also be a stored type.
                                       out.writeByte(towers.length);
                                       for (int build = towers.length - 1; build != -1; build--) {
                                          if (towers[build] == null) {
                                             out.writeByte(255);
                                          } else {
                                             out.writeByte(towers[build].type);
                                             out.writeInt(towers[build].x);
                                             out.writeInt(towers[build].y);
                                             out.writeByte(towers[build].level);
                                             // A null list and an empty list are both written as
                                             // count 0, so a reader sees them the same way.
                                             if (towers[build].statValues == null) {
                                                out.writeByte(0);
                                             } else {
                                                out.writeByte(towers[build].statValues.length);
                                                for (int e = towers[build].statValues.length - 1; e != -1; e--) {
                                                   out.writeShort(towers[build].statValues[e]);
                                                }
                                             }
                                             if (towers[build].upgradeSlots == null) {
                                                out.writeByte(0);
                                             } else {
                                                out.writeByte(towers[build].upgradeSlots.length);
                                                for (int e = towers[build].upgradeSlots.length - 1; e != -1; e--) {
                                                   out.writeByte(towers[build].upgradeSlots[e]);
                                                }
                                             }
                                          }
                                       }
                                       out.writeByte(blockers.length);
                                       for (int build = blockers.length - 1; build != -1; build--) {
                                          if (blockers[build] == null) {
                                             out.writeByte(255);
                                          } else {
                                             out.writeByte(blockers[build].type);
                                             out.writeInt(blockers[build].x);
                                             out.writeInt(blockers[build].y);
                                             out.writeByte(blockers[build].group);
                                             out.writeBoolean(blockers[build].active);
                                          }
                                       }
                                       out.writeBoolean(eventSeen);
                                       out.writeBoolean(bonusSeen);
                                       out.writeShort(timeBonus);
                                       out.writeBoolean(soundEnabled);
                                       out.writeInt(score);
                                       out.writeInt(builtTypesMask);
                                       out.writeBoolean(noSpending);
                                       out.writeShort(thriftyWaves);
                                       // The old record store is deleted first, so the slot holds
                                       // only this save. An IOException is swallowed, and the wave
                                       // below still starts even if writing failed.
                                       deleteStore("TDSave" + saveSlot);
                                       saveRecord("TDSave" + saveSlot, bytes.toByteArray(), 0, -1, false, 1);
                                    } catch (IOException e1) {
                                    }
                                    // The close calls are in their own try so they run whether or
                                    // not writing succeeded.
                                    try {
                                       out.close();
                                       bytes.close();
                                    } catch (Exception e1) {
                                    }
                                    waveNumber++;
                                    // Wave entry layout: [2] and [3] are the wave parameters, [4]
                                    // and [5] the monster set with the low byte first, and [6] the
                                    // number of enemies. For example, [4] = 0x05 and [5] = 0x01
                                    // give set 0x0105 = 261.
                                    waveParamA = script[scriptPos][2];
                                    waveParamB = script[scriptPos][3];
                                    waveMonsterSet = (short) ((waveMonsterSet = (short) (script[scriptPos][4] & 0xff))
                                          | (short) ((script[scriptPos][5] & 0xff) << 8));
                                    // The count is a signed byte and spawning needs it above 0, so
                                    // counts must stay within 0..127.
                                    enemiesToSpawn = script[scriptPos][6];
                                    loadMonsterSet(waveMonsterSet);
                                    Enemy.configureWave(spawnX, spawnY, waveParamA, waveParamB);
                                    // Spawning waits for this countdown to reach 0. At that point
                                    // phase 3 sets waveActive, and towers begin to tick.
                                    waveCountdown = waveDelay;
                                    scriptRunning = false;
                                    // thriftyWaves counts the interval that just ended. noSpending
                                    // is then re-armed for the new one, and any purchase clears
                                    // it.
                                    if (noSpending) {
                                       thriftyWaves++;
                                    }
                                    noSpending = true;
                                    waveLabel = "" + waveNumber + "-" + waveTotal + "(" + enemiesToSpawn + ")";
                                    break;
                                 }
                              case 32:
                                 endLevel(script[scriptPos][1] & 0xff, false);
                                 scriptRunning = false;
                                 break;
                              // Opcode 33: the low 4 bits of [1] pick the group and the top bit
                              // gives the new state, so 0x83 switches group 3 on. Only the first
                              // blocker found, scanning from the highest index, is changed.
                              case 33:
                                 loopIndex = blockers.length - 1;
                                 while (loopIndex != -1) {
                                    if (blockers[loopIndex].group == (script[scriptPos][1] & 0xf)) {
                                       blockers[loopIndex].setActive((script[scriptPos][1] & 0x80) != 0);
                                       repaintNeeded = true;
                                       break;
                                    }
                                    loopIndex--;
                                 }
                                 break;
                              // Opcode 34 sets the spawn point in tiles. The camera jumps to it
                              // only before the first wave, so later moves don't yank the view.
                              case 34:
                                 spawnX = (byte) script[scriptPos][1];
                                 spawnY = (byte) script[scriptPos][2];
                                 if (waveNumber == 0) {
                                    setCamera(spawnX << 4, spawnY << 4);
                                 }
                                 break;
                              default:
                                 break;
                           }
                           scriptPos++;
                        }
                        loopIndex = blockers.length - 1;
                        while (loopIndex != -1) {
                           blockers[loopIndex].tick();
                           loopIndex--;
                        }
                        loopIndex = enemies.length - 1;
                        while (loopIndex != -1) {
                           if (enemies[loopIndex] != null) {
                              enemies[loopIndex].update();
                           }
                           loopIndex--;
                        }
                        // Checked after the enemies have moved, so damage taken in this pass ends
                        // the level in the same pass.
                        if (castleLevel <= 0) {
                           endLevel(level, true);
                        }
                        refreshEntities();
                        break;
                     case 2:
                        if (effects != null) {
                           loopIndex = effects.length - 1;
                           while (loopIndex != -1) {
                              effects[loopIndex].update();
                              loopIndex--;
                           }
                        }
                        // bobOffset swings -2..2 in steps of 1: 0, 1, 2, 1, 0, -1, -2, -1, so one
                        // full swing takes 8 phase-2 passes.
                        if (bobOffset == 2) {
                           bobStep = -1;
                        } else if (bobOffset == -2) {
                           bobStep = 1;
                        }
                        bobOffset += bobStep;
                        repaintNeeded = true;
                        break;
                     // Towers act only while a wave is active. Between waves this phase only runs
                     // the countdown.
                     case 3:
                        if (waveActive) {
                           loopIndex = towers.length - 1;
                           while (loopIndex != -1) {
                              if (towers[loopIndex] != null) {
                                 towers[loopIndex].tick();
                              }
                              loopIndex--;
                           }
                           break;
                        }
                        if (waveCountdown > 0) {
                           if (--waveCountdown <= 0) {
                              waveActive = true;
                           }
                           repaintNeeded = true;
                        }
                        break;
                     default:
                        break;
                  }
                  // keys are only read while the cursor rests on a tile
                  if ((cursorX & 0xf) == 0 && (cursorY & 0xf) == 0 && !scriptRunning) {
                     // Fire opens the in-game menu. A selected tower gets menu 5, which has a
                     // third item only when upgrade options exist. A selected active blocker gets
                     // menu 6. Otherwise menu 1 opens, with a fourth item only once upgrades are
                     // unlocked. The key bit is cleared so the menu does not act on the same
                     // press.
                     if ((keyState & 0x10) != 0 && screenState == 0) {
                        screenState = 2;
                        if (selectedTower != -1) {
                           menuId = 5;
                           loadUpgradeOptions();
                           menuItemCount = (byte) (upgradeOptions != null ? 3 : 2);
                           setCursor(1);
                        } else if (selectedBlocker != -1 && blockers[selectedBlocker].active) {
                           menuId = 6;
                           menuItemCount = 2;
                           setCursor(1);
                        } else {
                           menuId = 1;
                           menuItemCount = (byte) (upgradesUnlocked ? 4 : 3);
                           setCursor(0);
                        }
                        keyState &= ~0x10;
                        repaintNeeded = true;
                        // This break leaves the whole screenState switch, not just the if. The
                        // glide and the camera/selection refresh below are skipped for this pass,
                        // and the repaint happens through repaintNeeded further down.
                        break;
                     }
                     if ((keyState & 0x40) != 0 && screenState == 0) {
                        // Highlight turns on only when something is selected, and it remembers
                        // which tower or blocker that was.
                        highlightActive = selectedBlocker != -1 || selectedTower != -1;
                        highlightedBlocker = selectedBlocker;
                        highlightedTower = selectedTower;
                        keyState &= ~0x40;
                        repaintNeeded = true;
                        break;
                     }
                     // Only one direction acts per pass, checked right, left, down, up. The
                     // cursor's tile column may end at most at mapCols - 2; with 20 columns it
                     // stops at column 18.
                     if ((keyState & 8) != 0 && cursorX >> 4 < mapCols - 2) {
                        // This is the first 4-pixel step. The glide below adds 4 pixels per pass,
                        // so crossing one 16-pixel tile takes 4 passes.
                        cursorX += 4;
                        lastDirection = 8;
                        moveCamera(1, 0);
                        updateCamera();
                        // The scroll offsets wrap at 208 by 224 pixels: 11 * 16 + 32 and 13 * 16 +
                        // 16.
                        scrollOffsetX = scrollX % tileWrapWidth;
                        scrollOffsetY = scrollY % tileWrapHeight;
                        repaintNeeded = true;
                        break;
                     }
                     if ((keyState & 4) != 0 && cursorX >> 4 > 0) {
                        cursorX -= 4;
                        lastDirection = 4;
                        moveCamera(-1, 0);
                        updateCamera();
                        scrollOffsetX = scrollX % tileWrapWidth;
                        scrollOffsetY = scrollY % tileWrapHeight;
                        repaintNeeded = true;
                        break;
                     }
                     if ((keyState & 2) != 0 && cursorY >> 4 < mapRows - 2) {
                        cursorY += 4;
                        lastDirection = 2;
                        moveCamera(0, 1);
                        updateCamera();
                        scrollOffsetX = scrollX % tileWrapWidth;
                        scrollOffsetY = scrollY % tileWrapHeight;
                        repaintNeeded = true;
                        break;
                     }
                     if ((keyState & 1) != 0 && cursorY >> 4 > 0) {
                        cursorY -= 4;
                        lastDirection = 1;
                        moveCamera(0, -1);
                        updateCamera();
                        scrollOffsetX = scrollX % tileWrapWidth;
                        scrollOffsetY = scrollY % tileWrapHeight;
                        repaintNeeded = true;
                     }
                     break;
                  }
                  // The cursor finishes its glide in the direction of the last move, horizontal
                  // before vertical. This relies on lastDirection holding exactly one of the bits
                  // 1, 2, 4 or 8.
                  if ((cursorX & 0xf) != 0) {
                     cursorX += (lastDirection & 8) == 0 ? -4 : 4;
                     repaintNeeded = true;
                  } else if ((cursorY & 0xf) != 0) {
                     cursorY += (lastDirection & 2) == 0 ? -4 : 4;
                     repaintNeeded = true;
                  }
                  if (repaintNeeded) {
                     // The selection is refreshed only once the cursor lands exactly on a tile.
                     if ((cursorX & 0xf) == 0 && (cursorY & 0xf) == 0) {
                        updateSelection();
                     }
                     updateCamera();
                     scrollOffsetX = scrollX % tileWrapWidth;
                     scrollOffsetY = scrollY % tileWrapHeight;
                  }
                  break;
               case 1:
                  if ((keyState & 0x10) != 0) {
                     if (hasNextTextChar()) {
                        screenState = 1;
                     } else {
                        // When the text is used up, the script resumes only if entries remain, and
                        // play returns to the map.
                        scriptRunning = script != null && scriptPos < script.length;
                        screenState = 0;
                     }
                     keyState &= ~0x10;
                     repaintNeeded = true;
                  }
                  break;
               case 2:
                  {
                     // A running slide animation consumes the pass. With 4 or more items it
                     // advances only on even ticks, so it moves at half speed.
                     if (slideDirection > -1) {
                        if (menuItemCount >= 4 && (tickCount & 1L) != 0L) {
                           break;
                        }
                        advanceSlide();
                        repaintNeeded = true;
                        break;
                     }
                     // Direction keys act at most once per 300 ms. Menus 9 (upgrade list) and 14
                     // (help pages) use up and down. All others use left and right, which slide
                     // the menu, or change the volume in menu 15.
                     if ((keyState & 0xf) != 0 && frameStart - lastKeyTime > 300L) {
                        if (menuId != 9 && menuId != 14) {
                           if ((keyState & 8) != 0) {
                              lastKeyTime = frameStart;
                              if (menuId != 15) {
                                 slideMenuRight();
                              } else {
                                 volumeUp();
                              }
                              repaintNeeded = true;
                              break;
                           }
                           if ((keyState & 4) != 0) {
                              lastKeyTime = frameStart;
                              if (menuId != 15) {
                                 slideMenuLeft();
                              } else {
                                 volumeDown();
                              }
                              repaintNeeded = true;
                           }
                           break;
                        }
                        if ((keyState & 1) != 0) {
                           lastKeyTime = frameStart;
                           if (menuId == 9) {
                              // Adding length - 1 and taking the remainder steps back without
                              // going negative. With 3 options, cursor 0 goes to 2.
                              listCursor = (byte) ((listCursor += upgradeOptions.length - 1) % upgradeOptions.length);
                           } else if (menuCursor > 0) {
                              menuCursor--;
                           } else {
                              // The help pages wrap over 0..6.
                              menuCursor = 6;
                           }
                           repaintNeeded = true;
                           break;
                        }
                        if ((keyState & 2) != 0) {
                           lastKeyTime = frameStart;
                           if (menuId == 9) {
                              listCursor = (byte) (++listCursor % upgradeOptions.length);
                           } else if (menuCursor < 6) {
                              menuCursor++;
                           } else {
                              menuCursor = 0;
                           }
                           repaintNeeded = true;
                        }
                        break;
                     }
                     if ((keyState & 0x10) != 0) {
                        switch (menuId) {
                           // Menu 1: item 0 builds, and needs a free tile, something buildable and
                           // room for another tower. Item 1 opens options (4). Item 2 offers to
                           // start the wave early, only while a countdown runs. Item 3 opens the
                           // shop (10) if unlocked.
                           case 1:
                              if (menuCursor == 0) {
                                 if (buildReady) {
                                    if (buildableTypes.length == 0) {
                                       messageId = 1;
                                       break;
                                    }
                                    if (towerCount >= maxTowers) {
                                       messageId = 4;
                                       break;
                                    }
                                    menuItemCount = 2;
                                    menuId = 12;
                                    setCursor(0);
                                    break;
                                 }
                                 messageId = 0;
                                 break;
                              }
                              if (menuCursor == 1) {
                                 menuItemCount = 4;
                                 setCursor(0);
                                 menuId = 4;
                                 break;
                              }
                              if (menuCursor == 2 && !waveActive && waveCountdown != 0) {
                                 menuItemCount = 2;
                                 setCursor(1);
                                 menuId = 2;
                                 break;
                              }
                              if (menuCursor == 3) {
                                 if (upgradesUnlocked) {
                                    menuItemCount = 4;
                                    setCursor(0);
                                    menuId = 10;
                                    break;
                                 }
                                 messageId = 6;
                              }
                              break;
                           case 2:
                              if (menuCursor == 0) {
                                 if (waveCountdown > 0) {
                                    // Starting early adds the remaining countdown to timeBonus.
                                    // For example, 120 passes left adds 120.
                                    timeBonus += waveCountdown;
                                 }
                                 waveCountdown = 0;
                                 waveActive = true;
                              }
                              menuId = 0;
                              screenState = 0;
                              break;
                           case 3:
                              menuId = 0;
                              if (menuCursor == 0) {
                                 // The loading screen is set before the loader thread starts, so
                                 // this loop animates it while stage 1 runs.
                                 screenState = 4;
                                 loadFlag = false;
                                 stage = 1;
                                 new Thread(loaderTask).start();
                                 break;
                              }
                              screenState = 0;
                              break;
                           case 4:
                              if (menuCursor == 1) {
                                 menuId = 14;
                                 menuCursor = 0;
                                 break;
                              }
                              if (menuCursor == 2) {
                                 menuItemCount = 2;
                                 setCursor(1);
                                 menuId = 3;
                                 break;
                              }
                              if (menuCursor == 0) {
                                 menuId = 15;
                                 break;
                              }
                              if (menuCursor == 3) {
                                 menuItemCount = 2;
                                 setCursor(1);
                                 menuId = 11;
                              }
                              break;
                           case 5:
                              if (menuCursor == 2) {
                                 // Menu 5 needs a tower to be selected. Item 2 opens the
                                 // special-upgrade slots, sized by that tower's upgradeSlots.
                                 if (selectedTower != -1 && selectedTower < towers.length && towers[selectedTower] != null) {
                                    if (upgradeOptions != null) {
                                       menuItemCount = (byte) towers[selectedTower].upgradeSlots.length;
                                       setCursor(0);
                                       menuId = 8;
                                       break;
                                    }
                                    messageId = 2;
                                 }
                                 break;
                              }
                              if (menuCursor == 1) {
                                 if (selectedTower != -1 && selectedTower < towers.length && towers[selectedTower] != null
                                       && towers[selectedTower].canUpgrade()) {
                                    // The cost is the next level's template price scaled by
                                    // pricePercent. For example, 40 at 90 costs 36. The upgrade is
                                    // started here but paid only when menu 7 is confirmed.
                                    if (Tower.templates[towers[selectedTower].type][towers[selectedTower].level + 1].price * pricePercent / 100 <= money) {
                                       // For category 1 towers, applyEffectsToNearby runs before
                                       // the tower changes, and collectEffectsFromNearby runs once
                                       // the change has settled in menu 7, or on back.
                                       if (towers[selectedTower].category == 1) {
                                          applyEffectsToNearby();
                                       }
                                       towers[selectedTower].startUpgrade();
                                       menuItemCount = 2;
                                       setCursor(1);
                                       menuId = 7;
                                       break;
                                    }
                                    messageId = 5;
                                    break;
                                 }
                                 messageId = 3;
                                 break;
                              }
                              if (menuCursor == 0) {
                                 menuItemCount = 2;
                                 // The sell/remove confirmation opens with the cursor on item 1.
                                 setCursor(1);
                                 menuId = 6;
                              }
                              break;
                           case 6:
                              if (menuCursor == 0) {
                                 if (selectedBlocker != -1) {
                                    // Removing a blocker costs its price scaled by pricePercent.
                                    // The same scaled value is checked and then deducted.
                                    if (blockers[selectedBlocker].price * pricePercent / 100 <= money) {
                                       if (selectedBlocker == highlightedBlocker) {
                                          highlightActive = false;
                                       }
                                       money -= blockers[selectedBlocker].price * pricePercent / 100;
                                       noSpending = false;
                                       showMoney(money);
                                       blockers[selectedBlocker].setActive(false);
                                       refreshSprite(blockers[selectedBlocker], true);
                                       addOverlay(new Effect(cursorX + 16, cursorY + 16, (byte) 6));
                                       updateSelection();
                                    } else {
                                       messageId = 5;
                                    }
                                 }
                                 if (selectedTower != -1 && selectedTower < towers.length && towers[selectedTower] != null) {
                                    if (selectedTower == highlightedTower) {
                                       highlightActive = false;
                                    }
                                    // Selling refunds sellValue and sets buildReady, so the tile
                                    // can take a new tower.
                                    showMoney(money += towers[selectedTower].sellValue());
                                    if (towers[selectedTower].category == 1) {
                                       applyEffectsToNearby();
                                    }
                                    refreshSprite(towers[selectedTower], false);
                                    addOverlay(new Effect(cursorX + 16, cursorY + 16, (byte) 6));
                                    updateSelection();
                                    buildReady = true;
                                 }
                              }
                              menuId = 0;
                              upgradeOptions = null;
                              screenState = 0;
                              break;
                           case 7:
                              if (selectedTower != -1 && selectedTower < towers.length && towers[selectedTower] != null) {
                                 if (menuCursor == 1) {
                                    towers[selectedTower].cancelUpgrade();
                                 } else {
                                    // This pays the tower's price field, read after startUpgrade
                                    // ran, scaled by pricePercent.
                                    money -= towers[selectedTower].price * pricePercent / 100;
                                    noSpending = false;
                                    showMoney(money);
                                 }
                              }
                              if (towers[selectedTower].category == 1) {
                                 collectEffectsFromNearby();
                              }
                              menuId = 0;
                              upgradeOptions = null;
                              screenState = 0;
                              break;
                           case 8:
                              menuId = 9;
                              listCursor = 0;
                              break;
                           case 9:
                              // Upgrade option n is priced at row n * 5, column 1 of upgradeTable,
                              // as an unsigned byte not scaled by pricePercent. For example,
                              // option 2 reads row 10.
                              if ((Tower.upgradeTable[upgradeOptions[listCursor] * 5][1] & 0xff) <= money) {
                                 if (towers[selectedTower].category == 1) {
                                    applyEffectsToNearby();
                                 }
                                 towers[selectedTower].applyUpgrade(upgradeOptions[listCursor], menuCursor);
                                 if (towers[selectedTower].category == 1) {
                                    collectEffectsFromNearby();
                                 }
                                 money -= Tower.upgradeTable[upgradeOptions[listCursor] * 5][1] & 0xff;
                                 noSpending = false;
                                 showMoney(money);
                                 // After a purchase the menu returns to the slot list, so several
                                 // slots can be filled in a row.
                                 menuId = 8;
                                 break;
                              }
                              messageId = 5;
                              break;
                           // Shop prices are fixed and not scaled by pricePercent. Boost level
                           // costs 25, up to 4. Boost amount costs 14 for +15 while below 110. The
                           // price cut costs 25.
                           case 10:
                              if (menuCursor == 0) {
                                 if (Enemy.boostLevel < 4) {
                                    if (money >= 25) {
                                       money -= 25;
                                       Enemy.boostLevel++;
                                    } else {
                                       messageId = 5;
                                    }
                                 } else {
                                    messageId = 8;
                                 }
                              } else if (menuCursor == 1) {
                                 if (Enemy.boostAmount < 110) {
                                    if (money >= 14) {
                                       money -= 14;
                                       Enemy.boostAmount += 15;
                                       Enemy.boostCount++;
                                    } else {
                                       messageId = 5;
                                    }
                                 } else {
                                    messageId = 8;
                                 }
                              } else if (menuCursor == 2) {
                                 if (pricePercent > 60) {
                                    if (money >= 25) {
                                       money -= 25;
                                       pricePercent -= 10;
                                    } else {
                                       messageId = 5;
                                    }
                                 } else {
                                    messageId = 8;
                                 }
                              } else if (menuCursor == 3) {
                                 // Each repair costs 5 more than the last: 10, 15, 20. It raises
                                 // the castle one level, up to maxCastleLevel.
                                 if (money >= 10 + repairCount * 5) {
                                    if (castleLevel < maxCastleLevel) {
                                       money -= 10 + repairCount * 5;
                                       repairCount++;
                                       setCastleLevel(castleLevel + 1);
                                    } else {
                                       messageId = 7;
                                    }
                                 } else {
                                    messageId = 5;
                                 }
                              }
                              // Any choice in the shop clears noSpending, whether or not a
                              // purchase went through.
                              noSpending = false;
                              showMoney(money);
                              break;
                           case 11:
                              menuId = 0;
                              screenState = 0;
                              if (menuCursor == 0) {
                                 screenState = 4;
                                 loadFlag = false;
                                 stage = 6;
                                 new Thread(loaderTask).start();
                              }
                              break;
                           case 12:
                              // menuCursor indexes buildableTypes, and the level-0 template gives
                              // the price. builtTypesMask records the menu position, not the tower
                              // type.
                              if (money >= Tower.templates[buildableTypes[menuCursor]][0].price * pricePercent / 100) {
                                 money -= Tower.templates[buildableTypes[menuCursor]][0].price * pricePercent / 100;
                                 noSpending = false;
                                 showMoney(money);
                                 addTower(new Tower(buildableTypes[menuCursor], cursorX, cursorY, -1, 0), false);
                                 addOverlay(new Effect(cursorX + 16, cursorY + 16, (byte) 6));
                                 builtTypesMask |= 1 << menuCursor;
                                 menuId = 0;
                                 updateSelection();
                                 collectEffectsFromNearby();
                                 screenState = 0;
                                 // A new tower can be built only after a tile has been freed again
                                 // by a sale.
                                 buildReady = false;
                                 break;
                              }
                              messageId = 5;
                              break;
                           case 14:
                              // Fire pages forward through help pages 0..6. After the last page it
                              // returns to the options menu.
                              if (menuCursor < 6) {
                                 menuCursor++;
                                 break;
                              }
                              menuId = 4;
                              setCursor(1);
                              break;
                           case 15:
                              menuId = 4;
                              // Volume is saved when leaving menu 15, by fire or by back.
                              saveOptions();
                              setCursor(0);
                              break;
                           default:
                              break;
                        }
                        keyState &= ~0x10;
                        repaintNeeded = true;
                        break;
                     }
                     // Back returns to the parent menu with the cursor on the item that led here.
                     // For example, leaving menu 2 puts the cursor on item 2 of menu 1.
                     if ((keyState & 0x20) != 0) {
                        switch (menuId) {
                           case 1:
                              menuId = 0;
                              screenState = 0;
                              break;
                           case 2:
                              menuItemCount = (byte) (upgradesUnlocked ? 4 : 3);
                              setCursor(2);
                              menuId = 1;
                              break;
                           case 3:
                              menuItemCount = 4;
                              setCursor(2);
                              menuId = 4;
                              break;
                           case 4:
                              menuItemCount = (byte) (upgradesUnlocked ? 4 : 3);
                              setCursor(1);
                              menuId = 1;
                              break;
                           case 5:
                              menuId = 0;
                              upgradeOptions = null;
                              screenState = 0;
                              break;
                           case 6:
                              if (selectedBlocker != -1) {
                                 menuId = 0;
                                 upgradeOptions = null;
                                 screenState = 0;
                                 break;
                              }
                              menuItemCount = (byte) (upgradeOptions != null ? 3 : 2);
                              setCursor(0);
                              menuId = 5;
                              break;
                           case 7:
                              // Backing out of the confirmation undoes the upgrade that menu 5
                              // started.
                              if (selectedTower != -1 && selectedTower < towers.length && towers[selectedTower] != null) {
                                 towers[selectedTower].cancelUpgrade();
                                 if (towers[selectedTower].category == 1) {
                                    collectEffectsFromNearby();
                                 }
                              }
                              menuItemCount = (byte) (upgradeOptions != null ? 3 : 2);
                              setCursor(1);
                              menuId = 5;
                              break;
                           case 8:
                              menuItemCount = 3;
                              setCursor(2);
                              menuId = 5;
                              break;
                           case 9:
                              menuId = 8;
                              break;
                           case 10:
                              menuItemCount = 4;
                              setCursor(3);
                              menuId = 1;
                              break;
                           case 11:
                              menuId = 4;
                              menuItemCount = 4;
                              setCursor(3);
                              break;
                           case 12:
                              menuItemCount = (byte) (upgradesUnlocked ? 4 : 3);
                              menuId = 1;
                              setCursor(0);
                              break;
                           case 14:
                              menuId = 4;
                              setCursor(1);
                              break;
                           case 15:
                              menuId = 4;
                              saveOptions();
                              setCursor(0);
                              break;
                           default:
                              break;
                        }
                        keyState &= ~0x20;
                        repaintNeeded = true;
                     }
                     break;
                  }
               case 3:
                  {
                     // scroll the ticker line on the title screen
                     if ((tickCount & 1L) == 0L && menuId == 0) {
                        // On the title screen loopIndex is the index of the ticker line shown. The
                        // line moves 2 pixels every other pass and restarts at x 176 once tickerX
                        // reaches 176 plus its width plus 12.
                        if ((tickerX += 2) >= 176 + measureEncoded(tickerLines[loopIndex]) + 12) {
                           tickerX = 176;
                           loopIndex = ++loopIndex % tickerLines.length;
                        }
                        repaintNeeded = true;
                     }
                     if (slideDirection > -1) {
                        advanceSlide();
                        repaintNeeded = true;
                        break;
                     }
                     if ((keyState & 0xf) != 0 && frameStart - lastKeyTime > 300L) {
                        if ((keyState & 8) != 0) {
                           lastKeyTime = frameStart;
                           if (menuId == 0) {
                              slideMenuRight();
                              repaintNeeded = true;
                              break;
                           }
                           if (menuId == 1) {
                              volumeUp();
                              repaintNeeded = true;
                              break;
                           }
                           if (menuId == 5) {
                              // The language menu wraps over 5 entries. Adding 4 steps back, so 0
                              // goes to 4.
                              menuCursor = (byte) (++menuCursor % 5);
                              repaintNeeded = true;
                           }
                           break;
                        }
                        if ((keyState & 4) != 0) {
                           lastKeyTime = frameStart;
                           if (menuId == 0) {
                              slideMenuLeft();
                              repaintNeeded = true;
                              break;
                           }
                           if (menuId == 1) {
                              volumeDown();
                              repaintNeeded = true;
                              break;
                           }
                           if (menuId == 5) {
                              menuCursor = (byte) ((menuCursor += 4) % 5);
                              repaintNeeded = true;
                           }
                           break;
                        }
                        if ((keyState & 2) != 0) {
                           lastKeyTime = frameStart;
                           if (menuId == 6) {
                              if (menuCursor < 6) {
                                 menuCursor++;
                              } else {
                                 menuCursor = 0;
                              }
                              repaintNeeded = true;
                           }
                           break;
                        }
                        if ((keyState & 1) != 0) {
                           lastKeyTime = frameStart;
                           if (menuId == 6) {
                              if (menuCursor > 0) {
                                 menuCursor--;
                              } else {
                                 menuCursor = 6;
                              }
                              repaintNeeded = true;
                           }
                        }
                        break;
                     }
                     if ((keyState & 0x10) != 0) {
                        if (menuId == 0) {
                           // Main menu items: 0 new game, 1 help, 2 volume, 3 quit, 4 continue, 5
                           // language.
                           switch (menuCursor) {
                              case 0:
                                 resetGame();
                                 saveSlotData = null;
                                 saveSlot = -1;
                                 level = 0;
                                 loadLevelScreen();
                                 break;
                              case 1:
                                 menuId = 6;
                                 menuCursor = 0;
                                 repaintNeeded = true;
                                 break;
                              case 2:
                                 menuId = 1;
                                 repaintNeeded = true;
                                 break;
                              case 3:
                                 releaseResources();
                                 DOTC.quitApp();
                                 repaintNeeded = false;
                                 break;
                              case 4:
                                 // Options are loaded first because they supply saveSlot. With no
                                 // slot, message 9 is shown. A stored save is resumed by loader
                                 // stage 4. Otherwise level 0 starts with the slot restored.
                                 loadOptions();
                                 if (saveSlot == -1) {
                                    messageId = 9;
                                    break;
                                 }
                                 if (loadRecord("TDSave" + saveSlot, 0) != null) {
                                    screenState = 4;
                                    loadFlag = false;
                                    stage = 4;
                                    new Thread(loaderTask).start();
                                    break;
                                 }
                                 resetGame();
                                 if (saveSlotData == null) {
                                    restoreSaveSlot(saveSlot);
                                 }
                                 level = 0;
                                 loadLevelScreen();
                                 break;
                              case 5:
                                 menuId = 5;
                                 menuCursor = language;
                                 repaintNeeded = true;
                                 break;
                              default:
                                 break;
                           }
                        } else if (menuId == 5) {
                           // Changing language saves the choice, then reloads texts through loader
                           // stage 5 behind the loading screen.
                           language = menuCursor;
                           loadFlag = true;
                           menuCursor = 0;
                           menuId = 0;
                           saveOptions();
                           screenState = 4;
                           stage = 5;
                           new Thread(loaderTask).start();
                           repaintNeeded = true;
                        } else if (menuId == 6) {
                           if (menuCursor < 6) {
                              menuCursor++;
                           } else {
                              menuId = 0;
                              menuCursor = 1;
                           }
                           repaintNeeded = true;
                        } else if (menuId == 1) {
                           menuId = 0;
                           menuCursor = 2;
                           saveOptions();
                           repaintNeeded = true;
                        }
                        keyState &= ~0x10;
                        break;
                     }
                     if ((keyState & 0x20) != 0) {
                        if (menuId == 5) {
                           menuCursor = 5;
                           menuId = 0;
                           repaintNeeded = true;
                        }
                        if (menuId == 6) {
                           menuCursor = 1;
                           menuId = 0;
                           repaintNeeded = true;
                        } else if (menuId == 1) {
                           menuId = 0;
                           menuCursor = 2;
                           saveOptions();
                           repaintNeeded = true;
                        }
                        keyState &= ~0x20;
                     }
                     break;
                  }
               case 4:
                  // loadingFrame cycles 31 down to 0. It redraws only on multiples of 3, which is
                  // 11 of every 32 passes.
                  if (--loadingFrame < 0) {
                     loadingFrame = 31;
                  }
                  repaintNeeded = loadingFrame % 3 == 0;
                  break;
               case 5:
                  update();
                  break;
               case 6:
                  startResumedGame();
                  break;
               case 7:
                  startNewGame();
                  break;
               case 8:
                  // The splash advances on fire or after 2000 ms without one.
                  if ((keyState & 0x10) == 0 && frameStart - lastKeyTime <= 2000L) {
                     break;
                  }
                  keyState &= ~0x10;
                  if (menuCursor == 0) {
                     backgroundImage = null;
                     backgroundImage = Image.createImage("/h.png");
                     menuCursor = 1;
                     lastKeyTime = frameStart;
                  } else if (introSeen) {
                     showTitleScreen();
                  } else {
                     try {
                        backgroundImage = null;
                        backgroundImage = Image.createImage("/t.png");
                     } catch (IOException e1) {
                     }
                     screenState = 4;
                  }
                  repaintNeeded = true;
                  break;
               case 9:
                  // Setup menu 0 picks one of 5 languages. Menu 1 picks music with cursor 0 or 1,
                  // and 1 sets the volume to 0.
                  if ((keyState & 0xf) != 0 && frameStart - lastKeyTime > 300L) {
                     if ((keyState & 8) != 0) {
                        lastKeyTime = frameStart;
                        if (menuId == 0) {
                           menuCursor = (byte) (++menuCursor % 5);
                           repaintNeeded = true;
                           break;
                        }
                        if (menuId == 1) {
                           menuCursor = 1;
                           repaintNeeded = true;
                        }
                        break;
                     }
                     if ((keyState & 4) != 0) {
                        lastKeyTime = frameStart;
                        if (menuId == 0) {
                           menuCursor = (byte) ((menuCursor += 4) % 5);
                           repaintNeeded = true;
                           break;
                        }
                        if (menuId == 1) {
                           menuCursor = 0;
                           repaintNeeded = true;
                        }
                     }
                     break;
                  }
                  if ((keyState & 0x10) != 0 && frameStart - lastKeyTime > 300L) {
                     keyState &= ~0x10;
                     lastKeyTime = frameStart;
                     if (menuId == 0) {
                        language = menuCursor;
                        menuCursor = 1;
                        menuId = 1;
                     } else {
                        if (menuCursor == 1) {
                           volume = 0;
                        }
                        // The setup choices are saved before loader stage 0 starts behind the
                        // splash screen.
                        saveOptions();
                        screenState = 8;
                        loadFlag = true;
                        menuId = 0;
                        menuCursor = 0;
                        try {
                           backgroundImage = null;
                           backgroundImage = Image.createImage("/l.png");
                        } catch (IOException e1) {
                        }
                        stage = 0;
                        new Thread(loaderTask).start();
                     }
                     repaintNeeded = true;
                  }
                  break;
               default:
                  break;
            }
            if (repaintNeeded) {
               // The flag is cleared before drawing, so a request raised while drawing is kept for
               // the next pass.
               repaintNeeded = false;
               switch (screenState) {
                  case 0:
                     render();
                     break;
                  case 1:
                     render();
                     break;
                  case 2:
                     render();
                     break;
                  case 3:
                     graphics.setClip(0, 0, 176, 208);
                     graphics.drawImage(backgroundImage, 0, 0, 20);
                     if (menuId == 0) {
                        drawFrame(graphics, 24, 184, 128, 24, 0);
                        // - binds tighter than >>, so the whole gap is halved. A label 60 pixels
                        // wide starts at x 58.
                        drawEncodedText(graphics, mainMenuLabels[menuCursor], 176 - measureEncoded(mainMenuLabels[menuCursor]) >> 1, 188);
                        // Gives 0 while no slide runs (direction -1), and 6 or 12 pixels per slide
                        // step for directions 0 and 1.
                        menuSlideX = (slideDirection + 1) * 6 * slideStep;
                        drawFrame(graphics, menuCenterX - 16, menuTopY + 32, 32, 32, 1);
                        // Five icons are drawn, from cursor - 2 to cursor + 2 modulo 6. Adding 4
                        // stands for -2.
                        drawIcon(graphics, (menuCursor + 4) % 6, menuSlideX - 24, menuTopY + 36);
                        drawIcon(graphics, (menuCursor + 5) % 6, menuSlideX + menuCenterX - 44 - 18, menuTopY + 36);
                        drawIcon(graphics, menuCursor % 6, menuSlideX + menuCenterX - 12, menuTopY + 36);
                        drawIcon(graphics, (menuCursor + 1) % 6, menuSlideX + menuCenterX + 44 - 6, menuTopY + 36);
                        drawIcon(graphics, (menuCursor + 2) % 6, menuSlideX + menuCenterX + 88, menuTopY + 36);
                        drawHud(graphics);
                     } else if (menuId == 1) {
                        drawVolumeBar(graphics, menuTopY + 48);
                     } else if (menuId == 6) {
                        drawHelpPage(graphics);
                     } else if (menuId == 5) {
                        drawLanguageMenu(168);
                     }
                     if (messageId != -1) {
                        drawMessage(graphics);
                     }
                     break;
                  case 4:
                     drawScreen();
                     break;
                  case 5:
                     drawResults();
                     break;
                  case 6:
                     render();
                     drawOverlay();
                     break;
                  case 7:
                     render();
                     drawFrame(graphics, 24, 74, 128, 22, 0);
                     drawEncodedText(graphics, resultLabels[0], 36, 77);
                     drawFrame(graphics, 24, 104, 128, 36, 0);
                     drawEncodedText(graphics, resultLabels[1], 30, 107);
                     drawText(graphics, "" + resultScore, 146 - measureText("" + resultScore), 107);
                     drawEncodedText(graphics, resultLabels[2], 30, 121);
                     drawText(graphics, "" + resultText, 146 - measureText("" + resultText), 121);
                     break;
                  case 8:
                     graphics.setClip(0, 0, 176, 208);
                     graphics.setColor(0);
                     graphics.fillRect(0, 0, 176, 208);
                     graphics.drawImage(backgroundImage, 176 - backgroundImage.getWidth() >> 1, 208 - backgroundImage.getHeight() >> 1, 20);
                     break;
                  case 9:
                     graphics.setClip(0, 0, 176, 208);
                     graphics.drawImage(backgroundImage, 0, 0, 20);
                     if (menuId == 0) {
                        drawLanguageMenu(84);
                        break;
                     }
                     drawFrame(graphics, 24, 80, 128, 48, 0);
                     // The highlight frame sits at x 48 for cursor 0 and x 96 for cursor 1.
                     drawFrame(graphics, 96 + 96 * menuCursor >> 1, 100, 32, 24, -1);
                     drawTile(graphics, 52, 100, 4, -1);
                     drawTile(graphics, 100, 100, 5, -1);
                     if (language == 0) {
                        drawText(graphics, "Musik", 176 - measureText("Musik") >> 1, 84);
                        break;
                     }
                     if (language == 1) {
                        drawText(graphics, "Music", 176 - measureText("Music") >> 1, 84);
                        break;
                     }
                     if (language == 2) {
                        drawText(graphics, "Musica", 176 - measureText("Musica") >> 1, 84);
                        break;
                     }
                     if (language == 3) {
                        drawText(graphics, "M\u00fasica", 176 - measureText("M\u00fasica") >> 1, 84);
                        break;
                     }
                     if (language == 4) {
                        drawText(graphics, "Musique", 176 - measureText("Musique") >> 1, 84);
                     }
                     break;
                  default:
                     break;
               }
               flushGraphics();
            }
            // keep a frame at 25 ms at least
            if ((frameTime = System.currentTimeMillis() - frameStart) < 25L) {
               // Object.wait needs this monitor. The wait pads the pass to 25 ms, and a notify on
               // this canvas ends it early.
               synchronized (this) {
                  wait(25L - frameTime);
                  continue;
               }
            }
            // Passes that took 25 ms or more yield instead, so other threads such as the loader
            // still get time.
            Thread.yield();
         }
      } catch (IOException e1) {
         e1.printStackTrace();
      } catch (InterruptedException e1) {
      }
   }
}
