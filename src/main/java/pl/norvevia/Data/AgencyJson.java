/*
 * Gson maps the JSON field "agency" onto the single agency string.
 */
package pl.norvevia.Data;

import com.google.gson.annotations.SerializedName;

public class AgencyJson {

	@SerializedName("agency")
	public String agency;
}
