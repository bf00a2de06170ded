/*
 * Stand-in for Google Play services (a service of the device, not rebuilt here): the result
 * codes that the plug-in reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
