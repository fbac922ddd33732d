/*
 * An abstract Tink Mac base whose constructor throws GeneralSecurityException when Tink reports
 * that non-FIPS algorithms are not allowed, so no subclass can be built in FIPS mode.
 */
package crypto.aescmac;

import com.google.errorprone.annotations.Immutable;

import java.security.GeneralSecurityException;

import com.google.crypto.tink.Mac;

@Immutable
public abstract class AesCmacFipsCheck implements Mac {

  public AesCmacFipsCheck() throws GeneralSecurityException {
    if (!com.google.crypto.tink.config.internal.TinkFipsUtil.AlgorithmFipsCompatibility.ALGORITHM_NOT_FIPS.isCompatible()) {
      throw new GeneralSecurityException("Can not use AES-CMAC in FIPS-mode.");
    }
  }
}
