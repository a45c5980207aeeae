// Stand-in for Google Play services places: a filter of prediction types; the stand-in's
// geocoder search has none to apply, so it holds nothing.
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}
