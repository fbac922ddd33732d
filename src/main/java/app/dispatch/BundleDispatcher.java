package app.dispatch;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.JsonReader;

import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

import app.dispatch.r_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import l8.b0_2;
import l8.c0_2;

import m4.h1_2;
import m4.n0_2;
import m4.o1_2;
import m4.s0_2;
import m4.u1_2;
import m4.x1_2;

import w8.i0_2;

/**
 * One instance serves several callback interfaces. apply and f branch on kind, while the other
 * methods ignore it.
 */
public final class BundleDispatcher implements r_2.a_2, m4.g_2.a_2, n6.q_2.b_2, n6.f_2, f5.r_2.f_2, r8.b_2.a_2, fa.f_2.a_2, l9.a_2.a_3 {
    public final int kind;

    public BundleDispatcher(int kind) { this.kind = kind; }

    @Override
    public final void accept(Object o) {
        ((q4.i_2.a_2)o).b();
    }

    @Override
    public final Object apply(Object o) {
        switch (kind) {
            case 0: {
                Cursor cursor = (Cursor)o;
                // Kind 0 returns 0L when there is no row, whereas the default kind returns null.
                // Only the default kind can tell "no row" apart from a stored 0.
                return cursor.moveToNext() ? cursor.getLong(0) : 0L;
            }
            case 1: {
                Cursor cursor = (Cursor)o;
                // Checks only the row count, without moving the cursor.
                return cursor.getCount() > 0;
            }
            default: {
                Cursor cursor = (Cursor)o;
                return !cursor.moveToNext() ? null : cursor.getLong(0);
            }
        }
    }

    @Override
    public final Object b(JsonReader reader) throws IOException {
        return l9.a_2.b(reader);
    }

    @Override
    public final int c(Object o) {
        f5.n codecInfo = (f5.n)o;
        // reading the field initializes its class
        Pattern pattern = f5.r_2.a;
        // Only the "OMX.google" prefix scores 1. Unlike MultiModeDispatcher.c, "c2.android" names
        // score 0 here.
        return codecInfo.a.startsWith("OMX.google") ? 1 : 0;
    }

    @Override
    public final String d(Context context) {
        // Features are tested in a fixed order and the first match wins, so a device reporting
        // both television and watch yields "tv". No match yields "".
        return context.getPackageManager().hasSystemFeature("android.hardware.type.television") ? "tv" : context.getPackageManager().hasSystemFeature("android.hardware.type.watch") ? "watch" : context.getPackageManager().hasSystemFeature("android.hardware.type.automotive") ? "auto" : context.getPackageManager().hasSystemFeature("android.hardware.type.embedded") ? "embedded" : "";
    }

    @Override
    public final void e(Object o, n6.k_2 eventFlags) {
        // Only casts the argument, so a wrong type throws ClassCastException; eventFlags is
        // unused.
        n4.b_2 listener = (n4.b_2)o;
    }

    @Override
    public final m4.g_2 f(Bundle bundle) {
        switch (kind) {
            case 4: {
                s0_2.a_2 builder = new s0_2.a_2();
                // Absent text keys leave the builder fields null.
                builder.a = bundle.getCharSequence(s0_2.K);
                builder.b = bundle.getCharSequence(s0_2.L);
                builder.c = bundle.getCharSequence(s0_2.M);
                builder.d = bundle.getCharSequence(s0_2.N);
                builder.e = bundle.getCharSequence(s0_2.O);
                builder.f = bundle.getCharSequence(s0_2.P);
                builder.g = bundle.getCharSequence(s0_2.Q);
                byte[] artworkData = bundle.getByteArray(s0_2.T);
                // Stays null when the key is absent, so a stored 0 remains distinguishable from no
                // value.
                Integer artworkDataType = bundle.containsKey(s0_2.G0) ? bundle.getInt(s0_2.G0) : null;
                // The bytes are cloned so the builder does not share the array held by the bundle.
                builder.j = artworkData != null ? artworkData.clone() : null;
                builder.k = artworkDataType;
                builder.l = (Uri)bundle.getParcelable(s0_2.U);
                builder.x = bundle.getCharSequence(s0_2.z0);
                builder.y = bundle.getCharSequence(s0_2.A0);
                builder.z = bundle.getCharSequence(s0_2.B0);
                builder.C = bundle.getCharSequence(s0_2.E0);
                builder.D = bundle.getCharSequence(s0_2.F0);
                builder.E = bundle.getCharSequence(s0_2.H0);
                builder.G = bundle.getBundle(s0_2.K0);
                String keyForH = s0_2.R;
                // A nested rating is parsed only when its key is present and its bundle is
                // non-null.
                if (bundle.containsKey(keyForH)) {
                    Bundle ratingBundle = bundle.getBundle(keyForH);
                    if (ratingBundle != null) {
                        builder.h = (o1_2) o1_2.c.f(ratingBundle);
                    }
                }

                String keyForI = s0_2.S;
                if (bundle.containsKey(keyForI)) {
                    Bundle ratingBundle = bundle.getBundle(keyForI);
                    if (ratingBundle != null) {
                        builder.i = (o1_2) o1_2.c.f(ratingBundle);
                    }
                }

                // The following ints and booleans are set only when their keys are present, so
                // builder defaults survive otherwise.
                String keyForM = s0_2.V;
                if (bundle.containsKey(keyForM)) {
                    builder.m = bundle.getInt(keyForM);
                }

                String keyForN = s0_2.W;
                if (bundle.containsKey(keyForN)) {
                    builder.n = bundle.getInt(keyForN);
                }

                String keyForO = s0_2.X;
                if (bundle.containsKey(keyForO)) {
                    builder.o = bundle.getInt(keyForO);
                }

                String keyForP = s0_2.J0;
                if (bundle.containsKey(keyForP)) {
                    builder.p = bundle.getBoolean(keyForP);
                }

                String keyForQ = s0_2.Y;
                if (bundle.containsKey(keyForQ)) {
                    builder.q = bundle.getBoolean(keyForQ);
                }

                String keyForR = s0_2.Z;
                if (bundle.containsKey(keyForR)) {
                    builder.r = bundle.getInt(keyForR);
                }

                String keyForS = s0_2.u0;
                if (bundle.containsKey(keyForS)) {
                    builder.s = bundle.getInt(keyForS);
                }

                String keyForT = s0_2.v0;
                if (bundle.containsKey(keyForT)) {
                    builder.t = bundle.getInt(keyForT);
                }

                String keyForU = s0_2.w0;
                if (bundle.containsKey(keyForU)) {
                    builder.u = bundle.getInt(keyForU);
                }

                String keyForV = s0_2.x0;
                if (bundle.containsKey(keyForV)) {
                    builder.v = bundle.getInt(keyForV);
                }

                String keyForW = s0_2.y0;
                if (bundle.containsKey(keyForW)) {
                    builder.w = bundle.getInt(keyForW);
                }

                String keyForA = s0_2.C0;
                if (bundle.containsKey(keyForA)) {
                    builder.A = bundle.getInt(keyForA);
                }

                String keyForB = s0_2.D0;
                if (bundle.containsKey(keyForB)) {
                    builder.B = bundle.getInt(keyForB);
                }

                String keyForF = s0_2.I0;
                if (bundle.containsKey(keyForF)) {
                    builder.F = bundle.getInt(keyForF);
                }

                return new s0_2(builder);
            }
            case 5: {
                String ratingKey = h1_2.e;
                n6.a_2.b(bundle.getInt(o1_2.a, -1) == 1);
                // -1.0F doubles as the missing value, so a stored -1.0 also produces the
                // no-argument rating.
                float ratingValue = bundle.getFloat(h1_2.e, -1.0F);
                return ratingValue == -1.0F ? new h1_2() : new h1_2(ratingValue);
            }
            case 6: {
                // Tags 0 to 3 each pick a creator. A missing tag reads as -1 and, like any other
                // value, throws IllegalArgumentException.
                int ratingType = bundle.getInt(o1_2.a, -1);
                m4.g_2.a_2 creator;
                if (ratingType != 0) {
                    if (ratingType == 1) {
                        creator = h1_2.f;
                    } else if (ratingType == 2) {
                        creator = u1_2.h;
                    } else {
                        if (ratingType != 3) {
                            throw new java.lang.IllegalArgumentException(android.support.v4.media.session.c_2.d("Unknown RatingType: ", ratingType));
                        }

                        creator = x1_2.h;
                    }
                } else {
                    creator = n0_2.h;
                }

                return (o1_2)creator.f(bundle);
            }
            case 11: {
                ArrayList parcelableArrayList = bundle.getParcelableArrayList(r5.a_2.j);
                r5.a_2.a_3[] groups;
                // A missing list gives an empty array rather than null.
                if (parcelableArrayList == null) {
                    groups = new r5.a_2.a_3[0];
                } else {
                    groups = new r5.a_2.a_3[parcelableArrayList.size()];

                    for(int k = 0; k < parcelableArrayList.size(); ++k) {
                        groups[k] = (r5.a_2.a_3)r5.a_2.a_3.r.f((Bundle)parcelableArrayList.get(k));
                    }
                }

                long position = bundle.getLong(r5.a_2.k, 0L);
                // The default duration is Long.MIN_VALUE + 1.
                long duration = bundle.getLong(r5.a_2.l, -9223372036854775807L);
                int count = bundle.getInt(r5.a_2.m, 0);
                return new r5.a_2(null, groups, position, duration, count);
            }
            case 12: {
                int rendererIndex = bundle.getInt(k6.f_2.d.e, -1);
                int[] tracks = bundle.getIntArray(k6.f_2.d.f);
                int groupIndex = bundle.getInt(k6.f_2.d.g, -1);
                boolean valid = false;
                // Both indices must be non-negative. A missing key defaults to -1 and so fails
                // this check.
                if (rendererIndex >= 0 && groupIndex >= 0) {
                    valid = true;
                }

                n6.a_2.b(valid);
                // The track array is required and throws NullPointerException when absent.
                tracks.getClass();
                return new k6.f_2.d(rendererIndex, groupIndex, tracks);
            }
            case 14: {
                // Missing ints default to -1, and a missing byte array is passed on as null.
                return new o6.b_2(bundle.getInt(o6.b_2.g, -1), bundle.getInt(o6.b_2.h, -1), bundle.getInt(o6.b_2.i, -1), bundle.getByteArray(o6.b_2.j));
            }
            default: {
                int first = bundle.getInt(o6.r_2.g, 0);
                int second = bundle.getInt(o6.r_2.h, 0);
                int third = bundle.getInt(o6.r_2.i, 0);
                // Missing ints default to 0 and the factor defaults to 1.0.
                float factor = bundle.getFloat(o6.r_2.j, 1.0F);
                return new o6.r_2(first, second, third, factor);
            }
        }
    }

    @Override
    public final k8.e_2 h(r8.u_2 serialized) throws java.security.GeneralSecurityException {
        r8.s_2 tinkKey = (r8.s_2)serialized;
        // reading the field initializes its class
        r8.m_2 serializer = c0_2.a;
        // The type URL is checked before any bytes are parsed.
        if (!(tinkKey.a.equals("type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key"))) {
            throw new java.lang.IllegalArgumentException("Wrong type URL in call to XChaCha20Poly1305Parameters.parseParameters");
        } else {
            w8.k0_2 keyProto;
            try {
                w8.k0_2 parsed = w8.k0_2.J(tinkKey.c, com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite.a());
                if (parsed.H() != 0) {
                    throw new java.security.GeneralSecurityException("Only version 0 keys are accepted");
                }

                keyProto = parsed;
            } catch (InvalidProtocolBufferException e) {
                // A malformed protobuf becomes null and is reported as a GeneralSecurityException
                // below; the version check throws straight through.
                keyProto = null;
            }

            if (keyProto == null) {
                throw new java.security.GeneralSecurityException("Parsing XChaCha20Poly1305Key failed");
            } else {
                i0_2 prefixType = tinkKey.e;
                b0_2.a_2 variant;
                int ordinal = prefixType.ordinal();
                switch (ordinal) {
                    case 1 -> variant = b0_2.a_2.b;
                    // Ordinals 2 and 4 share a variant. Ordinal 0 and any other value throw.
                    case 2, 4 -> variant = b0_2.a_2.c;
                    case 3 -> variant = b0_2.a_2.d;
                    default -> throw new java.security.GeneralSecurityException("Unable to parse OutputPrefixType: " + prefixType.getNumber());
                }

                byte[] keyBytes = keyProto.G().p();
                return l8.z_2.a(variant, new y8.b_2(y8.a_2.a(keyBytes)), tinkKey.f);
            }
        }
    }
}
