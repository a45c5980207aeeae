/*
 * Declares an empty public class with no fields or methods of its own.
 */
package com.privotec.measuremap.iap;

public class AwesomeInAppPurchase {
}
