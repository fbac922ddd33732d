package com.ralsadex.tv.tclchannel.utils.rsa

import android.util.Base64
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * RSA encryption with the Base64 (X.509) public key the user service hands out.
 */
object RSAUtils {

    /**
     * Returns the input encrypted with the key, Base64 encoded on one line.
     */
    fun encrypt(pubKey: String?, input: String): String {
        val keySpec = X509EncodedKeySpec(Base64.decode(pubKey, Base64.DEFAULT))
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec)
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        return Base64.encodeToString(cipher.doFinal(input.toByteArray()), Base64.NO_WRAP)
    }
}
