/*
 * Plain mutable record for one scheduled inspection. Gson fills it from each element of the
 * "response" array in InspectionsSchedule, and with no annotations here the JSON keys must match
 * these snake_case field names exactly.
 */
package pl.norvevia.Data;

public class InspectionSchedule {
    public int inspection_id;
    public int template_id;
    public String name;
    public int point_id;
    public String point_name;
    public int point_type;
    public String facility_code;
    public String facility_name;
    public String facility_remarks;
    public String date_control;
    public String control_date_utc;
    public boolean daily;
    public boolean nightly;
    public boolean is_changed_term;
    public String color;
    public int calendar_id;

    /**
     * Gson uses this no-argument constructor, so keys absent from the JSON keep these defaults: -1
     * for ids, point_type and identification_number, empty strings for text, false for flags and 0
     * for coordinates.
     */
    public InspectionSchedule() {
        inspection_id = -1;
        template_id = -1;
        name = "";
        point_id = -1;
        point_name = "";
        point_type = -1;
        facility_code = "";
        facility_name = "";
        facility_remarks = "";
        date_control = "";
        control_date_utc = "";
        daily = false;
        nightly = false;
        is_changed_term = false;
        color = "";
        calendar_id = -1;
        date_inserted = "";
        city = "";
        street_number = "";
        longitude = 0;
        latitude = 0;
        identification_number = -1;
    }

    /**
     * These fields are declared after the constructor but are still given defaults there.
     */
    public String date_inserted;
    public String city;
    public String street_number;
    public double longitude;
    public double latitude;
    public int identification_number;
}
