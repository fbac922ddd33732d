/*
 * Fills many unrelated callback roles from the data-transport store, ExoPlayer, Leanback, Tink and
 * Firebase in one class, with kind choosing the branch for apply, parse, fromBundle and run. The
 * other methods ignore kind. apply either turns a database-open failure into a
 * SynchronizationException or reads transport contexts from a cursor. getConstructor loads an
 * extractor class by reflection, evaluate acts as an ID3 frame predicate, and getScore ranks codec
 * names. parseKey turns a serialized Tink key into an AES-EAX key, and invoke reports a timeout
 * error to a player listener.
 */
package app.dispatch;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.leanback.widget.ViewHolderTask;
import androidx.recyclerview.widget.RecyclerView;

import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.ralsadex.tv.tclchannel.ui.live.LiveNewFragment;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationException;
import com.google.android.datatransport.runtime.util.PriorityMapping;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoTimeoutException;
import com.google.android.exoplayer2.HeartRating;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ThumbRating;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.metadata.id3.Id3Decoder;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.util.Consumer;
import com.google.android.exoplayer2.util.ListenerSet;
import com.google.crypto.tink.Key;
import com.google.crypto.tink.SecretKeyAccess;
import com.google.crypto.tink.aead.AesEaxKey;
import com.google.crypto.tink.aead.AesEaxParameters;
import com.google.crypto.tink.internal.KeyParser;
import com.google.crypto.tink.internal.ParametersParser;
import com.google.crypto.tink.internal.ProtoKeySerialization;
import com.google.crypto.tink.internal.Serialization;
import com.google.crypto.tink.util.SecretBytes;
import com.google.firebase.crashlytics.internal.model.serialization.CrashlyticsReportJsonTransform;
import com.google.firebase.platforminfo.LibraryVersionComponent;

import com.google.android.exoplayer2.util.Util;


import com.google.crypto.tink.proto.OutputPrefixType;

public final class MultiModeDispatcher implements SQLiteEventStore.Function, ListenerSet.Event, Bundleable.Creator, Consumer, DrmSessionManager.DrmSessionReference, DefaultExtractorsFactory.ExtensionLoader.ConstructorSupplier, Id3Decoder.FramePredicate, MediaCodecUtil.ScoreProvider, KeyParser.KeyParsingFunction, ParametersParser.ParametersParsingFunction, LibraryVersionComponent.VersionExtractor, CrashlyticsReportJsonTransform.ObjectParser, ViewHolderTask {
    /**
     * Fixed at construction; the switches in apply, parse, fromBundle and run read it, and any
     * value without its own case takes that method's default branch.
     */
    public final int kind;

    public MultiModeDispatcher(int kind) { this.kind = kind; }

    @Override
    public final java.lang.reflect.Constructor getConstructor() throws java.lang.ClassNotFoundException, java.lang.NoSuchMethodException {
        // ClassNotFoundException and NoSuchMethodException are not caught here, so they reach the
        // caller. The result is restricted to subclasses of Extractor with a public no-argument
        // constructor.
        return java.lang.Class.forName("com.google.android.exoplayer2.decoder.midi.MidiExtractor").asSubclass(Extractor.class).getConstructor();
    }

    @Override
    public final void accept(Object o) {
        ((DrmSessionEventListener.EventDispatcher)o).drmKeysRemoved();
    }

    @Override
    public final Object apply(Object o) {
        // Kind 0 handles a failure and any other kind reads rows, so the same method expects a
        // Throwable or a Cursor depending on kind.
        switch (kind) {
            case 0: {
                Throwable cause = (Throwable)o;
                // This branch never returns. Every input is rethrown as SynchronizationException with the original
                // throwable kept as its cause.
                throw new SynchronizationException("Timed out while trying to open db.", cause);
            }
            default: {
                Cursor cursor = (Cursor)o;
                // An empty cursor yields an empty list, never null.
                java.util.ArrayList results = new java.util.ArrayList();

                // Each remaining row becomes one TransportContext. Column 0 is not read; columns
                // 1, 2 and 3 are read as a string, an int and a string.
                while(cursor.moveToNext()) {
                    TransportContext.Builder builder = TransportContext.builder();
                    builder.setBackendName(cursor.getString(1));
                    // The stored int is converted back to a priority through
                    // PriorityMapping.valueOf.
                    builder.setPriority(PriorityMapping.valueOf(cursor.getInt(2)));
                    String backendExtra = cursor.getString(3);
                    // A null column stays null instead of being decoded; otherwise the text is
                    // Base64-decoded with flag 0, the DEFAULT flags.
                    builder.setExtras(backendExtra == null ? null : Base64.decode(backendExtra, 0));
                    results.add(builder.build());
                }

                return results;
            }
        }
    }

    @Override
    public final Object parse(android.util.JsonReader in) throws java.io.IOException {
        // Kind 22 uses reader b and every other kind uses reader a.
        switch (kind) {
            case 22: return l9.a_2.b(in);
            default: return l9.a_2.a(in);
        }
    }

    @Override
    public final int getScore(Object o) {
        MediaCodecInfo codecInfo = (MediaCodecInfo)o;
        String name = codecInfo.name;
        // Names starting with "OMX.google" or "c2.android" score 1. "OMX.MTK.AUDIO.DECODER.RAW"
        // scores -1 only while Util.SDK_INT is below 26, and everything else scores 0.
        return !(name.startsWith("OMX.google")) && !(name.startsWith("c2.android")) ? ((Util.SDK_INT < 26) && name.equals("OMX.MTK.AUDIO.DECODER.RAW") ? -1 : 0) : 1;
    }

    @Override
    public final String extract(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // A null ApplicationInfo gives the empty string; otherwise minSdkVersion is returned as
        // decimal text, so a value of 21 gives "21".
        return applicationInfo != null ? String.valueOf(applicationInfo.minSdkVersion) : "";
    }

    @Override
    public final boolean evaluate(int src, int version, int b_len, int magic, int type) {
        // Returns true when version, b_len and magic match one of two fixed triples and either
        // type matches that triple's own value or src equals 2. For example, version 67, b_len 79,
        // magic 77 and type 0 return true with src 2 and false with src 3.
        return (version == 67 && b_len == 79 && magic == 77) && (type == 77 || src == 2) || (version == 77 && b_len == 76 && magic == 76) && (type == 84 || src == 2);
    }

    @Override
    public final Bundleable fromBundle(Bundle bundle) {
        // Kinds 3, 4, 6 and 7 pick their own creators, and every other kind falls to
        // TrackSelectionOverride.
        switch (kind) {
            case 3: {
                return HeartRating.CREATOR.fromBundle(bundle);
            }
            case 4: {
                return MediaItem.RequestMetadata.CREATOR.fromBundle(bundle);
            }
            case 6: {
                return ThumbRating.CREATOR.fromBundle(bundle);
            }
            case 7: {
                return Tracks.Group.CREATOR.fromBundle(bundle);
            }
            default: {
                return TrackSelectionOverride.CREATOR.fromBundle(bundle);
            }
        }
    }

    @Override
    public final Key parseKey(Serialization serialized, SecretKeyAccess access) throws java.security.GeneralSecurityException {
        ProtoKeySerialization tinkKey = (ProtoKeySerialization)serialized;
        // As in the XChaCha20 parser, a wrong type URL throws IllegalArgumentException rather than
        // the declared GeneralSecurityException.
        if (!(tinkKey.getTypeUrl().equals("type.googleapis.com/google.crypto.tink.AesEaxKey"))) {
            throw new java.lang.IllegalArgumentException("Wrong type URL in call to AesEaxParameters.parseParameters");
        } else {
            com.google.crypto.tink.proto.AesEaxKey keyProto;
            try {
                // A malformed proto is caught and turned into a GeneralSecurityException below;
                // the version check throws GeneralSecurityException directly and is not caught
                // here.
                com.google.crypto.tink.proto.AesEaxKey parsed = com.google.crypto.tink.proto.AesEaxKey.parseFrom(tinkKey.getValue(), com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite.getEmptyRegistry());
                if (parsed.getVersion() != 0) {
                    throw new java.security.GeneralSecurityException("Only version 0 keys are accepted");
                }

                keyProto = parsed;
            } catch (InvalidProtocolBufferException e) {
                keyProto = null;
            }

            if (keyProto == null) {
                throw new java.security.GeneralSecurityException("Parsing AesEaxcKey failed");
            } else {
                // This starting value is replaced by the prefix-type switch on every path that
                // does not throw.
                AesEaxParameters.Variant variant = AesEaxParameters.Variant.NO_PREFIX;

                Integer keySize;
                int size = keyProto.getKeyValue().size();
                // The key size comes from the actual length of the key bytes, not from a stored
                // field. For example, 20 bytes throw InvalidAlgorithmParameterException, which is
                // a subclass of GeneralSecurityException.
                switch (size) {
                    case 16:
                    case 24:
                    case 32:
                        keySize = size;
                        break;
                    default: {
                        throw new java.security.InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", Integer.valueOf(size)));
                    }
                }

                Integer ivSize;
                int ivLen = keyProto.getParams().getIvSize();
                // The IV size comes from the key's params, and only 12 or 16 bytes are accepted.
                switch (ivLen) {
                    case 12:
                    case 16:
                        ivSize = ivLen;
                        break;
                    default:
                        throw new java.security.GeneralSecurityException(String.format("Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes", Integer.valueOf(ivLen)));
                }

                // The tag size is fixed at 16 bytes whatever the serialized key holds.
                Integer tagSize = 16;
                OutputPrefixType prefixType = tinkKey.getOutputPrefixType();
                int ordinal = prefixType.ordinal();
                // Ordinals 2 and 4 both map to CRUNCHY, and ordinal 0 or any ordinal above 4
                // throws with the proto number.
                switch (ordinal) {
                    case 1 -> variant = AesEaxParameters.Variant.TINK;
                    case 2 -> variant = AesEaxParameters.Variant.CRUNCHY;
                    case 3 -> variant = AesEaxParameters.Variant.NO_PREFIX;
                    case 4 -> variant = AesEaxParameters.Variant.CRUNCHY;
                    default -> throw new java.security.GeneralSecurityException("Unable to parse OutputPrefixType: " + prefixType.getNumber());
                }

                if (keySize == null) {
                    throw new java.security.GeneralSecurityException("Key size is not set");
                } else if (ivSize == null) {
                    throw new java.security.GeneralSecurityException("IV size is not set");
                } else if (tagSize == null) {
                    throw new java.security.GeneralSecurityException("Tag size is not set");
                } else {
                    // The parameters combine the checked key size, IV size, fixed tag size and
                    // variant. The key then gets the key bytes, copied through SecretBytes under
                    // the caller's access token, and the id requirement, which may be null.
                    AesEaxParameters parameters = AesEaxParameters.builder().setKeySizeBytes(keySize).setIvSizeBytes(ivSize).setTagSizeBytes(tagSize).setVariant(variant).build();
                    AesEaxKey.Builder keyBuilder = AesEaxKey.builder();
                    keyBuilder.setParameters(parameters);
                    byte[] keyBytes = keyProto.getKeyValue().toByteArray();
                    keyBuilder.setKeyBytes(SecretBytes.copyFrom(keyBytes, access));
                    keyBuilder.setIdRequirement(tinkKey.getIdRequirementOrNull());
                    return keyBuilder.build();
                }
            }
        }
    }

    @Override
    public final void run(RecyclerView.ViewHolder viewHolder) {
        switch (kind) {
            // Kind 24 hands the view holder to Z, and every other kind hands it to a0.
            case 24: LiveNewFragment.Z(viewHolder); break;
            default: LiveNewFragment.a0(viewHolder); break;
        }
    }

    @Override
    public final void invoke(Object o) {
        Player.Listener listener = (Player.Listener)o;
        // Each call builds a new timeout exception with argument 1, wraps it through
        // createForUnexpected with code 1003, and delivers it to onPlayerError.
        ExoTimeoutException timeoutException = new ExoTimeoutException(1);
        listener.onPlayerError(ExoPlaybackException.createForUnexpected(timeoutException, 1003));
    }

    @Override
    public final void release() {
    }
}
