// Stand-in for Google Play services maps (draws nothing).
package com.google.android.gms.maps.model;

/**
 * Empty here; the real Circle has methods such as remove and setCenter.
 */
public final class Circle {
}
