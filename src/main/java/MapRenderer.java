/*
 * Loads one isometric level and draws it. loadStep reads the level's tile grid, object placements
 * and per-type image flags from map bank entry currentLevel + 80, then decodes one visible type
 * image per call; readTypes must have filled the type tables first. Ground tiles are rendered into
 * a static wrapping buffer of 18 by 44 cells of 16 by 8 pixels, which setViewOrigin fills and the
 * scroll methods refresh one row or column at a time. paint copies that buffer to the 240 by 320
 * screen, then draws objects, level events and three fighters back to front, and isWalkable tests
 * moves and can start random battles.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MapRenderer {
    // -- world geometry --
    public static byte[] walkable = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0,
    		0, 1, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
    		1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0, 1 };
    public int width;
    public int height;
    /**
     * Size of the map's bounding box in 16 by 8 buffer cells plus a two-cell margin; loadStep
     * traces an example.
     */
    private int maxCol;
    private int maxRow;

    // -- per-level object data (populated by loadStep) --
    public int objCount;
    /**
     * Per type, 1 when the level uses it; only those types get an image decoded in loadStep.
     */
    private byte[] imageVisible;
    public byte[] objX;
    public byte[] objY;
    /**
     * A negative type leaves the object undrawn in paint and not blocking in isWalkable.
     */
    public byte[] objType;
    private byte[] objFlip;

    // -- object-type metadata --
    public int typeCount;
    private byte[] typeWidth;
    private byte[] typeFrames;
    private byte[] typeSpeed;
    private byte[] typeOffsetX;
    private byte[] typeOffsetY;
    private byte[] typeTiled;

    // -- level / tile grid --
    public static int currentLevel;
    byte[] tiles;

    public Image[] images;
    public boolean onScreenX = false;
    public boolean onScreenY;
    private GameCanvas game;
    public ImageBank tileBank;
    /**
     * Half the gap, as a negative number, between a map narrower or shorter than the screen and
     * the 240 or 320 pixel screen size; set only when onScreenX or onScreenY is true.
     */
    public int offsetX;
    public int offsetY;
    public int loadIndex;
    /**
     * Each flag stays true until its fighter has been drawn in the current paint pass.
     */
    private boolean pendingOverlay0;
    private boolean pendingOverlay1;
    private boolean pendingOverlay2;
    /**
     * Events from firstEvent up to but not including lastEvent in battleData belong to the current
     * level.
     */
    private int firstEvent;
    private int lastEvent;
    private static Image mapBuffer;
    private static Graphics mapBufferGraphics;
    private static int viewCols = 18;
    private static int viewRows = 44;
    private static int bufferWidth = 288;
    private static int bufferHeight = 352;

    // -- scroll state --
    public int tileX;
    public int tileY;
    /**
     * Buffer cell that currently holds the view's top-left cell; the buffer wraps around at
     * viewCols and viewRows.
     */
    private int ringX;
    private int ringY;
    private int maxScrollX;
    private int maxScrollY;
    /**
     * Pixel offset inside the top-left cell, kept within 0 to 16 horizontally and 0 to 8
     * vertically by the scroll methods.
     */
    private int scrollX;
    private int scrollY;

    public MapRenderer(GameCanvas game) {
	this.width = 32;
	this.height = 32;
	this.loadIndex = 0;
	this.pendingOverlay0 = true;
	this.pendingOverlay1 = true;
	this.pendingOverlay2 = true;
	this.firstEvent = 0;
	this.lastEvent = 0;
	this.game = game;
    }
    
    /**
     * Each type is six signed bytes, in the order width, frames, speed, x offset, y offset, tiled
     * flag. Must run before loadStep, which sizes its arrays from typeCount.
     */
    public final void readTypes(final DataInputStream in) {
	try {
	    this.typeCount = in.readUnsignedByte();
	    System.out.println(this.typeCount + ": numBType");
	    this.typeWidth = new byte[this.typeCount];
	    this.typeFrames = new byte[this.typeCount];
	    this.typeSpeed = new byte[this.typeCount];
	    this.typeOffsetX = new byte[this.typeCount];
	    this.typeOffsetY = new byte[this.typeCount];
	    this.typeTiled = new byte[this.typeCount];
	    for (int i = 0; i < this.typeCount; ++i) {
		this.typeWidth[i] = in.readByte();
		this.typeFrames[i] = in.readByte();
		this.typeSpeed[i] = in.readByte();
		this.typeOffsetX[i] = in.readByte();
		this.typeOffsetY[i] = in.readByte();
		this.typeTiled[i] = in.readByte();
	    }
	} catch (Exception ex) {
	}
    }

    public final void loadStep() {
	// Once every type has been handled, further calls only reset battleData.stepCount and return.
	if (this.loadIndex == this.typeCount) {
	    this.game.data.battleData.stepCount = 0;
	    return;
	}
	// The first call parses the whole entry and closes the bank stream; later calls only decode
	// images from the bank's preloaded data.
	if (this.loadIndex == 0) {
	    final DataInputStream in = this.game.mapBank.openEntry(currentLevel + 80);
	    this.tiles = null;
	    this.imageVisible = null;
	    this.objX = null;
	    this.objY = null;
	    this.objType = null;
	    this.objFlip = null;
	    try {
	    	this.width = in.readUnsignedByte();
	    	this.height = in.readUnsignedByte();
	    	// For a 32 by 32 map, isoX(32, 0) + 16 is 1024 pixels, giving 64 + 2 = 66 columns and
	    	// maxScrollX 66 - 18 = 48; isoY(32, 32) is 512, giving 66 rows and maxScrollY 22.
	    	this.maxCol = (this.isoX(this.width, 0) + 16 >> 4) + 2;
	    	this.maxRow = (isoY(this.width, this.height) >> 3) + 2;
	    	this.maxScrollX = this.maxCol - viewCols;
	    	this.maxScrollY = this.maxRow - viewRows;
	    	final int mapPixelWidth = this.isoX(this.width, 0) + 16;
	    	final int mapPixelHeight = isoY(this.width, this.height);
	    	// A 4 by 4 map is only isoX(4, 0) + 16 = 128 pixels wide, so offsetX becomes (128 -
	    	// 240) >> 1 = -56.
	    	if (mapPixelWidth < 240) {
	    	    this.onScreenX = true;
	    	    this.offsetX = mapPixelWidth - 240 >> 1;
	    	} else {
	    	    this.onScreenX = false;
	    	}
	    	if (mapPixelHeight < 320) {
	    	    this.onScreenY = true;
	    	    this.offsetY = mapPixelHeight - 320 >> 1;
	    	} else {
	    	    this.onScreenY = false;
	    	}
	    	// Tiles are stored row by row, at index y * width + x.
	    	this.tiles = new byte[this.width * this.height];
	    	for (int y = 0; y < this.height; ++y) {
	    	    for (int x = 0; x < this.width; ++x) {
	    		this.tiles[y * this.width + x] = in.readByte();
	    	    }
	    	}
	    	this.imageVisible = new byte[this.typeCount];
	    	for (int i = 0; i < this.typeCount; ++i) {
	    	    this.imageVisible[i] = in.readByte();
	    	}
	    	this.objCount = in.readInt();
	    	this.objX = new byte[this.objCount];
	    	this.objY = new byte[this.objCount];
	    	this.objType = new byte[this.objCount];
	    	this.objFlip = new byte[this.objCount];
	    	for (int i = 0; i < this.objCount; ++i) {
	    	    this.objX[i] = in.readByte();
	    	    this.objY[i] = in.readByte();
	    	    this.objType[i] = in.readByte();
	    	    this.objFlip[i] = in.readByte();
	    	}
	    	this.images = null;
	    	this.images = new Image[this.typeCount << 1];
	    	boolean firstMatch = true;
	    	boolean secondMatch = true;
	    	// With events listed in level order, for example levels {0, 0, 1, 1, 2} and
	    	// currentLevel 1, firstEvent becomes 2 and lastEvent 4; when no later level follows,
	    	// lastEvent stays at count.
	    	for (int j = 0; j < this.game.data.battleData.count; ++j) {
	    	    if (this.game.data.battleData.levels[j] == currentLevel && firstMatch) {
	    		this.firstEvent = j;
	    		firstMatch = false;
	    	    }
	    	    if (this.game.data.battleData.levels[j] == currentLevel + 1 && secondMatch) {
	    		this.lastEvent = j;
	    		secondMatch = false;
	    	    }
	    	    if (firstMatch) {
	    		this.lastEvent = 0;
	    	    }
	    	    if (secondMatch) {
	    		this.lastEvent = this.game.data.battleData.count;
	    	    }
	    	}
	    } catch (Exception ex2) {
	    }
	    this.game.mapBank.close();
	}
	int typesLoaded = 0;
	// Decodes at most one image per call and skips types the level does not use, so with flags {0,
	// 1, 1} the first call loads type 1 and the second loads type 2.
	while (typesLoaded < 1) {
	    if (this.imageVisible[this.loadIndex] == 1) {
	    	this.images[this.loadIndex] = this.game.mapBank.extractImage(this.loadIndex);
	    	++typesLoaded;
	    }
	    if (++this.loadIndex == this.typeCount) {
	    	break;
	    }
	}
    }

    public final void paint(final Graphics g) {
	g.setColor(0);
	g.fillRect(0, 0, 240, 320);
	// The buffer is a ring whose logical top-left lies at cell ringX, ringY, so it is copied in
	// four clipped pieces: from the ring origin to the buffer's end at the view origin, then the
	// wrapped strips to the right, below and at the corner. With ringX 3, ringPx is 48 and visW is
	// 240, so buffer columns 48 to 287 land at drawX and columns 0 to 47 right after them.
	final int ringPx = this.ringX << 4;
	final int ringPy = this.ringY << 3;
	final int visW = bufferWidth - ringPx;
	final int visH = bufferHeight - ringPy;
	final int drawX = -this.scrollX;
	final int drawY = -this.scrollY;
	g.setClip(drawX, drawY, visW, visH);
	g.drawImage(mapBuffer, drawX - ringPx, drawY - ringPy, 20);
	g.setClip(drawX + visW, drawY + visH, ringPx, ringPy);
	g.drawImage(mapBuffer, drawX + visW, drawY + visH, 20);
	g.setClip(drawX, drawY + visH, visW, ringPy);
	g.drawImage(mapBuffer, drawX - ringPx, drawY + visH, 20);
	g.setClip(drawX + visW, drawY, ringPx, visH);
	g.drawImage(mapBuffer, drawX + visW, drawY - ringPy, 20);
	g.setClip(0, 0, 240, 320);
	// Fighters are drawn anew every frame, so their pending flags are reset before the object
	// pass.
	this.pendingOverlay0 = true;
	this.pendingOverlay1 = true;
	this.pendingOverlay2 = true;
	int evIdx = this.firstEvent;
	for (int i = 0; i < this.objCount; ++i) {
	    final byte tgtX = this.objX[i];
	    final byte tgtY = this.objY[i];
	    // events lying before this object in depth order are drawn first
	    if (evIdx < this.lastEvent) {
	    	for (int j = evIdx; j < this.lastEvent; ++j) {
	    	    final byte eX = this.game.data.battleData.tileXs[j];
	    	    final byte eY = this.game.data.battleData.tileYs[j];
	    	    // Order is row first, then column. evIdx carries over between objects, and the
	    	    // scan stops at the first event not yet due, so events must be listed in that
	    	    // order. Before the last object, every remaining event is drawn.
	    	    if (eY < tgtY || (tgtY == eY && eX < tgtX) || i == this.objCount - 1) {
	    	    	// Removed events and those of other levels are skipped but still consumed.
	    	    	if (this.game.data.battleData.removed[j] == 0
	    	    			&& this.game.data.battleData.levels[j] == currentLevel) {
	    	    	    final int isoEx = this.isoX(eX, eY);
	    	    	    final int isoEy = isoY(eX, eY);
	    	    	    final int sx = this.screenX(isoEx);
	    	    	    final int sy = this.screenY(isoEy);
	    	    	    // Events more than 30 pixels off the top or left, or beyond the screen,
	    	    	    // are not drawn.
	    	    	    if (sx > -30 && sx < 240 && sy > -30 && sy < 320) {
	    	    	    	switch (this.game.data.battleData.kinds[j]) {
	    	    	    	case 1: {
	    	    	    	    // Anchor 17 is top plus horizontal centre: the sprite is centred
	    	    	    	    // 16 pixels right of the event's corner, with its bottom 10 pixels
	    	    	    	    // below it.
	    	    	    	    this.game.data.sprites.selectImage((this.game.data.battleData.indexes[j] << 1) + 1);
	    	    	    	    g.drawImage(this.game.data.sprites.image, sx + 16,
	    	    	    	    	    sy - this.game.data.sprites.image.getHeight() + 10, 17);
	    	    	    	    break;
	    	    	    	}
	    	    	    	case 2:
	    	    	    	case 5: {
	    	    	    	    this.game.symbolImage.selectImage(168);
	    	    	    	    g.drawImage(this.game.symbolImage.image, sx + 3, sy - 7, 20);
	    	    	    	    break;
	    	    	    	}
	    	    	    	}
	    	    	    }
	    	    	}
	    	    	++evIdx;
	    	    } else {
	    	    	break;
	    	    }
	    	}
	    }
	    byte type;
	    // Only objects with a non-negative type are drawn, and only they can place a fighter
	    // before them.
	    if ((type = this.objType[i]) >= 0) {
	    	if (this.pendingOverlay0) {
	    	    // Fighter positions are halved to compare with object tile coordinates. A fighter
	    	    // is drawn just before the first object lying after it in row-then-column order,
	    	    // so that object covers it.
	    	    final int fx = this.game.data.fighters[0].posX >> 1;
	    	    final int fy = this.game.data.fighters[0].posY >> 1;
	    	    if (tgtY > fy || (fy == tgtY && tgtX > fx)) {
	    	    	this.game.data.paintFighter(g, 0);
	    	    	this.pendingOverlay0 = false;
	    	    }
	    	}
	    	if (this.pendingOverlay1) {
	    	    final int fx = this.game.data.fighters[1].posX >> 1;
	    	    final int fy = this.game.data.fighters[1].posY >> 1;
	    	    if (tgtY > fy || (fy == tgtY && tgtX > fx)) {
	    	    	this.game.data.paintFighter(g, 1);
	    	    	this.pendingOverlay1 = false;
	    	    }
	    	}
	    	if (this.pendingOverlay2) {
	    	    final int fx = this.game.data.fighters[2].posX >> 1;
	    	    final int fy = this.game.data.fighters[2].posY >> 1;
	    	    if (tgtY > fy || (fy == tgtY && tgtX > fx)) {
	    	    	this.game.data.paintFighter(g, 2);
	    	    	this.pendingOverlay2 = false;
	    	    }
	    	}
	    	byte flip = this.objFlip[i];
	    	// Anchors the image by the type's offsets. When flipped, the x offset is mirrored
	    	// across 32 pixels: width 48 and offset 4 give isoX - 48 + 4 + 32 = isoX - 12 instead
	    	// of isoX - 4.
	    	final int isoEy = isoY(tgtX, tgtY) - this.typeOffsetY[type] - 1;
	    	int isoEx;
	    	if (flip == 1) {
	    	    isoEx = this.isoX(tgtX, tgtY) - this.typeWidth[type] + this.typeOffsetX[type] + 32;
	    	} else {
	    	    isoEx = this.isoX(tgtX, tgtY) - this.typeOffsetX[type];
	    	}
	    	final int sx = this.screenX(isoEx);
	    	final int sy = this.screenY(isoEy);
	    	if (sx > -60 && sx < 240 && sy > -60 && sy < 320) {
	    	    // Frame 0 shows while the low four bits of the game frame counter are 0 or 1,
	    	    // which is 2 frames in 16; frame 1 shows the rest of the time.
	    	    int frame = 1;
	    	    if ((this.game.data.frame & 0xF) < 2) {
	    	    	frame = 0;
	    	    }
	    	    // Tiled types hold their frames side by side, each typeWidth wide, so frame f is
	    	    // the slice starting at typeWidth * f.
	    	    if (this.typeTiled[type] != 0) {
	    	    	GameCanvas.drawImageClipped(g, this.images[type], sx, sy,
	    	    		this.typeWidth[type] * frame, 0, this.typeWidth[type], this.images[type].getHeight());
	    	    } else if (flip == 0) {
	    	    	g.drawImage(this.images[type], sx, sy, 20);
	    	    } else {
	    	    	// Mirroring about reference pixel (0, 0) and placing it at sx plus the width
	    	    	// keeps the mirrored image over the same span an unmirrored draw would cover.
	    	    	final Sprite sprite = new Sprite(this.images[type]);
	    	    	sprite.defineReferencePixel(0, 0);
	    	    	sprite.setTransform(Sprite.TRANS_MIRROR);
	    	    	sprite.setRefPixelPosition(sx + this.images[type].getWidth(), sy);
	    	    	sprite.paint(g);
	    	    }
	    	}
	    }
	}
	// Fighters that no drawn object lies after are drawn last, over everything.
	if (this.pendingOverlay0) {
	    this.game.data.paintFighter(g, 0);
	}
	if (this.pendingOverlay1) {
	    this.game.data.paintFighter(g, 1);
	}
	if (this.pendingOverlay2) {
	    this.game.data.paintFighter(g, 2);
	}
    }
    
    /**
     * Both axes run diagonally: each x step moves 16 pixels right and each y step 16 pixels left,
     * and the height term shifts the map so tile (0, height - 1) sits at x 0; for height 32, tile
     * (31, 0) sits at 992.
     */
    public final int isoX(final int x, final int y) {
		return (x - y << 4) + (this.height - 1 << 4);
    }
    
    
    /**
     * Each step along either axis moves 8 pixels down, so tile (x, y) lies at 8 * (x + y).
     */
    public static int isoY(final int x, final int y) {
		return x + y << 3;
    }
    
    public final boolean isWalkable(final int x, final int y) {
    	final int tileType;
    	// Tile codes of 81 and up, read as unsigned bytes, block every move.
    	if ((tileType = (this.tiles[y * this.width + x] & 0xFF) - 1) >= 80) {
    		for (int i = 0; i < this.objCount; ++i) {
    			if (this.objType[i] >= 0) {
    				if (x == this.objX[i] && y == this.objY[i]) {
    					return false;
    				}
    			}
    		}
    		return false;
    	}
    	if (MapRenderer.walkable[tileType] == 0) {
    		return false;
    	}
    	// A random battle fires on a step whose counter has low four bits equal to 7, such as 7,
    	// 23 or 39, when encounterMax is not zero; the move is then refused.
    	int randomEncounter = 0;
    	final BattleData bd = this.game.data.battleData;
    	if (bd.encounterMax == 0) {
    		randomEncounter = 0;
    	} else {
    		if ((bd.stepCount & 0xF) != 7) {
    			randomEncounter = 0;
    		} else {
    			int group;
    			// Group 3 turns into group 2 when partyMask is 1; startBattle gets the drawn enemy
    			// plus one.
    			if ((group = GameCanvas.randomInRange(1, 3)) == 3 && bd.screen.partyMask == 1) {
    				group = 2;
    			}
    			final int enemy = GameCanvas.randomInRange(bd.encounterMin, bd.encounterMax);
    			bd.screen.startBattle(enemy + 1, 1, group);
    			randomEncounter = 1;
    		}
    	}
    	if (randomEncounter == 1) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Inverts isoX and isoY along the column axis, where v grows by 32 per column; subtracting the
     * remainder makes the division exact, rounding toward zero. With height 32, pixel (496, 8)
     * gives v = 16 + 496 - 512 = 0, so column 0; results outside 0 to width - 1 become -1.
     */
    private int tileColOf(final int pixelX, final int pixelY) {
    	final int v = pixelY * 2 + pixelX - 32 * this.height / 2;
    	final int remainder = v % 32;
    	final int col;
		if ((col = (v - remainder) / 32) < 0 || col >= this.width) {
			return -1;
		}
		return col;
    }
    
    /**
     * The same pixel (496, 8) with height 32 gives v = 16 - 496 + 512 = 32, so row 1; rows outside
     * 0 to height - 1 become -1.
     */
    private int tileRowOf(final int pixelX, final int pixelY) {
    	final int v = pixelY * 2 - pixelX + 16 * this.height;
    	final int remainder = v % 32;
    	final int row;
		if ((row = (v - remainder) / 32) < 0 || row >= this.height) {
			return -1;
		}
		return row;
    }
    
    /**
     * Sizes are fixed at 18 by 44 cells whatever screen size is passed; this must run before
     * setViewOrigin or paint, which use the static buffer.
     */
    public static void initBuffers(final int screenW, final int screenH) {
    	MapRenderer.viewCols = 18;
    	MapRenderer.viewRows = 44;
    	MapRenderer.bufferWidth = 288;
    	MapRenderer.bufferHeight = 352;
    	MapRenderer.mapBuffer = Image.createImage(MapRenderer.bufferWidth, MapRenderer.bufferHeight);
    	MapRenderer.mapBufferGraphics = MapRenderer.mapBuffer.getGraphics();
    }
    
    private boolean scrollRowBy(final int delta) {
    	if (!inRange(this.tileY + delta, 0, this.maxScrollY)) {
    		return false;
    	}
    	// edgeRow is the row entering the view, taken before tileY moves; callers shift one row at
    	// a time. Rotating ringY makes the entering row reuse the buffer row that just left: with
    	// ringY 0 and delta 1, ringY becomes 1 and the new bottom row lands in buffer row (43 + 1)
    	// % 44 = 0.
    	final int edgeRow = (delta > 0) ? (this.tileY + MapRenderer.viewRows) : (this.tileY - 1);
    	this.tileY += delta;
    	this.ringY = (this.ringY + delta + MapRenderer.viewRows) % MapRenderer.viewRows;
    	for (int i = 0; i < MapRenderer.viewCols; ++i) {
    		this.drawCell(this.tileX + i, edgeRow);
    	}
    	return true;
    }
    
    private boolean scrollColBy(final int delta) {
    	if (!inRange(this.tileX + delta, 0, this.maxScrollX)) {
    		return false;
    	}
    	// Column counterpart of scrollRowBy: with ringX 0 and delta -1, ringX becomes 17 and the
    	// column entering on the left is drawn into buffer column 17.
    	final int edgeCol = (delta > 0) ? (this.tileX + MapRenderer.viewCols) : (this.tileX - 1);
    	this.tileX += delta;
    	this.ringX = (this.ringX + delta + MapRenderer.viewCols) % MapRenderer.viewCols;
    	for (int i = 0; i < MapRenderer.viewRows; ++i) {
    		this.drawCell(edgeCol, this.tileY + i);
    	}
    	return true;
    }
    
    // Redraws one 16x8 cell of the wrapping buffer; a cell shows parts of two diamond tiles.
    private void drawCell(final int col, final int row) {
    	// Cells outside the current window are ignored, which also keeps the modulo arithmetic
    	// below on non-negative values.
    	if (col < this.tileX || row < this.tileY
    			|| col >= this.tileX + MapRenderer.viewCols || row >= this.tileY + MapRenderer.viewRows) {
    		return;
    	}
    	final int dstX = ((col - this.tileX + this.ringX) % MapRenderer.viewCols) << 4;
    	final int dstY = ((row - this.tileY + this.ringY) % MapRenderer.viewRows) << 3;
    	int topPixX;
    	int topPixY;
    	int topColOffset;
    	int topLeftPixX;
    	int topLeftPixY;
    	int bottomRightPixY;
    	// Cell parity tells which way the diamond edge crosses the cell. On an even cell the
    	// sample points are (16col, 8row + 8) and a point 16 right and 8 up, with tiles drawn at
    	// (dstX - 16, dstY) and (dstX, dstY - 8). On an odd cell the points are (16col, 8row) and
    	// a point 16 right and 8 down, drawn at (dstX - 16, dstY - 8) and (dstX, dstY).
    	if ((col + row & 0x1) == 0) {
    		topPixX = col << 4;
    		topPixY = (row << 3) + 8;
    		topColOffset = 0;
    		topLeftPixX = topPixX + 16;
    		topLeftPixY = topPixY - 8;
    		bottomRightPixY = -8;
    	} else {
    		topPixX = col << 4;
    		topPixY = row << 3;
    		topColOffset = -8;
    		topLeftPixX = topPixX + 16;
    		topLeftPixY = topPixY + 8;
    		bottomRightPixY = 0;
    	}
    	final int topTileCol = this.tileColOf(topPixX, topPixY);
    	final int topTileRow = this.tileRowOf(topPixX, topPixY);
    	final int bottomTileCol = this.tileColOf(topLeftPixX, topLeftPixY);
    	final int bottomTileRow = this.tileRowOf(topLeftPixX, topLeftPixY);
    	// Clipping keeps both tile images inside this 16 by 8 cell; the black fill shows wherever
    	// a sample point lies off the map.
    	MapRenderer.mapBufferGraphics.setClip(dstX, dstY, 16, 8);
    	MapRenderer.mapBufferGraphics.setColor(0);
    	MapRenderer.mapBufferGraphics.fillRect(dstX, dstY, 16, 8);
    	final int topDstX = dstX - 16;
    	final int topDstY = dstY + topColOffset;
    	final int bottomDstX = dstX;
    	final int bottomDstY = dstY + bottomRightPixY;
    	if (topTileCol >= 0 && topTileRow >= 0) {
    		this.drawTile(MapRenderer.mapBufferGraphics, topTileCol, topTileRow, topDstX, topDstY);
    	}
    	if (bottomTileCol >= 0 && bottomTileRow >= 0) {
    		this.drawTile(MapRenderer.mapBufferGraphics, bottomTileCol, bottomTileRow, bottomDstX, bottomDstY);
    	}
    	// The clip is restored so later drawing on the buffer is not limited to this cell.
    	MapRenderer.mapBufferGraphics.setClip(0, 0, MapRenderer.bufferWidth, MapRenderer.bufferHeight);
    }
    
    private void drawTile(final Graphics g, final int col, final int row, final int dstX, final int dstY) {
    	int tileIdx;
    	// Codes are stored plus one; indexes of 96 and above fold back by 96, so code 98 uses the
    	// same tile image as code 2.
    	if ((tileIdx = (this.tiles[row * this.width + col] & 0xFF) - 1) >= 96) {
    		tileIdx -= 96;
    	}
    	this.tileBank.selectImage(tileIdx);
    	g.drawImage(this.tileBank.image, dstX, dstY, 20);
    }

    /**
     * Clamps the origin into the scrollable range, resets the ring and pixel offsets, and redraws
     * all 18 by 44 cells. This is needed after a level load because the scroll methods only redraw
     * edges.
     */
    public final void setViewOrigin(int col, int row) {
    	col = clamp(col, 0, this.maxScrollX);
    	row = clamp(row, 0, this.maxScrollY);
    	this.ringX = 0;
    	this.ringY = 0;
    	this.scrollX = 0;
    	this.scrollY = 0;
    	this.tileX = col;
    	this.tileY = row;
    	for (int r = 0; r < MapRenderer.viewRows; ++r) {
    		for (int c = 0; c < MapRenderer.viewCols; ++c) {
    			this.drawCell(col + c, row + r);
    		}
    	}
    }
    
    /**
     * Values below 0 become 0, and values above hi become hi.
     */
    private static int clamp(final int v, final int lo, final int hi) {
    	if (v < 0) {
    		return 0;
    	}
    	if (v > hi) {
    		return hi;
    	}
    	return v;
    }
    
    private static boolean inRange(final int v, final int lo, final int hi) {
    	if (v < 0) {
    		return false;
    	}
    	if (v > hi) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Delta is capped at one cell width so a single column shift is enough, and the result stays
     * within 0 to 16. With scrollX 10 and delta 12, scrollX reaches 22, a column shifts and 6 is
     * returned; at the map edge it is pinned instead.
     */
    public final int scrollHorizontal(int delta) {
    	if (delta > 16) {
    		delta = 16;
    	}
    	if (delta < -16) {
    		delta = -16;
    	}
    	this.scrollX += delta;
    	if (this.scrollX < 0) {
    		if (this.scrollColBy(-1)) {
    			this.scrollX += 16;
    		} else {
    			this.scrollX = 0;
    		}
    		return this.scrollX;
    	}
    	if (this.scrollX > 16) {
    		if (this.scrollColBy(1)) {
    			this.scrollX -= 16;
    		} else {
    			this.scrollX = 16;
    		}
    		return this.scrollX;
    	}
    	return this.scrollX;
    }
    
    /**
     * Vertical counterpart with 8-pixel cells: scrollY 5 plus 6 is 11, so one row shifts and 3 is
     * returned.
     */
    public final int scrollVertical(int delta) {
    	if (delta > 8) {
    		delta = 8;
    	}
    	if (delta < -8) {
    		delta = -8;
    	}
    	this.scrollY += delta;
    	if (this.scrollY < 0) {
    		if (this.scrollRowBy(-1)) {
    			this.scrollY += 8;
    		} else {
    			this.scrollY = 0;
    		}
    		return this.scrollY;
    	}
    	if (this.scrollY > 8) {
    		if (this.scrollRowBy(1)) {
    			this.scrollY -= 8;
    		} else {
    			this.scrollY = 8;
    		}
    		return this.scrollY;
    	}
    	return this.scrollY;
    }
    
    /**
     * Subtracts the window's pixel origin; with tileX 10 and scrollX 4, world x 200 maps to 200 -
     * 160 - 4 = 36.
     */
    public final int screenX(final int worldPixelX) {
    	return worldPixelX - (this.tileX << 4) - this.scrollX;
    }
    
    /**
     * Same with 8-pixel rows: tileY 5 and scrollY 2 map world y 60 to 60 - 40 - 2 = 18.
     */
    public final int screenY(final int worldPixelY) {
    	return worldPixelY - (this.tileY << 3) - this.scrollY;
    }
}
