/*
 * Base for exposure events. It fixes logVersion to VER_FIREHOSE_STREAM_TYPE_EXPOSURE (3) and the
 * stream type to Constants' exposure value, so isFirehoseExposureType returns true for these
 * events. Its arguments map onto the base slots by role: positionInfo as channelId, bundleId as
 * movieId and contentName as name. The mask constructor fills in defaults using its own bit
 * layout, then calls the full constructor, which runs the base null checks before its own.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.profile.DeviceProfile;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Not final, so concrete exposure events can extend it and inherit the fixed version and stream
 * type.
 */
public class BaseExposureEvent extends BaseAnalyticsEvent {
    private final String page;
    private final Action action;
    private final String bundleId;
    private final String positionInfo;
    private final String contentName;
    private final String bundleType;
    private final String bundleType2;
    private final String advertisingID;
    private final String extraInfo1;
    private final String extraInfo2;
    private final String extraInfo3;
    /**
     * These fields hold the constructor arguments again; the getters inherited from
     * BaseAnalyticsEvent read the base copies, not these fields.
     */
    private final Category category;

    public BaseExposureEvent(String page, Action action, String bundleId, String positionInfo, String contentName, String bundleType, String bundleType2, String extraInfo1, String extraInfo2, String extraInfo3, String advertisingID, Category category) {
        // This constructor's parameter order differs from the base: advertisingID comes next to
        // last here but goes into the base's advertisingID slot, between bundleType2 and
        // extraInfo1.
        super(
                page,
                category,
                action,
                positionInfo,
                bundleId,
                contentName,
                BaseAnalyticsEvent.Companion.getVER_FIREHOSE_STREAM_TYPE_EXPOSURE(),
                bundleType,
                bundleType2,
                advertisingID,
                extraInfo1,
                extraInfo2,
                extraInfo3,
                Constants.Companion.getFIREHOSE_STREAM_TYPE_EXPOSURE()
        );
        // These checks run after super(), so a null argument has already failed in the base
        // constructor under the base name; a null positionInfo, for example, fails as channelId.
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(action, "action");
        Intrinsics.checkNotNullParameter(bundleId, "bundleId");
        Intrinsics.checkNotNullParameter(positionInfo, "positionInfo");
        Intrinsics.checkNotNullParameter(contentName, "contentName");
        Intrinsics.checkNotNullParameter(bundleType, "bundleType");
        Intrinsics.checkNotNullParameter(bundleType2, "bundleType2");
        Intrinsics.checkNotNullParameter(extraInfo1, "extraInfo1");
        Intrinsics.checkNotNullParameter(extraInfo2, "extraInfo2");
        Intrinsics.checkNotNullParameter(extraInfo3, "extraInfo3");
        Intrinsics.checkNotNullParameter(advertisingID, "advertisingID");
        Intrinsics.checkNotNullParameter(category, "category");
        this.page = page;
        this.action = action;
        this.bundleId = bundleId;
        this.positionInfo = positionInfo;
        this.contentName = contentName;
        this.bundleType = bundleType;
        this.bundleType2 = bundleType2;
        this.extraInfo1 = extraInfo1;
        this.extraInfo2 = extraInfo2;
        this.extraInfo3 = extraInfo3;
        this.advertisingID = advertisingID;
        this.category = category;
    }

    // Fills in defaults for the arguments whose bits are set in mask.
    public BaseExposureEvent(String page, Action action, String bundleId, String positionInfo, String contentName, String bundleType, String bundleType2, String extraInfo1, String extraInfo2, String extraInfo3, String advertisingID, Category category, int mask, DefaultConstructorMarker marker) {
        // The bits follow this constructor's parameter order: 1 is page (default "Unknown"), 16
        // contentName, 64 bundleType2, 128, 256 and 512 the three extras, 1024 advertisingID and
        // 2048 category (default Essential). Bits 2, 4, 8 and 32 are never tested, so action,
        // bundleId, positionInfo and bundleType are always taken as given and must be non-null.
        // Example: mask 1+1024 = 1025 gives page "Unknown" and the device advertising ID and keeps
        // everything else as passed.
        this((mask & 1) != 0 ? "Unknown" : page, action, bundleId, positionInfo,
                (mask & 16) != 0 ? "" : contentName, bundleType,
                (mask & 64) != 0 ? "" : bundleType2,
                (mask & 128) != 0 ? "" : extraInfo1,
                (mask & 256) != 0 ? "" : extraInfo2,
                (mask & 512) != 0 ? "" : extraInfo3,
                resolveAdvertisingID((mask & 1024) != 0, advertisingID),
                (mask & 2048) != 0 ? Category.Essential : category);
    }

    // Resolves the advertising ID argument of the mask constructor.
    private static String resolveAdvertisingID(boolean useDefault, String advertisingID) {
        String resolvedAdvertisingID;
        // Same rule as in the base class: with the bit set, DeviceProfile's ID is read when the
        // event is built and a null becomes ""; with the bit clear, a passed null still fails the
        // full constructor's check.
        if (useDefault) {
            String deviceAdvertisingID = DeviceProfile.Companion.getAdvertisingID();
            resolvedAdvertisingID = deviceAdvertisingID == null ? "" : deviceAdvertisingID;
        } else {
            resolvedAdvertisingID = advertisingID;
        }
        return resolvedAdvertisingID;
    }

}
