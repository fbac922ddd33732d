/*
 * Fills several unrelated callback roles from the Android data-transport event store, ExoPlayer,
 * Tink and Firebase in one class. The int kind fixed at construction picks the branch that apply
 * and fromBundle take, and it is the only state the methods share. Each method casts its Object
 * argument to the type its caller passes, so an argument of the wrong type fails with
 * ClassCastException. The remaining methods ignore kind: accept forwards to drmKeysRestored,
 * getScore ranks codecs, extract names a device form factor, parse delegates JSON reading, and
 * parseKey turns a serialized Tink key into an XChaCha20Poly1305 key.
 */
package app.dispatch;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.JsonReader;

import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import com.google.crypto.tink.Key;
import com.google.crypto.tink.SecretKeyAccess;
import com.google.crypto.tink.aead.XChaCha20Poly1305Parameters;
import com.google.crypto.tink.internal.KeyParser;
import com.google.crypto.tink.internal.ProtoKeySerialization;
import com.google.crypto.tink.internal.Serialization;
import com.google.crypto.tink.proto.XChaCha20Poly1305Key;
import com.google.crypto.tink.util.SecretBytes;

import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PercentageRating;
import com.google.android.exoplayer2.Rating;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.Consumer;
import com.google.android.exoplayer2.util.FlagSet;
import com.google.android.exoplayer2.util.ListenerSet;
import com.google.android.exoplayer2.video.ColorInfo;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.firebase.crashlytics.internal.model.serialization.CrashlyticsReportJsonTransform;
import com.google.firebase.platforminfo.LibraryVersionComponent;

import com.google.crypto.tink.proto.OutputPrefixType;

public final class BundleDispatcher implements SQLiteEventStore.Function, Bundleable.Creator, ListenerSet.IterationFinishedEvent, Consumer, MediaCodecUtil.ScoreProvider, KeyParser.KeyParsingFunction, LibraryVersionComponent.VersionExtractor, CrashlyticsReportJsonTransform.ObjectParser {
    /**
     * Chooses the role for apply and fromBundle, so one instance serves one role; any kind not
     * matched by a case falls to that method's default branch.
     */
    public final int kind;

    public BundleDispatcher(int kind) { this.kind = kind; }

    @Override
    public final void accept(Object o) {
        ((DrmSessionEventListener.EventDispatcher)o).drmKeysRestored();
    }

    @Override
    public final Object apply(Object o) {
        // Kind 0 and the default branch both read the first column of the first row as a long, but
        // they differ on an empty cursor: kind 0 returns 0L and the default returns null. So only
        // the default branch lets a caller tell "no row" apart from a stored zero.
        switch (kind) {
            case 0: {
                Cursor cursor = (Cursor)o;
                // moveToNext must run first to place the cursor on the first row, because
                // getLong(0) needs a current row; the long is autoboxed to Long.
                return cursor.moveToNext() ? cursor.getLong(0) : 0L;
            }
            case 1: {
                Cursor cursor = (Cursor)o;
                // Uses getCount instead of moving, so the cursor's position is left where it was.
                return cursor.getCount() > 0;
            }
            default: {
                Cursor cursor = (Cursor)o;
                return !cursor.moveToNext() ? null : cursor.getLong(0);
            }
        }
    }

    @Override
    public final Object parse(JsonReader reader) throws IOException {
        // Delegates all reading to another parser; kind is ignored here.
        return l9.a_2.b(reader);
    }

    @Override
    public final int getScore(Object o) {
        MediaCodecInfo codecInfo = (MediaCodecInfo)o;
        // Only the "OMX.google" prefix scores 1. Unlike MultiModeDispatcher.getScore, "c2.android" names
        // score 0 here.
        return codecInfo.name.startsWith("OMX.google") ? 1 : 0;
    }

    @Override
    public final String extract(Context context) {
        // Features are checked in a fixed order (television, watch, automotive, embedded) and the
        // first match wins, so a device that reports both television and watch yields "tv". A
        // device reporting none of them, such as a typical phone, yields the empty string.
        return context.getPackageManager().hasSystemFeature("android.hardware.type.television") ? "tv" : context.getPackageManager().hasSystemFeature("android.hardware.type.watch") ? "watch" : context.getPackageManager().hasSystemFeature("android.hardware.type.automotive") ? "auto" : context.getPackageManager().hasSystemFeature("android.hardware.type.embedded") ? "embedded" : "";
    }

    @Override
    public final void invoke(Object o, FlagSet eventFlags) {
        AnalyticsListener listener = (AnalyticsListener)o;
    }

    @Override
    public final Bundleable fromBundle(Bundle bundle) {
        // Kinds 4, 5, 6, 11, 12 and 14 pick their own creators, and every other kind falls to
        // VideoSize; for example, kind 13 decodes a VideoSize.
        switch (kind) {
            case 4: {
                return MediaMetadata.CREATOR.fromBundle(bundle);
            }
            case 5: {
                return PercentageRating.CREATOR.fromBundle(bundle);
            }
            case 6: {
                return Rating.CREATOR.fromBundle(bundle);
            }
            case 11: {
                return AdPlaybackState.CREATOR.fromBundle(bundle);
            }
            case 12: {
                return DefaultTrackSelector.SelectionOverride.CREATOR.fromBundle(bundle);
            }
            case 14: {
                return ColorInfo.CREATOR.fromBundle(bundle);
            }
            default: {
                return VideoSize.CREATOR.fromBundle(bundle);
            }
        }
    }

    @Override
    public final Key parseKey(Serialization serialized, SecretKeyAccess access) throws java.security.GeneralSecurityException {
        ProtoKeySerialization tinkKey = (ProtoKeySerialization)serialized;
        // A wrong type URL raises IllegalArgumentException, not GeneralSecurityException, so a
        // caller that catches only the declared exception will not catch it.
        if (!(tinkKey.getTypeUrl().equals("type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key"))) {
            throw new java.lang.IllegalArgumentException("Wrong type URL in call to XChaCha20Poly1305Parameters.parseParameters");
        } else {
            XChaCha20Poly1305Key keyProto;
            try {
                // A malformed proto is caught and leaves keyProto null, which becomes a
                // GeneralSecurityException below. The version check throws
                // GeneralSecurityException directly, and the InvalidProtocolBufferException catch
                // does not intercept it.
                XChaCha20Poly1305Key parsed = XChaCha20Poly1305Key.parseFrom(tinkKey.getValue(), com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite.getEmptyRegistry());
                if (parsed.getVersion() != 0) {
                    throw new java.security.GeneralSecurityException("Only version 0 keys are accepted");
                }

                keyProto = parsed;
            } catch (InvalidProtocolBufferException e) {
                keyProto = null;
            }

            if (keyProto == null) {
                throw new java.security.GeneralSecurityException("Parsing XChaCha20Poly1305Key failed");
            } else {
                OutputPrefixType prefixType = tinkKey.getOutputPrefixType();
                XChaCha20Poly1305Parameters.Variant variant;
                int ordinal = prefixType.ordinal();
                // The switch works on the enum ordinal, not the proto number. Ordinals 2 and 4
                // both give CRUNCHY, and ordinal 0 or any ordinal above 4 throws an error that
                // reports the proto number.
                switch (ordinal) {
                    case 1 -> variant = XChaCha20Poly1305Parameters.Variant.TINK;
                    case 2, 4 -> variant = XChaCha20Poly1305Parameters.Variant.CRUNCHY;
                    case 3 -> variant = XChaCha20Poly1305Parameters.Variant.NO_PREFIX;
                    default -> throw new java.security.GeneralSecurityException("Unable to parse OutputPrefixType: " + prefixType.getNumber());
                }

                byte[] keyBytes = keyProto.getKeyValue().toByteArray();
                // The key bytes are wrapped by SecretBytes.copyFrom under the caller's access
                // token, and the id requirement is passed through as is, including null.
                return com.google.crypto.tink.aead.XChaCha20Poly1305Key.create(variant, SecretBytes.copyFrom(keyBytes, access), tinkKey.getIdRequirementOrNull());
            }
        }
    }
}
