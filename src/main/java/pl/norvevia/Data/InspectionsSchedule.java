/*
 * Gson wrapper that reads the JSON "response" array into a list of InspectionSchedule records.
 */
package pl.norvevia.Data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InspectionsSchedule {
    @SerializedName("response")
    public List<InspectionSchedule> inspectionScheduleList;
}
