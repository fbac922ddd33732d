/*
 * Shared verification flow for SignatureVerifier implementations. Subclasses decode the raw key
 * into a PublicKey and convert the raw signature into the form the JCA Signature takes. verify
 * runs both steps around a fresh Signature and maps failures to DNSSECValidationFailedException.
 */
package app.crypto;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import de.measite.minidns.dnssec.DNSSECValidationFailedException;
import de.measite.minidns.dnssec.SignatureVerifier;

/**
 * An implementation of common logic of using a {@link SignatureVerifier}.
 */
public abstract class SignatureVerifierBase implements SignatureVerifier {

    public final KeyFactory keyFactory;

    public final String algorithm;

    /**
     * Creates a verifier using the given key and signature algorithms.
     */
    public SignatureVerifierBase(String keyAlgorithm, String signatureAlgorithm) throws NoSuchAlgorithmException {
        keyFactory = KeyFactory.getInstance(keyAlgorithm);
        this.algorithm = signatureAlgorithm;
        // The instance is discarded; the call only makes construction fail early when the
        // signature algorithm is unavailable.
        Signature.getInstance(signatureAlgorithm);
    }

    public abstract PublicKey decodePublicKey(byte[] key);

    public abstract byte[] convertSignature(byte[] signature);

    @Override
    public boolean verify(byte[] content, byte[] signature, byte[] key) {
        try {
            PublicKey publicKey = decodePublicKey(key);
            // A new Signature per call, because a Signature keeps state across initVerify, update
            // and verify.
            Signature sig = Signature.getInstance(algorithm);
            sig.initVerify(publicKey);
            sig.update(content);
            return sig.verify(convertSignature(signature));
        } catch (NoSuchAlgorithmException e) {
            // The constructor already obtained this algorithm once, so this is not expected here.
            throw new IllegalStateException();
        } catch (InvalidKeyException | SignatureException | ArithmeticException e) {
            throw new DNSSECValidationFailedException("Validating signature failed", e);
        }
    }

}
