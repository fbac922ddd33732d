/*
 * Static helpers for UI code: small int-to-value lookups, a dimension read through a view's
 * resources, and string builders that join or append pieces. Each method stands alone and keeps no
 * state.
 */
package app.ui.support;

import android.widget.TextView;

import timber.log.Timber;

import org.xmlpull.mxp1.MXParser;

public final class CommonUtils {
    /**
     * Maps 1..5 to 0..4 and 6 to -1; any other input reaches throw null, which throws
     * NullPointerException.
     */
    public static int zeroBasedIndex(int value) {
        if (value == 1) return 0;
        if (value == 2) return 1;
        if (value == 3) return 2;
        if (value == 4) return 3;
        if (value == 5) return 4;
        if (value == 6) return -1;
        throw null;
    }

    /**
     * Resources.getDimension returns the value already scaled to pixels for the current display
     * metrics, as a float.
     */
    public static float getDimension2(TextView textView, int resId) {
        return textView.getContext().getResources().getDimension(resId);
    }

    public static String concat4(String a, String b, String c, String d) {
        // Seeding the builder with a means a null a throws NullPointerException, while a null b, c
        // or d is appended as the text "null".
        StringBuilder sb = new StringBuilder(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
        return sb.toString();
    }

    /**
     * Mutates the caller's builder, and the returned string includes whatever sb already held,
     * e.g. "x", 5, "y" gives "x5y".
     */
    public static String appendIntAndString(StringBuilder sb, int number, String str) {
        sb.append(number);
        sb.append(str);
        return sb.toString();
    }

    public static String appendPrintable(MXParser parser, char c, StringBuffer sb) {
        // printable(char) is protected in MXParser and reads no parser state, so a subclass calls it.
        sb.append(new MXParser() { String printableOf(char ch) { return printable(ch); } }.printableOf(c));
        return sb.toString();
    }

    /**
     * Sets the tag on the given forest and returns a new builder holding msg; msg is not passed to
     * the logger here.
     */
    public static StringBuilder logAndBuild(Timber.Forest logger, String tag, String msg) {
        logger.tag(tag);
        return new StringBuilder(msg);
    }

    public static StringBuilder concatToBuilder(String a, String b) {
        StringBuilder sb = new StringBuilder();
        sb.append(a);
        sb.append(b);
        return sb;
    }

    public static String keyMaterialTypeName(int type) {
        if (type == 1) return "UNKNOWN_KEYMATERIAL";
        if (type == 2) return "SYMMETRIC";
        if (type == 3) return "ASYMMETRIC_PRIVATE";
        if (type == 4) return "ASYMMETRIC_PUBLIC";
        if (type == 5) return "REMOTE";
        if (type == 6) return "UNRECOGNIZED";
        throw null;
    }

    /**
     * Values outside 1..4 return the four-character string "null", not a null reference.
     */
    public static String statusName(int value) {
        if (value == 1) return "OK";
        if (value == 2) return "TRANSIENT_ERROR";
        if (value == 3) return "FATAL_ERROR";
        if (value == 4) return "INVALID_PAYLOAD";
        return "null";
    }
}
