/*
 * Loads an animated sprite from one numbered section of a resource file and draws it as layered
 * parts. Each frame is a sequence of per-tick set numbers, each set is a list of part indices with
 * signed byte offsets, and every part is drawn through a SpriteSheet bank. load reads the set
 * table, then per-frame bounding boxes and tick lists, then a clip rectangle, and finally takes
 * the bank from the static bankCache, loading it only when that slot is empty, so sprites with the
 * same bankIndex share one sheet.
 */
package game.core;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite {

	private short setCount;// 帧组总量
	private short[] setSizes;// 每帧组有多少组合
	private short[][] setParts; // 帧组所包含part
	public byte[][] partDx; // 每个part的xOffset
	public byte[][] partDy; // 每个part的yOffset

	private short frameCount;// 总帧数
	private short[] frameLengths;// 每帧有多少tick
	private short[][] frameSets;// 每帧每个tick所用的组合
	public byte[] boundLeft;// 每帧碰撞框的左边
	public byte[] boundRight;// 每帧碰撞框的右边
	public byte[] boundTop;// 每帧碰撞框的上边
	public byte[] boundBottom;// 每帧碰撞框的下边
	public short clipLeft;//清除剪切范围的左边
	public short clipRight;//清除剪切范围的右边
	public short clipTop;//清除剪切范围的上边
	public short clipBottom;//清除剪切范围的下边

	// indexed by the bankIndex value, holds every loaded bank
	public static SpriteSheet[] bankCache = new SpriteSheet[11];

	public short bankIndex; // bank的编号
	public SpriteSheet bank;// 图片和数据套包

	private Sprite() {
	}

	public final short getFrameCount() {
		return frameCount;
	}

	/**
	 * Gives the tick count of frame i, which bounds the tick argument draw accepts for that frame.
	 */
	public final short getFrameLength(int i) {
		return frameLengths[i];
	}

	public final void draw(Graphics g, int xAnchor, int yAnchor, int frame,
			int tick, int paletteIndex) {
		// Bits 31 and 30 of frame are mirror flags; they stay in place and are OR-ed into the
		// value passed to the bank so each part image is mirrored too.
		int xFlip = frame & 0x80000000;
		int yFlip = frame & 0x40000000;
		// Only the low 24 bits select the frame, so 0x80000003 draws frame 3 mirrored
		// horizontally.
		frame &= 0x00ffffff;
		int set = frameSets[frame][tick];// 动画帧当前tick对应的组合
		int npart = setSizes[set];// 该组合有多少part
		for (int i = 0; i < npart; i++) {
			// Masking to 16 bits turns a negative short such as -1 into 65535 instead of letting
			// sign extension set the flag bits.
			int paramIndex = setParts[set][i]&0x00ffff;
			int offsetX = partDx[set][i];
			// A flip mirrors the offset around the anchor, so a part at dx 5 lands 5 pixels left
			// of xAnchor.
			if (xFlip != 0) {
				offsetX = -offsetX;
			}
			int offsetY = partDy[set][i];
			if (yFlip != 0) {
				offsetY = -offsetY;
			}
			bank.drawFrame(g, xAnchor + offsetX, yAnchor + offsetY,
					xFlip | yFlip | paramIndex, paletteIndex);

		}
	}

	// 载入指定的sprite
	public static final Sprite load(int spriteNo)// Sprite
	{
		Sprite sprite = new Sprite();
		try {

			// Fields are read in sequence, so the read order below must match the section layout
			// byte for byte.
			InputStream is = GameMIDlet.openSection("/res/a.bin", spriteNo);

			byte major = GameMIDlet.readByte(is);
			sprite.bankIndex = GameMIDlet.readByte(is);

			sprite.setCount = GameMIDlet.readShort(is);// 读组合总量
			sprite.setSizes = new short[sprite.setCount];
			sprite.setParts = new short[sprite.setCount][];
			sprite.partDx = new byte[sprite.setCount][];
			sprite.partDy = new byte[sprite.setCount][];
			for (int i = 0; i < sprite.setCount; i++) {
				sprite.setSizes[i] = GameMIDlet.readShort(is);
				sprite.setParts[i] = new short[sprite.setSizes[i]];
				sprite.partDx[i] = new byte[sprite.setSizes[i]];
				sprite.partDy[i] = new byte[sprite.setSizes[i]];
				for (int j = 0; j < sprite.setSizes[i]; j++) {
					sprite.setParts[i][j] = GameMIDlet.readShort(is);
					sprite.partDx[i][j] = GameMIDlet.readByte(is);
					sprite.partDy[i][j] = GameMIDlet.readByte(is);
				}
			}

			int type = is.read();
			int escape = is.read();
			int version = is.read();
			int pad = is.read();

			sprite.frameCount = GameMIDlet.readShort(is);// 动画总帧数量
			sprite.boundLeft = new byte[sprite.frameCount];
			sprite.boundRight = new byte[sprite.frameCount];
			sprite.boundTop = new byte[sprite.frameCount];
			sprite.boundBottom = new byte[sprite.frameCount];
			sprite.frameLengths = new short[sprite.frameCount];
			sprite.frameSets = new short[sprite.frameCount][];
			for (int i = 0; i < sprite.frameCount; i++) {
				sprite.boundLeft[i] = GameMIDlet.readByte(is);
				sprite.boundRight[i] = GameMIDlet.readByte(is);
				sprite.boundTop[i] = GameMIDlet.readByte(is);
				sprite.boundBottom[i] = GameMIDlet.readByte(is);

				sprite.frameLengths[i] = GameMIDlet.readShort(is);
				sprite.frameSets[i] = new short[sprite.frameLengths[i]];
				for (int j = 0; j < sprite.frameLengths[i]; j++)
				{
					// Tick entries are single bytes; adding 256 to negatives maps them to 0..255,
					// e.g. a stored -56 becomes set 200.
					sprite.frameSets[i][j] = GameMIDlet.readByte(is);
					if (sprite.frameSets[i][j] < 0)
						sprite.frameSets[i][j] += 256;
				}

			}
			
			sprite.clipLeft = GameMIDlet.readShort(is);
			sprite.clipRight = GameMIDlet.readShort(is);
			sprite.clipTop = GameMIDlet.readShort(is);
			sprite.clipBottom = GameMIDlet.readShort(is);

			is.close();
			is = null;
			
			// The bank is loaded only on first use of this bankIndex; an index outside 0..10
			// throws here and load returns null.
			if(bankCache[sprite.bankIndex] == null){
				bankCache[sprite.bankIndex] = SpriteSheet.load(sprite.bankIndex);
			}
			
			sprite.bank = bankCache[sprite.bankIndex];

			return sprite;

		} catch (Exception ex) {
			// Any read or index failure drops the partly built sprite, so callers must check for
			// null.
			return null;
		}
	}
}
