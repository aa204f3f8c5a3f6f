/* Stand-in for Google Play services' exception: Play services need a repair by the user. */
package com.google.android.gms.common;

/**
 * Not a UserRecoverableException here, unlike Play services.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
