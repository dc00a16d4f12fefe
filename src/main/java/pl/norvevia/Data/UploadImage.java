/*
 * Describes one image to upload: Gson maps uploadURL and key from the JSON names "uploadURL" and
 * "Key", and the rest holds the local file, orientation, control-field ids and a sent flag.
 */
package pl.norvevia.Data;

import com.google.gson.annotations.SerializedName;

import java.io.File;

public class UploadImage {
    @SerializedName("uploadURL")
    public String uploadURL = "";
    @SerializedName("Key")
    public String key = "";
    public String image = "";
    public String imageOrientation = "";
    public String IdControlField = "";
    public String IdControlSchemeField = "";
    public File fileImagePath;
    public boolean isSent = false;
}
