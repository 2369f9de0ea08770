package com.intellij.license.codec;

import java.util.Date;

/**
 * What a license key tells: who it is for, the product, its version and edition, and its dates.
 */
public class LicenseInfo {
    public String userName;
    public int customerId;
    public int majorVersion;
    public int minorVersion;
    public int productCode;
    public int edition;
    public Date issueDate;
    public Date expirationDate;
}
