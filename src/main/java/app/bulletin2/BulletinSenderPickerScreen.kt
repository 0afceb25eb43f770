/*
 * Screen that picks who a bulletin is sent as: the user or one of their ixvario items. reload
 * fetches the own profile, and onUserLoaded flattens it into ItemSummary entries for the base
 * list. Taps only move the view's selectedSender. The choice is reported through onSelected only
 * when save is pressed, after which the screen pops.
 */
package app.bulletin2

import app.ixvario.model.UserProfile
import app.main.StringIds
import app.util.getStringResource
import nl.fentevex.base.networking.requests.UserRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.base.PagedListScreen

class BulletinSenderPickerScreen(private val initialSender: ItemSummary?,private val onSelected:(ItemSummary) -> Unit):PagedListScreen<Any>()
{
	private val senderView:BulletinChooseSenderScreenView by lazy {buildView()}
    
    private fun buildView():BulletinChooseSenderScreenView = BulletinChooseSenderScreenView(context,this)
    
    init
    {
        visibility2 = DeferredActionScreen.Visibility.GONE
        // The whole list comes from one profile request, not from pages.
        autoPaging = false
    }
    
	override fun reload(forceReload:Boolean)
    {
        super.reload(forceReload)
        
        // The "me" profile supplies both the user and their ixvario items.
        request = UserRequest(isSelf = true,onSuccess = {onUserLoaded(forceReload,it)},onFailure = {s,i -> handleLoadError(forceReload,s, i)})
    }

	override fun onCreate()
  {
  	super.onCreate()

	listView.title = getStringResource(context, StringIds.bulletinSenderPickerTitle)
    listView.onSaveClicked = ::saveClicked
    
    // Preselects the caller's sender once the view exists; a null initialSender leaves nothing
    // selected.
    initialSender?.let {listView.selectedSender = it}
	}
	
    private fun onUserLoaded(forceReload:Boolean,user:UserProfile)
    {
        // Add selves and ixvario-items
        val list = mutableListOf<ItemSummary>()
        
        // The user always comes first, followed by the ixvario items in the order the profile
        // gives them.
        list += ItemSummary.fromUser(user)
        list += user.ixvarioItems.map {ItemSummary.fromItem(it)}
        
		onItemsLoaded(forceReload,list)
    }
    
    private fun handleLoadError(forceLoad:Boolean,errorMessage:String,code:Int?)
    {
        showRetryAlert(forceLoad)
    }
  
	override fun onItemClicked(item: Any)
	{
        // The cast holds because onUserLoaded puts only ItemSummary values in the list.
        selectSender(item as ItemSummary)
	}
    
    protected fun selectSender(item: ItemSummary)
    {
        listView.selectedSender = item
    }
	
	override val listView: BulletinChooseSenderScreenView get() = senderView
	
	fun saveClicked()
	{
	    // With nothing selected the callback is skipped, but the screen still closes.
	    listView.selectedSender?.let{onSelected(it)}
	    parentContainer?.pop()
	}
}
