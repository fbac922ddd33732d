package app.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import de.measite.minidns.dnssec.DigestCalculator;

/**
 * An implementation of {@link DigestCalculator} based on a given {@link MessageDigest}.
 */
public final class DigestAdapter implements DigestCalculator {

    public final MessageDigest digest;

    /**
     * Instantiates an adapter around the given digest algorithm.
     *
     * @see MessageDigest
     */
    public DigestAdapter(String algorithm) throws NoSuchAlgorithmException {
        // An algorithm the platform lacks fails here, at construction.
        this.digest = MessageDigest.getInstance(algorithm);
    }

    @Override
    public byte[] digest(byte[] content) {
        // MessageDigest.digest resets its state, so each call hashes only the given content.
        return digest.digest(content);
    }

}
