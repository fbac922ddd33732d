/*
 * A fixed set of EPG categories, each pairing a display title with a drawable resource id for its
 * selected icon. Companion.getCategory maps a title string back to a constant, and returns
 * DidNotFound for any title that matches none.
 */
package com.ralsadex.tv.tclchannel.network.model.livetv;

import timber.log.Timber;

import com.ralsadex.tv.plus.R;

import kotlin.jvm.internal.Intrinsics;

public enum CategoryEPG {
  Featured("Featured", R.drawable.svg_category_icon_featured_sel),
  Movies("Movies", R.drawable.svg_category_icon_movie_sel),
  TrueCrime("True Crime", R.drawable.svg_category_icon_crime_sel),
  AmuseMe("Amuse Me", R.drawable.svg_category_icon_amuse_sel),
  HorrorSciFi("Horror & Sci Fi", R.drawable.svg_category_icon_horror_sel),
  Sports("Sports", R.drawable.svg_category_icon_sport_sel),
  Food("Food", R.drawable.svg_category_icon_food_sel),
  Kids("Kids", R.drawable.svg_category_icon_kids_sel),
  Classics("The Classics", R.drawable.svg_category_icon_classics_sel),
  Family("Family", R.drawable.svg_category_icon_family_sel),
  Westerns("Westerns", R.drawable.svg_category_icon_westerns_sel),
  EnEspanol("En Español", R.drawable.svg_category_icon_espanol_sel),
  /**
   * Shares the Featured icon. Its own title "Un Categorized" also matches in getCategory, which
   * returns the same constant as the fallback does.
   */
  DidNotFound("Un Categorized", R.drawable.svg_category_icon_featured_sel);

  public static final Companion Companion = new Companion();

  private final int icon;
  private final String title;

  CategoryEPG(String title, int icon) {
    this.title = title;
    this.icon = icon;
  }

  public final int getIcon() {
    return icon;
  }

  public final String getTitle() {
    return title;
  }

  public static final class Companion {
    private Companion() {
    }

    // Looks up a category by its title, falling back to DidNotFound
    public CategoryEPG getCategory(String key) {
      Intrinsics.checkNotNullParameter(key, "key");
      CategoryEPG result = null;
      // Logs every lookup at error level through Timber, including lookups that succeed.
      Timber.e("search " + key);
      CategoryEPG[] categoryArray = (CategoryEPG.values());
      int n = categoryArray.length;
      for (int i = 0; i < n; i++) {
        // The match is exact and case-sensitive on the title, not on the constant name. For
        // example, "True Crime" returns TrueCrime, while "TrueCrime" or "true crime" falls through
        // to DidNotFound.
        if (Intrinsics.areEqual(categoryArray[i].getTitle(), key)) {
          result = categoryArray[i];
          break;
        }
      }
      if (result == null) {
        result = CategoryEPG.DidNotFound;
      }
      return result;
    }
  }
}
