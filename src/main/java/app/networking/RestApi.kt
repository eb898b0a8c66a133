/*
 * Retrofit endpoints that take a full relative path plus per-call header and query maps, and
 * return the raw response so callers inspect the status themselves.
 */
package app.networking

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

interface RestApi {
    /**
     * encoded = true inserts the path unescaped, so slashes and existing query characters in it
     * are kept as given.
     */
    @GET("{path}")
    suspend fun get(
        @Path("path", encoded = true) path: String,
        @HeaderMap headers: Map<String, String>,
        @QueryMap params: Map<String, String>,
    ): Response<ResponseBody>

    @POST("{path}")
    suspend fun postWithBody(
        @Path("path", encoded = true) path: String,
        @HeaderMap headers: Map<String, String>,
        @QueryMap params: Map<String, String>,
        @Body body: RequestBody
    ): Response<ResponseBody>

    @POST("{path}")
    suspend fun post(
        @Path("path", encoded = true) path: String,
        @HeaderMap headers: Map<String, String>,
        @QueryMap params: Map<String, String>,
    ): Response<ResponseBody>
}
