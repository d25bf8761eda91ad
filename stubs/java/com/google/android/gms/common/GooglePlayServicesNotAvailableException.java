// Stand-in for the Play services GooglePlayServicesNotAvailableException class.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
