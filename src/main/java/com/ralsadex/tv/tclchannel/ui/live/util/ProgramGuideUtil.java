/*
 * Static helpers for the program guide: they convert server timestamps in ISO offset form to and
 * from epoch milliseconds, compare them with now, build subscription event ids from the logged-in
 * user, and format local times and remaining durations. init must run first, since it creates the
 * shared UTC formatter that parseServerTime, compareNowTime and formatMillSecToServer use, and it
 * stores the context and hour width. Flags and timeouts live in static fields that the INSTANCE
 * accessors read and write, so every caller shares them. Icon sizes are read from resources lazily
 * and cached.
 */
package com.ralsadex.tv.tclchannel.ui.live.util;

import android.content.Context;
import android.graphics.Rect;
import android.icu.text.DateFormat;
import android.icu.text.SimpleDateFormat;
import android.icu.util.TimeZone;
import android.view.View;

import timber.log.Timber;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.IdeoApp;
import com.ralsadex.tv.tclchannel.Utils;
import com.ralsadex.tv.tclchannel.network.model.user.LoggedInUser;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import kotlin.text.StringsKt;

public final class ProgramGuideUtil {

    /**
     * Null until init runs; this one instance serves every server-time conversion.
     */
    private static SimpleDateFormat sdf;
    public static final int $stable = 8;
    public static Context appContext;
    public static final ProgramGuideUtil INSTANCE = new ProgramGuideUtil();

    public static final boolean DEFAULT_RECOMMEND_LIST = false;
    public static boolean FORCE_RECOMMEND_LIST_FIRST = false;
    private static int WIDTH_PER_HOUR = 0;
    public static int FULL_SCREEN_TIMEOUT_HOME_TAB = 60;
    public static int FULL_SCREEN_TIMEOUT_LIVE_TAB = 30;
    private static int LIVETV_CATEGORY_IC_HEIGHT = 0;
    private static int LIVETV_CATEGORY_IC_WIDTH = 0;

    private ProgramGuideUtil() {}

    /**
     * Convert start time to date time format
     * Needs init() to have been called first
     * @param serverTimeString
     * @return
     */
    public static final long parseServerTime(String serverTimeString){
        // Null or unparseable input gives 0, so callers cannot tell it apart from the epoch; for
        // example "1970-01-01T01:00:00Z" gives 3600000.
        long time = 0;
        if (serverTimeString == null){
            return time;
        }
        try {
            time = sdf.parse(serverTimeString).getTime();
        } catch (ParseException e) {
            return time;
        }
        return time;
    }

    /**
     * Create unique subscribe event with combine packageId,startTime
     * @param packageId
     * @return
     */
    public static final String createSubscribeEventId(String packageId,String pStartTime){
        LoggedInUser userInfo = Constants.Companion.getUSER();
        String curUID = userInfo!=null?userInfo.getDataId():null;
        if (curUID == null) {
            curUID = "unknown";
        }
        // The id must have at least five characters; the fallback "unknown" has seven and gives
        // the prefix "unkno".
        String simpleUid = curUID.subSequence(0,5).toString();
        int hash = curUID.hashCode();
        // The result has the form prefix_hash_packageId_startTime, and since hashCode can be
        // negative the hash part may carry a minus sign.
        return simpleUid +"_"+hash+"_"+packageId+"_"+pStartTime;
    }

    /**
     * Compare program start/end time with now
     * @return 0 = now, 1 = future, -1 expire or parse failure
     */
    public static final int compareNowTime(String timeString){
        try {

            // Date.compareTo gives a negative value for a past time, 0 for an equal one and a
            // positive value for a future one; any failure, including a formatter that init has
            // not yet set, falls through to -1.
            return sdf.parse(timeString).compareTo(new Date());
        }catch (Exception ae){
            Timber.e(" pares time fail. "+timeString);
        }
        return -1;
    }

    public static final String formatMillSecToServer(long peroid){
        Date d = new Date();
        d.setTime(peroid);
        // Output is in UTC with an XXX offset, so 0 formats as 1970-01-01T00:00:00Z.
        String time = sdf.format(d);
        return time;
    }

    /**
     * Init resource when application start
     * @param context
     */
    public static final void init(Context context){
        INSTANCE.setAppContext(context);
        // Two guide items make one hour, so an item width of 150 px gives 300 px per hour.
        ProgramGuideUtil.WIDTH_PER_HOUR = context.getResources().getDimensionPixelSize(R.dimen.programguide_item_width)*2;
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public final boolean getDEFAULT_RECOMMEND_LIST() {
        return DEFAULT_RECOMMEND_LIST;
    }

    public final void setFORCE_RECOMMEND_LIST_FIRST(boolean s) {
        FORCE_RECOMMEND_LIST_FIRST = s;
    }

    public final boolean getFORCE_RECOMMEND_LIST_FIRST() {
        return FORCE_RECOMMEND_LIST_FIRST;
    }

    public final void setFULL_SCREEN_TIMEOUT_HOME_TAB(int timeout) {
        FULL_SCREEN_TIMEOUT_HOME_TAB = timeout;
    }

    public final int getFULL_SCREEN_TIMEOUT_HOME_TAB() {
        return FULL_SCREEN_TIMEOUT_HOME_TAB;
    }

    public final void setFULL_SCREEN_TIMEOUT_LIVE_TAB(int timeout) {
        FULL_SCREEN_TIMEOUT_LIVE_TAB = timeout;
    }
    public final int getFULL_SCREEN_TIMEOUT_LIVE_TAB() {
        return FULL_SCREEN_TIMEOUT_LIVE_TAB;
    }

    public static final int getLivetvCategoryWidth() {
        // 0 marks the value as not loaded yet; the dimension is read once from the application
        // context and then reused.
        if(LIVETV_CATEGORY_IC_WIDTH == 0){
            LIVETV_CATEGORY_IC_WIDTH =
                    IdeoApp.Companion.getContext().getResources().getDimensionPixelOffset(R.dimen.navigation_menu_item_ic_width);
        }
        return LIVETV_CATEGORY_IC_WIDTH;
    }

    public static final int getLivetvCategoryHeight() {
        if(LIVETV_CATEGORY_IC_HEIGHT == 0){
            LIVETV_CATEGORY_IC_HEIGHT =
                    IdeoApp.Companion.getContext().getResources().getDimensionPixelOffset(R.dimen.navigation_menu_item_ic_height);
        }
        return LIVETV_CATEGORY_IC_HEIGHT;
    }


    /**
     * Get local time formated from timeInMills
     *
     * @param timeInMills
     * @return
     */
    public static final String getLocalTimeString(long timeInMills) {
        DateFormat formatter = new SimpleDateFormat("hh:mm a");
        // Uses the default time zone and locale, so 13:05 local time shows as 01:05 PM in an
        // English locale.
        return formatter.format(Long.valueOf(timeInMills));
    }


    /**
     * get left time of program
     *
     * @param pEndTimeMillis
     * @return
     */
    public static final String getProgramLeftTime(long pEndTimeMillis) {
        long left = pEndTimeMillis - System.currentTimeMillis();
        // Clamped so that a program that has ended reports zero time left instead of a negative
        // duration.
        if (left < 0) {
            left = 0;
        }
        String hourStr = Utils.Companion.getTimeFromEpoc(left, false);
        return hourStr + " left";
    }

    /**
     * Format as "h:mma,MMM d" and split into time and date at the comma
     *
     * @param localTime
     * @return
     */
    public static final List<String> getExitReminderDateFormat(long localTime) {
        Date date = new Date();
        date.setTime(localTime);
        SimpleDateFormat formatter = new SimpleDateFormat("h:mma,MMM d");
        String dateStr = formatter.format(date);
        // For example, 3:05 PM on January 7 formats as "3:05PM,Jan 7" and splits into "3:05PM" and
        // "Jan 7"; limit 0 puts no cap on the number of parts.
        return StringsKt.split(dateStr, new String[]{","}, false, 0);
    }

    /**
     * If view still full visible return true
     *
     * @param itemView
     * @return
     */
    public static final boolean isViewCompleteVisible(View itemView) {
        int w = itemView.getWidth();
        int h = itemView.getHeight();
        Rect localVisibleThumbRect;
        localVisibleThumbRect = new Rect();
        // getLocalVisibleRect returns false when no part is visible; a visible rectangle with the
        // view's full width and height means no edge is clipped.
        return itemView.getLocalVisibleRect(localVisibleThumbRect)
                && localVisibleThumbRect.width() == w
                && localVisibleThumbRect.height() == h;
    }

    public final void setAppContext(Context context) {
        appContext = context;
    }
}
