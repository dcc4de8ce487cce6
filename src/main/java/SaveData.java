/*
 * Keeps one 2493-byte save block in record 1 of a single record store. The constructor loads it,
 * or creates an all-zero record on first run, and save() writes the whole block back. Store errors
 * are swallowed, so the buffer stays usable in memory either way. Values live in the buffer at
 * positions given by packed descriptors plus an element index.
 */
import javax.microedition.rms.RecordStore;

public final class SaveData
{
  private int recordId = 1;
  private byte[] buffer = new byte[2493];

  public SaveData()
  {
    RecordStore s = null;
    try { s = RecordStore.openRecordStore("xasg3_v14", true); } catch (Exception e) { s = null; } if (s == null) return;
    try {
      if (s.getNumRecords() == 0) {
        this.buffer = null; this.buffer = new byte[2493];
        s.addRecord(this.buffer, 0, 2493);
      } else {
        this.buffer = null; this.buffer = s.getRecord(this.recordId); }  } catch (Exception e) {  }
    try { if (s != null) s.closeRecordStore();  } catch (Exception e) { }  }

  public final void save() {
    RecordStore s = null;
    try { s = RecordStore.openRecordStore("xasg3_v14", true); } catch (Exception e) { s = null; } if (s == null) return;
    try { s.setRecord(this.recordId, this.buffer, 0, this.buffer.length); } catch (Exception e) { }
    try { if (s != null) s.closeRecordStore();  } catch (Exception e) { }  }

  public static int unpackBits(int packed) {
    // Extracts bits 16-27 of the packed value.
    return packed >> 16 & 0xFFF;
  }

  public final byte getByte(int key)
  {
    int i;
    return ((i = key & 0xFFFF) < this.buffer.length) ? this.buffer[i] : 0;
  }

  // descriptor: bits 28-30 hold the field width in bytes, the low 16 bits the base offset
  public final int readPacked(int descriptor, int index) {
    int i = descriptor >> 28 & 0x7;
    // For example, width 2, offset 100 and index 3 give position 106.
    int j = (descriptor & 0xFFFF) + index * i;
    if (j >= 2493) return 0;
    int k = 0;
    for (int l = 0; (j < 2493) && (l < i); l++, j++) {
      // Bytes are little-endian and read as unsigned: byte l is shifted by 8*l, so 0x34 then 0x12
      // gives 0x1234. Reads stop at the buffer end.
      k += ((this.buffer[j] + 256 & 0xFF) << (l << 3));
    }
    return k;
  }

  public final void writePacked(int value, int descriptor, int index) {
    int i = descriptor >> 28 & 0x7;
    int j = (descriptor & 0xFFFF) + index * i;
    if (j >= 2493) return;
    for (int l = 0; (j < 2493) && (l < i); l++, j++) {
      // Stores the low byte first, matching readPacked's order.
      this.buffer[j] = (byte)value;
      value >>= 8;
    }
  }
}
