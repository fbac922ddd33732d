package com.ralsadex.tv.tclchannel.ui.parental;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlin.text.Charsets;

/**
 * This object is used to generate a Hash from any given input string (content).
 */
public final class Md5Encoder {
   
    public static final Md5Encoder INSTANCE = new Md5Encoder();

    private Md5Encoder() {
    }

    /**
     * Gets the hash from the given content
     */
    private static String getHashString(MessageDigest digest) {
        StringBuilder hash = new StringBuilder();
        byte[] digests = digest.digest();
        for (byte aByte : digests) {
            // High then low nibble, masked to 4 bits, so each byte gives two hex digits, e.g. 0x0A
            // gives "0a"; an MD5 hash becomes 32 lowercase characters.
            hash.append(Integer.toHexString((aByte >> 4) & 0xf));
            hash.append(Integer.toHexString(aByte & 0xf));
        }
        return hash.toString();
    }

    /**
     * Returns an MD5 Hash from the given string.
     */
    public static String getMD5(String content) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = content.getBytes(Charsets.UTF_8);
            digest.update(bytes);
            return getHashString(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Returns null when MD5 is unavailable, so callers must handle null.
            return null;
        }
    }
}
