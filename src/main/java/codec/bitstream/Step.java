package codec.bitstream;

import com.google.zxing.common.BitArray;

/**
 * One link in a chain of steps.
 */
public abstract class Step {

  /**
   * This is the shared empty head of every chain; it writes zero bits and has no parent.
   */
  public static final BitsStep NO_OP = new BitsStep(null, 0, 0);

  /**
   * Null for {@link #NO_OP}.
   */
  public final Step parent;

  public Step(Step parent) {
    this.parent = parent;
  }

  public abstract void write(BitArray writer, byte[] input);
}
