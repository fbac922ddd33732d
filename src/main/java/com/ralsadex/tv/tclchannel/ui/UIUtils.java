/*
 * Small UI helpers reached through the single Companion instance. They cover dimension lookups via
 * the app Context held by IdeoApp, fallback text selection, an hours-and-minutes label, a dialog
 * add that tolerates saved state, and a styled email sentence. No helper keeps state between
 * calls.
 */
package com.ralsadex.tv.tclchannel.ui;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import timber.log.Timber;

import com.ralsadex.tv.tclchannel.IdeoApp;
import com.ralsadex.tv.tclchannel.Utils;

/**
 * Object UI utils.
 *
 */
public final class UIUtils {
  public static final Companion Companion = new Companion();

  // Kotlin callers reach the companion members through the class itself.
  public static int getDp2pixSize(int dimemsion) {
    return Companion.getDp2pixSize(dimemsion);
  }

  public static String getShortDesc(String str1, String str2) {
    return Companion.getShortDesc(str1, str2);
  }

  public static String getTimeString(long duration) {
    return Companion.getTimeString(duration);
  }

  public static void noExceptionShowDialog(FragmentManager supportFragmentManager, Fragment fragment, String tagName) {
    Companion.noExceptionShowDialog(supportFragmentManager, fragment, tagName);
  }

  public static CharSequence getEmailSpannaleString(String email, String frontString, String endString, int color) {
    return Companion.getEmailSpannaleString(email, frontString, endString, color);
  }

  public static final class Companion {
    private Companion() {
    }
    
    /**
     * Takes a dimension resource id, not a dp number. getDimensionPixelSize returns the value
     * converted to whole pixels by rounding.
     */
    public final int getDp2pixSize(int dimemsion) {
      Resources resources = IdeoApp.Companion.getContext().getResources();
      return resources.getDimensionPixelSize(dimemsion);
    }

    public final int getDp2pixSizeWithScale(int dimemsion, float scale) {
      Resources resources = IdeoApp.Companion.getContext().getResources();
      // The float dimension is scaled first and then truncated by the int cast. For example, 13.5
      // px times 1.5 gives 20.25 and returns 20.
      return (int) (resources.getDimension(dimemsion) * scale);
    }

    public final String getShortDesc(String str1, String str2) {
      // Returns str1 when it has text, otherwise str2 when it has text, otherwise the empty
      // string, so the result is never null.
      if (str1 == null || str1.length() == 0) {
        if (str2 == null || str2.length() == 0) {
          str1 = "";
        } else {
          str1 = str2;
        }
      }
      return str1;
    }

    public final String getTimeString(long duration) {
      StringBuilder timeStringBuilder = new StringBuilder("");
      try {
        // Duration is treated as seconds, and leftover seconds are dropped: 3725 gives "1h2m",
        // 7200 gives "2h", and anything under 60 gives an empty string. The cast keeps only the
        // low 32 bits of the long.
        int durationSeconds = (int)duration;
        int hours = durationSeconds / 3600;
        int minutes = (durationSeconds % 3600) / 60;

        if (hours > 0) {
          timeStringBuilder.append(hours).append("h");
        }
        if (minutes > 0) {
          timeStringBuilder.append(minutes).append("m");
        }
      } catch (Exception e) {
        Timber.e("favorite format time failure, exception::%s", e);
      }
      String timeString = timeStringBuilder.toString();
      return timeString;
    }

    public final void noExceptionShowDialog(FragmentManager supportFragmentManager, Fragment fragment,
                                            String tagName) {

      FragmentTransaction transaction = supportFragmentManager.beginTransaction();
      transaction.add(fragment, tagName);
      // commitAllowingStateLoss lets the add go through after the host has saved its state, where
      // commit would throw IllegalStateException. The added fragment can then be lost when that
      // state is restored.
      transaction.commitAllowingStateLoss();
    }

    public final CharSequence getEmailSpannaleString(String email, String frontString, String endString,
                                                     int color) {
      if (TextUtils.isEmpty(email)) {
        email = "username@mail.com";
      }
      // frontString must not be null, because the StringBuilder(String) constructor throws
      // NullPointerException on null.
      String text = new StringBuilder(frontString)
              .append(Utils.Companion.getSecurityEmail(email)).append(endString).toString();
      SpannableString spannableString = new SpannableString(text);
      // The bold and color spans start right after frontString and run for email.length()
      // characters. With a 10-character frontString and a 17-character email they cover 10 to 27.
      // INCLUSIVE_INCLUSIVE extends both styles to text later inserted at either edge.
      final int start = frontString.length();
      spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, start + email.length(),
              Spannable.SPAN_INCLUSIVE_INCLUSIVE);
      spannableString.setSpan(new ForegroundColorSpan(color),start,
              start + email.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
      return spannableString;
    }
  }
}
