/*
 * Immutable base record for one analytics event. It carries a page, a category, an action, three
 * identifier slots, two bundle types, an advertising ID, three free-form extras, a log version and
 * a Firehose stream type. Subclasses call either the full constructor, which rejects any null
 * reference argument, or the mask constructor, which first swaps defaults into the masked slots
 * and then delegates to the full constructor. Getters return the stored values, and getAction and
 * getCategoryName turn the enums into their constant names.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.profile.DeviceProfile;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class BaseAnalyticsEvent {
    private static final int VER_FIRST;
    private static final int VER_FIREHOSE_STREAM_TYPE_DEF;
    private static final int VER_FIREHOSE_STREAM_TYPE_DEF_ADD_ADID;
    public static final int VER_FIREHOSE_STREAM_TYPE_EXPOSURE;
    private static final int VER_FIREHOSE_STREAM_TYPE_EXPOSURE_ADD_ADID;
    public static final String BANNER_SPECIAL_POSITION;
    public static final String EVENT_CATEGORY_RECOMMEND;
    /**
     * Its getters read the static constants at call time, so they see the values that the static
     * block assigns.
     */
    public static final Companion Companion = new Companion(null);

    private static final int VER_FIREHOSE_STREAM_TYPE_EXPOSURE_ADD_PROMPT;

    private final String page;
    private final Category category;
    private final Action action;
    private final String channelId;
    private final String movieId;
    private final String name;
    /**
     * Returned by getVersion. The mask constructor defaults it to VER_FIREHOSE_STREAM_TYPE_DEF
     * (2), and BaseExposureEvent sets it to VER_FIREHOSE_STREAM_TYPE_EXPOSURE (3).
     */
    private final int logVersion;
    private final String bundleType;
    private final String bundleType2;
    private final String advertisingID;
    private final String extraInfo1;
    private final String extraInfo2;
    private final String extraInfo3;
    /**
     * Defaults to Constants' DEF stream type and is compared by isFirehoseExposureType against
     * Constants' exposure stream type.
     */
    private final int firehoseStreamType;

    static {
        // Several names share a value: both DEF versions are 2, both EXPOSURE versions are 3, and
        // EXPOSURE_ADD_PROMPT is also 2.
        VER_FIRST = 1;
        VER_FIREHOSE_STREAM_TYPE_DEF = 2;
        VER_FIREHOSE_STREAM_TYPE_DEF_ADD_ADID = 2;
        VER_FIREHOSE_STREAM_TYPE_EXPOSURE = 3;
        VER_FIREHOSE_STREAM_TYPE_EXPOSURE_ADD_ADID = 3;
        VER_FIREHOSE_STREAM_TYPE_EXPOSURE_ADD_PROMPT = 2;

        BANNER_SPECIAL_POSITION = "banner:0:0";
        EVENT_CATEGORY_RECOMMEND = "RecOnPageTop";
    }

    /**
     * Stored on every event; getCategoryName returns the constant's name, for example "Essential".
     */
    public enum Category {
        Essential,
        NonEssential
    }

    /**
     * getAction returns these constant names exactly as written, including their mixed case
     * ("UserLogin" but "vodStart"), so renaming a constant changes the string that events report.
     */
    public enum Action {
        UserLogin,
        AppStart,
        AppEnd,

        channelStart,
        channelEnd,

        vodStart,
        vodEnd,

        pageView,
        HeartBeat,

        VoiceInput,

        Click,
        Exposure,

        aigcPlayStart,
        aigcPlayEnd,
        aigcSelectStart,
        aigcSelectEnd,
        aigcIntrVideo,

        channelPreviewStart,
        channelPreviewEnd,
        vodPreviewStart,
        vodPreviewEnd,

        streamStart,
        streamPause,
        streamResume,
        streamEnd,

        ScanLogin,
        FetchPlaylist,
        ivtPopWindow,

        Search,
        PopWindow,

        Retention,

        Subscribe,
        SubscribeDown
    }

    /**
     * Every reference argument must be non-null and is checked in order; the two ints are taken as
     * given. Callers use "" rather than null for absent values.
     */
    public BaseAnalyticsEvent(String page, Category category, Action action, String channelId, String movieId, String name, int logVersion, String bundleType, String bundleType2, String advertisingID, String extraInfo1, String extraInfo2, String extraInfo3, int firehoseStreamType) {
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(category, "category");
        Intrinsics.checkNotNullParameter(action, "action");
        Intrinsics.checkNotNullParameter(channelId, "channelId");
        Intrinsics.checkNotNullParameter(movieId, "movieId");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(bundleType, "bundleType");
        Intrinsics.checkNotNullParameter(bundleType2, "bundleType2");
        Intrinsics.checkNotNullParameter(advertisingID, "advertisingID");
        Intrinsics.checkNotNullParameter(extraInfo1, "extraInfo1");
        Intrinsics.checkNotNullParameter(extraInfo2, "extraInfo2");
        Intrinsics.checkNotNullParameter(extraInfo3, "extraInfo3");
        this.page = page;
        this.category = category;
        this.action = action;
        this.channelId = channelId;
        this.movieId = movieId;
        this.name = name;
        this.logVersion = logVersion;
        this.bundleType = bundleType;
        this.bundleType2 = bundleType2;
        this.advertisingID = advertisingID;
        this.extraInfo1 = extraInfo1;
        this.extraInfo2 = extraInfo2;
        this.extraInfo3 = extraInfo3;
        this.firehoseStreamType = firehoseStreamType;
    }

    public final String getADId() {
        return this.advertisingID;
    }

    /**
     * Returns the enum name, so Action.aigcPlayEnd gives "aigcPlayEnd". The method is not final,
     * so a subclass may report a different action string.
     */
    public String getAction() {
        return this.action.name();
    }

    public final String getBundleType() {
        return this.bundleType;
    }

    public final String getBundleType2() {
        return this.bundleType2;
    }

    public final Category getCategory() {
        return this.category;
    }

    public final String getCategoryName() {
        return this.category.name();
    }

    public String getChannelId() {
        return this.channelId;
    }

    /**
     * Always null at this level; the method is not final, so subclasses can supply an id.
     */
    public String getDataId() {
        return null;
    }

    public final String getExtraInfo1() {
        return this.extraInfo1;
    }

    public final String getExtraInfo2() {
        return this.extraInfo2;
    }

    public final String getExtraInfo3() {
        return this.extraInfo3;
    }

    public final int getFirehoseStreamType() {
        return this.firehoseStreamType;
    }

    public final String getMovieId() {
        return this.movieId;
    }

    public final String getName() {
        return this.name;
    }

    public String getPage() {
        return this.page;
    }

    public final int getVersion() {
        return this.logVersion;
    }

    /**
     * True for events built through BaseExposureEvent, which store the same Constants exposure
     * value that is compared here.
     */
    public final boolean isFirehoseExposureType() {
        return this.firehoseStreamType == Constants.Companion.getFIREHOSE_STREAM_TYPE_EXPOSURE();
    }

    // Fills in defaults for the arguments whose bits are set in mask.
    public BaseAnalyticsEvent(String page, Category category, Action action, String channelId, String movieId, String name, int logVersion, String bundleType, String bundleType2, String advertisingID, String extraInfo1, String extraInfo2, String extraInfo3, int firehoseStreamType, int mask, DefaultConstructorMarker marker) {
        // Bit n stands for the n-th parameter, counting page as bit 0: 512 is advertisingID, 8192
        // firehoseStreamType. A defaulted advertising ID is read at construction, and a null from
        // DeviceProfile becomes "".
        // Example: 16320 = 64+128+256+512+1024+2048+4096+8192 defaults logVersion through
        // firehoseStreamType and keeps channelId, movieId and name. 16368 adds 16 and 32, blanking
        // movieId and name too. Bits 1, 2 and 4 are never tested, so page, category and action are
        // always taken as given.
        this(page, category, action, (mask & 8) != 0 ? "" : channelId,
                (mask & 16) != 0 ? "" : movieId,
                (mask & 32) != 0 ? "" : name,
                (mask & 64) != 0 ? VER_FIREHOSE_STREAM_TYPE_DEF : logVersion,
                (mask & 128) != 0 ? "" : bundleType,
                (mask & 256) != 0 ? "" : bundleType2,
                resolveAdvertisingID((mask & 512) != 0, advertisingID),
                (mask & 1024) != 0 ? "" : extraInfo1,
                (mask & 2048) != 0 ? "" : extraInfo2,
                (mask & 4096) != 0 ? "" : extraInfo3,
                (mask & 8192) != 0 ? Constants.Companion.getFIREHOSE_STREAM_TYPE_DEF() : firehoseStreamType);
    }

    /**
     * Holds the instance kept in the static Companion field and gives getter access to three of
     * the constants.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getBANNER_SPECIAL_POSITION() {
            return BANNER_SPECIAL_POSITION;
        }

        public final String getEVENT_CATEGORY_RECOMMEND() {
            return EVENT_CATEGORY_RECOMMEND;
        }

        public final int getVER_FIREHOSE_STREAM_TYPE_EXPOSURE() {
            return BaseAnalyticsEvent.VER_FIREHOSE_STREAM_TYPE_EXPOSURE;
        }
    }

    @Override
    public String toString() {
        // Only page, category, action, channelId, movieId and name (labelled contentName) appear,
        // for example (page='home', category=Essential, action=channelEnd, channelId='42',
        // movieId='', contentName=''). Bundle types, the advertising ID, the extras and the
        // version numbers are left out.
        return new StringBuilder("(page='").append(page).append("', category=").append(category)
                .append(", action=").append(action).append(", channelId='").append(channelId).append("', movieId='")
                .append(movieId).append("', contentName='").append(name).append("')").toString();
    }

    // Resolves the advertising ID argument of the mask constructor.
    private static String resolveAdvertisingID(boolean useDefault, String advertisingID) {
        String resolvedAdvertisingID;
        // When the bit is clear, the argument passes through unchanged, so a null here still fails
        // the full constructor's advertisingID check.
        if (useDefault) {
            String deviceAdvertisingID = DeviceProfile.Companion.getAdvertisingID();
            resolvedAdvertisingID = deviceAdvertisingID == null ? "" : deviceAdvertisingID;
        } else {
            resolvedAdvertisingID = advertisingID;
        }
        return resolvedAdvertisingID;
    }

}
