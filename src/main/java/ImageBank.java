/*
 * Reads a resource whose name is "/" followed by the key character: one entry-count byte, one int
 * offset per entry, then the entry bytes. The constructor keeps the first offsets[entryIndex]
 * bytes after the header, which hold the entries before entryIndex, and images are decoded from
 * that array by offset range. selectImage keeps decoded images in a fixed-size cache with use
 * counts and leaves its result in the image field. openEntry reopens the resource and positions a
 * stream at a later entry for callers that read raw data from it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ImageBank {
    private char resourceKey;
    private int entryCount;
    private int entryIndex;
    private byte[] data;
    private int[] offsets;
    /**
     * Result of the latest selectImage call; null when the entry is empty or decoding fails.
     */
    Image image;
    private DataInputStream stream;
    /**
     * Entry the stream is positioned at: set by openEntry and advanced by getStream.
     */
    private int currentIndex;
    private int cacheSize;
    private Image[] cacheImages;
    /**
     * -1 marks a free slot; the other cache arrays are indexed in parallel with this one.
     */
    private short[] cacheKeys;
    private int[] cacheUses;
    private byte[] cacheSlots;
    private int loadCount;
    
    public ImageBank(final char key, final int entryIndex, final int cacheSize) {
		this.entryCount = 0;
		this.entryIndex = 0;
		this.cacheSize = 128;
		this.loadCount = 0;
		this.resourceKey = key;
		this.entryIndex = entryIndex;
		this.currentIndex = 0;
		try {
		    // Only the header is read here; the stream stays open just past the offset table, so
		    // the readFully below continues with the first entry's bytes.
		    this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + this.resourceKey));
		    this.entryCount = this.stream.readUnsignedByte();
		    this.offsets = new int[this.entryCount];
		    for (int i = 0; i < this.entryCount; ++i) {
		    	this.offsets[i] = this.stream.readInt();
		    }
		} catch (Exception ex) {
		}
		this.cacheSize = cacheSize;
		if (this.entryIndex > 0) {
		    try {
		    	// offsets[entryIndex] is where entry entryIndex starts, so this many bytes cover
		    	// every earlier entry; with entryIndex 0 nothing is loaded and no cache is built.
		    	this.data = new byte[this.offsets[this.entryIndex]];
		    	this.stream.readFully(this.data);
		    } catch (Exception ex2) {
		    }
		    if (this.cacheSize > 0) {
		    	this.cacheImages = new Image[this.cacheSize];
		    	this.cacheKeys = new short[this.cacheSize];
		    	this.cacheUses = new int[this.cacheSize];
		    	this.cacheSlots = new byte[this.cacheSize];
		    	this.clearCache();
		    }
		}
		this.currentIndex = this.entryIndex;
    }
    
    final DataInputStream openEntry(final int entryIndex) {
		closeQuietly(this.stream);
		try {
		    (this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + this.resourceKey)))
			    .skipBytes((this.entryCount << 2) + 1 + this.offsets[entryIndex]);
		} catch (Exception ex) {
		    closeQuietly(this.stream);
		}
		this.currentIndex = entryIndex;
		return this.stream;
    }
    
    final void close() {
		closeQuietly(this.stream);
		this.stream = null;
    }
    
    private static void closeQuietly(final DataInputStream stream) {
		if (stream != null) {
		    try {
		    	stream.close();
		    } catch (Exception ex) {
		    }
		}
    }
    
    final DataInputStream getStream() {
		// Counts one entry per call without moving the stream, so callers read each entry in
		// sequence from the returned stream.
		++this.currentIndex;
		return this.stream;
    }
    
    final void clearCache() {
		this.image = null;
		for (int i = 0; i < this.cacheSize; ++i) {
		    this.cacheKeys[i] = -1;
		    this.cacheUses[i] = 0;
		    this.cacheImages[i] = null;
		    this.cacheSlots[i] = -1;
		}
    }
    
    final void selectImage(final int key) {
		this.image = null;
		boolean found = false;
		if (this.cacheSize > 0) {
		    for (int i = 0; i < this.cacheSize; ++i) {
		    	if (this.cacheKeys[i] == key) {
		    	    found = true;
		    	    ++this.cacheUses[i];
		    	    this.image = this.cacheImages[i];
		    	    break;
		    	}
		    }
		    // On a miss the first free slot wins; otherwise the slot with the smallest use count
		    // wins, the earliest on ties since the test is strict. The new image restarts at one
		    // use, so it can be evicted before older, often-used ones.
		    if (!found) {
		    	// take an empty slot, or else the least used one
		    	int lruIndex = 0;
		    	int lruCount = 99999;
		    	int scan = 0;
		    	int checked = 0;
		    	while (checked < this.cacheSize) {
		    	    if (scan >= this.cacheSize) {
		    	    	scan = 0;
		    	    }
		    	    if (this.cacheKeys[scan] == -1) {
		    	    	lruIndex = scan;
		    	    	break;
		    	    }
		    	    if (this.cacheUses[scan] < lruCount) {
		    	    	lruCount = this.cacheUses[scan];
		    	    	lruIndex = scan;
		    	    }
		    	    ++checked;
		    	    ++scan;
		    	}
		    	this.cacheImages[lruIndex] = this.buildImage(key, null, -1);
		    	this.cacheUses[lruIndex] = 1;
		    	this.cacheKeys[lruIndex] = (short)key;
		    	this.cacheSlots[lruIndex] = -1;
		    	this.image = this.cacheImages[lruIndex];
		    }
		} else {
		    this.image = this.buildImage(key, null, -1);
		}
    }
    
    final Image extractImage(final int index) {
		Image image = null;
		try {
		    final int offset = this.offsets[index];
		    // An entry's length is the gap to the next offset, so a zero gap means an empty entry
		    // and yields null.
		    final int length = this.offsets[index + 1] - this.offsets[index];
		    if (length == 0) {
		    	return null;
		    }
		    image = Image.createImage(this.data, offset, length);
		} catch (Exception ex) {
		}
		return image;
    }
    
    private Image buildImage(final int index, final byte[] recolor, final int recolorSlot) {
		Image image = null;
		try {
		    final int offset = this.offsets[index];
		    final int length = this.offsets[index + 1] - this.offsets[index];
		    if (length == 0) {
		    	return null;
		    }
		    if (recolor != null) {
		    	// The recolor array holds a count byte, then chunks of count * 3 + 4 bytes. Chunk
		    	// recolorSlot overwrites the entry in place from byte 41, so later decodes of that
		    	// entry keep the change. For example, count 16 gives 52-byte chunks, and slot 2
		    	// starts at index 105.
		    	final int chunkSize = recolor[0] * 3 + 4;
		    	System.arraycopy(recolor, recolorSlot * chunkSize + 1, this.data, offset + 41, chunkSize);
		    }
		    image = Image.createImage(this.data, offset, length);
		} catch (Exception ex) {
		}
		return image;
    }
}
