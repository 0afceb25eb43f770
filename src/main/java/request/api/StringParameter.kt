/*
 * Adds one text form field; a null value adds nothing, so subclasses can pass optional values.
 */
package request.api

import okhttp3.MultipartBody

open class StringParameter(private val key: String, private val value: String?) :
    RequestParameter {
    override fun apply(builder: MultipartBody.Builder) {
        if (value != null) {
            builder.addFormDataPart(key, value)
        }
    }
}
