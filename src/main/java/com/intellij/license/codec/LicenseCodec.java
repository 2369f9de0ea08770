/*
 * Turns a license key and user name into a LicenseInfo, choosing one of several key formats by the
 * key's length and dash count. The static initializer DES-decrypts a table of strings, parses hex
 * moduli and exponents from it and builds three cutoff dates in a time zone whose id is also taken
 * from that table. parseLicense dispatches: keys under 25 characters go to parseCompact, which
 * hands keys under 20 characters to parseFromInteger; keys with at most one dash go to parseSigned
 * and SignedKeyReader; keys with four or five dashes are decoded in place. Each path raises the
 * key integer to an exponent modulo a modulus, pads the result to a fixed byte length, checks a
 * user-name checksum when a name is given, and unpacks versions, dates and edition. Every long
 * argument is XORed with keySeed and fixed constants to derive working keys.
 */
package com.intellij.license.codec;

import com.intellij.ide.guard.seed.SeedFactory;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Decodes license keys.
 */
public class LicenseCodec {
    /**
     * The six exponent and modulus values are parsed as hex from decrypted table entries; the
     * checksum, secondary and key exponents below are decrypted from the same arguments, so they
     * hold equal values.
     */
    private static final BigInteger signatureModulus;
    private static final BigInteger signatureExponent;
    private static final BigInteger checksumModulus;
    private static final BigInteger checksumExponent;
    private static final BigInteger secondaryModulus;
    private static final BigInteger secondaryExponent;
    /**
     * Each cutoff is midnight on its day in the decrypted time zone; resolveEdition compares issue
     * dates against them.
     */
    public static final Date date2003Oct15;
    public static final Date date2005May01;
    public static final Date date2006Jul12;
    /**
     * Only parseSigned reads these, passing them to SignedKeyReader.decrypt.
     */
    private static BigInteger keyModulus;
    private static BigInteger keyExponent;

    /**
     * Every key argument in this class is XORed with this seed, so callers must pass values
     * derived from the same seed for the index and DES key arithmetic to come out right.
     */
    private static final long keySeed = SeedFactory.create(3052317952800629595L, -1029662252933720590L, null).derive(125709550094041L);

    /**
     * Ciphertexts held as ISO-8859-1 strings, one char per byte, in the order the two unpacking
     * loops fill them.
     */
    private static final String[] primaryStrings;

    /**
     * Plaintexts parallel to primaryStrings by index; a null slot means the entry has not been
     * decrypted yet.
     */
    private static final String[] decryptedCache;

    /**
     * Maps a thread id to an Object[] of Cipher, SecretKeyFactory and IvParameterSpec, so each
     * thread reinitializes only its own Cipher, which carries state between init and doFinal.
     */
    private static final Map cipherCache;

    static {
        try {
            long k0 = keySeed ^ 0x22b9f15722d0L;
            long k1 = k0 ^ 0x7c98991f1c84L;
            // k1 is split into its top 16 bits, middle 32 bits (bits 47..16) and low 16 bits;
            // makeDate reassembles exactly the same 64-bit value from these three parts.
            int dateKeyHigh = (int) (k1 >>> 48);
            int dateKeyMiddle = (int) (k1 << 16 >>> 32);
            int dateKeyLow = (int) (k1 << 48 >>> 48);
            cipherCache = new HashMap(13);

            // DES initialization
            Cipher bc = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory kf = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Big-endian split: each shift moves byte i to the top and >>> 56 isolates it, so
            // 0x0102030405060708 gives bytes 01 through 08.
            keyBytes[0] = (byte) (k0 >>> 56);
            keyBytes[1] = (byte) ((k0 << (1 * 8)) >>> 56);
            keyBytes[2] = (byte) ((k0 << (2 * 8)) >>> 56);
            keyBytes[3] = (byte) ((k0 << (3 * 8)) >>> 56);
            keyBytes[4] = (byte) ((k0 << (4 * 8)) >>> 56);
            keyBytes[5] = (byte) ((k0 << (5 * 8)) >>> 56);
            keyBytes[6] = (byte) ((k0 << (6 * 8)) >>> 56);
            keyBytes[7] = (byte) ((k0 << (7 * 8)) >>> 56);
            // CBC with an all-zero IV; doFinal strips the PKCS5 padding.
            bc.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // each packed block after the first is preceded by a character holding its length
            String[] strings = new String[7];
            // Next free slot; both loops share it, so decryptString's indices follow this fill
            // order.
            int count = 0;
            String packed = "";
            int packedLength = ""
                    .length();
            // The first block is 24 characters long; each later block's length is the char right
            // after the previous block. pos starts at -1 so the pre-increment lands on 0 first and
            // later steps over that length char: block [0,24), then length at 24, next block
            // starting at 25.
            char chunkLength = '\u0018';
            int pos = -1;
            while (true) {
                pos++;
                strings[count++] = decodeUtf8(bc.doFinal(packed.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
                if ((pos += chunkLength) >= packedLength) {
                    break;
                }
                chunkLength = packed.charAt(pos);
            }
            packed = "";
            packedLength = ""
                    .length();
            // The second run starts with a 56-character block.
            chunkLength = '8';
            pos = -1;
            while (true) {
                pos++;
                strings[count++] = decodeUtf8(bc.doFinal(packed.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
                if ((pos += chunkLength) >= packedLength) {
                    break;
                }
                chunkLength = packed.charAt(pos);
            }
            // Must be assigned before the decryptString calls below, which read primaryStrings.
            primaryStrings = strings;
            decryptedCache = new String[7];

            // Each argument pair is XORed with k0 so decryptString derives the table index and DES
            // key from the seed.
            signatureModulus = new BigInteger(decryptString(2996, 0x67ea0b0f4c6f64a8L ^ k0), 16);
            signatureExponent = new BigInteger(decryptString(10944, 0x7454322ce91cc5dfL ^ k0), 16);
            checksumModulus = new BigInteger(decryptString(13424, 0x6ca47a17330db6eL ^ k0), 16);
            checksumExponent = new BigInteger(decryptString(8972, 0x4f18f7f55481cc15L ^ k0), 16);
            secondaryModulus = new BigInteger(decryptString(11873, 0x2140e80cab224179L ^ k0), 16);
            secondaryExponent = new BigInteger(decryptString(8972, 0x4f18f7f55481cc15L ^ k0), 16);
            // Built after the string table exists because makeDate calls decryptString for its
            // time zone id.
            date2003Oct15 = makeDate(2003, (short) dateKeyHigh, Calendar.OCTOBER, 15, dateKeyMiddle, (short) dateKeyLow);
            date2005May01 = makeDate(2005, (short) dateKeyHigh, Calendar.MAY, 1, dateKeyMiddle, (short) dateKeyLow);
            date2006Jul12 = makeDate(2006, (short) dateKeyHigh, Calendar.JULY, 12, dateKeyMiddle, (short) dateKeyLow);

            final String mod2 = decryptString(221, 0x3153a85ca382efc6L ^ k0);
            final String exp2 = decryptString(8972, 0x4f18f7f55481cc15L ^ k0);
            keyModulus = new BigInteger(mod2, 16);
            keyExponent = new BigInteger(exp2, 16);
        } catch (Throwable t) {
            // Any failure, checked or not, leaves the initializer unchanged and class
            // initialization fails.
            throw sneakyThrow(t);
        }
    }

    /**
     * Derives four keys from k2 and the seed, one per format or step, and picks the format before
     * any decoding.
     */
    public static LicenseInfo parseLicense(long k2, String userName, String licenseKey) throws LicenseException {
        long k0 = keySeed ^ k2;
        long compactKey = k0 ^ 0x2a62eb617936L;
        long signedKey = k0 ^ 0x1b83ce3a7919L;
        long checksumKey = k0 ^ 0x65261aaaabeeL;
        long editionKey = k0 ^ 0x4c421d1c5a8cL;
        // Short keys never reach the dash count below.
        if (licenseKey.length() < 25) {
            return parseCompact((short) (compactKey >>> 48), (int) (compactKey << 16 >>> 32), userName, (short) (compactKey << 48 >>> 48), licenseKey);
        }

        // Discarded when the key takes the parseSigned path.
        LicenseInfo result = new LicenseInfo();
        result.userName = userName;
        int dashCount = 0;
        for (int i = 0; i < licenseKey.length(); ++i) {
            if (licenseKey.charAt(i) == '-') {
                dashCount++;
            }
        }
        if (dashCount <= 1) {
            return parseSigned(userName, (short) (signedKey >>> 48), (int) (signedKey << 16 >>> 32), licenseKey, (short) (signedKey << 48 >>> 48));
        }
        if (dashCount != 5 && dashCount != 4) {
            throw new LicenseException();
        }

        // With five dashes the numeric prefix is removed, leaving four dashes for BigIntCodec;
        // "123-..." sets customerId to 123.
        if (dashCount == 5) {
            // the part before the first dash is the customer id
            int dashIndex = licenseKey.indexOf('-');
            try {
                // A key starting with a dash gives an empty prefix, which Integer.parseInt
                // rejects, ending in LicenseException.
                result.customerId = Integer.parseInt(licenseKey.substring(0, dashIndex));
                licenseKey = licenseKey.substring(dashIndex + 1);
            }
            catch (NumberFormatException e) {
                throw new LicenseException();
            }
        }
        else {
            result.customerId = -1;
        }

        // BigInteger.toByteArray is minimal two's complement, so the payload length varies and is
        // normalized to 12 bytes next.
        byte[] data = BigIntCodec.decodeGroups(licenseKey).modPow(signatureExponent, signatureModulus).toByteArray();
        // Thirteen bytes are accepted only when the first is a zero sign byte; shorter arrays are
        // left-padded with zeros, so 10 bytes land at offsets 2..11.
        if (data.length != 12) {
            if (data.length == 13) {
                // leading sign byte
                if (data[0] != 0) {
                    throw new LicenseException();
                }
                byte[] _data = new byte[12];
                System.arraycopy(data, 1, _data, 0, 12);
                data = _data;
            }
            else if (data.length < 12) {
                byte[] _data = new byte[12];
                System.arraycopy(data, 0, _data, 12 - data.length, data.length);
                data = _data;
            }
            else {
                throw new LicenseException();
            }
        }

        // A null user name skips the check entirely; otherwise bytes 10 and 11 must hold the
        // checksum's low and high byte.
        if (userName != null) {
            short checksum = BigIntCodec.checksum(userName, checksumKey, result.customerId, data);
            if (data[10] != (byte) (checksum & 0xff)) {
                throw new LicenseException();
            }
            if (data[11] != (byte) (checksum >> 8 & 0xff)) {
                throw new LicenseException();
            }
        }
        // Byte 0's top four bits give the major version (sign-extended, as bytes are signed) and
        // low four the minor; byte 1 holds product and encoded edition the same way.
        result.majorVersion = data[0] >> 4;
        result.minorVersion = data[0] & 0x0f;
        result.productCode = data[1] >> 4;
        // Bytes 2..5 are a little-endian count of 65536-ms units; bytes 00 10 00 00 give 0x1000 <<
        // 16 = 268,435,456 ms after the epoch.
        long timeIssued = ((data[2] & 0xffL) + ((data[3] & 0xffL) << 8) + ((data[4] & 0xffL) << 16) + ((data[5] & 0xffL) << 24)) << 16;
        result.issueDate = new Date(timeIssued);
        result.edition = resolveEdition(data[1] & 0x0f, editionKey, result.issueDate);
        int durationInDays = (data[6] & 0xff) + ((data[7] & 0xff) << 8);
        // A zero duration leaves expirationDate unset; 30 days adds 2,592,000,000 ms.
        if (durationInDays != 0) {
            result.expirationDate = new Date(timeIssued + durationInDays * 24L * 60L * 60L * 1000L);
        }
        return result;
    }

    /**
     * The key is reassembled from three parts and XORed with keySeed, cancelling the seed XOR in
     * parseLicense; decrypt fills _result and returns the bytes that verify and then read consume,
     * in that order.
     */
    private static LicenseInfo parseSigned(String userName, short keyHigh, int keyMiddle, String licenseKey, short keyLow) throws LicenseException {
        long k0 = ((long) keyHigh << 48 | (long) keyMiddle << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ keySeed;
        long k1 = k0 ^ 0x5b063e41d9e8L;
        long k10 = k0 ^ 0x12d5311f4230L;
        long k20 = k0 ^ 0x3611e5ad208bL;
        LicenseData _result = new LicenseData();
        byte[] signature = SignedKeyReader.decrypt(k1, licenseKey, _result, keyExponent, keyModulus);
        SignedKeyReader.verify((short) (k10 >>> 48), (int) (k10 << 16 >>> 32), signature, _result, userName, (short) (k10 << 48 >>> 48), 14);
        SignedKeyReader.read(k20, signature, _result, userName, -1);
        return _result;
    }

    private static LicenseInfo parseCompact(short keyHigh, int keyMiddle, String userName, short keyLow, String licenseKey) throws LicenseException {
        // Uses the same reassembly plus one more constant; k0 is handed on to parseFromInteger.
        long k0 = ((long) keyHigh << 48 | (long) keyMiddle << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ keySeed ^ 0x63b53dbd192L;
        BigInteger n = BigInteger.ZERO;

        // base-64 digits, most significant last
        for (int di = licenseKey.length() - 1; di >= 0; --di) {
            char c = licenseKey.charAt(di);
            int digit;
            if (c >= '0' && c <= '9') {
                digit = c - '0';
            }
            else if (c >= 'A' && c <= 'Z') {
                digit = 10 + (c - 'A');
            }
            else if (c >= 'a' && c <= 'z') {
                digit = 10 + 26 + (c - 'a');
            }
            else if (c == '<' || c == '+') {
                digit = 62;
            }
            else if (c == '>' || c == '-') {
                digit = 63;
            }
            else {
                throw new LicenseException();
            }
            n = n.shiftLeft(6).add(BigInteger.valueOf(digit));
        }

        // Keys of 20 to 24 characters use the 14-byte layout below.
        if (licenseKey.length() < 20) {
            return parseFromInteger(k0, userName, n);
        }

        int checksumLength = 14;
        // Normalized to 14 bytes with the same sign-byte and zero-padding rules as parseLicense.
        byte[] checksumData = n.modPow(checksumExponent, checksumModulus).toByteArray();
        if (checksumData.length != checksumLength) {
            if (checksumData.length == checksumLength + 1 && checksumData[0] == 0) {
                byte[] cheksumedData = new byte[checksumLength];
                System.arraycopy(checksumData, 1, cheksumedData, 0, checksumLength);
                checksumData = cheksumedData;
            }
            else if (checksumData.length < checksumLength) {
                byte[] cheksumedData = new byte[checksumLength];
                System.arraycopy(checksumData, 0, cheksumedData, checksumLength - checksumData.length, checksumData.length);
                checksumData = cheksumedData;
            }
            else {
                throw new LicenseException();
            }
        }
        LicenseInfo result = new LicenseInfo();
        result.userName = userName;
        if (userName != null) {
            // Digest starts at 1976 and for each char adds it, adds 0x29A and XORs 0x7895,
            // truncated to 16 bits; "A" gives 2041, 2707 (0x0A93), then 0x7206.
            short keyDigest = 1976;
            for (int i = 0; i < userName.length(); i++) {
                keyDigest = (short) ((short) ((short) (keyDigest + userName.charAt(i)) + 0x29A) ^ 0x7895);
            }
            // Both bytes reach zero only when byte 0 equals the digest's low byte and byte 1 its
            // high byte, 0x06 and 0x72 for "A".
            checksumData[0] -= (byte) (keyDigest & 0xff);
            checksumData[1] -= (byte) (keyDigest >> 8 & 0xff);
            if (checksumData[0] != 0 || checksumData[1] != 0) {
                throw new LicenseException();
            }
        }
        // Bytes 5..8 hold issue time in 65536-ms units and bytes 9..10 the duration in days, both
        // little-endian.
        long timeIssued = (checksumData[5] & 0xffL) + ((checksumData[6] & 0xffL) << 8) + ((checksumData[7] & 0xffL) << 16) + ((checksumData[8] & 0xffL) << 24);
        result.issueDate = new Date(timeIssued << 16);
        int durationInDays = (checksumData[9] & 0xff) + ((checksumData[10] & 0xff) << 8);
        result.expirationDate = (durationInDays != 0 ? new Date(result.issueDate.getTime() + durationInDays * 24L * 60L * 60L * 1000L) : null);
        result.majorVersion = checksumData[4];
        // Minor version, edition and product code are fixed for this format whatever the key
        // holds.
        result.minorVersion = 1;
        result.edition = 2;
        result.productCode = 5;
        return result;
    }

    private static LicenseInfo parseFromInteger(long k2, final String userName, BigInteger n) throws LicenseException {
        LicenseInfo result = new LicenseInfo();
        result.userName = userName;
        int checksumLength = 12;
        // Same normalization, to 12 bytes, with the secondary exponent and modulus.
        byte[] checksumData = n.modPow(secondaryExponent, secondaryModulus).toByteArray();
        if (checksumData.length != checksumLength) {
            if (checksumData.length == checksumLength + 1 && checksumData[0] == 0) {
                byte[] cheksumedData = new byte[checksumLength];
                System.arraycopy(checksumData, 1, cheksumedData, 0, checksumLength);
                checksumData = cheksumedData;
            }
            else if (checksumData.length < checksumLength) {
                byte[] cheksumedData = new byte[checksumLength];
                System.arraycopy(checksumData, 0, cheksumedData, checksumLength - checksumData.length, checksumData.length);
                checksumData = cheksumedData;
            }
            else {
                throw new LicenseException();
            }
        }

        if (userName != null) {
            short keyDigest = 1976;
            for (int i = 0; i < userName.length(); i++) {
                keyDigest = (short) ((short) ((short) (keyDigest + userName.charAt(i)) + 0x29A) ^ 0x7895);
            }
            checksumData[0] -= (byte) (keyDigest & 0xff);
            checksumData[1] -= (byte) (keyDigest >> 8 & 0xff);
            if (checksumData[0] != 0 || checksumData[1] != 0) {
                throw new LicenseException();
            }
        }
        // This format carries no issue date; bytes 2..5 hold an expiration time instead.
        result.issueDate = null;
        // 0xff in the highest date byte means no expiration date
        if ((checksumData[5] & 0xff) != 0xff) {
            long time = (checksumData[2] & 0xffL) + ((checksumData[3] & 0xffL) << 8) + ((checksumData[4] & 0xffL) << 16) + ((checksumData[5] & 0xffL) << 24);
            result.expirationDate = new Date(time << 16);
        }
        else {
            result.expirationDate = null;
        }
        // Byte 10 holds the major version; bytes 6..9 and 11 are not read.
        result.majorVersion = checksumData[10];
        result.minorVersion = 1;
        result.edition = 2;
        result.productCode = 0;
        return result;
    }

    /**
     * Encoded editions 3, 4 and 5 map to 4, 5 and 6 when their cutoff date passes
     * isBeforeWithGrace against the issue date; anything else is returned unchanged. Encoded 4
     * issued in June 2005 gives 5, issued in April 2005 stays 4.
     */
    public static int resolveEdition(int encodedEdition, long k1, Date issueDate) {
        long k0 = keySeed ^ k1;
        long k10 = k0 ^ 0x68a1d2f306e2L;
        if (encodedEdition == 5 && isBeforeWithGrace(date2006Jul12, k10, issueDate)) {
            return 6;
        }
        if (encodedEdition == 4 && isBeforeWithGrace(date2005May01, k10, issueDate)) {
            return 5;
        }
        if (encodedEdition == 3 && isBeforeWithGrace(date2003Oct15, k10, issueDate)) {
            return 4;
        }
        return encodedEdition;
    }

    public static boolean isBeforeWithGrace(Date candidate, long k1, Date previous) {
        long k0 = keySeed ^ k1;
        // True when candidate is strictly earlier than previous plus 10,800,000 ms; the result
        // depends only on the two dates.
        return candidate.getTime() < (previous.getTime() + /*3h*/1000 * 60 * 60 * 3);
    }

    public static Date makeDate(int year, short k0, int month, int day, int k1, short k10) {
        // Reassembles the 64-bit key from its three parts, as split in the static initializer,
        // before XORing with the seed.
        long keyHash = (long) k0 << 48 | (long) k1 << 32 >>> 16 | (long) k10 << 48 >>> 48;
        long key = keyHash ^ keySeed;
        Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone(decryptString(31032, 0x3f47d1527704cd45L ^ key)));
        // clear() zeroes every field, so the result is midnight of that day in the decrypted zone;
        // month is the zero-based Calendar constant.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    /**
     * Decodes one-, two- and three-byte sequences; bytes below 0xC0 are copied as chars, so the
     * result never has more chars than input bytes. C3 A9 gives (0x03 << 6) | 0x29 = 0xE9, and E2
     * 82 AC gives 0x20AC.
     */
    private static String decodeUtf8(byte[] utf8) {
        int utf8Length = utf8.length;
        char[] utfData = new char[utf8Length];
        int utfLength = 0;
        for(int i = 0; i < utf8Length; ++i) {
            int byte0 = utf8[i] & 0xff;
            if (byte0 < 0xC0) {
                utfData[utfLength++] = (char)byte0;
            }
            else if (byte0 < 0xE0) {
                byte0 &= 0x1f;
                int byte1 = utf8[++i] & 0x3f;
                utfData[utfLength++] = (char)(byte0 << 6 | byte1);
            }
            else {
                // A three-byte lead with fewer than two bytes after it produces no char.
                if (i < utf8Length - 2) {
                    byte0 &= 0x0f;
                    int byte1 = utf8[++i] & 0x3f;
                    int byte2 = utf8[++i] & 0x3f;
                    utfData[utfLength++] = (char)(byte0 << 12 | byte1 << 6 | byte2);
                }
            }
        }
        return new String(utfData, 0, utfLength);
    }

    private static String decryptString(int string, long key) {
        try {
            // The table index mixes the id with the key's low 15 bits and a constant; an index
            // outside 0..6 throws and is rethrown below.
            int index = string ^ (int) (key & 0x7fffL) ^ 0xa29;
            if (decryptedCache[index] == null) {
                Object[] objects;
                try {
                    // Cipher objects are per thread, keyed by thread id, and created on the first
                    // call from each thread.
                    Long threadId = Thread.currentThread().getId();
                    objects = (Object[])cipherCache.get(threadId);
                    if (objects == null) {
                        objects = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"),new IvParameterSpec(new byte[8])};
                        cipherCache.put(threadId, objects);
                    }
                }
                catch (Exception e) {
                    // Wrapped here, then rethrown unchanged by the outer catch.
                    throw new RuntimeException("com/intellij/x/I/N", e);
                }

                byte[] keyBytes = new byte[8];
                // Same big-endian key split as in the static initializer.
                keyBytes[0] = (byte) (key >>> 56);
                keyBytes[1] = (byte) ((key << (1 * 8)) >>> 56);
                keyBytes[2] = (byte) ((key << (2 * 8)) >>> 56);
                keyBytes[3] = (byte) ((key << (3 * 8)) >>> 56);
                keyBytes[4] = (byte) ((key << (4 * 8)) >>> 56);
                keyBytes[5] = (byte) ((key << (5 * 8)) >>> 56);
                keyBytes[6] = (byte) ((key << (6 * 8)) >>> 56);
                keyBytes[7] = (byte) ((key << (7 * 8)) >>> 56);

                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey sk = ((SecretKeyFactory)objects[1]).generateSecret(keySpec);
                ((Cipher)objects[0]).init(Cipher.DECRYPT_MODE, sk, ((IvParameterSpec)objects[2]));
                // ISO-8859-1 maps each char 0..255 back to one byte, recovering the ciphertext.
                byte[] raw = primaryStrings[index].getBytes("ISO-8859-1");
                decryptedCache[index] = decodeUtf8(((Cipher)objects[0]).doFinal(raw));
            }

            return decryptedCache[index];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows any throwable, checked or not, unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so checked throwables pass through undeclared; the
        // RuntimeException return type lets callers write throw sneakyThrow(t) to satisfy flow
        // analysis.
        throw (T) thrown;
    }
}
