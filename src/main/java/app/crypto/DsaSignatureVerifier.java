/*
 * Verifies DSA signatures with SHA1, taking the key and the signature as raw byte layouts.
 * decodePublicKey reads the T-sized key fields into a DSAPublicKeySpec for the base class's
 * KeyFactory. convertSignature rewrites the fixed-width r and s values as a DER SEQUENCE of two
 * INTEGERs, the form SHA1withDSA verification takes. Short or malformed input in either method
 * becomes a DNSSECValidationFailedException.
 */
package app.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;

import de.measite.minidns.dnssec.DNSSECValidationFailedException;

/**
 * An implementation of {@link SignatureVerifier} using DSA signatures and SHA1 as the digest
 * function.
 */
public final class DsaSignatureVerifier extends SignatureVerifierBase {

    /**
     * Creates a verifier supporting DSA keys using SHA1 checksums.
     */
    public DsaSignatureVerifier() throws NoSuchAlgorithmException {
        // The first name is the key algorithm for the KeyFactory, and the second the signature
        // algorithm.
        super("DSA", "SHA1withDSA");
    }

    @Override
    public PublicKey decodePublicKey(byte[] key) {
        // Layout: T byte, Q (20 bytes), then P, G and Y of 64 + 8 * T bytes each.
        DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(key));
        try {
            int t = dataIn.readUnsignedByte();
            // For example, T = 0 gives 64-byte P, G and Y, and T = 8 gives 8 * 8 + 64 = 128 bytes
            // each.
            int byteLength = 8 * t + 64;
            byte[] q = new byte[20];
            // readFully throws EOFException, an IOException, when the key is shorter than the
            // layout needs; the catch below turns that into a validation failure.
            dataIn.readFully(q);
            // Signum 1 reads the bytes as an unsigned big-endian magnitude, so a first byte above
            // 0x7F does not make the value negative.
            BigInteger qValue = new BigInteger(1, q);
            byte[] p = new byte[byteLength];
            dataIn.readFully(p);
            BigInteger pValue = new BigInteger(1, p);
            byte[] g = new byte[byteLength];
            dataIn.readFully(g);
            BigInteger gValue = new BigInteger(1, g);
            byte[] y = new byte[byteLength];
            dataIn.readFully(y);
            BigInteger yValue = new BigInteger(1, y);
            // The spec takes y, p, q, g in that order, which differs from the order the fields
            // were read.
            return keyFactory.generatePublic(new DSAPublicKeySpec(yValue, pValue, qValue, gValue));
        } catch (IOException | InvalidKeySpecException e) {
            throw new DNSSECValidationFailedException("Invalid public key!", e);
        }
    }

    @Override
    public byte[] convertSignature(byte[] signature) {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(signature));
        ByteArrayOutputStream signatureStream = new ByteArrayOutputStream();
        DataOutputStream signatureWriter = new DataOutputStream(signatureStream);
        try {
            // After the leading T byte, the signature is r and s, at 20 bytes a piece.
            stream.readByte();
            byte[] r = new byte[20];
            stream.readFully(r);
            // DER INTEGERs are signed, so a value with its top bit set needs a leading zero byte;
            // for example r[0] = 0x80 gives a length of 21.
            int rlen = r[0] < 0 ? 21 : 20;
            byte[] s = new byte[20];
            stream.readFully(s);
            int slen = s[0] < 0 ? 21 : 20;
            // Full sequence length is rlen + slen + 4 bytes for tag,length
            signatureWriter.writeByte(0x30);
            // Example: if both values need padding, the content is 21 + 21 + 2 + 2 = 46 bytes; the
            // most it can reach is 46, so one length byte is enough.
            signatureWriter.writeByte(rlen + slen + 2 + 2);
            signatureWriter.writeByte(0x02);
            signatureWriter.writeByte(rlen);
            // The zero written here is the extra byte that the length of 21 counts.
            if (rlen == 21) {
                signatureWriter.writeByte(0);
            }
            signatureWriter.write(r);
            signatureWriter.writeByte(0x02);
            signatureWriter.writeByte(slen);
            if (slen == 21) {
                signatureWriter.writeByte(0);
            }
            signatureWriter.write(s);
        } catch (IOException e) {
            throw new DNSSECValidationFailedException("Invalid signature!", e);
        }

        // Any bytes after s are never read and so do not affect the result.
        return signatureStream.toByteArray();
    }
}
