package com.intellij.license.codec;

import java.math.BigInteger;

/**
 * Turns the dash-separated groups of a key into one number, and sums a key's data with its user.
 */
public final class BigIntCodec {
    private BigIntCodec() {
    }

    /** The groups, dashes left out, read as one base-36 number. */
    public static BigInteger decodeGroups(String key) throws LicenseException {
        try {
            return new BigInteger(key.replace("-", ""), 36);
        }
        catch (NumberFormatException e) {
            throw new LicenseException();
        }
    }

    /** A 16-bit sum of the user name, the customer id and the first ten data bytes. */
    public static short checksum(String userName, long key, int customerId, byte[] data) {
        int sum = customerId;
        for (int i = 0; i < userName.length(); i++) {
            sum = sum * 31 + userName.charAt(i);
        }
        for (int i = 0; i < 10 && i < data.length; i++) {
            sum = sum * 31 + (data[i] & 0xff);
        }
        return (short) (sum ^ sum >>> 16);
    }
}
