/*
 * Lists the six kinds a button can be.
 */
package pl.norvevia.Common;

public enum ButtonType {
    NORMAL,
    INCIDENT,
    BEACON,
    UNKNOWN_BEACON,
    GPS_POINT,
    INSPECTIONS_PLANNED
}
