/*
 * Models one category in the live-TV category list: an id, a display name, a drawable resource, a
 * server id and start and end indexes. The companion builds the favorite and now-playing items
 * once, keeps them in static fields and returns the same object afterwards. The recommend item is
 * rebuilt on every request and replaces the stored one, and mapCategoryId makes a new item for any
 * server category. isFav and isPlayingCategory tell the two built-in items apart by id.
 */
package com.ralsadex.tv.tclchannel.ui.live;

import android.content.Context;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.analytics.events.BaseAnalyticsEvent;
import com.ralsadex.tv.tclchannel.network.model.livetv.CategoryEPG;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * This is an UI-category-item representation class, including Playing-category,
 * Favorite-category, Recommend-category and categories mapped from server category ids.
 */
public final class UICategoryItem {

   /**
    * {@link UICategoryItem}'s companion object.
    */
   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * The favorite item has an empty server id and a name from the given context's resources.
       */
      private UICategoryItem createFavoriteCategory(Context context) {
         UICategoryItem instance = new UICategoryItem(getID_FAVORITE(),
               context.getString(R.string.category_favorite),
               R.drawable.livetv_play_fav_channel_ic_stat_fav,
               "");
         return instance;
      }

      private UICategoryItem createPlayingCategory(Context context) {
         UICategoryItem instance = new UICategoryItem(getID_NOWPLAYING(),
               context.getString(R.string.category_nowplaying),
               R.drawable.category_nowplaying,
               "");
         return instance;
      }

      /**
       * The id is always the recommend constant; a null name or serverId also falls back to that
       * constant. The drawable is -1, unlike the favorite and now-playing items.
       */
      private UICategoryItem createRecommendCategory(String serverId, String name) {
         UICategoryItem instance = new UICategoryItem(BaseAnalyticsEvent.Companion.getEVENT_CATEGORY_RECOMMEND(),
               name == null ? BaseAnalyticsEvent.Companion.getEVENT_CATEGORY_RECOMMEND() : name,
               -1,
               serverId == null ? BaseAnalyticsEvent.Companion.getEVENT_CATEGORY_RECOMMEND() : serverId);
         return instance;

      }

      public UICategoryItem getFavCategory() {
         return UICategoryItem.favCategory;
      }

      public void setFavCategory(UICategoryItem item) {
         UICategoryItem.favCategory = item;
      }

      /**
       * The context is used only on the first call; later calls return the cached item, whose name
       * was read with the first context.
       */
      public UICategoryItem getFavoriteCategory(Context context) {
         Intrinsics.checkNotNullParameter(context, "context");
         if (getFavCategory() == null) {
            setFavCategory(createFavoriteCategory(context));
         }
         return getFavCategory();
      }

      public String getID_FAVORITE() {
         return UICategoryItem.ID_FAVORITE;
      }

      public String getID_NOWPLAYING() {
         return UICategoryItem.ID_NOWPLAYING;
      }

      public String getID_RECOMMEND() {
         return UICategoryItem.ID_RECOMMEND;
      }

      public UICategoryItem getPlayingCategory() {
         return UICategoryItem.playingCategory;
      }

      public void setPlayingCategory(UICategoryItem item) {
         UICategoryItem.playingCategory = item;
      }

      /**
       * Construct the playing category object  when called at first time for creation, otherwise return the cached
       * object for it.
       */
      public UICategoryItem getPlayingCategory(Context context) {
         Intrinsics.checkNotNullParameter(context, "context");
         if (getPlayingCategory() == null) {
            setPlayingCategory(createPlayingCategory(context));
         }
         return getPlayingCategory();
      }

      public UICategoryItem getRecommendCategory() {
         return UICategoryItem.recommendCategory;
      }

      public void setRecommendCategory(UICategoryItem item) {
         UICategoryItem.recommendCategory = item;
      }

      /**
       * No cache lookup: every call builds a new item and overwrites the stored recommend
       * category, so earlier callers keep the old object.
       */
      public UICategoryItem getRecommendCategory(String serverId, String name) {
         setRecommendCategory(createRecommendCategory(serverId, name));
         return getRecommendCategory();
      }

      public UICategoryItem mapCategoryId(String serverCategory) {
         Intrinsics.checkNotNullParameter(serverCategory, "serverCategory");
         CategoryEPG category = CategoryEPG.Companion.getCategory(serverCategory);
         // The server category string becomes both id and name, and the icon comes from the
         // CategoryEPG entry for that string.
         return new UICategoryItem(serverCategory, serverCategory, category.getIcon(), "");
      }
   }

   /**
    * startIndex and endIndex stay -1 until set through their setters.
    */
   private String id = "";
   /**
    * name is public, so it can be assigned directly without the setter's null check; getName then
    * throws if it was set to null.
    */
   public String name;
   private String normaUrl = null;
   private String focusUrl;
   private int startIndex = -1;
   private int endIndex = -1;
   private String serverId = "";
   private int drawableId = -1;

   /**
    * Throws if id, name or serverId is null; drawableId can be any int, including -1.
    */
   public UICategoryItem(String id, String name, int drawableId, String serverId) {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(name, "name");
      Intrinsics.checkNotNullParameter(serverId, "serverId");
      setName(name);
      this.drawableId = drawableId;
      this.id = id;
      this.serverId = serverId;
   }

   public int getDrawableId() {
      return drawableId;
   }

   public String getId() {
      return id;
   }

   /**
    * The constructor sets a non-null name, so this throws only after the public field has been
    * assigned null.
    */
   public String getName() {
      String str = this.name;
      if (str != null) {
         return str;
      }
      Intrinsics.throwUninitializedPropertyAccessException("name");
      throw null;
   }

   public String getNormaUrl() {
      return normaUrl;
   }

   public String getServerId() {
      return serverId;
   }

   public int getStartIndex() {
      return startIndex;
   }

   public int getEndIndex() {
      return endIndex;
   }

   public static UICategoryItem getFavoriteCategory(Context context) {
      return Companion.getFavoriteCategory(context);
   }

   public static UICategoryItem getPlayingCategory(Context context) {
      return Companion.getPlayingCategory(context);
   }

   public static UICategoryItem getRecommendCategory(String serverId, String name) {
      return Companion.getRecommendCategory(serverId, name);
   }

   /**
    * Compares by string value, so any item whose id is "favorite", including one made by
    * mapCategoryId, counts as favorite.
    */
   public boolean isFav() {
      return Intrinsics.areEqual(id, ID_FAVORITE);
   }

   public boolean isPlayingCategory() {
      return Intrinsics.areEqual(id, ID_NOWPLAYING);
   }

   public void setEndIndex(int endIndex) {
      this.endIndex = endIndex;
   }

   public void setFocusUrl(String focusUrl) {
      this.focusUrl = focusUrl;
   }

   public void setName(String name) {
      Intrinsics.checkNotNullParameter(name, "<set-?>");
      this.name = name;
   }

   public void setNormaUrl(String normaUrl) {
      this.normaUrl = normaUrl;
   }

   public void setServerId(String serverId) {
      Intrinsics.checkNotNullParameter(serverId, "<set-?>");
      this.serverId = serverId;
   }

   public void setStartIndex(int startIndex) {
      this.startIndex = startIndex;
   }

   /**
    * Goes through getName, so it throws in the same case getName does.
    */
   @Override public String toString() {
      return "UICategoryItem(id='" + id + "', name='" + this.getName() + "', index='" + startIndex + "')";
   }

   /**
    * The cached built-in items start null and are filled on first request; they are shared by all
    * callers for the life of the process.
    */
   public static final Companion Companion = new Companion(null);
   private static UICategoryItem playingCategory = null;
   private static UICategoryItem recommendCategory = null;

   public static final String ID_FAVORITE = "favorite";
   /**
    * The same value serves as the recommend item's id and as its fallback name and server id.
    */
   public static final String ID_RECOMMEND = BaseAnalyticsEvent.Companion.getEVENT_CATEGORY_RECOMMEND();
   private static UICategoryItem favCategory = null;
   public static final String ID_NOWPLAYING = "nowplaying";

   public static final int $stable = 8;
}
