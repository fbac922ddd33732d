/*
 * Holds one fixed-width bit value as a link in a step chain; write appends bitCount bits of it,
 * and toString shows them zero-padded.
 */
package codec.bitstream;

import com.google.zxing.common.BitArray;

/**
 * A run of bits with length {@code bitCount}, given by {@code (value & ~(-1 << bitCount))}.
 */
public final class BitsStep extends Step {

  public final short value, bitCount;

  public BitsStep(Step parent, int value, int bitCount) {
    super(parent);
    this.value = (short) value;
    this.bitCount = (short) bitCount;
  }

  @Override
  public final void write(BitArray writer, byte[] input) {
    writer.appendBits(value, bitCount);
  }

  @Override
  public final String toString() {
    short bitCount = this.bitCount;
    // Setting bit bitCount keeps the leading zeros: value 5 with bitCount 4 gives 10101, shown as
    // 0101.
    String bits = Integer.toBinaryString((value & ~(-1 << bitCount)) | (1 << bitCount));
    return "<" + bits.substring(1) + ">";
  }
}
