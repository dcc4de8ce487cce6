/*
 * Loads a table of count strings, stored as count + 1 offsets followed by one UTF-8 text, and
 * returns string i as the text between offsets i and i + 1. wrapText splits a string into lines
 * that fit 230 pixels in the canvas font.
 */
import java.io.DataInputStream;

public final class StringTable {
    public int count;
    private String text;
    private short[] offsets;

    public StringTable(final DataInputStream in) {
		try {
		    this.count = in.readUnsignedShort();
		    this.offsets = new short[this.count + 1];
		    for (int i = 0; i <= this.count; ++i) {
		    	this.offsets[i] = in.readShort();
		    }
		    final byte[] buffer = new byte[in.readInt()];
		    in.readFully(buffer, 0, buffer.length);
		    this.text = new String(buffer, 0, buffer.length, "UTF-8");
		} catch (Exception ex) {
		}
		System.gc();
    }
    
    public final String getString(final int index) {
    	if (index >= 0 && index < this.count) {
    		// Offsets index characters of the decoded text, not bytes; indexes outside 0 to count
    		// - 1 give an empty string.
    		return this.text.substring(this.offsets[index], this.offsets[index + 1]);
    	}
    	return "";
    }
    
    // Returns the line lengths for text wrapped at 230 pixels; element 0 holds the line count.
    public static byte[] wrapText(final String s, final int unused1, final int unused2) {
    	final int totalLength = s.length();
    	int lineStart = 0;
    	int lineLength = 6;
    	int lineIndex = 0;
    	final byte[] lineLengths = new byte[totalLength / lineLength + 2];
    	while (true) {
    		if (totalLength <= lineStart + lineLength) {
    			++lineIndex;
    			lineLengths[lineIndex] = (byte)(totalLength - lineStart);
    			lineLengths[0] = (byte)lineIndex;
    			return lineLengths;
    		}
    		// Measures the line with one more character; if that exceeds 230 pixels, the line ends
    		// here. Every line but the last holds at least 6 characters.
    		if (MainCanvas.font.substringWidth(s, lineStart, lineLength + 1) > 230) {
    			++lineIndex;
    			lineLengths[lineIndex] = (byte)lineLength;
    			lineStart += lineLength;
    			lineLength = 6;
    		} else {
    			++lineLength;
    		}
    	}
    }
}
