package com.intellij.license.codec;

/**
 * The license read from a signed key.
 */
public class LicenseData extends LicenseInfo {
}
