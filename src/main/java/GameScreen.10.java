import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Save-slot record handling, the nearby-effect routines, the bitmap text, wrapped-text and
// frame drawing, and the music playback and volume controls.
final class GameScreen extends GameCanvas implements Runnable {

	private static byte[][] saveData = null;
	private byte difficulty = 2;
	protected static GameSettings[] effectMap = null;
	protected static byte fade = 10;
	private static byte fadeStep = 10;
	private static byte fadeDel = 0;
	protected static short xScr = 10;
	private static byte scrollStep = 10;
	private static byte scrollDel = 0;

	private static Sprite[] towers = null;

	private static byte[][] entityData = null; //Profile data per save slot
	private static int entityScanIdx = 0;
	protected static Image charAtlas = null;
	private static int localY = 0;
	private static byte currZone = -1;
	private static byte hoverZone = -1;
	private static byte selNmb = -1;
	private static byte history = 0;
	/**
	 * Only the row count is used by the save routines shown here. It sets the size of each slot's
	 * level block.
	 */
	private static short[][] levelTable = {{0, 153, 87}, {1, 129, 108}, {2, 146, 121}, {3, 163, 131}, {4, 144, 150},
			{5, 110, 139}, {6, 58, 58}, {7, 76, 51}, {8, 96, 42}, {9, 30, 29}, {10, 9, 69}, {11, 11, 121}};
	private static byte inM, loadMode = 0;

	private static void loadSaveSlot(int index)
	{
		entityData[index] = null;
		if(loadRecord("VDBTProfil", index) == null)
		{
			// A missing slot gets a one-byte placeholder, so entityData[index] is an empty array
			// rather than null.
			byte[] temp = new byte[1];
			saveRecord("VDBTProfil", temp, 0, temp.length, true, index+1);
			entityData[index] = new byte[0];
			return;
		}
		else
		{
			byte[] temp = loadRecord("VDBTProfil", index);

			// A one-byte record is the empty placeholder written below. It is read as an empty
			// profile, not as a length byte.
			if(temp.length == 1)
			{
				entityData[index] = null;
				entityData[index] = new byte[0];
			}
			else
			{
				entityData[index] = new byte[temp[0]];
				System.arraycopy(temp, 1, entityData[index], 0, entityData[index].length);
			}
		}
	}

	private static final synchronized void storeSaveSlot(int index)
	{
		// Record layout is [profile length][profile][level block][one settings byte]. With a
		// 5-byte profile and the 24-byte level block, the record is 31 bytes and the settings byte
		// sits at index 30.
		byte[] temp = new byte[1+saveData[0].length+saveData[1].length+1];
		// The length goes into one signed byte, so a profile must stay at most 127 bytes or the
		// read back in restoreSaveSlot and loadSaveSlot gets a negative size.
		temp[0] = (byte)saveData[0].length;
		System.arraycopy(saveData[0], 0, temp, 1, saveData[0].length);
		System.arraycopy(saveData[1], 0, temp, 1+saveData[0].length, saveData[1].length);
		temp[1+saveData[0].length+saveData[1].length] = saveData[2][0];
		saveRecord("VDBTProfil", temp, 0, temp.length, true, index+1);
	}

	private static final synchronized void restoreSaveSlot(int index)
	{
		saveData = null;

		byte[] temp = loadRecord("VDBTProfil", index);
		if(temp != null)
		{
			// When the record is missing, saveData stays null.
			saveData = new byte[3][1];
			saveData[0] = null;
			saveData[0] = new byte[temp[0]];
			System.arraycopy(temp, 1, saveData[0], 0, saveData[0].length);
			// The level block size is fixed by levelTable, two bytes per row, so 12 rows give 24
			// bytes. Changing the row count changes where the settings byte is read.
			saveData[1] = new byte[(levelTable.length<<1)];
			System.arraycopy(temp, 1+saveData[0].length, saveData[1], 0, saveData[1].length);
			saveData[2][0] = temp[1+saveData[0].length+saveData[1].length];
			GameSettings.value = saveData[2][0];
		}
	}

	private static final void applyEffectsToNearby()
	{
		if(towers[currZone].state == 1 && towers[currZone].effects != null)
		{
			int nId = 0;

			for(int i = towers.length-1; i != -1; --i)
			{
				// Targets must have state bits 0 and 2 clear. The range comes from bits 4-7 of the
				// source's flags (0-15). Each effect's id is bits 8-15, and finishEffects runs
				// once per target after all of its effects are added.
				if(i != currZone && towers[i] != null && (towers[i].state&5) == 0 && Sprite.inRange(towers[currZone].posX, towers[currZone].posY, towers[i].posX, towers[i].posY, ((towers[currZone].flags>>4)&0xf)))
				{
					for(int j = towers[currZone].effects.length-1; j != -1; --j)
					{
						towers[i].addEffect(((towers[currZone].effects[j]>>8)&0xff));
					}
					towers[i].finishEffects();
				}
			}
		}
	}

	private static final void collectEffectsFromNearby()
	{
		if(towers[currZone].state == 1)
		{
			if(towers[currZone].effects != null)
			{
				int nId = 0;

				for(int i = towers.length-1; i != -1; --i)
				{
					if(i != currZone && towers[i] != null && (towers[i].state&5) == 0 && Sprite.inRange(towers[i].posX, towers[i].posY, towers[currZone].posX, towers[currZone].posY, ((towers[currZone].flags>>4)&0xf)))
					{
						for(int j = towers[currZone].effects.length-1; j != -1; --j)
						{
							// Only effects whose low byte is 100 are passed on. finishEffects
							// still runs on every target in range, even when none match.
							if((towers[currZone].effects[j]&0xff) == 100)
								towers[i].applyEffect(((towers[currZone].effects[j]>>8)&0xff));
						}
						towers[i].finishEffects();
					}
				}
			}
		}
		else if(towers[currZone].state != 3)
		{
			int nId = 0;

			for(int i = towers.length-1; i != -1; --i)
			{
				// The range comes from the neighbour's flags, not from the current tower, because
				// the neighbour is the source here.
				if(i != currZone && towers[i] != null && towers[i].state == 1 && towers[i].effects != null && Sprite.inRange(towers[i].posX, towers[i].posY, towers[currZone].posX, towers[currZone].posY, ((towers[i].flags>>4)&0xf)))
				{
					for(int j = towers[i].effects.length-1; j != -1; --j)
					{
						if((towers[i].effects[j]&0xff) == 100)
							towers[currZone].applyEffect(((towers[i].effects[j]>>8)&0xff));
					}
					towers[currZone].finishEffects();
				}
			}
		}
	}

	private static byte[] damageEntityIds = new byte[0];
	private static byte[] hitEntityIds = null; //All entities which can be affected by the current tower

	private static final void gatherNearbyItems()
	{
		int itemCount = 0;
		hitEntityIds = null;
		if(towers[currZone].effectsData != null && towers[currZone].effectsData.length > 0 && damageEntityIds.length != 0)
		{
			// The first pass counts matches so the array is sized exactly. hitEntityIds stays
			// null, not empty, when nothing matches.
			for(entityScanIdx = damageEntityIds.length-1; entityScanIdx != -1; --entityScanIdx)
				if(Sprite.matchesAction(towers[currZone].actionMask, (damageEntityIds[entityScanIdx]&0xff)))
					++itemCount;
		}
		if(itemCount > 0)
		{
			hitEntityIds = new byte[itemCount];
			int id = 0;

			// The second pass runs forward, so the hits keep their order from damageEntityIds.
			for(entityScanIdx = 0; entityScanIdx < damageEntityIds.length; ++entityScanIdx)
				if(Sprite.matchesAction(towers[currZone].actionMask, (damageEntityIds[entityScanIdx]&0xff)))
					hitEntityIds[id++] = (byte)damageEntityIds[entityScanIdx];
		}
	}

	private static int textX, px, py;

	private static void drawWrappedText(Graphics graphics, byte[] text, int renderX, int renderY, int maxWidth, int maxHeight, int position)
	{
		px = renderX;
		py = renderY;
		textX = renderX;
		drawIdx = position;
		startId = position;
		while(true)
		{
			// Bytes 192-255 and 0 end a word. Only 0, 192 and 255 have an action below, and the
			// rest just flush the word.
			if(startId < text.length && (text[startId]&0xff)-1 >= 0 && (text[startId]&0xc0) != 192)
			{
				// Measure the current word, moving it to the next line when it runs past the right edge
				if((textX += (ANIMSPECS[(text[startId]&0xff)-1]&0xf)+1) > renderX+maxWidth)
				{
					px = renderX;
					textX = renderX;
					py += 16;
				}
				if(py+16 > renderY+maxHeight)
				{
					// We've gone too far down, let's stop drawing
					break;
				}
			}
			else
			{
				// Draw the measured word
				for(; drawIdx < startId; ++drawIdx)
				{
					if((ch = (text[drawIdx]&0xff)-1) < 0)
					{
						px += 4;
					}
					else
					{
						graphics.setClip(px, py, (ANIMSPECS[ch] & 0xF), 16-2);
						// Glyph entry bits 0-3 are the width, bits 4-7 the atlas row and bits 8-15
						// the x offset. For width 5, row 2 and offset 40 the clip is 5x14, the
						// atlas is drawn at px-40, py-140 (2*14+112), and the pen advances 6. 0x14
						// is TOP|LEFT.
						graphics.drawImage(charAtlas, px-((ANIMSPECS[ch]>>8) & 0xff), py-(((ANIMSPECS[ch]&0xf0)>>4)*14+(16*7)), 0x14);
						px += ((ANIMSPECS[ch]&0xf)+1);
					}
				}

				drawIdx = startId + 1;
				if(startId >= text.length)
					break;
				switch(text[startId]&0xff)
				{
					case 0: // Add a space (or custom block)
						px += 4;
						textX = px;
						break;
					case 192: // Line break
						px = renderX;
						textX = renderX;
						py += 16;
						break;
					case 255: // Force the end
						// Pushing py to the bottom makes the next measured glyph fail the height
						// test and stop drawing.
						py = renderY+maxHeight;
						break;
					default:
						break;
				}
			}
			++startId;
		}

		// startId is left at the first byte not yet drawn, so the next call (see hasNextTextChar)
		// can continue from there.
		startId = drawIdx;
	}

	private static int x1, y1;
	private static final void drawFrame(Graphics graphics, int renderX, int renderY, int w, int h, int col)
	{
		if(col > -1)
		{
			// Main background
			for(x1 = renderX; x1 < renderX+w; x1 += 16)
				for(y1 = renderY; y1 < renderY+h; y1 += 16)
				{
					// The last column and row clip to the w and h remainders.
					graphics.setClip(x1, y1, x1+16 <= renderX+w?16:w&0xf, y1+16 <= renderY+h?16:h&0xf);
					graphics.drawImage(charAtlas, x1-((6*16)), y1-(4*16), 0x14);
				}
		}

		// Frames
		for(x1 = renderX; x1 < renderX+w-(w&0xf); x1 += 16)
		{
			graphics.setClip(x1, renderY, 16, 4);
			graphics.drawImage(charAtlas, x1-((5*16)), renderY-72, 0x14);
			graphics.setClip(x1, renderY+h-4, 16, 4);
			graphics.drawImage(charAtlas, x1-((5*16)), renderY+h-4-((4*19)), 0x14);
		}
		if((w&0xf) != 0)
		{
			// Partial top and bottom lenght filler
			graphics.setClip(renderX+w-(w&0xf), renderY, (w&0xf), 4);
			graphics.drawImage(charAtlas, renderX+w-(w&0xf)-((5*16)), renderY-72, 0x14);
			graphics.setClip(renderX+w-(w&0xf), renderY+h-4, (w&0xf), 4);
			graphics.drawImage(charAtlas, renderX+w-(w&0xf)-((5*16)), renderY+h-4-((4*19)), 0x14);
		}
		for(y1 = renderY; y1 < renderY+h-(h&0xf); y1 += 16)
		{
			graphics.setClip(renderX, y1, 4, 16);
			graphics.drawImage(charAtlas, renderX-92, y1-(6*16), 0x14);
			graphics.setClip(renderX+w-4, y1, 4, 16);
			graphics.drawImage(charAtlas, renderX+w-((6*16)), y1-(6*16), 0x14);
		}
		if((h&0xf) != 0)
		{
			// Partial left and right lenght filler
			graphics.setClip(renderX, renderY+h-(h&0xf), 4, (h&0xf));
			graphics.drawImage(charAtlas, renderX-92, renderY+h-(h&0xf)-((6*16)), 0x14);
			graphics.setClip(renderX+w-4, renderY+h-(h&0xf), 4, (h&0xf));
			graphics.drawImage(charAtlas, renderX+w-((6*16)), renderY+h-(h&0xf)-((6*16)), 0x14);
		}

		// Corners
		graphics.setClip(renderX, renderY, 4, 4);
		graphics.drawImage(charAtlas, renderX-76, renderY-76, 0x14);
		graphics.setClip(renderX+w-4, renderY, 4, 4);
		graphics.drawImage(charAtlas, renderX+w-((5*16)), renderY-76, 0x14);
		graphics.setClip(renderX+w-4, renderY+h-4, 4, 4);
		graphics.drawImage(charAtlas, renderX+w-((5*16)), renderY+h-((5*16)), 0x14);
		graphics.setClip(renderX, renderY+h-4, 4, 4);
		graphics.drawImage(charAtlas, renderX-76, renderY+h-((5*16)), 0x14);
	}

	private static int ch, startId, ln, drawIdx, charIdx;
	private static byte[] text = null;
	private static final boolean hasNextTextChar()
	{
		// Reaching the end clears the static text and resets both positions, so the next text
		// starts from 0.
		if((ln = startId) >= text.length)
		{
			startId = 0;
			ln = 0;
			text = null;
			return false;
		}
		return true;
	}

	protected static final int getPinyinLenght(byte[] text)
	{
		int len = 0;
		for(charIdx = 0; charIdx < text.length; ++charIdx)
		{
			if((ch = (text[charIdx]&0xff)) == 0)
				len += 0+4;
			else
				len += (ANIMSPECS[ch-1] & 0xF)+1;
		}
		return len;
	}

	protected static final int getTextLenght(String text)
	{
		int len = 0;

		for(charIdx = 0; charIdx < text.length(); ++charIdx)
		{
			if((ch = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e"
					.indexOf(text.substring(charIdx, charIdx+1))) == 0)
				len += 0+4;
			else
				len += (ANIMSPECS[ch-1] & 0xF)+1;
		}

		return len;
	}

	protected static final void drawChars(Graphics graphics, String text, int px, int py)
	{
		for(charIdx = 0; charIdx < text.length(); ++charIdx)
		{
			if((ch = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e"
					.indexOf(text.substring(charIdx, charIdx+1))-1) < 0)
				px += 0+4;
			else
			{
				graphics.setClip(px, py, (ANIMSPECS[ch] & 0xF), 16-2);
				graphics.drawImage(charAtlas, px-((ANIMSPECS[ch]>>8) & 0xff), py-(((ANIMSPECS[ch]&0xf0)>>4)*14+(16*7)), 0x14);
				px += ((ANIMSPECS[ch]&0xf)+1);
			}
		}
	}

	protected static final void drawPinyin(Graphics graphics, byte[] text, int px, int py)
	{
		for(charIdx = 0; charIdx < text.length; ++charIdx)
		{
			if((ch = (text[charIdx]&0xff)-1) < 0)
				px += 0+4;
			else
			{
				graphics.setClip(px, py, (ANIMSPECS[ch] & 0xF), 16-2);
				graphics.drawImage(charAtlas, px-((ANIMSPECS[ch]>>8) & 0xff), py-(((ANIMSPECS[ch]&0xf0)>>4)*14+(16*7)), 0x14);
				px += ((ANIMSPECS[ch]&0xf)+1);
			}
		}
	}

	private static Player player = null;
	private static int currentMusic = -1, volumeLevel	 = 60;
	private static boolean musicMuted = false;
	private static int volumeLevelMax = 180;

    private static final synchronized void playTrack(int track)
	{
		// Asking for the track already playing does nothing, so the music does not restart.
		if (track == currentMusic)
			return;
		stopMusic();
		currentMusic = track;
		try {
			player = Manager.createPlayer(DOTC.instance.getClass().getResourceAsStream(track+".mid"), "audio/midi");
			player.realize();
			// -1 loops the track without end.
			player.setLoopCount(-1);
			musicMuted = volumeLevel==0;
			((VolumeControl) player.getControl("VolumeControl")).setMute(musicMuted);
			((VolumeControl) player.getControl("VolumeControl")).setLevel(volumeLevel);
			player.start();
		}
		catch (Exception e) {
			// Clearing currentMusic lets a later call retry the same track.
			currentMusic = (-1);
		}
	}

	private static final synchronized void applyVolume()
	{
		if (player == null)
			return;
		((VolumeControl) player.getControl("VolumeControl")).setMute(musicMuted);
		((VolumeControl) player.getControl("VolumeControl")).setLevel(volumeLevel);
	}

	private static final synchronized void volumeUp()
	{
		musicMuted = false;
		// The volume moves in steps of 15 between 0 and volumeLevelMax. Raising it always unmutes.
		volumeLevel += 15;
		if(volumeLevel >= volumeLevelMax)
			volumeLevel = volumeLevelMax;
		applyVolume();
	}

	private static final synchronized void volumeDown()
	{
		volumeLevel -= 15;
		if(volumeLevel < 0)
			volumeLevel = 0;
		// From the start level of 60, four steps down reach 0 and mute.
		musicMuted = volumeLevel==0;
		applyVolume();
	}

	private static final synchronized void stopMusic()
	{
		if(player != null)
		{
			try
			{
				player.stop();
			}
			catch (MediaException e) {}
			player.deallocate();
			player.close();
			player = null;
		}
		// This is reset even with no player, so the next playTrack always starts.
		currentMusic = -1;
	}

	private static final synchronized void resumeMusic()
	{
		// Pause and resume keep the player and its position, and do nothing when no track is
		// loaded.
		if (player == null)
			return;
		try {
			player.start();
		}
		catch (MediaException e) {}
	}

	private static final synchronized void pauseMusic()
	{
		if (player == null)
			return;
		try {
			player.stop();
		}
		catch (MediaException e) {}
	}

	private static byte lastChar = 0;
	static byte getMusicState() {
		return lastChar;
	}

	static void refreshCanvas(GameScreen gameScreen) {
		gameScreen.createHighscoreStore();
	}
}
