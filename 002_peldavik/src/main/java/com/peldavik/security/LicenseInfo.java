/*
 * Holds the fields parsed from one decrypted license: version, device id, package name, date-time
 * text and price. It is a plain Serializable bean with no checks; version defaults to 0 and the
 * boxed price stays null until set.
 */
package com.peldavik.security;

import java.io.Serializable;

public class LicenseInfo implements Serializable {
    /**
     * Fixed so that serialized instances keep deserializing while the class shape stays
     * compatible.
     */
    private static final long serialVersionUID = 4493186747435037913L;
    private String uniqueID;
    private int version;
    private String packageName;
    private String dateTime;
    private Float price;

    public String getUniqueID() {
        return this.uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDateTime() {
        return this.dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public Float getPrice() {
        return this.price;
    }

    public void setPrice(Float price) {
        this.price = price;
    }
}
