/*
 * Point types as plain int constants, not an enum; InspectionSchedule.point_type defaults to -1,
 * which matches none of them.
 */
package pl.norvevia.Data;

public class PointType {
    public static final int QRCode = 0;
    public static final int NFC = 1;
    public static final int Beacon = 2;
    public static final int ID = 99;
}
