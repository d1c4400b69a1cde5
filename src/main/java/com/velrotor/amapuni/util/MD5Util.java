package com.velrotor.amapuni.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Makes overlay ids.
 */
public class MD5Util {

    /**
     * A new random id: the MD5 hex digest of a random UUID.
     */
    public static String random() {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            // %032x keeps leading zeros, so every id is exactly 32 hex characters, and the signum
            // 1 keeps the digest positive.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every Java platform, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
