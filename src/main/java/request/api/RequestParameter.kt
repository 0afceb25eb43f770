package request.api

import okhttp3.MultipartBody

/**
 * One field of a multipart form request; adds its parts to the form being built.
 */
interface RequestParameter {
    fun apply(builder: MultipartBody.Builder)
}
