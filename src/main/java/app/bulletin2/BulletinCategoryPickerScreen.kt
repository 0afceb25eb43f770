/*
 * Screen that lets the user pick one category for a given bulletin type. The inherited selection
 * screen drives loading: reload builds a paged request against the type's categories URL,
 * parseCategory turns each JSON object into a BulletinCategory, and the results or a retry alert
 * go back to the base class. Rows are drawn by BulletinCategoryScreenView, which is created lazily
 * on first access.
 */
package app.bulletin2

import app.main.StringIds
import app.picker.ItemSelectionScreen
import app.picker.OptionItem
import app.util.getStringResource
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen
import org.json.JSONObject

/**
 * Only the first selected item is reported, cast to BulletinCategory; an empty selection reports
 * null.
 */
class BulletinCategoryPickerScreen(private val bulletinType:BulletinType,private val selectedCategory:List<OptionItem>,private val onCategorySelected:(BulletinCategory?) -> Unit):ItemSelectionScreen(selectedItems = selectedCategory, onSelected = {onCategorySelected(it.firstOrNull() as BulletinCategory?)})
{
    private val categoryView:BulletinCategoryScreenView by lazy {buildView()}
    
    private fun buildView():BulletinCategoryScreenView  = BulletinCategoryScreenView(context,this)
    
    init
    {
        visibility2 = DeferredActionScreen.Visibility.GONE
    }

	override fun onCreate()
 	{
  		super.onCreate()
		listView.title = getStringResource(context, StringIds.bulletinCategoryPickerTitle)
	}
	
	override val listView:BulletinCategoryScreenView get() = categoryView
	
	override fun reload(forceReload:Boolean)
    {
        super.reload(forceReload)
        
        val url = bulletinType.categoriesUrl
        val page = page
        // Pages hold 20 items, and the page number comes from the base class.
        request = PagedListRequest2(20, page, path = url, parser = ::parseCategory, onSuccess = {pageNrLoaded,items -> onItemsLoaded(forceReload,pageNrLoaded, items)}, onError = {s,i -> handleLoadError(forceReload,s, i)})
    }
    
    private fun parseCategory(jsonObject:JSONObject):BulletinCategory = BulletinCategory(jsonObject)
    
    private fun onItemsLoaded(forceReload:Boolean,pageNr:Int, items:List<*>)
    {
		// The loaded page number is ignored; only forceReload and the items reach the base class.
		onItemsLoaded(forceReload,items as List<Any>)
    }
    
    private fun handleLoadError(forceLoad:Boolean,errorMessage:String,code:Int?)
    {
        // Any load error, whatever its message or code, ends in the same retry alert for the same
        // forceLoad flag.
        showRetryAlert(forceLoad)
    }
}
