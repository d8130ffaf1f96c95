/*
 * Retrofit endpoints: checkUpdate returns version JSON; downloadDb streams the file at the given
 * URL instead of buffering it.
 */
package cz.com.belrinix.lab.dbupdater;

import cz.com.belrinix.lab.dbupdater.models.UpdateModel;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

interface DbUpdaterApi {

    @GET("api/database/getVersion")
    Call<UpdateModel> checkUpdate();

    @Streaming
    @GET
    Call<ResponseBody> downloadDb(@Url String fileUrl);
}
