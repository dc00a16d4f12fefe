/*
 * Declares three Retrofit calls: a GET of inspection scheduling data, a JSON POST answered with an
 * UploadImage, and a PUT of a raw body.
 */
package pl.norvevia.Communication;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import pl.norvevia.Data.AgencyJson;
import pl.norvevia.Data.InspectionsSchedule;
import pl.norvevia.Data.UploadImage;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiService {

    /**
     * The agency goes in a header, and the worker and date range go as query parameters; the TOKEN
     * header is fixed for every call.
     */
    @GET("/kms-api/v2/inspections/get_scheduling_data")
    @Headers("TOKEN: YOUR_API_TOKEN")
    Call<InspectionsSchedule> schedulingInspections(
            @Header("AGENCY") String agencyId,
            @Query("worker_id") int agentId,
            @Query("date_time_begin_control") String dateBegin,
            @Query("date_time_end_control") String dateEnd);

    @Headers("Content-Type: application/json")
    @POST("/document/")
    Call<UploadImage> imageFile(
            @Body AgencyJson body);

    @PUT
    Call<ResponseBody> uploadImage(@Url String url, @Body RequestBody body);

}
