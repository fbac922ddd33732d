/*
 * Gathers the remote configuration sections that Gson fills from JSON keys and passes them between
 * Android components as a Parcelable. Most sections are nested Parcelable objects, and both
 * directions of parceling walk the fields in constructor-parameter order rather than declaration
 * order. The convenience accessors turn missing sections or values into fixed defaults.
 * updateFullScreenTimeout is the one method that reaches outside the object: it copies positive
 * timeouts into the shared ProgramGuideUtil.INSTANCE state, so it only has an effect once a
 * configuration with that section is held.
 */
package com.ralsadex.tv.tclchannel.network.model.update;

import android.os.Parcel;
import android.os.Parcelable;

import timber.log.Timber;

import com.ralsadex.tv.tclchannel.ui.live.util.ProgramGuideUtil;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateConfiguration implements Parcelable {

    @SerializedName("app_start")
    private AppStart app_start;

    /**
     * Filled from the JSON key "exit_live_tab_toast_prompt", not from a key named after the field.
     */
    @SerializedName("exit_live_tab_toast_prompt")
    private GuideRecommend guideRecommend;

    @SerializedName("favorite")
    private FavoriteConfig favoriteConfig;

    /**
     * Read only by updateFullScreenTimeout, which copies its values into ProgramGuideUtil.
     */
    @SerializedName("full_screen_timeout")
    private FullScreenTimeOut fullScreenTimeOut;

    /**
     * Compared against "fixed-large" by isLivetabCategoryFixedLargeMode, which also writes that
     * default in here when the field is null.
     */
    @SerializedName("live_tab_category_width_mode")
    private String livetabCategoryWidthMode;

    @SerializedName("live_fullscreen")
    private LiveFullScreen liveFullScreenKey;

    /**
     * Nullable; isEnalbeGooglePAL treats null the same as false.
     */
    @SerializedName("enable_google_pal")
    private Boolean enableGooglePAL;

    public static final Parcelable.Creator<UpdateConfiguration> CREATOR = new Creator();

    @SerializedName("ideo")
    private Ideo ideo;

    @SerializedName("long_play")
    private LongPlay longPlay;

    @SerializedName("user_agent")
    private String userAgent;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof UpdateConfiguration))
            return false;

        UpdateConfiguration config = (UpdateConfiguration) o;
        // Every one of the ten fields is compared with Intrinsics.areEqual, which is null-safe, so
        // two configurations that are both missing a section are still equal.
        if (!Intrinsics.areEqual(this.app_start, config.app_start))
            return false;
        if (!Intrinsics.areEqual(this.ideo, config.ideo))
            return false;
        if (!Intrinsics.areEqual(this.longPlay, config.longPlay))
            return false;
        if (!Intrinsics.areEqual(this.userAgent, config.userAgent))
            return false;
        if (!Intrinsics.areEqual(this.guideRecommend, config.guideRecommend))
            return false;
        if (!Intrinsics.areEqual(this.favoriteConfig, config.favoriteConfig))
            return false;
        if (!Intrinsics.areEqual(this.fullScreenTimeOut, config.fullScreenTimeOut))
            return false;
        if (!Intrinsics.areEqual(this.livetabCategoryWidthMode, config.livetabCategoryWidthMode))
            return false;
        if (!Intrinsics.areEqual(this.liveFullScreenKey, config.liveFullScreenKey))
            return false;
        if (!Intrinsics.areEqual(this.enableGooglePAL, config.enableGooglePAL))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same field order as the constructor: the running result is multiplied by 31
        // before each next field is added, and a null field adds 0.
        int res = this.app_start == null ? 0 : this.app_start.hashCode();
        res = 31 * res + (this.ideo == null ? 0 : this.ideo.hashCode());
        res = 31 * res + (this.longPlay == null ? 0 : this.longPlay.hashCode());
        res = 31 * res + (this.userAgent == null ? 0 : this.userAgent.hashCode());
        res = 31 * res + (this.guideRecommend == null ? 0 : this.guideRecommend.hashCode());
        res = 31 * res + (this.favoriteConfig == null ? 0 : this.favoriteConfig.hashCode());
        res = 31 * res + (this.fullScreenTimeOut == null ? 0 : this.fullScreenTimeOut.hashCode());
        res = 31 * res + (this.livetabCategoryWidthMode == null ? 0 : this.livetabCategoryWidthMode.hashCode());
        res = 31 * res + (this.liveFullScreenKey == null ? 0 : this.liveFullScreenKey.hashCode());
        res = 31 * res + (this.enableGooglePAL == null ? 0 : this.enableGooglePAL.hashCode());
        return res;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UpdateConfiguration(app_start=");
        sb.append(this.app_start);
        sb.append(", ideo=");
        sb.append(this.ideo);
        sb.append(", longPlay=");
        sb.append(this.longPlay);
        sb.append(", userAgent=");
        sb.append(this.userAgent);
        sb.append(", guideRecommend=");
        sb.append(this.guideRecommend);
        sb.append(", favoriteConfig=");
        sb.append(this.favoriteConfig);
        sb.append(", fullScreenTimeOut=");
        sb.append(this.fullScreenTimeOut);
        sb.append(", livetabCategoryWidthMode=");
        sb.append(this.livetabCategoryWidthMode);
        sb.append(", liveFullScreenKey=");
        sb.append(this.liveFullScreenKey);
        sb.append(", enableGooglePAL=");
        sb.append(this.enableGooglePAL);
        sb.append(')');
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each nullable nested object is preceded by an int marker, 0 for null and 1 for present.
        // Creator must read fields in exactly this order; moving one field here but not there
        // shifts every later read onto the wrong data.
        AppStart appStart = this.app_start;
        if (appStart == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            appStart.writeToParcel(out, flags);
        }
        Ideo ideo = this.ideo;
        if (ideo == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            ideo.writeToParcel(out, flags);
        }
        LongPlay longPlay = this.longPlay;
        if (longPlay == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            longPlay.writeToParcel(out, flags);
        }
        // Strings go in without a marker because Parcel.writeString records null itself.
        out.writeString(this.userAgent);
        GuideRecommend guideRecommend = this.guideRecommend;
        if (guideRecommend == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            guideRecommend.writeToParcel(out, flags);
        }
        FavoriteConfig favoriteConfig = this.favoriteConfig;
        if (favoriteConfig == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            favoriteConfig.writeToParcel(out, flags);
        }
        FullScreenTimeOut fullScreenTimeOut = this.fullScreenTimeOut;
        if (fullScreenTimeOut == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            fullScreenTimeOut.writeToParcel(out, flags);
        }
        out.writeString(this.livetabCategoryWidthMode);
        LiveFullScreen liveFullScreen = this.liveFullScreenKey;
        if (liveFullScreen == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            liveFullScreen.writeToParcel(out, flags);
        }
        // The Boolean uses a marker followed by 1 or 0, the same layout Creator decodes with a
        // nested readInt.
        Boolean enablePal = this.enableGooglePAL;
        if (enablePal == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeInt(enablePal.booleanValue() ? 1 : 0);
        }
    }

    public final AppStart getApp_start() {
        return this.app_start;
    }

    public final FavoriteConfig getFavoriteConfig() {
        return this.favoriteConfig;
    }

    /**
     * A missing guideRecommend section yields true. Otherwise the answer comes from its imageMode.
     */
    public final boolean getGudeRecommendMode() {
        GuideRecommend guideRecommend = this.guideRecommend;
        if (guideRecommend != null) {
            return guideRecommend.imageMode();
        } else {
            return true;
        }
    }

    public final GuideRecommend getGuideRecommend() {
        return this.guideRecommend;
    }

    public final Ideo getIdeo() {
        return this.ideo;
    }

    public final LiveFullScreen getLiveFullScreenKey() {
        return this.liveFullScreenKey;
    }

    public final LongPlay getLongPlay() {
        return this.longPlay;
    }

    public final String getUserAgent() {
        return this.userAgent;
    }

    public final boolean isEnalbeGooglePAL() {
        // Only an explicit TRUE enables the feature; null and FALSE both give false.
        return Intrinsics.areEqual(this.enableGooglePAL, Boolean.TRUE);
    }

    /**
     * Both levels may be missing: a null app_start, or a null getFirstRecommendv2Cell, gives
     * false.
     */
    public final boolean isForceToFirstRecomendCell() {
        AppStart appStart = this.app_start;
        if (appStart != null) {
            return Intrinsics.areEqual(appStart.getFirstRecommendv2Cell(), Boolean.TRUE);
        } else {
            return false;
        }
    }

    /**
     * This is not a pure getter. A null mode is replaced by "fixed-large" and stored, so
     * afterwards toString, equals, hashCode and writeToParcel all see "fixed-large" rather than
     * null. Null therefore returns true, and any other string returns false.
     */
    public final boolean isLivetabCategoryFixedLargeMode() {
        String mode = this.livetabCategoryWidthMode;
        if (mode == null) {
            mode = "fixed-large";
        }
        this.livetabCategoryWidthMode = mode;
        return Intrinsics.areEqual(mode, "fixed-large");
    }

    /**
     * Does nothing when the section is absent. Otherwise it logs the current values, then
     * overwrites the home-tab timeout and the live-tab timeout independently, each only when its
     * new value is positive. For example, homeTab 30 and liveTab null set the home timeout to 30
     * and leave the live timeout as it was.
     */
    public final void updateFullScreenTimeout() {
        FullScreenTimeOut timeout = this.fullScreenTimeOut;
        if (timeout != null) {
            Timber.Forest logger = Timber.Forest;
            ProgramGuideUtil _programGuide = ProgramGuideUtil.INSTANCE;
            logger.i("old full screen timeout.live " + _programGuide.getFULL_SCREEN_TIMEOUT_LIVE_TAB() + ", " + _programGuide.getFULL_SCREEN_TIMEOUT_HOME_TAB() + ' ');
            Number homeTab = timeout.getHomeTab();
            // A missing value maps to -1 so that it fails the positive check below. intValue
            // truncates, so a fractional 0.5 becomes 0 and is ignored as well.
            int timeoutSeconds = homeTab != null ? homeTab.intValue() : -1;
            if (timeoutSeconds > 0) {
                _programGuide.setFULL_SCREEN_TIMEOUT_HOME_TAB(timeoutSeconds);
            }
            Number liveTab = timeout.getLiveTab();
            timeoutSeconds = liveTab != null ? liveTab.intValue() : -1;
            if (timeoutSeconds > 0) {
                _programGuide.setFULL_SCREEN_TIMEOUT_LIVE_TAB(timeoutSeconds);
            }
            logger.i("update full screen timeout.live " + _programGuide.getFULL_SCREEN_TIMEOUT_LIVE_TAB() + ", " + _programGuide.getFULL_SCREEN_TIMEOUT_HOME_TAB() + ' ');
        }
    }

    public static final class Creator implements Parcelable.Creator<UpdateConfiguration> {
        @Override
        public final UpdateConfiguration createFromParcel(Parcel parcel) {
            // Java evaluates these arguments left to right, which is what lets each marker readInt
            // be followed straight away by its object's read. When a marker is 0, the ternary
            // skips the CREATOR call, so nothing is consumed for a null section. The order here
            // must stay identical to writeToParcel.
            return new UpdateConfiguration(
                    parcel.readInt() == 0 ? null : AppStart.CREATOR.createFromParcel(parcel),
                    parcel.readInt() == 0 ? null : Ideo.CREATOR.createFromParcel(parcel),
                    parcel.readInt() == 0 ? null : LongPlay.CREATOR.createFromParcel(parcel),
                    parcel.readString(),
                    parcel.readInt() == 0 ? null : GuideRecommend.CREATOR.createFromParcel(parcel),
                    parcel.readInt() == 0 ? null : FavoriteConfig.CREATOR.createFromParcel(parcel),
                    parcel.readInt() == 0 ? null : FullScreenTimeOut.CREATOR.createFromParcel(parcel),
                    parcel.readString(),
                    parcel.readInt() == 0 ? null : LiveFullScreen.CREATOR.createFromParcel(parcel),
                    parcel.readInt() == 0 ? null : parcel.readInt() != 0 ? Boolean.TRUE : Boolean.FALSE
            );
        }

        @Override
        public final UpdateConfiguration[] newArray(int size) {
            return new UpdateConfiguration[size];
        }
    }

    /**
     * The parameter order is the parcel order (app_start, ideo, longPlay, userAgent, ...), which
     * differs from the order in which the fields are declared.
     */
    public UpdateConfiguration(
            AppStart app_start,
            Ideo ideo,
            LongPlay longPlay,
            String userAgent,
            GuideRecommend guideRecommend,
            FavoriteConfig favoriteConfig,
            FullScreenTimeOut fullScreenTimeOut,
            String livetabCategoryWidthMode,
            LiveFullScreen liveFullScreenKey,
            Boolean enableGooglePAL
    ) {
        super();
        this.app_start = app_start;
        this.ideo = ideo;
        this.longPlay = longPlay;
        this.userAgent = userAgent;
        this.guideRecommend = guideRecommend;
        this.favoriteConfig = favoriteConfig;
        this.fullScreenTimeOut = fullScreenTimeOut;
        this.livetabCategoryWidthMode = livetabCategoryWidthMode;
        this.liveFullScreenKey = liveFullScreenKey;
        this.enableGooglePAL = enableGooglePAL;
    }
}
