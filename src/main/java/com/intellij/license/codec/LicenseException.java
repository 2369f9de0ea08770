package com.intellij.license.codec;

/**
 * A license key that cannot be accepted.
 */
public class LicenseException extends Exception {
}
