package codec.bitstream;

/**
 * The state of an encoding after part of the input: the current mode, the number of bytes in the open byte run, the
 * bits counted so far and the chain of steps that writes them.
 */
public final class EncodingState {

  /**
   * Every encoding starts here: mode 0, no open run, no bits, with NO_OP as the chain head.
   */
  public static final EncodingState INITIAL = new EncodingState(Step.NO_OP, 0, 0, 0);

  /**
   * The current mode, an index into the tables of {@link CodeTables}.
   */
  public final int mode;

  public final int bytes; // The number of bytes in the open run, not yet written as a step.

  /** The number of bits counted so far, including those of the open run. */
  public final int bits;

  /**
   * The last step of the chain that writes this state's bits.
   */
  public final Step step;

  public EncodingState(Step step, int mode, int bytes, int bits) {
    this.step = step;
    this.mode = mode;
    this.bytes = bytes;
    this.bits = bits;
  }

  /** Returns the state after one more raw byte, the one at {@code position}. */
  public final EncodingState appendSymbol(int position) {
    Step step = this.step;
    int mode = this.mode;
    int bits = this.bits;

    // Modes 4 and 2 switch to mode 0 before the byte.
    if (mode == 4 || mode == 2) {
      // A packed code holds its bit count above bit 16 and the code bits in the low 16.
      int oldPackedCode = CodeTables.packedCodes[mode][0];
      int bitCost = oldPackedCode >> 16;
      step = new BitsStep(step, oldPackedCode & 0xffff, bitCost);
      bits += bitCost;
      mode = 0;
    }

    // A byte that starts a length header costs the header bits as well as its own 8 bits.
    int newBytes = bytes;
    // Byte 1 and byte 32 each add an escape and a 5-bit length, 8 + 5 + 5 = 18 bits. Byte 63 moves
    // to the 16-bit length form, 21 header bits instead of 20, so it costs 9.
    int headerBitCount = (newBytes == 0 || newBytes == 31 ? 18 : (newBytes == 62 ? 9 : 8));
    ++newBytes;
    EncodingState result = new EncodingState(step, mode, newBytes, bits + headerBitCount);
    if (newBytes == 2078) { // A run holds at most 2078 bytes, so it is closed here.
      // position + 1 because the run includes the byte just counted.
      return result.closeRun(position + 1);
    }
    return result;
  }

  /** Closes the open run, which ends before {@code position}, into a {@link ByteRunStep}. */
  public final EncodingState closeRun(int position) {
    int bytes = this.bytes;
    if (bytes != 0) { // Make sure we have a run before we record it!
      Step step = this.step;
      // The run's first byte lies bytes before position. Header bits were counted as bytes were
      // added, so bits stays the same.
      return new EncodingState(new ByteRunStep(step, position - bytes, bytes), mode, 0 /* bytes */, bits);
    }
    return this;
  }

  /**
   * Tests if this state, after switching into the mode of {@code other} and paying for the run header bits that
   * {@code other} has paid for, costs no more bits than {@code other}.
   */
  public final boolean costsNoMoreThan(EncodingState other) {
    int bitCount = bits + (CodeTables.packedCodes[mode][other.mode] >> 16) /* extra bits to get into correct mode */;
    int myBytes = bytes;
    int otherBytes = other.bytes;
    // For example, with no open run against one of 40 bytes, 20 header bits are added.
    if (myBytes < otherBytes) {
      // Add the header bits of the other's run that this run has not paid for yet.
      bitCount += (otherBytes > 62 ? 21 : (otherBytes > 31 ? 20 : (otherBytes > 0 ? 10 : 0)))
          - (myBytes > 62 ? 21 : (myBytes > 31 ? 20 : (myBytes > 0 ? 10 : 0)));
    } else {
      // A longer run than the other's, once the other has one, costs 10 more bits.
      bitCount += myBytes > otherBytes && otherBytes > 0 ? 10 : 0;
    }

    return bitCount <= other.bits;
  }

  /**
   * Returns the state after {@code code} in {@code newMode}, switching into that mode first if needed.
   * @param newMode the new mode we are now in.
   * @param code the code written in the new mode.
   */
  public final EncodingState appendCode(int newMode, int code) {

    Step step = this.step;
    int mode = this.mode;
    int bits = this.bits;

    // A mode switch writes its packed code first.
    if (newMode != mode) {
      int oldPackedCode = CodeTables.packedCodes[mode][newMode];
      int bitCost = oldPackedCode >> 16;
      step = new BitsStep(step, oldPackedCode & 0xffff, bitCost);
      bits += bitCost;
    }

    int codeBitCount;
    if (newMode == 2) {
      codeBitCount = 4; // Codes in mode 2 are 4 bits wide
    } else {
      codeBitCount = 5;
    }
    step = new BitsStep(step, code, codeBitCount);
    // bytes resets without a ByteRunStep, so an open run must be closed first or its bytes never
    // reach the chain.
    return new EncodingState(step, newMode, 0 /* bytes */, bits + codeBitCount);
  }

  /**
   * Appends the code for {@code distance} from {@link CodeTables#shiftCodes} in the current mode, followed by the
   * 5-bit {@code extraBits}. The mode stays the same.
   */
  public final EncodingState appendDistance(int distance, int extraBits) {
    int oldMode = mode;
    int myBits = oldMode == 2 ? 4 : 5; // Codes in mode 2 are 4 bits wide, the others 5

    Step step = new BitsStep(this.step, CodeTables.shiftCodes[oldMode][distance], myBits);

    // The 5-bit value follows the code.
    step = new BitsStep(step, extraBits, 5);

    // No mode switch is paid here, and the same rule on closing an open run first applies.
    return new EncodingState(step, oldMode, 0 /* bytes */, bits + myBits + 5);
  }

  @Override
  public final String toString() {
    return String.format("%s bits=%d bytes=%d", CodeTables.modeNames[mode], bits, bytes);
  }
}
