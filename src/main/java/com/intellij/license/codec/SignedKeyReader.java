package com.intellij.license.codec;

import java.math.BigInteger;

/**
 * Reads a signed key: an optional customer id and a dash, then the signed number.
 */
public final class SignedKeyReader {
    private SignedKeyReader() {
    }

    public static byte[] decrypt(long key, String licenseKey, LicenseData result, BigInteger exponent, BigInteger modulus) throws LicenseException {
        int dash = licenseKey.indexOf('-');
        if (dash >= 0) {
            try {
                result.customerId = Integer.parseInt(licenseKey.substring(0, dash));
            }
            catch (NumberFormatException e) {
                throw new LicenseException();
            }
        }
        return BigIntCodec.decodeGroups(licenseKey.substring(dash + 1)).modPow(exponent, modulus).toByteArray();
    }

    /** The signature holds {@code length} bytes, the last two the checksum of the rest with the user. */
    public static void verify(short keyHigh, int keyMiddle, byte[] signature, LicenseData result, String userName, short keyLow, int length) throws LicenseException {
        int offset = signature.length - length;
        if (offset < 0 || offset > 1 || offset == 1 && signature[0] != 0) {
            throw new LicenseException();
        }
        if (userName != null) {
            byte[] data = new byte[length - 2];
            System.arraycopy(signature, offset, data, 0, data.length);
            short checksum = BigIntCodec.checksum(userName, 0, result.customerId, data);
            if (signature[offset + length - 2] != (byte) checksum || signature[offset + length - 1] != (byte) (checksum >> 8)) {
                throw new LicenseException();
            }
        }
    }

    /** Fills the license from the verified signature: its first byte holds the versions, the second the product and edition. */
    public static void read(long key, byte[] signature, LicenseData result, String userName, int customerId) {
        int o = signature.length - 14;
        result.userName = userName;
        if (result.customerId == 0) {
            result.customerId = customerId;
        }
        result.majorVersion = signature[o] >> 4;
        result.minorVersion = signature[o] & 0x0f;
        result.productCode = signature[o + 1] >> 4;
        result.edition = signature[o + 1] & 0x0f;
    }
}
