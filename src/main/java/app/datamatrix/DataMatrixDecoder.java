package app.datamatrix;

import a0.m_2;

import androidx.compose.ui.platform.n0_2;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.PerspectiveTransform;

import java.util.List;
import java.util.Map;

import pa.d;

import za.b_2;

/**
 * <p>This implementation can detect and decode Data Matrix codes in an image.</p>
 */
public final class DataMatrixDecoder implements Reader {

  /**
   * Results from the pure-barcode path carry this shared zero-length array, so they never report
   * corner points.
   */
  public static final ResultPoint[] EMPTY_POINTS = new ResultPoint[0];

  public final b_2 detector = new b_2(0);

  @Override
  public final void reset() {
    // do nothing
  }

  /**
   * Locates and decodes a Data Matrix code in an image.
   *
   * @return the decoded result
   * @throws NotFoundException if a Data Matrix code cannot be found
   */
  @Override
  public final Result decode(BinaryBitmap image)
      throws pa.b_2, d, NotFoundException {
    // Null hints always take the general locating path, never the pure-barcode path.
    return decode(image, null);
  }

  @Override
  public final Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints)
      throws pa.b_2, d, NotFoundException {
    DecoderResult decoderResult;
    ResultPoint[] points;
    // Only the presence of the key is checked. A PURE_BARCODE entry mapped to false still selects
    // this path.
    if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      BitMatrix bits = extractPureBits(image.getBlackMatrix());
      decoderResult = detector.c(bits);
      points = EMPTY_POINTS;
    } else {
      BitMatrix matrix = image.getBlackMatrix();
      n0_2 locator = new n0_2(matrix);
      ResultPoint[] whiteRect = ((e5.b_2) locator.c).b();
      ResultPoint pointA = whiteRect[0];
      ResultPoint pointB = whiteRect[1];
      // Indices 3 and 2 are taken in that order. The pairs measured below are AB, BC, CD and DA,
      // so swapping them changes which pairs are treated as sides.
      ResultPoint pointC = whiteRect[3];
      ResultPoint pointD = whiteRect[2];
      int trAB = locator.f(pointA, pointB);
      int trBC = locator.f(pointB, pointC);
      int trCD = locator.f(pointC, pointD);
      int trDA = locator.f(pointD, pointA);

      // Rotate the corners according to the side with the fewest transitions
      int min = trAB;
      // This default serves the case where AB is smallest. Every branch below puts the two ends of
      // the smallest side at corners[1] and corners[2]. The comparisons are strict, so on a tie
      // the earlier side wins.
      ResultPoint[] corners = {pointD, pointA, pointB, pointC};
      if (min > trBC) {
        corners[0] = pointA;
        corners[1] = pointB;
        corners[2] = pointC;
        corners[3] = pointD;
        min = trBC;
      }
      if (min > trCD) {
        corners[0] = pointB;
        corners[1] = pointC;
        corners[2] = pointD;
        corners[3] = pointA;
        min = trCD;
      }
      if (min > trDA) {
        corners[0] = pointC;
        corners[1] = pointD;
        corners[2] = pointA;
        corners[3] = pointB;
      }

      ResultPoint sideA = corners[0];
      ResultPoint sideB = corners[1];
      ResultPoint sideC = corners[2];
      ResultPoint sideD = corners[3];
      // Addition binds tighter than the shift, so this is (f + 1) * 4. For example, 9 gives 40.
      int shift = locator.f(sideA, sideD) + 1 << 2;
      ResultPoint shiftedB = n0_2.e(sideB, sideC, shift);
      ResultPoint shiftedC = n0_2.e(sideC, sideB, shift);
      // A strict comparison means a tie takes the else branch, which rotates the corners by one.
      if (locator.f(shiftedB, sideA) < locator.f(shiftedC, sideD)) {
        corners[0] = sideA;
        corners[1] = sideB;
        corners[2] = sideC;
        corners[3] = sideD;
      } else {
        corners[0] = sideB;
        corners[1] = sideC;
        corners[2] = sideD;
        corners[3] = sideA;
      }

      ResultPoint cornerA = corners[0];
      ResultPoint cornerB = corners[1];
      ResultPoint cornerC = corners[2];
      ResultPoint cornerD = corners[3];
      int trAD = locator.f(cornerA, cornerD);
      // The same precedence applies here: (f + 1) * 4, not f + 4.
      ResultPoint guideA = n0_2.e(cornerA, cornerB, locator.f(cornerB, cornerD) + 1 << 2);
      ResultPoint guideC = n0_2.e(cornerC, cornerB, trAD + 1 << 2);
      int trGuideA = locator.f(guideA, cornerD);
      int trGuideC = locator.f(guideC, cornerD);

      // Two estimates of the fourth corner, one from each neighbouring side
      float dividerA = trGuideA + 1;
      // Each estimate adds to cornerD one (n + 1)-th of the opposite side. For example, C - B =
      // (40, 0) with trGuideA = 9 adds (4, 0). The float divider keeps the fraction.
      ResultPoint candidate1 = new ResultPoint((cornerC.a - cornerB.a) / dividerA + cornerD.a,
          (cornerC.b - cornerB.b) / dividerA + cornerD.b);
      float dividerC = trGuideC + 1;
      ResultPoint candidate2 = new ResultPoint((cornerA.a - cornerB.a) / dividerC + cornerD.a,
          (cornerA.b - cornerB.b) / dividerC + cornerD.b);
      ResultPoint fourth;
      // If neither candidate passes locator.c, fourth stays null and the decode fails below. When
      // both pass, candidate1 is kept only if its sum is strictly greater; a tie picks candidate2.
      if (!locator.c(candidate1)) {
        fourth = locator.c(candidate2) ? candidate2 : null;
      } else {
        fourth = candidate1;
        if (locator.c(candidate2)) {
          int transitions1 = locator.f(guideA, candidate1) + locator.f(guideC, candidate1);
          if (transitions1 <= locator.f(guideA, candidate2) + locator.f(guideC, candidate2)) {
            fourth = candidate2;
          }
        }
      }
      corners[3] = fourth;
      if (fourth == null) {
        throw NotFoundException.d;
      }

      ResultPoint finalA = corners[0];
      ResultPoint finalB = corners[1];
      ResultPoint finalC = corners[2];
      int trA = locator.f(finalA, fourth) + 1;
      ResultPoint edgeA = n0_2.e(finalA, finalB, locator.f(finalC, fourth) + 1 << 2);
      ResultPoint edgeC = n0_2.e(finalC, finalB, trA << 2);
      int dimH = locator.f(edgeA, fourth) + 1;
      int dimV = locator.f(edgeC, fourth) + 1;
      // Odd counts are rounded up to even, as Data Matrix symbol sides are even. For example, 13
      // becomes 14.
      int evenH = (dimH & 1) == 1 ? dimH + 1 : dimH;
      int evenV = (dimV & 1) == 1 ? dimV + 1 : dimV;

      // Move the corners slightly away from the centre
      float centerX = (finalA.a + finalB.a + finalC.a + fourth.a) / 4.0F;
      float centerY = (finalA.b + finalB.b + finalC.b + fourth.b) / 4.0F;
      ResultPoint movedA = n0_2.d(finalA, centerX, centerY);
      ResultPoint movedB = n0_2.d(finalB, centerX, centerY);
      ResultPoint movedC = n0_2.d(finalC, centerX, centerY);
      ResultPoint movedD = n0_2.d(fourth, centerX, centerY);

      // evenV sets the step along the A-B direction and evenH the step toward the opposite corner.
      // For example, 14 becomes 56.
      int shiftV = evenV << 2;
      ResultPoint towardsB = n0_2.e(movedA, movedB, shiftV);
      int shiftH = evenH << 2;
      ResultPoint sampleA = n0_2.e(towardsB, movedD, shiftH);
      ResultPoint sampleB = n0_2.e(n0_2.e(movedB, movedA, shiftV), movedC, shiftH);
      ResultPoint sampleC = n0_2.e(n0_2.e(movedC, movedD, shiftV), movedB, shiftH);
      ResultPoint sampleD = n0_2.e(n0_2.e(movedD, movedC, shiftV), movedA, shiftH);
      int dimensionTop = locator.f(sampleA, sampleD) + 1;
      int dimensionRight = locator.f(sampleC, sampleD) + 1;
      if ((dimensionTop & 1) == 1) {
        dimensionTop++;
      }
      if ((dimensionRight & 1) == 1) {
        dimensionRight++;
      }

      // Sides within a ratio of 7:4 of each other are sampled as a square
      if (dimensionTop * 4 < dimensionRight * 7 && dimensionRight * 4 < dimensionTop * 7) {
        dimensionTop = Math.max(dimensionTop, dimensionRight);
        dimensionRight = dimensionTop;
      }
      // Grid coordinates run from 0.5 to dimension - 0.5 so each sample lands on a module centre.
      // dimensionTop is the width and dimensionRight the height.
      float maxX = dimensionTop - 0.5F;
      float maxY = dimensionRight - 0.5F;
      BitMatrix bits = m_2.L(matrix, dimensionTop, dimensionRight,
          PerspectiveTransform.quadrilateralToQuadrilateral(0.5F, 0.5F, maxX, 0.5F, maxX, maxY, 0.5F, maxY,
              sampleA.a, sampleA.b, sampleD.a, sampleD.b, sampleC.a, sampleC.b, sampleB.a, sampleB.b));
      // Reported points are in A, B, C, D order, which differs from the A, D, C, B order given to
      // the transform.
      points = new ResultPoint[]{sampleA, sampleB, sampleC, sampleD};
      decoderResult = detector.c(bits);
    }
    Result result = new Result(decoderResult.b,
        decoderResult.a,
        points,
        BarcodeFormat.DATA_MATRIX);
    List<byte[]> byteSegments = decoderResult.c;
    // Metadata is added only when the decoder supplied it, so consumers must treat both keys as
    // optional.
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.d;
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  /**
   * This method detects a code in a "pure" image -- that is, pure monochrome image
   * which contains only an unrotated, unskewed, image of a code, with some white border
   * around it.
   */
  private static BitMatrix extractPureBits(BitMatrix image) throws NotFoundException {

    int[] leftTopBlack = image.getTopLeftOnBit();
    int[] rightBottomBlack = image.getBottomRightOnBit();
    if (leftTopBlack == null || rightBottomBlack == null) {
      throw NotFoundException.d;
    }

    // Module size comes only from the first row of black pixels. The bottom-right pixel is used
    // only for the overall extent.
    int moduleSize = moduleSize(leftTopBlack, image);

    int top = leftTopBlack[1];
    int bottom = rightBottomBlack[1];
    int left = leftTopBlack[0];
    int right = rightBottomBlack[0];

    // Integer division truncates. For example, left 10, right 109 and module 5 give 100 / 5 = 20
    // columns.
    int matrixWidth = (right - left + 1) / moduleSize;
    int matrixHeight = (bottom - top + 1) / moduleSize;
    if (matrixWidth <= 0 || matrixHeight <= 0) {
      throw NotFoundException.d;
    }

    // Push in the "border" by half the module width so that we start
    // sampling in the middle of the module.
    int nudge = moduleSize >> 1;
    top += nudge;
    left += nudge;

    // Now just read off the bits
    BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
    for (int y = 0; y < matrixHeight; y++) {
      int iOffset = top + y * moduleSize;
      for (int x = 0; x < matrixWidth; x++) {
        if (image.get(left + x * moduleSize, iOffset)) {
          bits.set(x, y);
        }
      }
    }
    return bits;
  }

  private static int moduleSize(int[] leftTopBlack, BitMatrix image) throws NotFoundException {
    int width = image.a;
    int x = leftTopBlack[0];
    int y = leftTopBlack[1];
    // This walks the run of black pixels rightward from the top-left black pixel on its row.
    while (x < width && image.get(x, y)) {
      x++;
    }
    // A run reaching the right edge gives no module boundary, so the image is rejected.
    if (x == width) {
      throw NotFoundException.d;
    }

    int moduleSize = x - leftTopBlack[0];
    // A zero size would cause a division by zero in extractPureBits.
    if (moduleSize == 0) {
      throw NotFoundException.d;
    }
    return moduleSize;
  }

}
