package game.core;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Animation data made of part sets (parts with offsets) and frames (lists of part sets). Images
 * come from a shared SpriteSheet.
 */
public final class Sprite {

	private short setCount;// 帧组总量
	private short[] setSizes;// 每帧组有多少组合
	private short[][] setParts; // 帧组所包含part
	public byte[][] partDx; // 每个part的xOffset
	public byte[][] partDy; // 每个part的yOffset

	private short frameCount;// 总帧数
	private short[] frameParts;// 每帧有多少part
	private short[][] frameIndices;// 每个帧组合的part
	public byte[] frameOriginX;// 帧坐标点的x
	public byte[] frameOriginY;// 帧坐标点的y
	public byte[] frameWidth;// 每帧宽
	public byte[] frameHeight;// 每帧高
	public short clipX;//清除剪切矩形x
	public short clipY;//清除剪切矩形y
	public short clipWidth;//清除剪切矩形width
	public short clipHeight;//清除剪切矩形height

	// indexed by the bankIndex value, holds every loaded bank
	public static SpriteSheet[] bankCache = new SpriteSheet[11];

	/**
	 * Index into bankCache, so it must be below 11.
	 */
	public short bankIndex; // bank的编号
	public SpriteSheet bank;// 图片和数据套包

	private Sprite() {
	}

	public final short getFrameCount() {
		return frameCount;
	}

	public final short getFrameParts(int i) {
		return frameParts[i];
	}

	public final void draw(Graphics g, int xAnchor, int yAnchor, int frame,
			int frm, int palteIndex) {
		// Bit 31 flips x and bit 30 flips y. Only the low 24 bits are the frame number.
		int xFlip = frame & 0x80000000;
		int yFlip = frame & 0x40000000;
		frame &= 0x00ffffff;
		int part = frameIndices[frame][frm];// 动画帧对应的part
		int npart = setSizes[part];// 每部分有多少part
		for (int i = 0; i < npart; i++) {
			// Part index read unsigned. The flip flags go along to the sheet, and the offsets are
			// mirrored here.
			int paramIndex = setParts[part][i]&0x00ffff;
			int offsetX = partDx[part][i];
			if (xFlip != 0) {
				offsetX = -offsetX;
			}
			int offsetY = partDy[part][i];
			if (yFlip != 0) {
				offsetY = -offsetY;
			}
			bank.drawFrame(g, xAnchor + offsetX, yAnchor + offsetY,
					xFlip | yFlip | paramIndex, palteIndex);

		}
	}

	// 载入指定的sprite
	public static final Sprite load(int spriteNo)// Sprite
	{
		// Section layout: two bytes, then part sets, four ignored bytes, then frames, and finally
		// the clip rectangle. Returns null on any failure.
		Sprite sprite = new Sprite();
		try {

			InputStream is = GameMIDlet.openSection("/res/a.bin", spriteNo);

			byte major = (byte) GameMIDlet.readByte(is);
			sprite.bankIndex = (short) GameMIDlet.readByte(is);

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
					sprite.partDx[i][j] = (byte) GameMIDlet.readByte(is);
					sprite.partDy[i][j] = (byte) GameMIDlet.readByte(is);
				}
			}

			int type = is.read();
			int escape = is.read();
			int version = is.read();
			int pad = is.read();

			sprite.frameCount = GameMIDlet.readShort(is);// 动画总帧数量
			sprite.frameOriginX = new byte[sprite.frameCount];
			sprite.frameOriginY = new byte[sprite.frameCount];
			sprite.frameWidth = new byte[sprite.frameCount];
			sprite.frameHeight = new byte[sprite.frameCount];
			sprite.frameParts = new short[sprite.frameCount];
			sprite.frameIndices = new short[sprite.frameCount][];
			for (int i = 0; i < sprite.frameCount; i++) {
				sprite.frameOriginX[i] = GameMIDlet.readByte(is);
				sprite.frameOriginY[i] = GameMIDlet.readByte(is);
				sprite.frameWidth[i] = GameMIDlet.readByte(is);
				sprite.frameHeight[i] = GameMIDlet.readByte(is);

				sprite.frameParts[i] = GameMIDlet.readShort(is);
				sprite.frameIndices[i] = new short[sprite.frameParts[i]];
				for (int j = 0; j < sprite.frameParts[i]; j++)
				{
					// Set numbers are read unsigned, from 0 to 255.
					sprite.frameIndices[i][j] = (byte) GameMIDlet.readByte(is);
					if (sprite.frameIndices[i][j] < 0)
						sprite.frameIndices[i][j] += 256;
				}

			}
			
			sprite.clipX = GameMIDlet.readShort(is);
			sprite.clipY = GameMIDlet.readShort(is);
			sprite.clipWidth = GameMIDlet.readShort(is);
			sprite.clipHeight = GameMIDlet.readShort(is);

			is.close();
			is = null;
			
			// Each bank is loaded once and shared by every sprite that uses it.
			if(bankCache[sprite.bankIndex] == null){
				bankCache[sprite.bankIndex] = SpriteSheet.load(sprite.bankIndex);
			}
			
			sprite.bank = bankCache[sprite.bankIndex];

			return sprite;

		} catch (Exception ex) {
			return null;
		}
	}
}
