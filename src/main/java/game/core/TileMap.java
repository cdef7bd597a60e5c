/*
 * Holds a level's foreground tile map and its scrolled background. Foreground rows are run-length
 * lists whose entries point at 1-bit-per-pixel tile bitmaps; paint turns visible tiles into 4444
 * ARGB pixels using a palette and per-pixel colour indices, and keeps them in 32 static cache
 * slots addressed by tile row and column modulo a cache grid. applyMask clears bitmap bits and
 * releases the affected cell so the next paint redraws the tile, while findPixelHit scans those
 * bits for collisions. paintBlocks draws the background from a block grid over a sheet image, at
 * the position setPosition derives from the scroll. load must run first.
 */
package game.core;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	public int viewWidth, viewHeight;

	private byte[][] rowData;
	private static byte[][] masks;
	private int mapCols;
	private int mapRows;
	private int tileWidth;//单个tile的宽
	private int tileHeight;//单个tile的高
	
	
	/**
	 * Ratios scaled by 1024 that setPosition uses to turn foreground scroll into background
	 * pixels.
	 */
	private int scaleX,scaleY;
	private int pixelX;//内部运算

	private int pixelY;

	private int blockCols; // 分块的列数
	private int blockRows; // 分块的行数，也据此读入数据

	private int blockWidth; // 分块的像素宽
	private int blockHeight; // 分块的像素高

	private Image sheetImage; // 分块的背景
	private int sheetCols;//图片块的列数,通过image.width/blockWidth计算
	   

	private byte[] blockIndex; // 每个块的像素数据存在数组下标，类型byte

	private byte[][] tileData; // 所有需要的tile的位图数据（每像素1位）, 连续存储

	private static int[] slotUsed; // 指定cache列有没有被使用

	private static short[][] cachedTiles; // 缓存中的每一栏tile像素

	/**
	 * Indexed [row % cacheRows][col % cacheCols] and holding a slot number or -1, so map tiles one
	 * cache-grid width apart share a cell.
	 */
	private static byte[][] slotMap; // 记录与screen状态同步的，内存中哪个tile被使用，内存位置
	private static int cacheCols, cacheRows;// 占满cache的列数（行数）

	public int scrollX, scrollY;// 地图偏移量

	private static short[] palette;// 调色板
	
	private static byte[] pixelIndices;// 映射列表中的调色板位置

	/**
	 * Shared scratch that every lookupTile call overwrites with the entry's first byte and bitmap
	 * index.
	 */
	private static int[] lookupResult;
	
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	
	/**
	 * applyMask erases only tiles whose first byte is at least this value.
	 */
	public static int hitThreshold;

	static {
		// Each of the 32 slots holds 256 pixels, one 16 by 16 tile.
		masks = new byte[3][];
		slotUsed = new int[32];
		cachedTiles = new short[32][];
		for (int i = 0; i < cachedTiles.length; i++) {
			cachedTiles[i] = new short[256];
		}
		lookupResult = new int[2];
	}

	private TileMap(int w, int h) {
		this.viewWidth = w;
		this.viewHeight = h;
	}

	public final void setPosition(int x, int y) {
		scrollX = x;
		scrollY = y;
		
		// E.g. scaleX 3142 and scrollX 712 give (712 << 10) / 3142 = 232; the result is then
		// clamped so the view stays inside the background.
		pixelX = (scrollX << 10) / scaleX;
		pixelY = (scrollY << 10) / scaleY;

		if (pixelX < 0)
			pixelX = 0;
		if (pixelX > blockCols * blockWidth - viewWidth)
			pixelX = blockCols * blockWidth - viewWidth;
		if (pixelY < 0)
			pixelY = 0;
		if (pixelY > blockRows * blockHeight - viewHeight)
			pixelY = blockRows * blockHeight - viewHeight;
	}

	public final int getPixelWidth() {
		return mapCols * tileWidth;
	}

	public final int getPixelHeight() {
		return mapRows * tileHeight;
	}
	
	public final int getTileWidth(){
	   return tileWidth;
	}
	
	public final int getTileHeight(){
	   return tileHeight;
	}
	
	/**
	 * Returns the live bitmap under a map pixel, or null outside the map or on a blank cell;
	 * writes to it change that tile.
	 */
	public final byte[] getTile(int x,int y){
	   if(x < 0 || x >= mapCols*tileWidth || y<0 || y>= mapRows*tileHeight)
	      return null;
	   //根据像素坐标找到tile
	   return getTileData(x / tileWidth,y / tileHeight);
	}
	
	/**
	 * Scans up to eight rows of one pixel column downward from (x, y) in the tile bitmap mary,
	 * stopping at the tile's bottom edge, and returns the map y of the first set bit, or -1 if
	 * there is none.
	 */
	public final int findPixelHit(byte[] mary,int x,int y){
	   byte tmp = 0;
	//   组装tile内部坐标
	   int cx,cy;
	   cx = x % tileWidth;
	   cy = y % tileHeight;
	
	   for(int i=0;i<8 && cy+i < tileHeight; i++){
	      // Bitmap rows are tileWidth / 8 bytes; with 16-pixel tiles, cx 5 and cy 3 the first byte
	      // is 3 * 2 + 0 = 6, and shifting left 5 times moves that pixel to bit 0x80.
	      int index = (cy * tileWidth/8) + cx / 8 + (tileWidth / 8)*i;
	      tmp = mary[index];
	      int offset = cx % 8;
	      for(int j=0;j<offset;j++)
	         tmp = (byte)(tmp << 1);
	      int hit = tmp & 0x80;
	      if(hit != 0){//hit 
	         int hitY = (y / tileHeight) * tileHeight + cy+i;
	         return hitY;
	      }
	   }
	   return -1;
	}
	/**
	 * 以(cx,cy)为中心用指定遮罩清除tile的像素位
	 */
	public final void eraseAt(int cx,int cy,int i){
	   // Picks one of the three 32 by 32 masks and offsets it by 16 so it is centred on (cx, cy).
	   applyMask(cx-16,cy-16,masks[i],32, 32);
	}

	/**
	 * Clear mask bits remove the matching bits from each affected tile bitmap, tile by tile across
	 * the mask rectangle at (cx, cy); stepping two bytes per tile row ties this to 16-pixel-wide
	 * tiles.
	 */
	protected final void applyMask(int cx,int cy,byte[] mask,int maskWidth,int maskHeight) {
	   int startX,startY,endX,endY;
	   int offsetX,offsetY;
	   int alignX,alignY;
	   
	   offsetX = cx % tileWidth;
	   offsetY = cy % tileHeight;
	   alignX = cx - offsetX;
	   alignY = cy - offsetY;
	   int mx,my;
	   mx = my = 0;
	   
	   startX = Math.max(alignX,0);
	   endX = Math.min(cx+maskWidth,mapCols*tileWidth);
	   startY = Math.max(alignY,0);
	   endY = Math.min(cy+maskHeight,mapRows*tileHeight);
	   
	   for(int j=startY; j<endY;j+=tileHeight){
	      for(int i=startX; i<endX; i+=tileWidth){//x坐标可能超出边界
	            int colOff,rowOff;
	            colOff = rowOff = 0;      
	            // Releasing the cell first makes paint decode the tile again, and the cleared bits
	            // then draw as palette[0].
	            if(lookupTile(i / tileWidth,j / tileHeight,lookupResult) >= hitThreshold){
	               releaseSlot(i / tileWidth % cacheCols,j / tileHeight % cacheRows);
	               byte [] mary = getTileData(i / tileWidth,j / tileHeight);
	               int k=0;
	               
	               for(int ty=j,tx=i;k< mary.length;k+=2,ty++){//tile每行2个字节
	                  if(ty<cy)
	                     continue;
	                  if(ty>=endY)
	                     break;
	                  
	                  // Mask rows are 4 bytes (32 pixels); for the tile that starts left of cx,
	                  // each row begins at mask byte 0.
	                  int index = (ty-alignY-offsetY)*4 +(tx-alignX)/8; //遮罩中的位置
	                  if(tx >=cx)
	                     index = (ty-cy)*4 + (tx-cx)/8;
	                  int nb = 0;
	                  for(int q=0;q<3;q++){//read 3 bytes
	                     nb <<= 8;
	                     // Bytes past the end of the mask count as 0xff, which clears nothing.
	                     if(index+q < mask.length)
	                        nb |= (mask[index+q] & 0x00ff); //晚读取有符号byte 补0xff，导致不该清除的标志也被清除
	                     else
	                        nb |= 0x00ff;
	                  }
	                  // The third byte brings in the mask bits that a column off a byte edge needs.
	                  nb >>= 8 - (tx >= cx ? (tx-cx)%8 : 0);
		               // In the tile holding cx the bits shift right by offsetX, and the top
		               // offsetX bits are forced to 1 so pixels left of cx keep their bits; e.g.
		               // cx 37 with 16-pixel tiles puts mask pixel 0 on tile pixel 5.
		               if(tx < cx){
		                  nb = nb >>> (offsetX);
		                  nb |= (0xffffffff << (tileWidth-offsetX));//清除掉左侧的0， 使左侧的边界无碰撞
		               }else if(tx > endX-tileWidth){
		                  // Keeps the pixels at or past endX; with 16-pixel tiles and endX - tx of
		                  // 10 the shift is 26, which sets the rightmost 6 bits.
		                  int rightMask = 0xffffffff >>> (32 - tileWidth + endX - tx);
		                  nb |= rightMask;//endX 右侧的位变成1，其他不变
		               }
		               for(int q=0;q<2;q++){
		                  int shift = (1-q)*8;
		                  mary[k+q] &= ( (nb >> shift) & 0xff);
		               }
	               }
	               
	            }
	         
	      }//for i
	   }
	}

	/**
	 * Decodes the tile at (col, row) into a free slot and records it in slotMap, or returns null
	 * for a blank cell. With all 32 slots taken the pixels go into the shared defaultTile, which
	 * the next miss overwrites, and the cell stays uncached so the tile is decoded again on the
	 * next paint.
	 */
	protected final short[] decodeTile(int col, int row) {
		int  ret = lookupTile(col, row, lookupResult);
		if(ret < 0)
			return null;
		int num = 0;
		short[] tmp = null;
		if ((num = findFreeSlot()) >= 0) {
			tmp = cachedTiles[num];
			slotUsed[num] = 1;
			slotMap[row % cacheRows][col % cacheCols] = (byte) num;
		} else {// 缓存中寻找可用时会一直找到尽头
			tmp = defaultTile;// no empty slot
			missCount++;
		}
		int nPaletIndex = lookupResult[0];
		byte[] data = getPixelBlock(lookupResult[1]);
		// pixelIndices is read as consecutive tile-sized blocks; block n holds the colour indices
		// for tiles whose first byte is n.
		int nIndexBase = nPaletIndex * tileWidth * tileHeight;
		
		int tmpI = 0, palIndex = 8, pixelPixel = 0xff;
		// Bits are used most significant first, one data byte per 8 pixels.
		for (int i = 0; i < tileWidth * tileHeight; ++i) {
			if (palIndex == 8) {
				pixelPixel = data[tmpI++];
				palIndex = 0;
			}
			if ((pixelPixel & 0x80) == 0) {
				tmp[i] = palette[0];
			} else {
				tmp[i] = palette[pixelIndices[nIndexBase + i]];
			}
			pixelPixel <<= 1;
			palIndex++;
		}
		return tmp;
	}

	private static short[] defaultTile = new short[256];
	private static int missCount = 0; // 未被选中缓存的tile

	/**
	 * Frees the slot bound to a cache cell and marks the cell empty; an already empty cell just
	 * gets -1 again.
	 */
	protected final void releaseSlot(int col, int row) {
		if (slotMap[row][col] >= 0)
			slotUsed[slotMap[row][col]] = 0;
		slotMap[row][col] = -1;
	}

	/**
	 * Returns the lowest free slot, or -1 when all 32 are in use.
	 */
	protected final int findFreeSlot() {
		for (int i = 0; i < slotUsed.length; ++i) {
			if (slotUsed[i] == 0)
				return i;
		}
		return -1;
	}
	
	/**
	 * Walks a run-length row: a byte 0 of 0 marks an empty row, a negative byte skips that many
	 * columns, and any other byte starts a two-byte entry. E.g. row {1, -3, 2, 5} gives column 3
	 * the entry {2, 5} and column 1 -1, because the skip jumps past it. Returns the entry's first
	 * byte.
	 */
	protected final int lookupTile(int col,int row,int[] tileInfo){
		byte ret = -1;
		int offset = 1;
		int currentCol = 0;

		try{
			if(row < 0 || row > mapRows || col < 0 || col > mapCols || rowData[row][0] == 0x00)
			   return -1;
			while(currentCol < col){
				if(rowData[row][offset] < 0){//连续多列空白
					currentCol+=(-rowData[row][offset]);
					offset++;
				}else{//分别计数
					currentCol++;
					offset+=2;//单个tile占的byte数
				}
				
			}
			if(currentCol > col)
				return -1;
			if(rowData[row][offset] < 0)
				return -1;
			tileInfo[0] = rowData[row][offset];
			tileInfo[1] = rowData[row][offset+1];
			if(tileInfo[1] < 0)
				tileInfo[1]+= 256;
			
		}catch(Exception e){
			return -1;
		}
		ret = rowData[row][offset];
		return ret;
	}

	protected final byte[] getPixelBlock(int nBlockId) {
		return tileData[nBlockId];
	}

	/**
	 * Same walk as lookupTile, but returns the bitmap that the entry's second byte indexes, which
	 * after loadTileData is a tileData position.
	 */
	protected final byte[] getTileData(int col, int row) {
		byte[] ret = null;
		int offset = 1;
		int currentCol = 0;

		try{
			if(row < 0 || row > mapRows || col < 0 || col > mapCols || rowData[row][0] == 0x00)
			   return null;
			while(currentCol < col){
				if(rowData[row][offset] < 0){//连续多列空白
					currentCol+=(-rowData[row][offset]);
					offset++;
				}else{//分别计数
					currentCol++;
					offset+=2;//单个tile占的byte数
				}
				
			}
			if(currentCol > col)
				return null;
			if(rowData[row][offset] < 0)
				return null;

			int index = rowData[row][offset+1];
	        if(index < 0)
	        	index+=256;
			return tileData[index];
		}catch(Exception e){
			return null;
		}
	}
	


	/**
	 * Coordinates wrap modulo the background size, so the grid repeats; a 640-pixel-wide
	 * background maps px 650 to 10. The block byte is read as unsigned.
	 */
	protected final int getBlockIndex(int px, int py) throws Exception {
		// 根据象素位置算出块的位置
		int rx = px % (blockCols * blockWidth);
		int ry = py % (blockRows * blockHeight);

		int nIndex = (ry / blockHeight) * blockCols + rx / blockWidth;


		int index = blockIndex[nIndex];
		if (blockIndex[nIndex] < 0) {
			index += 256;
		}

		if (index < 0) {
			throw new Exception("error index");
		}
		return index;
		
	}

	/**************************************************************************
	 * 重画 离开屏幕的缓存释放，新进屏幕的须加载
	 ************************************************************************/
    private int lastX;
    private int lastY;// 保存上次在屏幕左上角的地图文件坐标
    
	/**
	 * Draws the visible foreground at scrollX/scrollY. Cache cells are reused modulo cacheCols and
	 * cacheRows, so it first releases the cells that tiles entering the view share with tiles that
	 * have left it.
	 */
	public final void paint(Graphics g) {
		int x = scrollX;
		int y = scrollY;
		
		try{
	      int mapWidth = tileWidth * mapCols;
	      int mapHeight = tileHeight * mapRows;
	      int startX = Math.max(x, 0);
	      int endX = Math.min(x + viewWidth, mapWidth);
	      int startY = Math.max(y, 0);
	      int endY = Math.min(y + viewHeight, mapHeight);
	
	      startX -= startX % tileWidth;// 对齐到块边界
	      startY -= startY % tileHeight;
	
	      int newX = x / tileWidth * tileWidth;// 左侧
	      int newY = y / tileHeight * tileHeight;// 顶部
	
	      // 处理方向变化带来的缓存块变化，需要去掉的缓存
	      int leftCol = 0;// 判断左侧上一屏位置，进入和释放的范围
	      int rightCol = 0;
	      // E.g. 16-pixel tiles, viewWidth 160 and cacheCols 11: moving from lastX 0 to newX 32
	      // releases map columns 11 to 13, which are cache columns 0 to 2, the ones that held
	      // columns 0 to 2.
	      if (newX > lastX) {
	         leftCol = lastX / tileWidth + viewWidth / tileWidth + 1;//进入的范围坐标
	         rightCol = newX / tileWidth + viewWidth / tileWidth+1;//释放的范围坐标
	      } else if(newX < lastX){
	         leftCol = newX / tileWidth;//进入的范围坐标
	         rightCol = lastX / tileWidth;//释放范围
	      }
	
	      for (int i = leftCol;//把需要释放的象素也去除
	         i <= rightCol; i++) {
	         for (int j = 0; j < cacheRows; j++) {
	            releaseSlot(i % cacheCols, j);
	         }
	      }
	
	      int topRow = 0; // 判断下边上一屏幕的位置，进入和释放
	      int bottomRow = 0;
	      if (newY > lastY) {
	         topRow = lastY / tileHeight + viewHeight / tileHeight + 1;//进入的范围坐标
	         bottomRow = newY / tileHeight + viewHeight / tileHeight+1;//释放的范围坐标
	      } else if(newY < lastY){
	         topRow = newY / tileHeight;//进入的范围坐标
	         bottomRow = lastY / tileHeight;//释放范围
	      }
	      
	      for (int i = topRow;//把需要释放的象素也去除
	         i <= bottomRow; i++) {
	         for (int j = 0; j < cacheCols; j++) {
	            releaseSlot(j,i % cacheRows);
	         }
	      }
	      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
	      missCount = 0;
	      for (int j = startY; j < endY; j += tileHeight) {
	         int nRow = j / tileHeight;// 当前行
	         for (int i = startX; i < endX; i += tileWidth) {// 每次以块宽度为步长
	            int nCol = i / tileWidth;
	            int dd = -1;
	            if((dd=lookupTile(nCol,nRow,lookupResult)) != -1){
	            byte bSlot;
	            short [] dt = null;
	            
	               // A cell that has a slot reuses its pixels; otherwise decodeTile fills one.
	               if ((bSlot = slotMap[nRow % cacheRows][nCol % cacheCols]) >= 0) {
	                  dt = cachedTiles[bSlot];
	               } else {
	                  dt = decodeTile(nCol, nRow);
	               }

	               dg.drawPixels(dt, true, 0, tileWidth, i - x, j - y, tileWidth, tileHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	            }
	            

	         }
	      }
	      // Saved only after a full pass; an exception leaves them unchanged and the frame partly
	      // drawn.
	      lastX = newX;
	      lastY = newY;
		}catch(Exception e){
			return;
		}
	}

	/**************************************************************************
	 * 初始化图片缓存
	 ************************************************************************/
	public final void resetCache() {
		// 重头开始,释放所有图片缓存
		for (int i = 0; i < slotUsed.length; ++i) {
			// lastX/lastY at -1 make the next paint treat the view as moved.
			slotUsed[i] = 0;
		}
		for (int i = 0; i < cacheRows; ++i) {
			for (int j = 0; j < cacheCols; ++j) {
				slotMap[i][j] = -1;
			}
		}
		lastX = -1;
		lastY = -1;
	}

	// 初始化缓存内存
	private void initCache(int width, int height) {
		// Runs only while slotMap is null, so the grid sized for the first map stays for all later
		// ones. It covers the screen rounded up to whole tiles plus one spare tile, or two if the
		// size is not a multiple: width 176 or 170 with 16-pixel tiles both give 192.
		if (slotMap == null) {
			int bufWidth = 0;
			int bufHeight = 0;

			if (width % tileWidth == 0) {
				bufWidth = width + tileWidth;// 考虑向左/右方向的移动
			} else
				bufWidth = width - width % tileWidth + tileWidth * 2;

			if (height % tileHeight == 0) {
				bufHeight = height + tileHeight;// 考虑向上/下方向的移动
			} else
				bufHeight = height - height % tileHeight + tileHeight * 2;
			

			cacheCols = bufWidth / tileWidth;
			cacheRows = bufHeight / tileHeight;

			slotMap = new byte[cacheRows][];
			for (int i = 0; i < cacheRows; ++i) {
				slotMap[i] = new byte[cacheCols];
				for (int j = 0; j < cacheCols; ++j) {
					slotMap[i][j] = -1;// no cache
				}
			}
		}
	}

	/**************************************************************************
	 * 绘制背景分块
	 ************************************************************************/
	public final void paintBlocks(Graphics g) {

		// Uses the clamped background position from setPosition, not the raw scroll.
		int x = pixelX;
		int y = pixelY;

		int mapWidth = getPixelWidth();
		int mapHeight = getPixelHeight();

		int startX = Math.max(x, 0);
		int endX = Math.min(x + viewWidth, mapWidth);
		int startY = Math.max(y, 0);
		int endY = Math.min(y + viewHeight, mapHeight);
		int tileW = 0;

		startX -= startX % blockWidth;// 对齐到块边界
		startY -= startY % blockHeight;

		for (int j = startY; j < endY; j += blockHeight) {
			for (int i = startX; i < endX; i += blockWidth) {// 每次以块宽度为步长
				int nIndex;
				try{
					nIndex = getBlockIndex(i, j);
				}
				catch(Exception e){
					continue;
				}
				if (nIndex != -1) {
					// The clip limits drawing to one block cell, and the whole sheet is drawn
					// shifted so block nIndex falls inside it; sheetCols 4 and nIndex 6 shift it
					// by 2 block widths and 1 block height. The clip stays set afterwards.
					g.setClip(i - x, j - y, blockWidth, blockHeight);

					g.drawImage(sheetImage, i - x - nIndex % sheetCols * blockWidth,
								j - y - nIndex / sheetCols * blockHeight,
						Graphics.TOP | Graphics.LEFT);
				}

			}
		}
	}

	/**
	 * Afterwards lookups yield -1 or null, and paint and paintBlocks draw nothing.
	 */
	public final void releaseMapData() {
		rowData = null;
		blockIndex = null;
	}
	
	/**
	 * Reads three 128-byte masks, 32 by 32 pixels at one bit each, from sections 0 to 2; a failure
	 * leaves the later masks null.
	 */
	public static final void loadMasks(){
	   try{
	   for(int i=0;i<masks.length;i++){
	      masks[i] = new byte[128];
	      InputStream is = GameMIDlet.openSection("/res/t.msk", i);
	      new DataInputStream(is).readFully(masks[i]);
	      is.close();
	   }
	   }catch(Exception e){
	      return;
	   }
	}

	/**
	 * Layout: a 2-byte colour count, that many 2-byte colours, width and height in tiles, then one
	 * index byte per pixel of that area. tileWidth and tileHeight must already be set.
	 */
	public final void loadPalette(int index) {
		try {
			byte[] data = null;
			int offset = 0;
			data = GameCanvas.loadLevelData(index, 3);
			int palsize = GameMIDlet.bytesToInt(data, offset, 2);
			offset += 2;
			palette = new short[palsize];
			for (int i = 0; i < palsize; i++) {
				palette[i] = (short) GameMIDlet.bytesToInt(data, offset, 2);
				offset += 2;
			}

			int tilenum = GameMIDlet.bytesToInt(data, offset, 2);
			offset += 2;
			mapPixelWidth = tilenum * tileWidth;
			tilenum = GameMIDlet.bytesToInt(data, offset, 2);
			offset += 2;
			mapPixelHeight = tilenum * tileHeight;
			
			int size = (mapPixelWidth * mapPixelHeight);
			pixelIndices = new byte[size];
			System.arraycopy(data, offset, pixelIndices, 0, size);
			
	
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Counts the entries in all rows to size tileData, then gives each entry its own copy of the
	 * bitmap it names and rewrites its second byte to that copy's position. A tile used twice is
	 * copied twice, so erasing one leaves the other intact, and the rewrite means this may run
	 * only once per set of rows.
	 */
	public final void loadTileData(int index) {
		try {
			byte[] data = null;
			int offset = 0;
			data = GameCanvas.loadLevelData(index, 4);
			

			int tilenum = 0;// 计算出实际的Tile 个数
			
			for (int i = 0; i < mapRows; i++) {
            if (rowData[i][0] == 0x00)
               continue;
				int col = 0;
				int j = 1;
				while(col < mapCols)
				{
				   if(rowData[i][j] < 0)
				   {
				      col+=(-rowData[i][j]);
				      j++;
				   }else{
				      tilenum++;//单个计数
				      col++;
				      j+=2;
				   }
				}

			}
			
			tileData = new byte[tilenum][];

			// 初始化数组
			int size = tileWidth * tileHeight / 8;

			tilenum = 0;
			for (int i = 0; i < mapRows; i++){
            if (rowData[i][0] == 0x00)
               continue;

				int col = 0;
				int j = 1;
				while(col < mapCols)
				{
				   if(rowData[i][j] < 0)
				   {
				      col+=(-rowData[i][j]);
				      j++;
				   }else{
				      int tileno = rowData[i][j+1] & 0xFF;
				      tileData[tilenum] = new byte[size];
						// Each bitmap is tileWidth * tileHeight / 8 bytes, and the source bitmaps
						// start one byte into data.
						System.arraycopy(data, tileno*size+1, tileData[tilenum], 0, size);
						// Readers add 256 to negative bytes, so positions up to 255 come back
						// intact.
						rowData[i][j + 1] = (byte) tilenum;// 设为新的对指定Tile的引用,这样Draw直接引用tileData
						col++;
						j+=2;
						tilenum++;
				   }
				}

	
			}

		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * Reads the header and rows, then the palette and tile bitmaps (which need the tile size and
	 * rows), then the background grid and image; it then derives the scroll ratios and sizes and
	 * clears the cache. Any failure returns null.
	 */
	public static final TileMap load(int index) {
		try {
			TileMap tMap = new TileMap(GameCanvas.screenWidth,
					GameCanvas.screenHeight);
			int offset = 0;

			final byte[] map = GameCanvas.loadLevelData(index, 2);

			offset++;
			int tmap_pack = 0;
			offset++;

			// Fields sit at fixed positions (columns at 2, rows at 4, tile width at 6, tile height
			// at 7), and row data starts at offset 8.
			tMap.mapCols = GameMIDlet.bytesToInt(map, 2, 2);
			offset += 2;
			tMap.mapRows = GameMIDlet.bytesToInt(map, 4, 2);
			offset += 2;

			tMap.tileWidth = GameMIDlet.bytesToInt(map, 6, 1);
			offset += 1;
			tMap.tileHeight = GameMIDlet.bytesToInt(map, 7, 1);
			offset += 1;
			
			tMap.rowData = new byte[tMap.mapRows][];
			int nLen;
			for (int j = 0; j < tMap.mapRows; j++)
			{
				// Each row is a one-byte length followed by that many bytes, and the hit threshold
				// byte follows the last row.
				nLen = GameMIDlet.bytesToInt(map, offset, 1);
				offset += 1;
				tMap.rowData[j] = new byte[nLen];
				System.arraycopy(map, offset, tMap.rowData[j], 0, nLen);
				offset += nLen;
			}
			
			hitThreshold = GameMIDlet.bytesToInt(map, offset, 1);
			
			tMap.loadPalette(index);
			tMap.loadTileData(index);
			
			int readedPoses = 0;
			int unreadPoses = 0;
							
			tMap.blockIndex = null;
			tMap.sheetImage = null;

			// Background grid: columns and rows at 2 and 4, block size at 6 and 7, then one block
			// byte per cell from offset 8.
			byte[] blockMap = GameCanvas.loadLevelData(index, 0);
			tMap.blockCols = GameMIDlet.bytesToInt(blockMap, 2, 2);
			tMap.blockRows = GameMIDlet.bytesToInt(blockMap, 4, 2);
			tMap.blockWidth = GameMIDlet.bytesToInt(blockMap, 6, 1);
			tMap.blockHeight = GameMIDlet.bytesToInt(blockMap, 7, 1);

			tMap.blockIndex = new byte[tMap.blockCols * tMap.blockRows];
			System.arraycopy(blockMap, 8, tMap.blockIndex, 0, tMap.blockCols * tMap.blockRows);
			
			blockMap = null;

			blockMap = GameCanvas.loadLevelData(index, 1);

			tMap.sheetImage = Image.createImage(blockMap, 0, blockMap.length);
			tMap.sheetCols = tMap.sheetImage.getWidth() / tMap.blockWidth;
			
			// 176 is subtracted from both the map size and the background size before each ratio
			// is taken.
			int pw = tMap.tileWidth * tMap.mapCols - 176;
			// E.g. a 1600-pixel map and a 640-pixel background give 1424 * 1024 / 464 = 3142. A
			// background dimension of exactly 176 pixels makes the divisor zero, and load returns
			// null.
			tMap.scaleX = pw * 1024/(tMap.blockWidth * tMap.blockCols - 176);
			tMap.scaleY = (tMap.tileHeight * tMap.mapRows - 176) * 1024/(tMap.blockHeight * tMap.blockRows - 176);

			tMap.initCache(GameCanvas.screenWidth, GameCanvas.screenHeight);

			tMap.resetCache();
			return tMap;

		} catch (Exception e) {
			return null;
		}

	}
}
