// Stand-in for the billing library (stubs/, not the real one): it answers unpaid.
package com.google.android.billing;

public class IabException extends Exception {
}
