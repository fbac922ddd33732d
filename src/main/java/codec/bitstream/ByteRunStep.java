package codec.bitstream;

import com.google.zxing.common.BitArray;

/**
 * A run of raw bytes from the input. Before the first byte, and before byte 31 of a run of at most 62 bytes, the
 * escape code 31 is written in 5 bits, followed by a length in 5 bits, or in 16 bits for runs longer than 62 bytes.
 * Each byte is then written in 8 bits.
 */
public final class ByteRunStep extends Step {

  /** The offset of the first byte in the input. */
  public final short offset;
  public final short length;

  public ByteRunStep(Step parent, int offset, int length) {
    super(parent);
    this.offset = (short) offset;
    this.length = (short) length;
  }

  @Override
  public final void write(BitArray writer, byte[] input) {
    // limit walks the input from offset. Headers go out only at i == 0 and, for runs of 32 to 62
    // bytes, at i == 31. The local length restarts from the field on every pass.
    for (int i = 0, limit = offset; i < this.length; ++i) {
      int length = this.length;
      if (i == 0 || (i == 31 && length <= 62)) {
        writer.appendBits(31, 5);
        // For example, 40 bytes write 31,31 before byte 0 and 31,9 before byte 31, and 100 bytes
        // write 31 then 69 in 16 bits.
        if (length > 62) {
          length -= 31;
          writer.appendBits(length, 16); // Write the length less 31 as a 16-bit value.
        } else { // Write length as a 5-bit value
          if (i == 0) {
            length = Math.min(length, 31);
          } else {
            length -= 31;
          }
          writer.appendBits(length, 5);
        }
      }
      writer.appendBits(input[limit++], 8);
    }
  }

  @Override
  public final String toString() {
    short offset = this.offset;
    return "<" + offset + "::" + (offset + length - 1) + ">";
  }
}
