/*
 * Registers a member card by sending the terms-accepted flag and an optional photo to a path built
 * from the card number. It reports the outcome through one of four callbacks, always on the main
 * dispatcher. A successful response branches on its result string. An error response passes on the
 * server's message when it has one.
 */
package app.membercard

import app.compose.extensions.awaitJsonObject
import app.compose.extensions.awaitJsonObjectOrNull
import app.imagepicker.ImagePickerImage
import app.imagepicker.LocalImagePickerImage
import app.util.getStringOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response as ApiCall
import request.api.BaseRequest
import request.api.BooleanParameter
import request.api.MultipartImageParameter
import java.net.URLEncoder

/**
 * The card number is URL-encoded and each plus becomes %20, so "AB 12" gives AB%2012. Only a
 * LocalImagePickerImage supplies a photo file; any other image passes null.
 */
class RegisterMemberCardRequest(
	memberCardNumber: String,
	image: ImagePickerImage?,
	termsAndConditionsAccepted: Boolean,
	private val onSuccess: () -> Unit,
	private val onProcessing: () -> Unit,
	private val onErrorAdding: (String) -> Unit,
	private val onGeneralError: () -> Unit
	) : BaseRequest(path = "users/me/cards/${URLEncoder.encode(memberCardNumber, Charsets.UTF_8.name()).replace("+", "%20")}/register", requiresAuthentication = true,
	parameters = listOf(BooleanParameter("termsAndConditionsAccepted", termsAndConditionsAccepted),
	MultipartImageParameter("memberCardPhoto", (image as? LocalImagePickerImage)?.file))) {

	override suspend fun handleException(exception: Exception) {
		withContext(Dispatchers.Main) {
			onGeneralError()
		}
	}

	override suspend fun handleResponse(response: ApiCall) {
		val responseBody = response.body?.awaitJsonObject()

		withContext(Dispatchers.Main) {
			val result = responseBody?.getStringOrNull("result")

			// Only "accepted" and "open" count; a missing body, a missing key or any other value
			// goes to the general error.
			when (result) {
				"accepted" -> onSuccess()
				"open" -> onProcessing()
				else -> onGeneralError()
			}
		}
	}

	override fun isSuccessful(response: ApiCall): Boolean {
		return response.isSuccessful
	}

	override suspend fun handleErrorResponse(response: ApiCall) {
		val errorMessage = response.body?.awaitJsonObjectOrNull()?.getStringOrNull("errorMessage")

		if (errorMessage != null) {
			withContext(Dispatchers.Main) {
				onErrorAdding(errorMessage)
			}
		} else {
			withContext(Dispatchers.Main) {
				onGeneralError()
			}
		}
	}
}
