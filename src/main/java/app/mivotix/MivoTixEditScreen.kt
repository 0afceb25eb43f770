/*
 * Screen for editing a freshman's introduction text. onCreate seeds the view from the given
 * Freshman and wires the back and submit buttons. Submitting with no changes just closes the
 * screen; otherwise a POST sends the new text, and the parsed Freshman in the reply is broadcast
 * to EventBus listeners before the screen pops. A network failure offers a retry dialog, while an
 * error message from the server shows an OK dialog. pendingRequest holds the request in flight, so
 * it can be cancelled on resend and when the screen is destroyed.
 */
package app.mivotix

import okhttp3.Request
import okhttp3.RequestBody
import androidx.compose.ui.text.input.TextFieldValue
import app.core.AlertDialog
import app.core.EventBus
import app.events.Freshman
import app.main.StringIds
import app.util.getStringResource
import app.util.jsonObjectOf
import nl.fentevex.base.networking.requests.JsonRequest2
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import org.json.JSONObject

class MivoTixEditScreen(private val normezoUser:Freshman):DeferredActionScreen()
{
    /**
     * Only one update request is kept; a new send cancels the previous one first.
     */
    private var pendingRequest:NetworkRequest? = null
    
	private val view20:MivoTixEditScreenView by lazy {MivoTixEditScreenView(context,this)}
    
    override fun createView(): MivoTixEditScreenView  = view20
    
    init
    {
        visibility2 = Visibility.GONE
    }

	override fun onCreate()
  {
  	super.onCreate()
  
        view20.introduction = TextFieldValue(normezoUser.introduction)
        view20.onBackButtonClicked = ::onBackClicked
        view20.onSubmitButtonClicked = ::onSubmitClicked
	}
	
	private fun onBackClicked()
    {
        parentContainer?.pop()
    }
    
    private fun onSubmitClicked()
    {
        if(view20.formChanged)
        {
            sendIntroductionUpdate()
        }
        else
        {
            parentContainer?.pop()
        }
    }

    private fun sendIntroductionUpdate()
    {
        // Cancelling first stops a retry from leaving two updates running at once.
        pendingRequest?.cancel()
        view20.loadingInOverlay = true
        // The body holds only the current introduction text; the reply is parsed into a Freshman
        // by parseUser.
        pendingRequest = JsonRequest2(path = "normezo/freshmen/me/updateIntroduction",method = ::buildUpdateRequest,body = jsonObjectOf("introduction" to view20.introduction.text),parseResponseFunction = ::parseUser,onSuccess = ::onUserUpdated,onFailure = ::onUpdateFailed,onErrorMessage = ::onUpdateError)
    }
    
    private fun buildUpdateRequest(httpRequestBuilder: Request.Builder, coc: RequestBody): Request.Builder
    {
        // Turns the prepared builder into a POST that carries the JSON body.
        return httpRequestBuilder.post(coc)
    }
    
    private fun parseUser(json:JSONObject): Freshman = Freshman(json)
    
    private fun onUserUpdated(updatedNormezoUser: Freshman)
    {
        val list = mutableListOf<Freshman>(updatedNormezoUser)
        
        // Every listener registered under Freshman gets a one-item list; if none are registered,
        // nothing is sent.
        EventBus.listeners()[Freshman::class]?.forEach {it(list)}
        
        view20.loadingInOverlay = false
        parentContainer?.pop()
    }
    
    private fun onUpdateFailed(s:String?,i:Int?)
    {
        view20.loadingInOverlay = false
        // Retry resends the current text from the view, including any edits made since the
        // failure.
        view20.alertHandler = AlertDialog.retryCancelDialog{onAlertRetry(it)}
    }
    
    private fun onAlertRetry(it: AlertDialog)
    {
        sendIntroductionUpdate()
    }
    
    private fun onUpdateError(errorMessage : String?,i: Int?)
    {
        view20.loadingInOverlay = false
        // A null server message becomes an empty dialog body under the generic error title.
        view20.alertHandler = AlertDialog.okDialog(getStringResource(context, StringIds.errorAlertTitle),errorMessage.orEmpty())
    }
    
    override fun onDestroy()
    {
        super.onDestroy()
        // Cancels any request still running so its callbacks do not touch a destroyed view.
        pendingRequest?.cancel()
    }
}
