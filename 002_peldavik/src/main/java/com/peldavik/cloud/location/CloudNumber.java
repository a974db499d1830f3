/*
 * Holds three shared static int counters with no methods. Any code can read or change them.
 */
package com.peldavik.cloud.location;

public class CloudNumber {
    public static int counter;
    public static int decryptCounter;
    public static int branchCounter;
}
