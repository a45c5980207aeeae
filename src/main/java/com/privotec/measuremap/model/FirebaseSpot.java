/*
 * An empty Firebase record for spots that holds no fields.
 */
package com.privotec.measuremap.model;

public class FirebaseSpot {

    public FirebaseSpot() {

    }

}
