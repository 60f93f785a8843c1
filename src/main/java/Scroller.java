/**
 * Drives an animated value set from key frames and reports each result to a listener. values[0..3]
 * hold the current output, values[4..7] an offset added when relative is non-zero, values[8..11]
 * the last reported output.
 */
public final class Scroller extends Actor {
    public byte mode;               // construction mode
    public Actor listener;          // widget that receives command callbacks
    public short[] params;          // animation parameters, see layout below
    public int[] values;            // captured output values (12 elements)
    public int targetId;            // identifier sent along with callbacks
    public byte notified;           // 1 if begin-command has been sent for the current animation
    public byte relative;           // non-zero when values[4-7] are added to values[0-3]
    public byte dirty;              // 1 once values[8-11] hold the last reported values

    // ── Parameter layout ──
    // params[1] = number of values produced (stored in values[0..])
    // params[4] = 1 to interpolate between neighbouring key frames
    // params[5] = animation period (0 for none)
    // params[7..] = key frame times

    public final void readState(ObjectReader in) {
        listener = (Actor) in.readObject((byte) -1, true, false);
        targetId = in.stream.readInt();
        setAbsolute(in.stream.readByte() != 0);
    }

    public final void setAbsolute(boolean absolute) {
        // Only acts when the requested state differs from the current one, so repeating a call
        // keeps the begin-command from being sent again.
        if (absolute != (relative == 0)) {
            // The byte written here is the reverse of the argument, so a true argument clears
            // relative and getValue and getRect then ignore values[4..7].
            relative = (byte) (absolute ? 0 : 1);
            notified = 0;
        }
    }

    public final short[] getRect() {
        int[] vec = values;
        if (relative == 0) {
            return PlayField.rect((short) vec[0 + 0], (short) vec[0 + 1], (short) vec[0 + 2], (short) vec[0 + 3]);
        }
        // Relative output is the sum of the current values and the stored offset, cut to short by
        // each cast.
        return PlayField.rect((short) (vec[0 + 0] + vec[4 + 0]), (short) (vec[0 + 1] + vec[4 + 1]), (short) (vec[0 + 2] + vec[4 + 2]), (short) (vec[0 + 3] + vec[4 + 3]));
    }

    public final void setRect(short x, short y, short width, short height) {
        // Only the offset half of values is written, and it only shows up in getRect while
        // relative is non-zero.
        values[4 + 0] = x;
        values[4 + 1] = y;
        values[4 + 2] = width;
        values[4 + 3] = height;
    }

    public final int getValue() {
        int[] vec = values;
        if (relative == 0) {
            return vec[0 + 0];
        }
        return vec[0 + 0] + vec[4 + 0];
    }

    public final void attachListener(Actor listener, int eventCode) {
        this.listener = listener;
        this.targetId = eventCode;
        this.notified = 0;
        this.dirty = 0;
    }

    /**
     * Does nothing without a listener. Reads key frames for position, optionally interpolates,
     * then sends begin and progress callbacks.
     */
    public final void onIntEvent(int position, int intervalMs) {
        if (listener == null) {
            return;
        }
        short[] params = this.params;
        int[] values = this.values;
        short paramCount = params[1];
        short period = params[5];          // animation period
        if (period != 0) {
            // Java's remainder keeps the sign of the dividend, so negative positions get one
            // period added. With period 100, -30 gives -30 and then 70.
            position %= period;
            if (position < 0) {
                position += period;
            }
        }
        // This is a shared scratch buffer. Slots 0..3 hold the start key frame and slots 4..7 the
        // end key frame, so at most four values are interpolated.
        int[] buf = PlayField.keyValues;
        int segIdx = PlayField.findKey(position, params);
        PlayField.getKeyValues(segIdx, buf, 0, params);
        // Linearly interpolate between the two neighbouring waypoints
        if (params[4] == 1 /* animation*/) {
            PlayField.getKeyValues(segIdx + 1, buf, 4, params);
            int idxA = PlayField.clampKey(segIdx, params);
            int idxB = PlayField.clampKey(segIdx + 1, params);
            int tA = params[7 + idxA];   // key time at segment start
            int tB = params[7 + idxB];   // key time at segment end
            // When the end anchor index is below the start, the segment crosses the period
            // boundary. Position and end time are lifted by one period so that tA <= position <=
            // tB still holds.
            if (idxA > idxB) {
                /* segment wraps around the animation boundary */
                if (position < tB) {
                    position += period;
                }
                tB += period;
            }
            // A zero range means both key frames share a time, and the start frame is used
            // unchanged.
            int range = tB - tA;
            if (range != 0) {
                int half = range >> 1;     // denom / 2 for rounding
                if (half < 0) {
                    half = -half;
                }
                for (int k = 0; k < paramCount; k++) {
                    // This is a weighted sum over range. With tA=0, tB=10, position=3, start 100
                    // and end 200, num is 7*100 + 3*200 = 1300, and 1300/10 gives 130.
                    int num = (tB - position) * buf[0 + k] + (position - tA) * buf[4 + k];
                    // Round the quotient to the nearest integer
                    int bias;
                    // Division truncates toward zero, so a negative numerator gets the bias
                    // mirrored to round to nearest. With range 10, -1250 becomes (-1250-4)/10 =
                    // -125.
                    if (num < 0) {
                        bias = -half + 1;
                    } else {
                        bias = half;
                    }
                    buf[0 + k] = (num + bias) / range;
                }
            }
        }
        // Copy interpolated values into values[0..]
        // values has room for four outputs here, so params[1] above 4 would overrun the scratch
        // layout.
        for (int k = 0; k < paramCount; k++) {
            values[0 + k] = buf[k];
        }
        if (listener == null) {
            return;
        }
        // ── Callback ──
        // If this is the first interpolation since the listener was attached or reset,
        // send begin command.
        if (notified == 0) {
            listener.onCommand(targetId, false, this);
            notified = 1;
        }
        // Then, if the interpolated values do not match those of the previous frame,
        // send progress command.
        {
            boolean diff = false;
            if (dirty != 0) {
                // Only the first four outputs are compared, so changes in later entries do not
                // raise a progress callback.
                for (int k = 0; k < 0 + 4; k++) {
                    if (values[8 + k] != values[0 + k]) {
                        diff = true;
                        break;
                    }
                }
            } else {
                // The first report after attachListener always fires, because there is no cached
                // frame to compare against.
                diff = true;
            }
            if (diff) {
                listener.onCommand(targetId, true, this);
                // Cache the values for the next update detection
                for (int k = 0; k < 0 + 4; k++) {
                    values[8 + k] = values[0 + k];
                }
                dirty = 1;
            }
        }
    }

    public Scroller(int mode) {
        this.mode = (byte) mode;
        if (mode != 0) {
            // Both branches allocate twelve ints, so mode has no effect on the layout.
            values = new int[0 + 4 + 8];
        } else {
            values = new int[0 + 4 + 8];
        }
    }
}
