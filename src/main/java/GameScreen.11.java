import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Game canvas that loads the packed game and text resources into static tables on other classes.
 * Nearly all state is static, so every instance shares it.
 */
final class GameScreen extends GameCanvas implements Runnable {
    private static Random random = new Random(System.currentTimeMillis());
    private static byte saveSlot = -1;
    private static boolean gameFinished = false;
    private volatile Thread gameThread = null;
    private static long frameStart = 0L;
    private static long elapsedTicks = 0L;
    private static byte gameState = 9;
    private byte menuIndex = 1;
    private byte cornerInset = 0;
    private byte difficulty = 2;
    private boolean buildReady = false;
    private static Level[] actors = new Level[0];
    protected static GameSettings[] enemies = null;
    protected static byte castleLevel = 10;
    private static byte fadeLevel = 10;
    private static byte fadeStep = 0;
    protected static short baseScore = 10;
    private static byte bonusLevel = 10;
    private static byte bonusStep = 0;
    private static int loadProgress = 0;
    private static short score2 = 0;
    protected static boolean soundEnabled = true;
    private static Sprite[] towers = null;
    private static byte hintIndex = 0;
    private static byte blinkPhase = 0;
    private static byte option = 0;
    private static byte coinCount = 0;
    private static byte cameraMode = 0;
    private static String statusText = "";
    private static boolean dirty = false;
    protected static boolean fireRequested = false;
    private static byte language = 0;
    /**
     * These sizes must match the fixed loop counts in loadStoryData, which fills each slot in file
     * order.
     */
    private static byte[][] itemNames = new byte[7][0];
    private static byte[][] labels = new byte[44][0];
    private static byte[][] iconTable = new byte[6][0];
    private static byte[][] hintTexts = new byte[6][0];
    private static byte[][] animData = new byte[13][0];
    private static byte[][] helpTable = new byte[5][0];
    private static byte[][] levelTable2 = new byte[22][0];
    private static byte[][] bossTable = new byte[29][0];
    private static byte[][] itemTable = new byte[34][0];
    private static byte[][] effectData = new byte[8][0];
    protected static byte[][] charWidths = new byte[3][0];
    private static byte lastDir = -1;

    /**
     * Parses /game.dat into the frame, sprite, shape and frame-table structures. loadProgress
     * climbs from 0 to 60, and fireRequested is raised at each step. Sections are read back to
     * back, so their order must match the file.
     */
    static void loadGame2(GameScreen screen) {
        loadProgress = 0;
        fireRequested = true;
        dirty = false;
        byte[] data = null;
        // The first 7 bytes of the file are skipped and never read.
        int pos = 7;
        DataInputStream stream = new DataInputStream(screen.getClass().getResourceAsStream("/game.dat"));
        try {
            // If reading fails, data stays null and the first data[pos] access below throws
            // NullPointerException.
            data = new byte[stream.available()];
            stream.read(data);
            stream.close();
        } catch (IOException ignored) {
        }

        loadProgress = 10;
        fireRequested = true;

        byte frameCount = data[pos];
        ++pos;
        SpriteActor.frameOffset = frameCount;

        int extraCount = data[pos] & 255;
        ++pos;
        // The first frameOffset groups hold multi-part frames. The extraCount groups after them
        // hold one part per frame.
        SpriteActor.frameTable = new int[SpriteActor.frameOffset + extraCount][0][0];

        int group;
        int frame;
        int part;
        int sheet;
        for(group = 0; group < SpriteActor.frameOffset; ++group) {
            sheet = data[pos] & 255;
            ++pos;
            SpriteActor.frameTable[group] = new int[data[pos] & 255][0];
            ++pos;

            for(frame = 0; frame < SpriteActor.frameTable[group].length; ++frame) {
                SpriteActor.frameTable[group][frame] = new int[data[pos] & 255];
                ++pos;

                for(part = 0; part < SpriteActor.frameTable[group][frame].length; ++part) {
                    // Packs one part into an int: sheet from bit 25 up, the low bit of the first
                    // byte at bit 24, then three whole bytes. Sheet 2 with bytes 01 10 20 30 gives
                    // 0x05102030.
                    SpriteActor.frameTable[group][frame][part] = sheet << 25;
                    SpriteActor.frameTable[group][frame][part] |= (data[pos] & 1) << 24;
                    ++pos;
                    SpriteActor.frameTable[group][frame][part] |= (data[pos] & 255) << 16;
                    ++pos;
                    SpriteActor.frameTable[group][frame][part] |= (data[pos] & 255) << 8;
                    ++pos;
                    SpriteActor.frameTable[group][frame][part] |= data[pos] & 255;
                    ++pos;
                }
            }
        }

        loadProgress = 15;
        fireRequested = true;

        // Continues the group index from frameOffset. Only two bytes are stored here, so bits 0 to
        // 15 stay zero.
        for(; group < SpriteActor.frameTable.length; ++group) {
            sheet = data[pos] & 255;
            ++pos;
            SpriteActor.frameTable[group] = new int[data[pos] & 255][1];
            ++pos;

            for(frame = 0; frame < SpriteActor.frameTable[group].length; ++frame) {
                SpriteActor.frameTable[group][frame][0] = sheet << 25;
                SpriteActor.frameTable[group][frame][0] |= (data[pos] & 1) << 24;
                ++pos;
                SpriteActor.frameTable[group][frame][0] |= (data[pos] & 255) << 16;
                ++pos;
            }
        }

        loadProgress = 20;
        fireRequested = true;
        // The first byte of each group gives the frame count in its top 3 bits (0 to 7) and the
        // size in its low 5 bits. A count of 0 makes the next index out of bounds, so every group
        // needs at least one frame.
        Sprite.spriteTable = new Sprite[data[pos] & 255][1];
        ++pos;

        int flags;
        int value;
        for(group = 0; group < Sprite.spriteTable.length; ++group) {
            Sprite.spriteTable[group] = new Sprite[data[pos] >> 5 & 7];
            Sprite.spriteTable[group][0] = new Sprite(group);
            Sprite.spriteTable[group][0].setSize(data[pos] & 31);
            ++pos;
            Sprite.spriteTable[group][0].rows = (byte)(data[pos] >> 4 & 7);
            Sprite.spriteTable[group][0].sub = (byte)(data[pos] & 3);
            ++pos;

            for(frame = 0; frame < Sprite.spriteTable[group].length; ++frame) {
                if(Sprite.spriteTable[group][frame] == null) {
                    Sprite.spriteTable[group][frame] = new Sprite(group);
                }

                Sprite.spriteTable[group][frame].kind = data[pos];
                ++pos;
                // flag bits mark which fields are stored; the others are taken from the previous frame
                flags = (data[pos] & 255) << 8;
                ++pos;
                flags |= data[pos] & 255;
                ++pos;
                // On frame 0, this flag also overrides the header's rows value with 4.
                if((flags & 32768) != 0) {
                    if(frame == 0) {
                        Sprite.spriteTable[group][0].rows = 4;
                    }

                    Sprite.spriteTable[group][frame].param = data[pos];
                    ++pos;
                } else if(frame > 0) {
                    Sprite.spriteTable[group][frame].param = Sprite.spriteTable[group][frame - 1].param;
                }

                if((flags & 64) != 0) {
                    Sprite.spriteTable[group][frame].extra = data[pos];
                    ++pos;
                } else if(frame > 0) {
                    Sprite.spriteTable[group][frame].extra = Sprite.spriteTable[group][frame - 1].extra;
                }

                // Angle and byte-array length share one byte. Bits 3 to 6 give the angle, bit 7
                // becomes its sign bit, and bits 0 to 2 give the length. Byte 0x9D gives angle
                // (byte)131 = -125 and length 5.
                if((flags & 16384) != 0) {
                    Sprite.spriteTable[group][frame].angle = (byte)(data[pos] >> 3 & 15);
                    Sprite.spriteTable[group][frame].angle |= data[pos] & 128;
                } else if(frame > 0) {
                    Sprite.spriteTable[group][frame].angle = Sprite.spriteTable[group][frame - 1].angle;
                }

                if((flags & 128) != 0) {
                    Sprite.spriteTable[group][frame].bytes = new byte[data[pos] & 7];
                } else if(frame > 0) {
                    // An inherited array keeps only the previous length. Its contents start at
                    // zero and are not copied.
                    Sprite.spriteTable[group][frame].bytes = new byte[Sprite.spriteTable[group][frame - 1].bytes.length];
                }

                // 16512 is 16384 | 128: the shared byte is consumed once if either flag is set.
                if((flags & 16512) != 0) {
                    ++pos;
                }

                if((flags & 2048) != 0) {
                    Sprite.spriteTable[group][frame].rangeA = (byte)(data[pos] & 127);
                    // The low 7 bits go to rangeA. The high bit selects 100 or 0 for rangeB.
                    Sprite.spriteTable[group][frame].rangeB = (byte)((data[pos] & 128) != 0?100:0);
                    ++pos;
                } else if(frame > 0) {
                    Sprite.spriteTable[group][frame].rangeA = Sprite.spriteTable[group][frame - 1].rangeA;
                    Sprite.spriteTable[group][frame].rangeB = Sprite.spriteTable[group][frame - 1].rangeB;
                }

                Sprite.spriteTable[group][frame].slots = null;
                // Slots always have 6 entries. Each stored 16-bit value holds the slot index in
                // its top 4 bits and the value in its low 12, so 0x2123 sets slots[2] to 291.
                // Unlisted slots stay 0, and an index above 5 throws.
                if((flags & 1024) != 0) {
                    int slotCount = data[pos] & 255;
                    Sprite.spriteTable[group][frame].slots = new short[6];
                    ++pos;

                    for(part = 0; part < slotCount; ++part) {
                        value = (data[pos] & 255) << 8;
                        ++pos;
                        value |= data[pos] & 255;
                        ++pos;
                        Sprite.spriteTable[group][frame].slots[value >> 12 & 15] = (short)(value & 4095);
                    }
                } else if(frame > 0) {
                    // Inheriting needs the previous frame to have slots. Frame 0 must therefore
                    // set bit 1024 whenever frame 1 leaves it clear, or this throws
                    // NullPointerException. The same holds for points and bytes.
                    Sprite.spriteTable[group][frame].slots = new short[Sprite.spriteTable[group][frame - 1].slots.length];
                    System.arraycopy(Sprite.spriteTable[group][frame - 1].slots, 0, Sprite.spriteTable[group][frame].slots, 0, Sprite.spriteTable[group][frame].slots.length);
                }

                Sprite.spriteTable[group][frame].points = null;
                if((flags & 512) != 0) {
                    Sprite.spriteTable[group][frame].points = new short[data[pos] & 255];
                    ++pos;

                    for(part = 0; part < Sprite.spriteTable[group][frame].points.length; ++part) {
                        value = (data[pos] & 255) << 8;
                        ++pos;
                        value |= data[pos] & 255;
                        ++pos;
                        Sprite.spriteTable[group][frame].points[part] = (short)value;
                    }
                } else if(frame > 0) {
                    Sprite.spriteTable[group][frame].points = new short[Sprite.spriteTable[group][frame - 1].points.length];
                    System.arraycopy(Sprite.spriteTable[group][frame - 1].points, 0, Sprite.spriteTable[group][frame].points, 0, Sprite.spriteTable[group][frame].points.length);
                }

                // The stored byte's nibbles are swapped into shape. For 0x3A with both flags set,
                // shape becomes 0xA3. Without either flag on frame 0, shape stays 0.
                Sprite.spriteTable[group][frame].shape = 0;
                if((flags & 8192) != 0) {
                    Sprite.spriteTable[group][frame].shape = (byte)(data[pos] >> 4 & 15);
                } else if(frame > 0) {
                    Sprite.spriteTable[group][frame].shape = (byte)(Sprite.spriteTable[group][frame - 1].shape & 15);
                }

                if((flags & 4096) != 0) {
                    Sprite.spriteTable[group][frame].shape |= (byte)(data[pos] << 4 & 240);
                } else if(frame > 0) {
                    Sprite.spriteTable[group][frame].shape |= (byte)(Sprite.spriteTable[group][frame - 1].shape & 240);
                }

                // 12288 is 8192 | 4096: both nibbles come from one byte, consumed once.
                if((flags & 12288) != 0) {
                    ++pos;
                }

                if((flags & 32) != 0) {
                    Sprite.spriteTable[group][frame].mode = data[pos];
                    ++pos;
                } else if(frame > 0) {
                    Sprite.spriteTable[group][frame].mode = Sprite.spriteTable[group][frame - 1].mode;
                }

                if((flags & 16) != 0) {
                    Sprite.spriteTable[group][frame].tag = data[pos];
                    ++pos;
                } else if(frame > 0) {
                    Sprite.spriteTable[group][frame].tag = Sprite.spriteTable[group][frame - 1].tag;
                }
            }
        }

        loadProgress = 30;
        fireRequested = true;
        int shapeCount = data[pos] & 255;
        ++pos;
        // Each shape takes 5 rows. Row 0 is a header: a 16-bit value, then bytes for [2], [1] and
        // [3] in that order. Rows 1 to 4 are lists prefixed by a one-byte length. Row 1 holds
        // single bytes; rows 2 to 4 hold 16-bit big-endian values.
        Sprite.shapeTable = new short[shapeCount * 5][0];
        // These are filled later by loadStoryData, which writes 7 entries each, so shapeCount must
        // be at least 7.
        Sprite.textTable = new byte[shapeCount][0];
        Sprite.blobTable = new byte[shapeCount][0];

        int entry;
        int item;
        for(entry = 0; entry < shapeCount * 5; entry += 5) {
            Sprite.shapeTable[entry] = new short[4];
            Sprite.shapeTable[entry][0] = (short)((data[pos] & 255) << 8);
            ++pos;
            Sprite.shapeTable[entry][0] |= (short)(data[pos] & 255);
            ++pos;
            Sprite.shapeTable[entry][2] = (short)(data[pos] & 255);
            ++pos;
            Sprite.shapeTable[entry][1] = (short)(data[pos] & 255);
            ++pos;
            Sprite.shapeTable[entry][3] = (short)(data[pos] & 255);
            ++pos;
            Sprite.shapeTable[entry + 1] = new short[data[pos] & 255];
            ++pos;

            for(item = 0; item < Sprite.shapeTable[entry + 1].length; ++item) {
                Sprite.shapeTable[entry + 1][item] = (short)(data[pos] & 255);
                ++pos;
            }

            Sprite.shapeTable[entry + 2] = new short[data[pos] & 255];
            ++pos;

            for(item = 0; item < Sprite.shapeTable[entry + 2].length; ++item) {
                Sprite.shapeTable[entry + 2][item] = (short)((data[pos] & 255) << 8);
                ++pos;
                Sprite.shapeTable[entry + 2][item] |= (short)(data[pos] & 255);
                ++pos;
            }

            Sprite.shapeTable[entry + 3] = new short[data[pos] & 255];
            ++pos;

            for(item = 0; item < Sprite.shapeTable[entry + 3].length; ++item) {
                Sprite.shapeTable[entry + 3][item] = (short)((data[pos] & 255) << 8);
                ++pos;
                Sprite.shapeTable[entry + 3][item] |= (short)(data[pos] & 255);
                ++pos;
            }

            Sprite.shapeTable[entry + 4] = new short[data[pos] & 255];
            ++pos;

            for(item = 0; item < Sprite.shapeTable[entry + 4].length; ++item) {
                Sprite.shapeTable[entry + 4][item] = (short)((data[pos] & 255) << 8);
                ++pos;
                Sprite.shapeTable[entry + 4][item] |= (short)(data[pos] & 255);
                ++pos;
            }
        }

        // Reading resumes at the position loadRecords returns.
        int recordPos = loadRecords(pos, data);
        loadProgress = 50;
        fireRequested = true;
        SpriteFrames.tables = new SpriteFrames[data[recordPos++] & 255];

        for(entry = 0; entry < SpriteFrames.tables.length; ++entry) {
            SpriteFrames.tables[entry] = new SpriteFrames();
            SpriteFrames.tables[entry].data = new byte[data[recordPos++] & 255];
            System.arraycopy(data, recordPos, SpriteFrames.tables[entry].data, 0, SpriteFrames.tables[entry].data.length);
            recordPos += SpriteFrames.tables[entry].data.length;
            SpriteFrames.tables[entry].width = data[recordPos++];
            SpriteFrames.tables[entry].flipped = data[recordPos++] == 1;
            SpriteFrames.tables[entry].originX = data[recordPos++];
            SpriteFrames.tables[entry].solid = data[recordPos++] == 1;
            // originY is stored plus one.
            SpriteFrames.tables[entry].originY = (byte)(data[recordPos++] - 1);
            // Non-flipped records store layer, hotspot, offsets and tileIndex. Flipped records
            // store offsets, then hotspot only, so the field order differs.
            if(!SpriteFrames.tables[entry].flipped) {
                SpriteFrames.tables[entry].layer = data[recordPos++];
                // Sign-magnitude byte: bit 7 is the sign and the low 7 bits the size. 0x85 gives
                // -5, and 0x80 gives 0.
                if((SpriteFrames.tables[entry].layer & -128) != 0) {
                    SpriteFrames.tables[entry].layer = (byte)(-(SpriteFrames.tables[entry].layer & 127));
                }

                SpriteFrames.tables[entry].hotspot = data[recordPos++];
                if((SpriteFrames.tables[entry].hotspot & -128) != 0) {
                    SpriteFrames.tables[entry].hotspot = (byte)(-(SpriteFrames.tables[entry].hotspot & 127));
                }

                SpriteFrames.tables[entry].offsets = new short[data[recordPos++] & 255];

                for(item = 0; item < SpriteFrames.tables[entry].offsets.length; ++item) {
                    SpriteFrames.tables[entry].offsets[item] = (short)((data[recordPos++] & 255) << 8);
                    SpriteFrames.tables[entry].offsets[item] |= data[recordPos++] & 255;
                }

                // A zero first byte means no tile index, and no second byte is read.
                SpriteFrames.tables[entry].tileIndex = (short)((data[recordPos++] & 255) << 8);
                if(SpriteFrames.tables[entry].tileIndex != 0) {
                    // If the first byte's top two bits are 01, its bits 0 and 1 plus the second
                    // byte give a positive index: 0x41, 0x05 gives 261.
                    if((SpriteFrames.tables[entry].tileIndex >> 14 & 3) == 1) {
                        SpriteFrames.tables[entry].tileIndex = (short)(SpriteFrames.tables[entry].tileIndex & 768 | data[recordPos++] & 255);
                    } else {
                        // The low bits of the shifted value are always 0 here, so the result is
                        // the negated second byte: 0x80, 0x0C gives -12.
                        SpriteFrames.tables[entry].tileIndex = (short)(SpriteFrames.tables[entry].tileIndex & 3 | data[recordPos++] & 255);
                        SpriteFrames.tables[entry].tileIndex = (short)(-SpriteFrames.tables[entry].tileIndex);
                    }
                }
            } else {
                SpriteFrames.tables[entry].offsets = new short[data[recordPos++] & 255];

                for(item = 0; item < SpriteFrames.tables[entry].offsets.length; ++item) {
                    SpriteFrames.tables[entry].offsets[item] = (short)((data[recordPos++] & 255) << 8);
                    SpriteFrames.tables[entry].offsets[item] |= data[recordPos++] & 255;
                }

                SpriteFrames.tables[entry].hotspot = data[recordPos++];
                if((SpriteFrames.tables[entry].hotspot & -128) != 0) {
                    SpriteFrames.tables[entry].hotspot = (byte)(-(SpriteFrames.tables[entry].hotspot & 127));
                }
            }
        }

        loadProgress = 60;
        fireRequested = true;
        System.gc();
    }

    static void loadImages() {
        try {
            Sprite.loadSheet(Image.createImage("/towers.png"));
            // On IOException the trace is printed and loading continues. The sheets not yet set
            // stay unset.
            SpriteActor.setSheet(Image.createImage("/b0.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        System.gc();
    }

    /**
     * Rebuilds the TTD_STORY record store from /storyN.dat for the current language. Each record's
     * ID follows entry order, because the old store is deleted first.
     */
    static void saveStory() {
        byte[] data = null;
        int pos = 0;
        DataInputStream stream = new DataInputStream(DOTC.instance.getClass().getResourceAsStream("/story" + language + ".dat"));

        try {
            data = new byte[stream.available()];
            stream.read(data);
            stream.close();
        } catch (IOException ignored) {
        }

        // 16-bit big-endian entry count.
        int count = (data[pos++] & 255) << 8;
        count |= data[pos++] & 255;
        deleteStore("TTD_STORY");
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("TTD_STORY", true);

            // each entry holds a 2-byte length followed by a 3-byte offset into the file
            for(int record = 0; record < count; ++record) {
                int length = (data[pos++] & 255) << 8;
                length |= data[pos++] & 255;
                int offset = (data[pos++] & 255) << 16;
                offset |= (data[pos++] & 255) << 8;
                offset |= data[pos++] & 255;
                store.addRecord(data, offset, length);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ignored) {
            }
        }
    }

    /**
     * Reads the language's /stN.dat into the text tables. Each entry is a one-byte length (0 to
     * 255) followed by that many bytes, with fixed counts in a fixed order. It needs loadGame2 to
     * have run first, since it writes into Sprite.blobTable, Sprite.textTable and at least 9
     * sprite groups.
     */
    static void loadStoryData() {
        byte[] data = null;
        int pos = 0;
        DataInputStream stream = new DataInputStream(DOTC.instance.getClass().getResourceAsStream("/st" + language + ".dat"));

        try {
            data = new byte[stream.available()];
            stream.read(data);
            stream.close();
        } catch (IOException ignored) {
        }

        int index;
        int length;

        for(index = 0; index < 6; ++index) {
            length = data[pos++] & 255;
            iconTable[index] = new byte[length];
            System.arraycopy(data, pos, iconTable[index], 0, length);
            pos += length;
        }

        for(index = 0; index < 44; ++index) {
            // These slots share the same array as labels[4] or labels[5] and take no bytes from
            // the file. This relies on 4 and 5 being read before them.
            if(index == 8 || index == 20 || index == 24 || index == 40) {
                labels[index] = labels[4];
            } else if(index == 9 || index == 21 || index == 25 || index == 41) {
                labels[index] = labels[5];
            } else {
                length = data[pos++] & 255;
                labels[index] = new byte[length];
                System.arraycopy(data, pos, labels[index], 0, length);
                pos += length;
            }
        }

        for(index = 0; index < 7; ++index) {
            length = data[pos++] & 255;
            itemNames[index] = new byte[length];
            System.arraycopy(data, pos, itemNames[index], 0, length);
            pos += length;
        }

        for(index = 0; index < 6; ++index) {
            length = data[pos++] & 255;
            hintTexts[index] = new byte[length];
            System.arraycopy(data, pos, hintTexts[index], 0, length);
            pos += length;
        }

        for(index = 0; index < 13; ++index) {
            length = data[pos++] & 255;
            animData[index] = new byte[length];
            System.arraycopy(data, pos, animData[index], 0, length);
            pos += length;
        }

        for(index = 0; index < 5; ++index) {
            length = data[pos++] & 255;
            helpTable[index] = new byte[length];
            System.arraycopy(data, pos, helpTable[index], 0, length);
            pos += length;
        }

        for(index = 0; index < 22; ++index) {
            // Slots 7, 11, 15, 17, 19 and 21 are not in the file and stay null.
            if(index != 7 && index != 11 && index != 15 && index != 17 && index != 19 && index != 21) {
                length = data[pos++] & 255;
                levelTable2[index] = new byte[length];
                System.arraycopy(data, pos, levelTable2[index], 0, length);
                pos += length;
            } else {
                levelTable2[index] = null;
            }
        }

        for(index = 0; index < 29; ++index) {
            length = data[pos++] & 255;
            bossTable[index] = new byte[length];
            System.arraycopy(data, pos, bossTable[index], 0, length);
            pos += length;
        }

        for(index = 0; index < 34; ++index) {
            length = data[pos++] & 255;
            itemTable[index] = new byte[length];
            System.arraycopy(data, pos, itemTable[index], 0, length);
            pos += length;
        }

        for(index = 0; index < 8; ++index) {
            length = data[pos++] & 255;
            effectData[index] = new byte[length];
            System.arraycopy(data, pos, effectData[index], 0, length);
            pos += length;
        }

        for(index = 0; index < 3; ++index) {
            length = data[pos++] & 255;
            charWidths[index] = new byte[length];
            System.arraycopy(data, pos, charWidths[index], 0, length);
            pos += length;
        }

        for(index = 0; index < 7; ++index) {
            length = data[pos++] & 255;
            Sprite.blobTable[index] = new byte[length];
            System.arraycopy(data, pos, Sprite.blobTable[index], 0, length);
            pos += length;
        }

        for(index = 0; index < 9; ++index) {
            length = data[pos++] & 255;
            Sprite.spriteTable[index][0].frameData = new byte[length];
            System.arraycopy(data, pos, Sprite.spriteTable[index][0].frameData, 0, Sprite.spriteTable[index][0].frameData.length);
            pos += length;
        }

        for(index = 0; index < 7; ++index) {
            length = data[pos++] & 255;
            Sprite.textTable[index] = new byte[length];
            System.arraycopy(data, pos, Sprite.textTable[index], 0, length);
            pos += length;
        }
    }

    static byte getDifficulty() {
        return gameState;
    }

    static void onTick(GameScreen screen) {
        showTitleScreen();
    }

    /**
     * The argument is ignored. This always sets gameFinished and returns true.
     */
    static boolean enableStart(boolean flag) {
        return gameFinished = true;
    }

    static void advance() {
        resetGame();
    }

    static void cleanup() {
        loadLevelScreen();
    }

    /**
     * The argument is ignored. lastDir is always set to 10, and 10 is returned.
     */
    static byte setPending(byte b) {
        return lastDir = 10;
    }

    static void redraw() {
        unloadLevel();
    }
}
