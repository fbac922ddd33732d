package app.dispatch;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.leanback.widget.e1;
import androidx.recyclerview.widget.RecyclerView;

import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.ralsadex.tv.tclchannel.ui.live.LiveNewFragment;

import app.dispatch.j_2;
import app.dispatch.r_2;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import m4.f0_2;
import m4.k0_2;
import m4.l1_2;
import m4.n0_2;
import m4.o1_2;
import m4.r0_2;
import m4.x1_2;
import m4.z1_2;

import n6.h0_2;

import q5.o0_2;

import w8.i0_2;

/**
 * One instance serves many callback interfaces. apply, b, f and i branch on kind, while the other
 * methods ignore it and behave the same for every instance.
 */
public final class MultiModeDispatcher implements r_2.a_2, n6.q_2.a_2, m4.g_2.a_2, n6.f_2, q4.j_2.b_2, t4.f_2.a_2.a_3, l5.g_2.a_2, f5.r_2.f_2, r8.b_2.a_2, r8.p_2.a_2, fa.f_2.a_2, l9.a_2.a_3, e1 {
    public final int kind;

    public MultiModeDispatcher(int kind) { this.kind = kind; }

    @Override
    public final java.lang.reflect.Constructor a() throws java.lang.ClassNotFoundException, java.lang.NoSuchMethodException {
        // reading the field initializes its class
        int[] table = t4.f_2.c;
        // ClassNotFoundException and NoSuchMethodException are not caught here, so they reach the
        // caller. The result is restricted to subclasses of t4.h_2 with a public no-argument
        // constructor.
        return java.lang.Class.forName("com.google.android.exoplayer2.decoder.midi.MidiExtractor").asSubclass(t4.h_2.class).getConstructor();
    }

    @Override
    public final void accept(Object o) {
        ((q4.i_2.a_2)o).c();
    }

    @Override
    public final Object apply(Object o) {
        switch (kind) {
            case 0: {
                Throwable cause = (Throwable)o;
                // This branch never returns. Every input is rethrown as j4.a_2 with the original
                // throwable kept as its cause.
                throw new j4.a_2("Timed out while trying to open db.", cause);
            }
            default: {
                Cursor cursor = (Cursor)o;
                java.util.ArrayList results = new java.util.ArrayList();

                // Reading starts from the cursor's current position, and the cursor is not closed
                // here. Column 0 is skipped and columns 1 to 3 fill the builder. An empty cursor
                // yields an empty list.
                while(cursor.moveToNext()) {
                    b4.j_2.a_2 builder = b4.r_2.a();
                    builder.b(cursor.getString(1));
                    builder.c(l4.a_2.b(cursor.getInt(2)));
                    String backendExtra = cursor.getString(3);
                    // A null column stays null instead of being decoded. Flag 0 is Base64.DEFAULT.
                    builder.b = backendExtra == null ? null : Base64.decode(backendExtra, 0);
                    results.add(builder.a());
                }

                return results;
            }
        }
    }

    @Override
    public final Object b(android.util.JsonReader in) throws java.io.IOException {
        switch (kind) {
            // Only kind 22 reads through l9.a_2.b; every other kind uses l9.a_2.a.
            case 22: return l9.a_2.b(in);
            default: return l9.a_2.a(in);
        }
    }

    @Override
    public final int c(Object o) {
        f5.n codecInfo = (f5.n)o;
        // reading the field initializes its class
        Pattern pattern = f5.r_2.a;
        String name = codecInfo.a;
        // Names starting with "OMX.google" or "c2.android" score 1. "OMX.MTK.AUDIO.DECODER.RAW"
        // scores -1 only while h0_2.a is below 26, and everything else scores 0.
        return !(name.startsWith("OMX.google")) && !(name.startsWith("c2.android")) ? ((h0_2.a < 26) && name.equals("OMX.MTK.AUDIO.DECODER.RAW") ? -1 : 0) : 1;
    }

    @Override
    public final String d(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // Returns an empty string rather than throwing when no application info is available.
        return applicationInfo != null ? String.valueOf(applicationInfo.minSdkVersion) : "";
    }

    @Override
    public final boolean e(int src, int version, int b_len, int magic, int type) {
        // reading the field initializes its class
        MultiModeDispatcher predicate = a5.d.u;
        // Two exact combinations of version, b_len and magic are accepted. When src is 2 the type
        // check is skipped, so (2, 67, 79, 77, any type) returns true.
        return (version == 67 && b_len == 79 && magic == 77) && (type == 77 || src == 2) || (version == 77 && b_len == 76 && magic == 76) && (type == 84 || src == 2);
    }

    @Override
    public final m4.g_2 f(Bundle bundle) {
        switch (kind) {
            case 3: {
                String flagKey = n0_2.f;
                n6.a_2.b(bundle.getInt(o1_2.a, -1) == 0);
                // A missing flag reads as false, so the no-argument constructor is used; the
                // second boolean is read only when the flag is set.
                return bundle.getBoolean(n0_2.f, false) ? new n0_2(bundle.getBoolean(n0_2.g, false)) : new n0_2();
            }
            case 4: {
                r0_2.h_2.a_2 builder = new r0_2.h_2.a_2();
                // Any absent key leaves its builder field null.
                builder.a = (Uri)bundle.getParcelable(r0_2.h_2.e);
                builder.b = bundle.getString(r0_2.h_2.f);
                builder.c = bundle.getBundle(r0_2.h_2.g);
                return new r0_2.h_2(builder);
            }
            case 6: {
                String flagKey = x1_2.f;
                n6.a_2.b(bundle.getInt(o1_2.a, -1) == 3);
                return bundle.getBoolean(x1_2.f, false) ? new x1_2(bundle.getBoolean(x1_2.g, false)) : new x1_2();
            }
            case 7: {
                String groupKey = z1_2.a_2.g;
                j_2 groupCreator = o0_2.i;
                Bundle groupBundle = bundle.getBundle(z1_2.a_2.g);
                // getClass() turns a missing group bundle into an immediate NullPointerException.
                groupBundle.getClass();
                o0_2 trackGroup = (o0_2)groupCreator.f(groupBundle);
                int[] storedInts = bundle.getIntArray(z1_2.a_2.h);
                int[] ints;
                // A missing array becomes a zero-filled array of length trackGroup.a, so both
                // arrays match the group size.
                if (storedInts == null) {
                    int length = trackGroup.a;
                    ints = new int[length];
                } else {
                    ints = storedInts;
                }

                boolean[] storedFlags = bundle.getBooleanArray(z1_2.a_2.i);
                boolean[] flags;
                if (storedFlags == null) {
                    int length = trackGroup.a;
                    flags = new boolean[length];
                } else {
                    flags = storedFlags;
                }

                boolean flag = bundle.getBoolean(z1_2.a_2.j, false);
                return new z1_2.a_2(trackGroup, flag, ints, flags);
            }
            default: {
                Bundle groupBundle = bundle.getBundle(k6.k_2.d);
                groupBundle.getClass();
                o0_2 trackGroup = (o0_2)o0_2.i.f(groupBundle);
                int[] trackIndices = bundle.getIntArray(k6.k_2.e);
                // The index array is required: a missing key fails here with a
                // NullPointerException.
                trackIndices.getClass();
                List indexList;
                List trackList;
                // An empty array maps to the shared immutable empty list instead of a wrapper.
                if (trackIndices.length == 0) {
                    trackList = Collections.emptyList();
                } else {
                    indexList = new j8.a_2.a_3(0, trackIndices.length, trackIndices);
                    trackList = (List)indexList;
                }

                return new k6.k_2(trackGroup, (List)trackList);
            }
        }
    }

    @Override
    public final k8.e_2 h(r8.u_2 serialized) throws java.security.GeneralSecurityException {
        r8.s_2 tinkKey = (r8.s_2)serialized;
        // reading the field initializes its class
        r8.m_2 serializer = l8.j_2.a;
        // The type URL is checked before any bytes are parsed.
        if (!(tinkKey.a.equals("type.googleapis.com/google.crypto.tink.AesEaxKey"))) {
            throw new java.lang.IllegalArgumentException("Wrong type URL in call to AesEaxParameters.parseParameters");
        } else {
            w8.i_2 keyProto;
            try {
                w8.i_2 parsed = w8.i_2.L(tinkKey.c, com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite.a());
                // This GeneralSecurityException is not an InvalidProtocolBufferException, so it
                // escapes the catch below unchanged.
                if (parsed.J() != 0) {
                    throw new java.security.GeneralSecurityException("Only version 0 keys are accepted");
                }

                keyProto = parsed;
            } catch (InvalidProtocolBufferException e) {
                // A malformed protobuf becomes null and is reported as a GeneralSecurityException
                // just below.
                keyProto = null;
            }

            if (keyProto == null) {
                throw new java.security.GeneralSecurityException("Parsing AesEaxcKey failed");
            } else {
                l8.i_2.a_2 variant = l8.i_2.a_2.d;

                Integer keySize;
                int size = keyProto.H().size();
                // Only 16-, 24- and 32-byte keys pass.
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
                int ivLen = keyProto.I().G();
                // Only 12- and 16-byte IVs pass.
                switch (ivLen) {
                    case 12:
                    case 16:
                        ivSize = ivLen;
                        break;
                    default:
                        throw new java.security.GeneralSecurityException(String.format("Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes", Integer.valueOf(ivLen)));
                }

                // The tag size is always 16 bytes; nothing in the serialized key changes it.
                Integer tagSize = 16;
                i0_2 prefixType = tinkKey.e;
                int ordinal = prefixType.ordinal();
                // Ordinals 2 and 4 map to the same variant. Ordinal 0 and any other value throw,
                // so the initial value of variant is always overwritten.
                switch (ordinal) {
                    case 1 -> variant = l8.i_2.a_2.b;
                    case 2 -> variant = l8.i_2.a_2.c;
                    case 3 -> variant = l8.i_2.a_2.d;
                    case 4 -> variant = l8.i_2.a_2.c;
                    default -> throw new java.security.GeneralSecurityException("Unable to parse OutputPrefixType: " + prefixType.getNumber());
                }

                if (keySize == null) {
                    throw new java.security.GeneralSecurityException("Key size is not set");
                } else if (ivSize == null) {
                    throw new java.security.GeneralSecurityException("IV size is not set");
                } else if (tagSize == null) {
                    throw new java.security.GeneralSecurityException("Tag size is not set");
                } else {
                    l8.i_2 parameters = new l8.i_2(keySize, ivSize, tagSize, variant);
                    l8.g_2.a_2 keyBuilder = new l8.g_2.a_2();
                    keyBuilder.a = parameters;
                    byte[] keyBytes = keyProto.H().p();
                    keyBuilder.b = new y8.b_2(y8.a_2.a(keyBytes));
                    keyBuilder.c = tinkKey.f;
                    return keyBuilder.a();
                }
            }
        }
    }

    @Override
    public final void i(RecyclerView.d0_2 viewHolder) {
        switch (kind) {
            case 24: LiveNewFragment.Z(viewHolder); break;
            default: LiveNewFragment.a0(viewHolder); break;
        }
    }

    @Override
    public final void invoke(Object o) {
        l1_2.c_2 listener = (l1_2.c_2)o;
        // reading the field initializes its class
        int classInit = f0_2.k0;
        // Each call builds a fresh exception and error object for the listener; nothing is kept
        // between calls.
        k0_2 timeoutException = new k0_2(1);
        listener.onPlayerError(new m4.n(2, timeoutException, 1003));
    }

    @Override
    public final void release() {
    }
}
