/*
 * Holds either a success value or a Failure in one untyped field, and tells them apart only by
 * whether that value is a Failure; getOrNull casts any other value to T without a check.
 */
package nl.fentevex.base.networking.requests

@JvmInline
value class ApiResponse<out T>(val value: Any?) {

    val isFailure: Boolean
        get() = value is Failure

    val isSuccess: Boolean
        get() = value !is Failure

    /**
     * The successful value, or null for a failure.
     */
    @Suppress("UNCHECKED_CAST")
    fun getOrNull(): T? = if (isSuccess) value as T else null

    companion object {
        fun <T> success(value: T): ApiResponse<T> = ApiResponse(value)

        fun <T> failure(failure: Failure): ApiResponse<T> = ApiResponse(failure)
    }

    /**
     * Failures are Exceptions, so each carries a message and can be thrown; HttpError also keeps a
     * status code.
     */
    sealed class Failure(message: String) : Exception(message) {
        open class BasicError(message: String = "", private val exception: Exception? = null) :
            Failure(message)

        open class HttpError(
            message: String = "",
            private val statusCode: Int,
            exception: Exception? = null
        ) : BasicError(message, exception)

        class HttpErrorWithMessage(
            private val errorMessage: String,
            statusCode: Int,
            exception: Exception? = null
        ) : HttpError(errorMessage, statusCode, exception)

        class JSONParseError(message: String = "") : Failure(message)

        class FallbackError(message: String = "") : Failure(message)
    }
}
