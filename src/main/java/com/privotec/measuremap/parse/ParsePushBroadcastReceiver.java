/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.privotec.measuremap.parse;

public class ParsePushBroadcastReceiver {
}
