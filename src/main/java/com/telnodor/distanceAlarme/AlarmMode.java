/*
 * Lists the three ways the anchor alarm can signal when the position leaves the anchor radius:
 * vibration, a tone, or nothing.
 */
package com.telnodor.distanceAlarme;

public enum AlarmMode {
    VIBRATION,
    ALARM,
    NONE
}
