package app.mivotix

import Fb.A_2
import Fb.B_2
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
    private var pendingRequest:NetworkRequest? = null
    
	private val view20:MivoTixEditScreenView by lazy {MivoTixEditScreenView(context,this)}
    
    override fun createView(): MivoTixEditScreenView  = view20
    
    init
    {
        visibility = Visibility.GONE
    }

	override fun installInsetsListener()
  {
  	super.installInsetsListener()
  
        view20.setIntroduction(TextFieldValue(normezoUser.introduction))
        view20.setOnBackButtonClicked(::onBackClicked)
        view20.setOnSubmitButtonClicked(::onSubmitClicked)
	}
	
	private fun onBackClicked()
    {
        parentContainer?.pop()
    }
    
    private fun onSubmitClicked()
    {
        // An unchanged form closes without sending a request.
        if(view20.getFormChanged())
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
        // Cancels any earlier request so only one update runs at a time, for example after a
        // retry.
        pendingRequest?.cancel()
        // The overlay is cleared again in each of the three callbacks.
        view20.setLoadingInOverlay(true)
        // Sends the text currently in the field, not the introduction the screen opened with.
        pendingRequest = JsonRequest2(path = "normezo/freshmen/me/updateIntroduction",requestBuilder = ::buildUpdateRequest,body = jsonObjectOf("introduction" to view20.introduction.text),parser = ::parseUser,onSuccess = ::onUserUpdated,onFailure = ::onUpdateFailed,onError = ::onUpdateError)
    }
    
    private fun buildUpdateRequest(httpRequestBuilder: A_2.a_2, coc: B_2):A_2.a_2
    {
        return httpRequestBuilder.k(coc)
    }
    
    private fun parseUser(json:JSONObject): Freshman = Freshman(json)
    
    private fun onUserUpdated(updatedNormezoUser: Freshman)
    {
        val list = mutableListOf<Freshman>(updatedNormezoUser)
        
        // Listeners for Freshman get a one-item list with the updated user, and the screen closes
        // only after they have run.
        EventBus.listeners[Freshman::class]?.forEach {it(list)}
        
        view20.setLoadingInOverlay(false)
        parentContainer?.pop()
    }
    
    private fun onUpdateFailed(s:String,i:Int?)
    {
        view20.setLoadingInOverlay(false)
        // Retry resends whatever text is in the field at that moment.
        view20.setAlertHandler(AlertDialog.retryCancelDialog{onAlertRetry(it)})
    }
    
    private fun onAlertRetry(it: AlertDialog)
    {
        sendIntroductionUpdate()
    }
    
    private fun onUpdateError(errorMessage : String,i: Int?)
    {
        view20.setLoadingInOverlay(false)
        // An error shows the given message and offers no retry.
        view20.setAlertHandler(AlertDialog.okDialog(getStringResource(context, StringIds.errorAlertTitle),errorMessage))
    }
    
    override fun onDestroy()
    {
        super.onDestroy()
        // An update that is still running is cancelled when the screen is destroyed.
        pendingRequest?.cancel()
    }
}
