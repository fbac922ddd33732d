/*
 * Carries a log text and a platform name, which Gson serializes under the keys logString and
 * platform; the object can also be passed through a Parcel. The one-argument constructor takes the
 * platform from FlavorConstants, so a caller can supply only the log body. The Companion object
 * holds no members.
 */
package com.ralsadex.tv.tclchannel.network.model.firehose;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralsadex.tv.tclchannel.FlavorConstants;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PolicyWindowRequest implements Parcelable {
    public static final int $stable = 8;
    public static final Companion Companion = new Companion(null);
    public static final Parcelable.Creator<PolicyWindowRequest> CREATOR = new Creator();

    @SerializedName("logString")
    private String logBody;
    @SerializedName("platform")
    private final String platform;

    public PolicyWindowRequest(String logBody, String platform) {
        // Both values must be non-null, including a platform read from a Parcel or returned by
        // FlavorConstants.
        Intrinsics.checkNotNullParameter(logBody, "logBody");
        Intrinsics.checkNotNullParameter(platform, "platform");
        this.logBody = logBody;
        this.platform = platform;
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "PolicyWindowRequest(logBody=" + this.logBody + ", platform=" + this.platform + ')';
    }

    @Override
    public int hashCode() {
        // Both fields are non-null by construction, so no null guard is needed: the result is
        // logBody's hash times 31 plus platform's hash.
        return (this.logBody.hashCode() * 31) + this.platform.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PolicyWindowRequest)) {
            return false;
        }
        PolicyWindowRequest policyWindowRequest = (PolicyWindowRequest) obj;
        return Intrinsics.areEqual(this.logBody, policyWindowRequest.logBody) && Intrinsics.areEqual(this.platform, policyWindowRequest.platform);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeString(this.logBody);
        out.writeString(this.platform);
    }

    // Bit 1 of mask defaults the platform to the flavor's firehose platform.
    public PolicyWindowRequest(String logBody) {
        // Passes mask 2, so the platform argument, null here, is replaced rather than stored.
        this(logBody, null, 2, null);
    }

    public PolicyWindowRequest(String logBody, String platform, int mask, DefaultConstructorMarker marker) {
        // With mask 2, 2 & 2 is 2, which is nonzero, so the flavor's value is used and the
        // platform argument is ignored. With mask 0 the given platform is kept.
        this(logBody, (mask & 2) != 0 ? FlavorConstants.Companion.getFIREHOSE_PLATFORM() : platform);
    }

    public static final class Creator implements Parcelable.Creator<PolicyWindowRequest> {
        @Override
        public final PolicyWindowRequest createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Arguments are evaluated left to right, so logBody is read before platform, which
            // matches the order writeToParcel writes them.
            return new PolicyWindowRequest(parcel.readString(), parcel.readString());
        }

        @Override
        public final PolicyWindowRequest[] newArray(int size) {
            return new PolicyWindowRequest[size];
        }
    }
}
