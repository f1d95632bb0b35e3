/*
 * Models a placed tower and the per-type, per-level templates it copies from. The constructor and
 * loadLevelStats copy stats out of the static levels table, and recalcStats then layers slot
 * upgrades from upgradeTable and tile effects on top of that fresh copy. fire is called
 * repeatedly: it counts cooldownTimer down and, when it runs out, spawns Walker overlays at
 * qualifying enemies in GameScreen.enemies according to category. The stat arrays are copied per
 * tower, so upgrades and effects never alter the shared templates, and range is kept as two packed
 * nibbles in ranges. The drawing methods render the sprite, a diamond range outline, a status line
 * and effect icons, and they share static scratch fields such as loopIndex and currentTarget with
 * fire, so these calls must not overlap across towers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tower implements Actor
{
    /**
     * Template table indexed [type][level]. Entry [type][0] also supplies the type-wide fields
     * (name, frame, flying, category, targetFlags, maxLevel), so the table must be filled before
     * the five-argument constructor or any level change runs.
     */
    public static Tower[][] levels = null;

    /**
     * Only the level-0 template's value is read, by canUpgrade, where it caps the level index.
     */
    public byte maxLevel = 3;

    /**
     * An inactive tower returns from fire at once, and draw shows only the bottom 16 rows of its
     * sprite cell.
     */
    public boolean active = false;

    public byte group = 0;

    public static Image sprites = null;

    /**
     * Draw-order key set by updateDepth and returned by getDepth; it stays 0 until updateDepth is
     * first called.
     */
    public int sortKey = 0;

    public byte type = 0;

    /**
     * Encoded text drawn with GameScreen.drawEncoded; the constructor takes the level-0 template's
     * array by reference.
     */
    public byte[] typeName = null;

    /**
     * Cell index into a sprite sheet six cells wide; setFrame keeps frameX and frameY in step with
     * it.
     */
    public byte spriteFrame = 0;

    /**
     * Pixel offset of the current frame's 32x48 cell, cached by setFrame so drawing does no
     * division.
     */
    private int frameX = 0;

    private int frameY = 0;

    /**
     * Index into levels[type]; upgrade and downgrade keep it between 0 and the bound tested by
     * canUpgrade.
     */
    public byte level = 0;

    public byte impactAnim = 11;

    public byte projectileAnim = 0;

    /**
     * getSellPrice reads only its low byte, as an unsigned value 0-255.
     */
    public byte price = 0;

    public boolean flying = false;

    public int posX = 0;

    public int posY = 0;

    public byte category = 0;

    /**
     * Number of fire calls to wait after a shot; upgrades lower it with a floor of 0 and speed
     * effects scale it by a percentage.
     */
    public byte cooldown = 10;

    /**
     * Decremented once per fire call; the tower acts on the call that brings it to 0 or below.
     */
    public byte cooldownTimer = 0;

    /**
     * Bit 7 forces single-focus targeting for category 2; the low 7 bits are the target count,
     * which upgrades cap at 20.
     */
    public byte targetLimit = 1;

    /**
     * Hit percentage handed to each Walker; upgrades cap it at 100 and a sureHit effect forces it
     * to 100.
     */
    public byte accuracy = 0;

    /**
     * Percentage handed to each Walker; upgrades cap it at 100.
     */
    public byte critChance = 0;

    // High nibble: range for most categories, low nibble: range for category 2
    public byte ranges = 0;

    /**
     * Gold added on each cooldown cycle by a category 4 tower.
     */
    public byte goldIncome = 0;

    /**
     * Bit 0 lets the tower target shielded enemies and bit 1 unshielded ones; an enemy qualifies
     * only when the bit matching its shielded flag is set.
     */
    public byte targetFlags = 0;

    /**
     * One byte per slot: 0 means empty, otherwise the upgrade index plus one, so that upgrade 0
     * can be stored.
     */
    public byte[] upgradeSlots = null;

    /**
     * Entries keyed by their high byte with a percentage in the low byte; recalcStats adds upgrade
     * entries onto matching keys and appends new keys.
     */
    public short[] hitEffects = null;

    /**
     * Tile effects applied to this tower, in the packed id-and-count form used by addEffect; null
     * when there are none.
     */
    public short[] effects = null;

    /**
     * Same packing as hitEffects, but fire applies them to every enemy in range with accuracy 100
     * and no damage array.
     */
    public short[] areaEffects = null;

    /**
     * Indexed by stat number; upgrades address it with 4 bits, so at most 16 stats, and drawStatus
     * inspects whatever length it has.
     */
    public short[] damages = null;

    /**
     * Shots made in the current round, capping category 2 multi-target fire at the low 7 bits of
     * targetLimit.
     */
    private byte shotsFired = 0;

    /**
     * Enemy index a category 2 tower keeps shooting while it exists, stays in range and still
     * qualifies; -1 means no focus.
     */
    private byte focusIndex = -1;

    /**
     * Static scratch shared by all towers and by drawStatus and drawEffects, so fire and drawing
     * on different towers must not run interleaved.
     */
    private static int loopIndex = 0;

    /**
     * Highest pathIndex among qualifying in-range enemies seen during the category 2 focus search;
     * reset to -1 before each search.
     */
    private static byte bestPathIndex = -1;

    /**
     * Scratch enemy reference, cleared after each use inside fire.
     */
    private static Enemy currentTarget = null;

    /**
     * Half-width in pixels of the diamond drawn by drawRange.
     */
    private static int rangeSpan = 0;

    /**
     * Running horizontal and vertical positions of the tile being drawn by drawRange.
     */
    private static int offsetX = 0;

    private static int offsetY = 0;

    /**
     * Built and returned by formatCount; the next call overwrites it.
     */
    private static String numberText = "";

    /**
     * Five rows per upgrade, upgrade n starting at row n * 5; recalcStats, getSellPrice and
     * acceptsType all index it this way.
     */
    public static short[][] upgradeTable = null;

    /**
     * Its length bounds the upgrade indices that assignSlot accepts.
     */
    public static byte[][] upgradeNames = null;

    public static byte[][] upgradeDescriptions = null;

    /**
     * Sets only the type; every other field keeps its declared default, and nothing is read from
     * levels.
     */
    public Tower(int typeIndex)
    {
        type = (byte) typeIndex;
    }

    public Tower(int typeIndex, int x, int y, int slotIndex, int levelIndex)
    {
        // posY is stored 16 below y, and draw then clips from posY - 32 down to posY + 16.
        posX = x;
        posY = y + 16;
        group = (byte) slotIndex;
        type = (byte) typeIndex;
        level = (byte) levelIndex;
        // Type-wide fields come from the level-0 template, while loadLevelStats below takes
        // per-level stats from levelIndex.
        typeName = levels[type][0].typeName;
        setFrame(levels[type][0].spriteFrame);
        flying = levels[type][0].flying;
        category = levels[type][0].category;
        targetFlags = levels[type][0].targetFlags;
        loadLevelStats();
        // Slots start all 0, meaning empty, sized for the starting level; a level without slots
        // leaves upgradeSlots null.
        if(levels[typeIndex][levelIndex].upgradeSlots != null)
        {
            upgradeSlots = new byte[levels[typeIndex][levelIndex].upgradeSlots.length];
        }

        // Replaces the template's cooldownTimer so the first shot waits a full cooldown; with
        // cooldown 20 the tower first acts on the 20th fire call.
        cooldownTimer = cooldown;
        // Category 3 starts inactive, and setActive(false) zeroes ranges so no range is drawn
        // for it.
        setActive(category != 3);
    }

    /**
     * Resets every level-dependent stat from levels[type][level], discarding any upgrade or effect
     * changes; recalcStats depends on this to start from a clean base each time, so repeated
     * recalcs do not stack.
     */
    private final void loadLevelStats()
    {
        impactAnim = levels[type][level].impactAnim;
        projectileAnim = levels[type][level].projectileAnim;
        price = levels[type][level].price;
        cooldown = levels[type][level].cooldown;
        cooldownTimer = levels[type][level].cooldownTimer;
        targetLimit = levels[type][level].targetLimit;
        accuracy = levels[type][level].accuracy;
        critChance = levels[type][level].critChance;
        ranges = levels[type][level].ranges;
        goldIncome = levels[type][level].goldIncome;
        areaEffects = null;
        if(levels[type][level].areaEffects != null)
        {
            areaEffects = new short[levels[type][level].areaEffects.length];
            System.arraycopy(levels[type][level].areaEffects, 0, areaEffects, 0, areaEffects.length);
        }

        hitEffects = null;
        if(levels[type][level].hitEffects != null)
        {
            // areaEffects, hitEffects and damages are copied because recalcStats changes them in place.
            hitEffects = new short[levels[type][level].hitEffects.length];
            System.arraycopy(levels[type][level].hitEffects, 0, hitEffects, 0, hitEffects.length);
        }

        damages = null;
        if(levels[type][level].damages != null)
        {
            damages = new short[levels[type][level].damages.length];
            System.arraycopy(levels[type][level].damages, 0, damages, 0, damages.length);
        }

    }

    public final boolean canUpgrade()
    {
        // Both bounds must hold; with five template levels and maxLevel 3, levels 0 to 3 are
        // reachable and upgrade does nothing at 3.
        return level < levels[type].length - 1 && level < levels[type][0].maxLevel;
    }

    public final void upgrade()
    {
        // At the top level the call leaves the tower unchanged.
        if(canUpgrade())
        {
            ++level;
            refreshLevel();
        }

    }

    public final boolean downgrade()
    {
        // At level 0 nothing changes and false is returned.
        if(level > 0)
        {
            --level;
            refreshLevel();
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Reloads stats for the new level, resizes upgradeSlots to that level's slot count keeping the
     * leading assignments, then reapplies upgrades and effects. Going from 3 slots to 2 drops
     * whatever the third held; going from 2 to 3 adds an empty slot.
     */
    private void refreshLevel()
    {
        loadLevelStats();
        byte[] previousSlots = upgradeSlots;
        if(levels[type][level].upgradeSlots != null)
        {
            upgradeSlots = new byte[levels[type][level].upgradeSlots.length];
            if(previousSlots != null)
            {
                // Copies the shorter of the two lengths so neither array is overrun.
                System.arraycopy(previousSlots, 0, upgradeSlots, 0, previousSlots.length < upgradeSlots.length ? previousSlots.length : upgradeSlots.length);
            }
        }
        else
        {
            upgradeSlots = null;
        }

        // Rebuilds from the template again and applies the carried-over slots and current effects.
        recalcStats();
    }

    public final void assignSlot(int upgradeIndex, int slotIndex)
    {
        // Out-of-range slot or upgrade indices are ignored without changes; upgradeSlots itself
        // must be non-null or this throws.
        if(slotIndex >= upgradeSlots.length || upgradeIndex >= upgradeNames.length)
        {
            return;
        }
        else
        {
            // Marks the upgrade in the game-wide bitmask, then stores index plus one so the slot
            // reads as filled; any upgrade already in the slot is replaced.
            GameScreen.upgradeMask |= 1 << upgradeIndex;
            upgradeSlots[slotIndex] = (byte) (upgradeIndex + 1);
            recalcStats();
            return;
        }
    }

    // Each entry holds the effect id in the low byte and a reference count above it
    public final void addEffect(int effectId)
    {
        // Only towerEffect effects are tracked; others are ignored.
        if(!TileType.types[effectId].towerEffect)
        {
            return;
        }
        else
        {
            // Holds the slot that will receive a new entry: 0 for a fresh one-element list, or the
            // appended last slot.
            int index = 0;
            if(effects == null)
            {
                effects = new short[1];
            }
            else
            {
                // Scans for an entry with the same id in the low byte; a match only raises its
                // count.
                for(index = effects.length - 1; index != -1; --index)
                {
                    if((effects[index] & 255) == effectId)
                    {
                        // Keeps the effect byte and adds 1 to the count above it, e.g. 0x0105 (effect
                        // 5, once) becomes 0x0205.
                        effects[index] = (short) ((effects[index] & 255 | effects[index] + 256));
                        return;
                    }
                }

                // No match: the list grows by one and the new entry goes at the end.
                short[] grown = new short[effects.length + 1];
                System.arraycopy(effects, 0, grown, 0, effects.length);
                effects = null;
                effects = grown;
                index = effects.length - 1;
            }

            // A new entry gets the id with a count of 1, so effect 5 becomes 0x0105. Only the list
            // changes here; the stats reflect it after the next recalcStats.
            effects[index] = (short) (effectId & 255);
            effects[index] = (short) (effects[index] | 256);
        }
    }

    /**
     * Returns true only when the last reference goes and the entry is removed; a decrement that
     * leaves a count, or an unknown effect, returns false.
     */
    public final boolean removeEffect(int effectId)
    {
        if(effects == null)
        {
            return false;
        }
        else
        {
            for(int index = effects.length - 1; index != -1; --index)
            {
                if((effects[index] & 255) == effectId)
                {
                    // Drops one reference; a remaining count keeps the entry and returns false.
                    effects[index] = (short) (effects[index] - 256);
                    // Count reached 0, so the entry is removed by copying the parts before and
                    // after it into a list one shorter; e.g. [0x0105, 0x0107] minus effect 5 once
                    // becomes [0x0107].
                    if(effects[index] < 256)
                    {
                        short[] shrunk = new short[effects.length - 1];
                        if(shrunk.length > 0)
                        {
                            if(index > 0)
                            {
                                System.arraycopy(effects, 0, shrunk, 0, index);
                            }

                            if(index < shrunk.length)
                            {
                                System.arraycopy(effects, index + 1, shrunk, index, shrunk.length - index);
                            }
                        }
                        else
                        {
                            // Removing the last entry leaves effects null rather than empty,
                            // matching the null checks in addEffect and recalcStats.
                            shrunk = null;
                        }

                        effects = shrunk;
                        return true;
                    }

                    return false;
                }
            }

            return false;
        }
    }

    /**
     * Rebuilds the stats from the level template, then applies every slot upgrade, then the effect
     * effects. Effects come last so their percentages scale the upgraded values.
     */
    public final void recalcStats()
    {
        // Starting from fresh copies also means arrays already handed to a Walker are left
        // untouched by this rebuild.
        loadLevelStats();

        if(upgradeSlots != null)
        {
        for(int slotIndex = upgradeSlots.length - 1; slotIndex != -1; --slotIndex)
        {
            if(upgradeSlots[slotIndex] != 0)
            {
                // Each upgrade owns 5 consecutive rows of upgradeTable: row 0 packed stats, sell
                // value, slow and target increase; row 1 accepted tower types; row 2 stat boosts;
                // row 3 hitEffects; row 4 areaEffects.
                int row = (upgradeSlots[slotIndex] - 1) * 5;
                if(category != 2)
                {
                    // Bits 10-12 of row 0 give a range bonus of 0-7, added to the high nibble with
                    // a cap of 15; e.g. ranges 0x32 plus bonus 2 becomes 0x52, and 0xD2 plus 3
                    // becomes 0xF2.
                    if((ranges >> 4 & 15) + (upgradeTable[row][0] >> 10 & 7) < 15)
                    {
                        ranges = (byte) ((ranges >> 4 & 15) + (upgradeTable[row][0] >> 10 & 7) << 4 | ranges & 15);
                    }
                    else
                    {
                        ranges = (byte) (240 | ranges & 15);
                    }
                }
                else if((ranges & 15) + (upgradeTable[row][0] >> 10 & 7) < 15)
                {
                    // Category 2 receives the same bonus on the low nibble instead, also capped at
                    // 15.
                    ranges = (byte) (ranges & 240 | (ranges & 15) + (upgradeTable[row][0] >> 10 & 7));
                }
                else
                {
                    ranges = (byte) (ranges & 240 | 15);
                }

                // Bits 6-9 give a reduction of 0-15 taken off cooldown with a floor of 0; e.g.
                // cooldown 12 less 4 gives 8, and cooldown 3 less 5 gives 0.
                if(cooldown - (upgradeTable[row][0] >> 6 & 15) > 0)
                {
                    cooldown = (byte) (cooldown - (upgradeTable[row][0] >> 6 & 15));
                }
                else
                {
                    cooldown = 0;
                }

                // Bits 0-5 give 0-63 added to critChance, capped at 100.
                if(critChance + (upgradeTable[row][0] & 63) < 100)
                {
                    critChance = (byte) (critChance + (upgradeTable[row][0] & 63));
                }
                else
                {
                    critChance = 100;
                }

                // The third entry of row 0 is added to accuracy, capped at 100.
                if(accuracy + upgradeTable[row][2] < 100)
                {
                    accuracy = (byte) (accuracy + upgradeTable[row][2]);
                }
                else
                {
                    accuracy = 100;
                }

                // The fourth entry raises the low 7 bits of targetLimit, capped at 20, while bit 7
                // is preserved.
                if((targetLimit & 127) + upgradeTable[row][3] < 20)
                {
                    targetLimit = (byte) (targetLimit & 128 | (targetLimit & 127) + upgradeTable[row][3]);
                }
                else
                {
                    targetLimit = (byte) (targetLimit & 128 | 20);
                }

                int entry;
                if(upgradeTable[row + 2] != null)
                {
                    // Each entry holds a stat index in the top 4 bits and an amount in the low 12,
                    // added with saturation at 32767. damages must be non-null whenever an
                    // upgrade has this row.
                    for(entry = upgradeTable[row + 2].length - 1; entry != -1; --entry)
                    {
                        // E.g. entry 0x2014 adds 20 to damages[2]; a sum reaching 32767 is pinned
                        // there so the short does not wrap.
                        if(damages[upgradeTable[row + 2][entry] >> 12 & 15] + (upgradeTable[row + 2][entry] & 4095) < 32767)
                        {
                            damages[upgradeTable[row + 2][entry] >> 12 & 15] = (short) (damages[upgradeTable[row + 2][entry] >> 12 & 15] + (upgradeTable[row + 2][entry] & 4095));
                        }
                        else
                        {
                            damages[upgradeTable[row + 2][entry] >> 12 & 15] = 32767;
                        }
                    }
                }

                // Upgrade hit effects are skipped for a tower whose level has no hitEffects,
                // unlike areaEffects below.
                if(upgradeTable[row + 3] != null && hitEffects != null)
                {
                    for(entry = upgradeTable[row + 3].length - 1; entry != -1; --entry)
                    {
                        int buffIndex = hitEffects.length - 1;
                        while(buffIndex != -1)
                        {
                            // Entries match on the high byte; only the low-byte percentages are
                            // combined.
                            if((hitEffects[buffIndex] & 0xff00) != (upgradeTable[row + 3][entry] & 0xff00))
                            {
                                --buffIndex;
                                continue;
                            }

                            // A matching percentage is raised with a cap of 100; e.g. 0x0330 plus
                            // 0x0320 gives 0x0350, and 0x0350 plus 0x0360 gives 0x0364.
                            if((hitEffects[buffIndex] & 255) + (upgradeTable[row + 3][entry] & 255) < 100)
                            {
                                hitEffects[buffIndex] = (short) (hitEffects[buffIndex] & 0xff00 | (hitEffects[buffIndex] & 255) + (upgradeTable[row + 3][entry] & 255));
                            }
                            else
                            {
                                hitEffects[buffIndex] = (short) (hitEffects[buffIndex] & 0xff00 | 100);
                            }
                            break;
                        }

                        // No entry with that high byte was found, so the upgrade's entry is
                        // appended unchanged.
                        if(buffIndex == -1)
                        {
                            short[] grown = new short[hitEffects.length + 1];
                            System.arraycopy(hitEffects, 0, grown, 0, hitEffects.length);
                            hitEffects = grown;
                            hitEffects[hitEffects.length - 1] = upgradeTable[row + 3][entry];
                        }
                    }
                }

                if(upgradeTable[row + 4] != null)
                {
                    // With no areaEffects yet, the upgrade's list is copied whole instead of merged.
                    if(areaEffects == null)
                    {
                        areaEffects = new short[upgradeTable[row + 4].length];
                        System.arraycopy(upgradeTable[row + 4], 0, areaEffects, 0, upgradeTable[row + 4].length);
                    }
                    else
                    {
                        for(entry = upgradeTable[row + 4].length - 1; entry != -1; --entry)
                        {
                            // Same match, add-and-cap and append steps as for hitEffects.
                            int bonusIndex = areaEffects.length - 1;
                            while(bonusIndex != -1)
                            {
                                if((areaEffects[bonusIndex] & 0xff00) != (upgradeTable[row + 4][entry] & 0xff00))
                                {
                                    --bonusIndex;
                                    continue;
                                }

                                if((areaEffects[bonusIndex] & 255) + (upgradeTable[row + 4][entry] & 255) < 100)
                                {
                                    areaEffects[bonusIndex] = (short) (areaEffects[bonusIndex] & 0xff00 | (areaEffects[bonusIndex] & 255) + (upgradeTable[row + 4][entry] & 255));
                                }
                                else
                                {
                                    areaEffects[bonusIndex] = (short) (areaEffects[bonusIndex] & 0xff00 | 100);
                                }
                                break;
                            }

                            if(bonusIndex == -1)
                            {
                                short[] grown = new short[areaEffects.length + 1];
                                System.arraycopy(areaEffects, 0, grown, 0, areaEffects.length);
                                areaEffects = grown;
                                areaEffects[areaEffects.length - 1] = upgradeTable[row + 4][entry];
                            }
                        }
                    }
                }
            }
        }
        }

        // Effects run after all slots, so their percentages scale already upgraded values.
        if(effects != null)
        {
            for(int effectIndex = effects.length - 1; effectIndex != -1; --effectIndex)
            {
                int effectId = effects[effectIndex] & 255;
                // A sureHit effect forces accuracy to 100, whatever the upgrades gave.
                if(TileType.types[effectId].sureHit)
                {
                    accuracy = 100;
                }

                // The effect's speedModifier scales the cooldown by that percentage, e.g. cooldown 20 with
                // speedModifier 50 becomes 30.
                cooldown = (byte) (cooldown + cooldown * TileType.types[effectId].speedModifier / 100);
                if(TileType.types[effectId].statModifiers != null)
                {
                    for(int modifierIndex = TileType.types[effectId].statModifiers.length - 1; modifierIndex != -1; --modifierIndex)
                    {
                        // High byte selects the stat, low byte is a signed percentage (bit 7 = negative)
                        int stat = TileType.types[effectId].statModifiers[modifierIndex] >> 8 & 255;
                        int modifier = TileType.types[effectId].statModifiers[modifierIndex] & 255;
                        // Integer arithmetic truncates toward zero; e.g. damages 40 with modifier
                        // 0x8A (minus 10 percent) becomes 36, and 0x0A makes it 44.
                        damages[stat] = (short) (damages[stat] + damages[stat] * (modifier & 127) * ((modifier & 128) != 0 ? -1 : 1) / 100);
                    }
                }
            }
        }

    }

    public final void updateDepth()
    {
        // Row-major key: a tower lower on the map sorts later. With mapCols 10, posX 32 and posY
        // 48 the key is 32 + 48 * 160 = 7712.
        sortKey = posX + posY * (GameScreen.mapCols << 4);
    }

    public static void setSprites(Image image)
    {
        sprites = null;
        // Shared by every tower's draw and drawAt; set it before any tower is drawn.
        sprites = image;
    }

    public static final boolean isInRange(int x, int y, int otherX, int otherY, int radius)
    {
        otherX += 16;
        x += 16;
        // Manhattan distance after shifting both x values by 16, compared with (radius + 2) * 16,
        // plus one more tile when the points differ on both axes. With radius 1 that limit is 48
        // in a straight line and 64 diagonally.
        if((otherX < x ? x - otherX : otherX - x) + (otherY < y ? y - otherY : otherY - y) < radius + 2 + (otherX != x && otherY != y ? 1 : 0) << 4)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean isInRangeOf(Enemy enemy, int radius)
    {
        // Manhattan distance between (posX + 8, posY) and (enemy.posX, enemy.posY + 8) against
        // radius * 16 + 24; radius 3 accepts distances up to 71 pixels, and radius 0 accepts up to
        // 23.
        if((enemy.posX < posX + 8 ? posX + 8 - enemy.posX : enemy.posX - (posX + 8)) + (enemy.posY + 8 < posY ? posY - (enemy.posY + 8) : enemy.posY + 8 - posY) < (radius << 4) + 24)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static final boolean isNearby(int x, int y, int otherX, int otherY, int radius)
    {
        x += 16;
        otherX += 8;
        otherY += 8;
        // Same limit as isInRangeOf, for arbitrary coordinates instead of this tower and an enemy.
        if((otherX < x ? x - otherX : otherX - x) + (otherY < y ? y - otherY : otherY - y) < (radius << 4) + 24)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Called once per tick per tower. Nothing happens until cooldownTimer runs out; then the
     * category decides who is hit, and category 3 and areaEffects add further hits after the
     * switch in the same call.
     */
    public final void fire()
    {
        if(!active)
        {
            return;
        }
        else
        {
            --cooldownTimer;
            if(cooldownTimer > 0)
            {
                return;
            }
            else
            {
                // Short retry delay: if nothing below resets it to cooldown, the tower tries again
                // after 5 calls instead of a full cooldown. A cooldown of 0 or less makes the
                // tower act on every call.
                cooldownTimer = 5;
                shotsFired = 0;
                switch(category)
                {
                case 0:
                    // Category 0 hits every qualifying enemy in the high-nibble range, with no
                    // limit from targetLimit.
                    for(loopIndex = GameScreen.enemies.length - 1; loopIndex != -1; --loopIndex)
                    {
                        currentTarget = GameScreen.enemies[loopIndex];
                        if(currentTarget == null)
                        {
                            currentTarget = null;
                            continue;
                        }

                        // Skips shielded enemies unless bit 0 of targetFlags is set, and
                        // unshielded ones unless bit 1 is.
                        if(!currentTarget.shielded || (targetFlags & 1) != 0)
                        {
                            if(!currentTarget.shielded && (targetFlags & 2) == 0)
                            {
                                continue;
                            }

                            if(isInRangeOf(currentTarget, ranges >> 4 & 15))
                            {
                                // The Walker starts at the enemy with no projectile animation
                                // (-1), so the hit lands without travel.
                                GameScreen.addOverlay(new Walker((byte) loopIndex, currentTarget.posX + 8, currentTarget.posY, (byte) -1, impactAnim, damages, hitEffects, (byte) 0, (byte) 0, accuracy, critChance));
                                cooldownTimer = cooldown;
                                GameScreen.repaintNeeded = true;
                            }

                            currentTarget = null;
                        }
                    }

                    break;
                case 1:
                case 3:
                default:
                    break;
                case 2:
                    // A category 2 tower first keeps shooting its focused enemy if that slot still
                    // holds one and it is within the low-nibble range.
                    if(focusIndex != -1 && GameScreen.enemies[focusIndex] != null)
                    {
                        currentTarget = GameScreen.enemies[focusIndex];
                        if(isInRangeOf(currentTarget, ranges & 15))
                        {
                            // The focused enemy is dropped if it no longer qualifies for
                            // targetFlags, by the same shielded and unshielded rule as category 0.
                            if(!currentTarget.shielded || (targetFlags & 1) == 0)
                            {
                                if(!currentTarget.shielded && (targetFlags & 2) != 0)
                                {
                                    // Projectiles start at (posX + 16, posY - 24) and carry the
                                    // high range nibble plus targetLimit minus one.
                                    GameScreen.addOverlay(new Walker(focusIndex, posX + 16, posY - 24, projectileAnim, impactAnim, damages, hitEffects, (byte) (ranges >> 4 & 15), (byte) ((targetLimit & 127) - 1), accuracy, critChance));
                                    GameScreen.repaintNeeded = true;
                                    cooldownTimer = cooldown;
                                }
                                else
                                {
                                    focusIndex = -1;
                                }
                            }
                            else
                            {
                                GameScreen.addOverlay(new Walker(focusIndex, posX + 16, posY - 24, projectileAnim, impactAnim, damages, hitEffects, (byte) (ranges >> 4 & 15), (byte) ((targetLimit & 127) - 1), accuracy, critChance));
                                GameScreen.repaintNeeded = true;
                                cooldownTimer = cooldown;
                            }
                        }
                        else
                        {
                            focusIndex = -1;
                        }

                        currentTarget = null;
                    }
                    else
                    {
                        focusIndex = -1;
                    }

                    // Reached in the same call whenever focus was lost, so the tower picks a new
                    // target without waiting another round.
                    if(focusIndex == -1)
                    {
                        // With bit 7 clear and a count above 1, one projectile goes to each
                        // qualifying enemy in range, scanning from the highest enemy index, until
                        // count shots are made; focusIndex stays -1, so the next round scans
                        // again.
                        if((targetLimit & 128) == 0 && (targetLimit & 127) > 1)
                        {
                            for(loopIndex = GameScreen.enemies.length - 1; loopIndex != -1 && shotsFired < (targetLimit & 127); --loopIndex)
                            {
                                currentTarget = GameScreen.enemies[loopIndex];
                                if(currentTarget == null)
                                {
                                    currentTarget = null;
                                    continue;
                                }

                                if(!currentTarget.shielded || (targetFlags & 1) != 0)
                                {
                                    if(!currentTarget.shielded && (targetFlags & 2) == 0)
                                    {
                                        continue;
                                    }

                                    if(isInRangeOf(currentTarget, ranges & 15))
                                    {
                                        cooldownTimer = cooldown;
                                        GameScreen.addOverlay(new Walker((byte) loopIndex, posX + 16, posY - 24, projectileAnim, impactAnim, damages, hitEffects, (byte) (ranges >> 4 & 15), (byte) 0, accuracy, critChance));
                                        GameScreen.repaintNeeded = true;
                                        ++shotsFired;
                                    }

                                    currentTarget = null;
                                }
                            }
                        }
                        else
                        {
                            // Otherwise finds the qualifying in-range enemy with the greatest
                            // pathIndex. The strict comparison means that on a tie the higher
                            // array index, which is scanned first, wins, and that enemy becomes
                            // the focus for later rounds.
                            bestPathIndex = -1;

                            for(loopIndex = GameScreen.enemies.length - 1; loopIndex != -1; --loopIndex)
                            {
                                currentTarget = GameScreen.enemies[loopIndex];
                                if(currentTarget == null || currentTarget.pathIndex <= bestPathIndex)
                                {
                                    currentTarget = null;
                                    continue;
                                }

                                if(!currentTarget.shielded || (targetFlags & 1) != 0)
                                {
                                    if(!currentTarget.shielded && (targetFlags & 2) == 0)
                                    {
                                        continue;
                                    }

                                    if(isInRangeOf(currentTarget, ranges & 15))
                                    {
                                        bestPathIndex = currentTarget.pathIndex;
                                        focusIndex = (byte) loopIndex;
                                    }

                                    currentTarget = null;
                                }
                            }

                            if(focusIndex != -1)
                            {
                                GameScreen.addOverlay(new Walker(focusIndex, posX + 16, posY - 24, projectileAnim, impactAnim, damages, hitEffects, (byte) (ranges >> 4 & 15), (byte) ((targetLimit & 127) - 1), accuracy, critChance));
                                GameScreen.repaintNeeded = true;
                                cooldownTimer = cooldown;
                            }
                        }
                    }
                    break;
                case 4:
                    // Category 4 earns goldIncome each cooldown instead of attacking.
                    GameScreen.setGold(GameScreen.gold + goldIncome);
                    GameScreen.addOverlay(new Walker(posX + 8, posY - 16, impactAnim));
                    cooldownTimer = cooldown;
                    GameScreen.repaintNeeded = true;
                }

                if(category == 3)
                {
                    // Category 3 applies its hitEffects with full slow and no damage boosts to every
                    // enemy in range; hitEffects must be non-null here. An inactive tower never reaches
                    // this.
                    if(hitEffects.length > 0)
                    {
                        // Category 3 only acts while active, and then applies its hit effects to
                        // every enemy in the high-nibble range, once per enemy.
                        for(loopIndex = GameScreen.enemies.length - 1; loopIndex != -1; --loopIndex)
                        {
                            currentTarget = GameScreen.enemies[loopIndex];
                            if(currentTarget != null && isInRangeOf(currentTarget, ranges >> 4 & 15))
                            {
                                GameScreen.addOverlay(new Walker((byte) loopIndex, currentTarget.posX + 8, currentTarget.posY, (byte) -1, impactAnim, null, hitEffects, (byte) 0, (byte) 0, (byte) 100, (byte) 0));
                                cooldownTimer = cooldown;
                                GameScreen.repaintNeeded = true;
                            }

                            currentTarget = null;
                        }
                    }
                }

                if(areaEffects != null)
                {
                    // Applies areaEffects to every enemy in range, on top of any shots made above.
                    for(loopIndex = GameScreen.enemies.length - 1; loopIndex != -1; --loopIndex)
                    {
                        currentTarget = GameScreen.enemies[loopIndex];
                        // Categories 2 and 3 (bit 1 set) use the low range nibble for areaEffects, the
                        // rest use the high one.
                        if(currentTarget != null && isInRangeOf(currentTarget, (category & 2) != 0 ? ranges & 15 : ranges >> 4 & 15))
                        {
                            GameScreen.addOverlay(new Walker((byte) loopIndex, currentTarget.posX + 8, currentTarget.posY, (byte) -1, (byte) -1, null, areaEffects, (byte) 0, (byte) 0, (byte) 100, (byte) 0));
                            cooldownTimer = cooldown;
                            GameScreen.repaintNeeded = true;
                        }

                        currentTarget = null;
                    }
                }

            }
        }
    }

    /**
     * Draws the range diamond at (x, y), or around the tower itself when x is -1. Category 2 uses
     * the low nibble, all others the high nibble, matching the ranges fire uses for its main
     * targeting.
     */
    public final void drawRange(Graphics graphics, int x, int y)
    {
        // Zero ranges, which an inactive tower always has, draws nothing.
        if(ranges == 0)
        {
            return;
        }
        else
        {
            if(x == -1)
            {
                x = posX;
                y = posY - 16;
            }

            // Range in pixels: the high nibble masked in place already equals nibble * 16; e.g.
            // ranges 0x30 gives 48, and category 2 with ranges 0x02 gives 32.
            rangeSpan = category == 2 ? (ranges & 15) << 4 : ranges & 240;

            // Draws a diamond outline of tiles around the tower
            offsetX = 0;
            for(offsetY = y - rangeSpan; offsetY <= y + rangeSpan; offsetY += 16)
            {
                // Rows above the centre draw two tiles at distance offsetX on either side of a
                // 32-pixel-wide footprint, widening by 16 each row.
                if(offsetY < y)
                {
                    graphics.setClip(x - offsetX, offsetY, 16, 16);
                    graphics.drawImage(GameScreen.spriteSheet, x - offsetX - 160, offsetY - 80 - 16, 20);
                    graphics.setClip(x + offsetX + 16, offsetY, 16, 16);
                    graphics.drawImage(GameScreen.spriteSheet, x + offsetX + 16 - 160, offsetY - 80 - 16, 20);
                }
                else if(offsetY == y)
                {
                    // The centre row is drawn twice, at y and y + 16, so the diamond wraps a
                    // footprint two tiles high.
                    graphics.setClip(x - offsetX, offsetY, 16, 16);
                    graphics.drawImage(GameScreen.spriteSheet, x - offsetX - 160, offsetY - 80 - 16, 20);
                    graphics.setClip(x + offsetX + 16, offsetY, 16, 16);
                    graphics.drawImage(GameScreen.spriteSheet, x + offsetX + 16 - 160, offsetY - 80 - 16, 20);
                    graphics.setClip(x - offsetX, offsetY + 16, 16, 16);
                    graphics.drawImage(GameScreen.spriteSheet, x - offsetX - 160, offsetY + 16 - 80 - 16, 20);
                    graphics.setClip(x + offsetX + 16, offsetY + 16, 16, 16);
                    graphics.drawImage(GameScreen.spriteSheet, x + offsetX + 16 - 160, offsetY + 16 - 80 - 16, 20);
                }
                else if(offsetY > y)
                {
                    // Rows below the centre are shifted down 16 to follow the doubled centre row;
                    // with rangeSpan 32, offsetX runs 0, 16, 32, 16, 0 over the five rows.
                    graphics.setClip(x - offsetX, offsetY + 16, 16, 16);
                    graphics.drawImage(GameScreen.spriteSheet, x - offsetX - 160, offsetY + 16 - 80 - 16, 20);
                    graphics.setClip(x + offsetX + 16, offsetY + 16, 16, 16);
                    graphics.drawImage(GameScreen.spriteSheet, x + offsetX + 16 - 160, offsetY + 16 - 80 - 16, 20);
                }

                if(offsetY < y)
                {
                    offsetX += 16;
                }
                else
                {
                    offsetX -= 16;
                }
            }
        }
    }

    public static final void drawLabel(Graphics graphics, int srcX, int srcY, int value, int limit, int x, int y)
    {
        // Draws a 16x16 icon from spriteSheet at (srcX, srcY) in place at (x, y), then the count
        // to its right, clipped to the width of limit - 1, e.g. "99" for limit 100.
        graphics.setClip(x, y, 16, 16);
        graphics.drawImage(GameScreen.spriteSheet, x - srcX, y - srcY, 20);
        graphics.setClip(x + 17, y, GameScreen.measureText(limit - 1 + ""), 16);
        GameScreen.drawText(graphics, formatCount(value, limit), x + 17, y + 1);
    }

    /**
     * For category 2, shows only the first stat with a positive damage value: its amount, capped
     * at 99, an icon for stat 0, 1, 2, 4 or 5, and at the right edge one icon per set targetFlags
     * bit. Categories 0, 1 and 4 show a fixed label instead, and category 3 shows nothing.
     */
    public final void drawStatus(Graphics graphics, int x, int y, int width)
    {
        if(category == 2)
        {
            for(loopIndex = 0; loopIndex < damages.length; ++loopIndex)
            {
                if(damages[loopIndex] > 0)
                {
                    drawLabel(graphics, 96, 80, damages[loopIndex], 100, x, y);
                    switch(loopIndex)
                    {
                    case 0:
                        graphics.setClip(x + (width >> 1) - 8, y, 16, 16);
                        graphics.drawImage(GameScreen.spriteSheet, x + (width >> 1) - 8 - 176, y - 32 - 16, 20);
                        break;
                    case 1:
                        graphics.setClip(x + (width >> 1) - 8, y, 16, 16);
                        graphics.drawImage(GameScreen.spriteSheet, x + (width >> 1) - 8 - 128, y - 16, 20);
                        break;
                    case 2:
                        graphics.setClip(x + (width >> 1) - 8, y, 16, 16);
                        graphics.drawImage(GameScreen.spriteSheet, x + (width >> 1) - 8 - 176, y - 48 - 16, 20);
                        break;
                    case 4:
                        graphics.setClip(x + (width >> 1) - 8, y, 16, 16);
                        graphics.drawImage(GameScreen.spriteSheet, x + (width >> 1) - 8 - 128, y - 48 - 16, 20);
                        break;
                    case 5:
                        graphics.setClip(x + (width >> 1) - 8, y, 16, 16);
                        graphics.drawImage(GameScreen.spriteSheet, x + (width >> 1) - 8 - 128, y, 20);
                    }

                    // Flag icons are placed right to left: bit 1's icon at the far right, then bit
                    // 0's just before it or at the far right if bit 1 is clear.
                    int iconX = x + (width - 16);
                    if((targetFlags & 2) != 0)
                    {
                        graphics.setClip(iconX, y, 16, 16);
                        graphics.drawImage(GameScreen.spriteSheet, iconX - 176, y - 32, 20);
                        iconX -= 16;
                    }

                    if((targetFlags & 1) != 0)
                    {
                        graphics.setClip(iconX, y, 16, 16);
                        graphics.drawImage(GameScreen.spriteSheet, iconX - 176, y - 16, 20);
                    }

                    return;
                }
            }
        }
        else
        {
            if(category == 1)
            {
                GameScreen.drawEncoded(graphics, GameScreen.categoryLabels[0], x, y + 1);
                return;
            }

            if(category == 0)
            {
                GameScreen.drawEncoded(graphics, GameScreen.categoryLabels[1], x, y + 1);
                return;
            }

            if(category == 4)
            {
                GameScreen.drawEncoded(graphics, GameScreen.categoryLabels[2], x, y + 1);
                // cooldown / 10 truncates; goldIncome 5 with cooldown 25 reads "5 Gold / 2 s".
                GameScreen.drawText(graphics, goldIncome + " Gold / " + cooldown / 10 + " s", x + GameScreen.measureEncoded(GameScreen.categoryLabels[2]), y + 1);
            }
        }

    }

    /**
     * Draws the type name (typeName) on one line, centred in [x, x + width]; the build carousel
     * label bar calls it with levelIndex -1, and levelIndex is not used.
     */
    public final void drawName(Graphics graphics, int x, int y, int width, int levelIndex)
    {
        if(typeName != null)
        {
            // Centres the text by halving the leftover width; text wider than width starts left of
            // x.
            GameScreen.drawEncoded(graphics, typeName, x + ((width - GameScreen.measureEncoded(typeName)) >> 1), y + 1);
        }
    }

    // Zero-padded digits of value, or limit - 1 once value reaches limit
    private static String formatCount(int value, int limit)
    {
        // Emits one digit per power of ten below limit, so limit 100 gives two digits: value 7
        // gives "07", 42 gives "42", and 150 gives "99".
        numberText = "";
        if(value < limit)
        {
            for(int divisor = limit / 10; divisor > 0; divisor /= 10)
            {
                numberText = numberText + value / divisor % 10;
            }
        }
        else
        {
            numberText = limit - 1 + "";
        }

        return numberText;
    }

    public final void drawEffects(Graphics graphics)
    {
        if(effects != null)
        {
            for(loopIndex = effects.length - 1; loopIndex != -1; --loopIndex)
            {
                // Stacks one tile icon per effect down a column, starting 48 pixels from the top
                // and spaced 16 apart.
                TileType.drawTile(graphics, effects[loopIndex] & 255, 0, 0, 48 + (loopIndex << 4));
            }
        }

    }

    /**
     * Disabling zeroes ranges, so drawRange draws nothing and fire returns before any targeting.
     */
    public final void setActive(boolean enabled)
    {
        if(!enabled)
        {
            ranges = 0;
        }
        else
        {
            // Enabling restores the current level's ranges.
            ranges = levels[type][level].ranges;
        }

        active = enabled;
    }

    public final void setFrame(int frame)
    {
        spriteFrame = (byte) frame;
        // Six 32x48 cells per row; frame 8 gives frameX 64 and frameY 48.
        frameX = spriteFrame % 6 << 5;
        frameY = spriteFrame / 6 * 48;
    }

    public final void draw(Graphics graphics)
    {
        if(active)
        {
            graphics.setClip(posX, posY - 32, 32, 48);
            graphics.drawImage(sprites, posX - frameX, posY - frameY - 32, 20);
        }
        else
        {
            // An inactive tower shows only the 32x16 base of the same cell.
            graphics.setClip(posX, posY, 32, 16);
            graphics.drawImage(sprites, posX - frameX, posY - frameY - 32, 20);
        }

    }

    public final void drawAt(Graphics graphics, int x, int y)
    {
        // Draws the full cell at any position whatever the active state.
        graphics.setClip(x, y - 32, 32, 48);
        graphics.drawImage(sprites, x - frameX, y - frameY - 32, 20);
    }

    public final int getDepth()
    {
        // Returns the key from the last updateDepth call, 0 before the first one.
        return sortKey;
    }

    public final int getPosX()
    {
        return posX;
    }

    public final int getPosY()
    {
        return posY;
    }

    public final int getSellPrice()
    {
        int total = 0;
        if(upgradeSlots != null)
        {
            // Each filled slot adds the second entry of its upgrade's first row.
            for(int slotIndex = upgradeSlots.length - 1; slotIndex != -1; --slotIndex)
            {
                if(upgradeSlots[slotIndex] != 0)
                {
                    int row = (upgradeSlots[slotIndex] - 1) * 5;
                    total += upgradeTable[row][1];
                }
            }
        }

        // Upgrade sell values plus the low byte of price (read unsigned), scaled by costPercent -
        // 20 percent. Example: total 50 with costPercent 100 returns 40.
        return (total += levels[type][level].price & 255) * (GameScreen.costPercent - 20) / 100;
    }

    /**
     * Drops the tower's arrays but leaves scalar stats and active unchanged; a later recalcStats
     * would reload the level arrays but apply no upgrades, since upgradeSlots is null.
     */
    public final void clear()
    {
        upgradeSlots = null;
        typeName = null;
        hitEffects = null;
        damages = null;
        effects = null;
        areaEffects = null;
    }

    public static boolean acceptsType(int towerType, int upgradeIndex)
    {
        // Row 1 of the upgrade's block lists the tower types it accepts; a match anywhere in the
        // list returns true.
        int row = upgradeIndex * 5;
        // A null or empty accept list lets the upgrade take any tower type.
        if(upgradeTable[row + 1] != null && upgradeTable[row + 1].length > 0)
        {
            for(int index = upgradeTable[row + 1].length - 1; index != -1; --index)
            {
                if(upgradeTable[row + 1][index] == towerType)
                {
                    return true;
                }
            }

            return false;
        }
        else
        {
            return true;
        }
    }
}
