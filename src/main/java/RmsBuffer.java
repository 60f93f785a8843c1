/*
 * Keeps one record-store record in memory, with a four-byte big-endian checksum from
 * PlayField.crc32 ahead of the body. In modes 1 and 2 the buffer holds size plus four bytes, and
 * writes begin after the header. close then puts the checksum of the body at offset 0 and stores
 * the record. In mode 0 the constructor loads the saved record and sets valid by comparing the
 * stored checksum with the body's. readInt, writeInt and write share position, so callers must
 * place it between calls.
 */
import javax.microedition.rms.RecordStore;

public final class RmsBuffer extends BaseReader {
    /**
     * Packs the value big-endian into scratch; write then moves position on by four and may extend
     * length.
     */
    public final void writeInt(int value) {
        this.scratch[0] = (byte)(0xFF & value >> 24);
        this.scratch[1] = (byte)(0xFF & value >> 16);
        this.scratch[2] = (byte)(0xFF & value >> 8);
        this.scratch[3] = (byte)(0xFF & value);
        write(this.scratch, 4);
    }

    /**
     * Mode 0 loads a record, and modes 1 and 2 prepare one for writing. Any other mode leaves
     * buffer null and valid false.
     */
    private RmsBuffer(NullTerminatedString storeName, byte mode, int size, boolean flag) {
        this.scratch = new byte [4];
        this.mode = mode;
        this.capacity = -1;
        this.name = new NullTerminatedString(storeName);
        switch(this.mode) {
            case 1: 
            case 2:  {    
                // The four extra bytes hold the checksum, so position and length both start at 4.
                this.recordLength = size + 4;
                this.buffer = new byte [this.recordLength];
                this.capacity = 4;
                this.position = 4;
                this.length = 4;
                this.valid = true;
                break;
            }
            case 0:  {    
                // capacity was just set to -1, so this probe always runs. It opens the store,
                // creating it if absent, and reads the size of the record whose id is one below
                // getNextRecordID. Any failure leaves recordSize at 0.
                if(this.capacity < 0) {
                    NullTerminatedString source = this.name;
                    int recordSize = 0;
                    RecordStore store = null;
                    try {
                        store = RecordStore.openRecordStore(PlayField.asString(source, 0, PlayField.cstrLength(source.bytes)), true);
                        recordSize = store.getRecordSize(store.getNextRecordID() - 1);
                    }
                    catch(Throwable e) {
                    }
                    
                    // Closing has its own try, so a failed close cannot discard the size already
                    // read.
                    try {
                        if(store != null) {
                            store.closeRecordStore();
                        }
                    }
                    catch(Throwable e) {
                    }
                    
                    if(recordSize > 0) {
                        this.capacity = recordSize;
                    }
                }
                
                this.recordLength = this.capacity;
                // This allocation only marks that a record exists; storeRecord then replaces
                // buffer with the loaded bytes.
                if(this.recordLength > 0) {
                    this.buffer = new byte [this.recordLength];
                }
                
                if(this.buffer != null) {
                    this.buffer = PlayField.storeRecord(this.name, null, 0, false);
                    int loaded;
                    // A null load sets loaded to -1, which falls through to valid = false.
                    if(this.buffer == null) {
                        loaded = -1;
                    }
                    else {
                        this.recordLength = this.buffer.length;
                        this.capacity = this.recordLength;
                        loaded = this.recordLength;
                        this.length = loaded;
                        this.position = 4;
                    }
                    
                    if(loaded != -1) {
                        boolean matches;
                        // A record of four bytes or fewer has no body to check, so it counts as
                        // invalid.
                        if(this.capacity > 4) {
                            // The first four bytes hold the checksum of the rest of the record
                            int computed = (int)PlayField.crc32(this.buffer, 4, this.length - 4);
                            // position moves to 0 to read the header, then goes back to 4 so later
                            // reads start at the body.
                            this.position = 0;
                            int stored = this.readInt();
                            this.position = 4;
                            if(computed == stored) {
                                matches = true;
                            }
                            else {
                                matches = false;
                            }
                        }
                        else {
                            matches = false;
                        }
                        
                        this.valid = matches;
                        return;
                    }
                }
                
                this.valid = false;
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * count bytes must fit between position and the end of buffer, or arraycopy throws. length and
     * capacity follow the highest position written.
     */
    public final int write(byte[] data, int count) {
        System.arraycopy(data, 0, this.buffer, this.position, count);
        this.position += count;
        if(this.position > this.length) {
            this.length = this.position;
            this.capacity = this.length;
        }
        
        return count;
    }
    public final void close() {
        // Only the write modes save. The checksum covers bytes 4 up to length, is written at
        // offset 0, and the full length is stored. buffer and name are dropped afterwards, so the
        // object cannot be used again.
        if(this.mode != 0) {
            int sum = (int)PlayField.crc32(this.buffer, 4, this.length - 4);
            this.position = 0;
            this.writeInt(sum);
            PlayField.storeRecord(this.name, this.buffer, this.length, true);
        }
        
        this.buffer = null;
        this.name = null;
    }
    /**
     * Reads four bytes big-endian at position and moves it on by four, the reverse of writeInt.
     */
    public final int readInt() {
        int value = ((this.buffer[this.position] & 255) << 0x18 | (this.buffer[this.position + 1] & 255) << 16 | (this.buffer[this.position + 2] & 255) << 8 | this.buffer[this.position + 3] & 255);
        this.position += 4;
        return value;
    }

    public RmsBuffer(NullTerminatedString storeName, byte mode, int size) {
        this(storeName, mode, size, true);
    }

    public byte mode;
    public int length;
    public NullTerminatedString name;
    public byte[] scratch;
    public int recordLength;
    public byte[] buffer;
    public int capacity;
    public boolean valid;
    public int position;
}
