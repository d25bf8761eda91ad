// Stand-in for the Play services GooglePlayServicesRepairableException class.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
