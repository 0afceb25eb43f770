/*
 * Drives the member dashboard: from the current user's dashboard structure it decides which
 * sections to load, starts one network request per section through loadList or track, and writes
 * each result into the section states held by DashboardSections, which HomeScreenView draws. Every
 * running request is kept in requests under its section key, so reloading a section cancels its
 * older request, and the pull-to-refresh indicator stops once that map is empty. Event bus
 * messages arrive through a handler registered with EventBus and through coroutine collectors on
 * EventBus2, each filtered to one event type. Events that trigger reloads wait in openLink until
 * the screen is resumed, while removals and updates edit the shown lists directly. bindSections
 * wires the view's clicks either to screen pushes or to like, reaction and poll requests.
 */
package dashboard

import app.bulletin2.BulletinItem
import app.bulletin2.BulletinItemsUpdatedEvent
import app.core.EventBus2
import app.data.request.BulletinItemRequest
import app.data.request.BulletinTypeAndItemRequest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collectLatest
import news.NewsItem
import news2.NewsItemHolder
import org.json.JSONObject
import java.util.function.Predicate
import app.ixvario.model.Banner
import app.ixvario.model.Banner.BannerSubItem as Link
import app.ixvario.model.Poll
import app.bulletin2.ReactionType
import app.calendar2.CalendarChangedEvent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import app.belrarex.BelrarexNavigator
import app.bulletin2.BulletinItemDetail
import app.bulletin2.BulletinScreen
import app.bulletin2.BulletinType
import app.bulletin2.OwnerNavigator
import app.bulletin2.ReactionRequest
import app.calendar.detail.CalendarDetailScreen
import app.calendar2.CalendarItem
import app.career.CareerItemsScreen
import app.career.CareerListScreen
import app.catalog.Category
import app.compose.extensions.navigateToInitialPage
import app.compose.extensions.navigateToPriviRiaSplash
import app.compose.extensions.navigateToQuaternaryScreen
import app.compose.extensions.navigateToSecondaryScreen
import app.compose.extensions.navigateToStartScreen
import app.compose.extensions.navigateToTertiaryScreen
import app.compose.extensions.openUrl
import app.compose.extensions.replaceAll
import app.compose.extensions.isAppPartEnabled
import app.compose.extensions.setAppPart
import app.core.AppPart
import app.core.ConfettiPresets
import app.util.defaultPreferences
import app.config.DashboardStructure
import app.core.AlertDialog
import app.core.AppConfig
import app.core.EventBus
import app.dashboard.views.AlbumActionsState
import app.dashboard.views.BirthdayListState
import app.dashboard.views.CardsSectionViewModel
import app.dashboard.views.DashboardListState
import app.dashboard.views.DashboardViewModel
import app.dashboard.views.DealsSectionViewModel
import app.dashboard.views.ListSectionViewModel
import app.dashboard.views.ModalState
import app.dashboard.views.ShopSectionState
import app.dashboard.views.SyncedItemStore
import app.dating.model.ProfileSection
import app.deals.DealItemScreen
import app.deals.DealsScreen
import app.imageviewer.ImageViewerScreen
import app.ixvario.model.Member
import app.main.StringIds
import app.map.MapScreen
import app.member.UserProfileScreen
import app.models.Suspension
import app.more.MoreMenuScreen
import app.partswitch.AppPartSwitcher
import app.photoalbums.PhotoAlbum
import app.photoalbums.PhotoAlbumDetailPresenter
import app.photoalbums.PhotoAlbumsScreen
import app.promo.PromoSection
import app.screens.likes.LikeCommentListScreen
import app.shop.ShopScreen
import app.shop.ShopType
import app.suspension.SuspensionScreen
import app.util.getStringResource
import app.util.jsonObjectOf
import app.youtube.YoutubeScreen
import braroren.ReservationScreen
import calendar.list.CalendarListScreen
import comments.CommentsScreen
import kotlinx.coroutines.launch
import news.NewsDetailScreen
import news.NewsScreen
import nl.fentevex.base.networking.requests.BannerRequest
import nl.fentevex.base.networking.requests.BannerRequest2
import nl.fentevex.base.networking.requests.HouseBannerRequest
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.networking.requests.JsonRequest2
import nl.fentevex.base.networking.requests.LikeCommentRequest
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen
import normezo.suspensions.list.SuspensionsListScreen
import app.bulletin2.Bulletin

class HomeScreen : DeferredActionScreen() {
    /**
     * The sections of the member dashboard. Which of them show, and in which order, is the config's
     * dashboardStructure; each section loads from its own endpoint, and a pull reloads them all.
     */
    val sectionViewModel = DashboardSections()
    val settingsFlags = SettingsFlags()
    /**
     * Read from AppConfig on every access, so each load checks the current user's settings; the
     * view, however, reads structure.list only once, when it is first built.
     */
    private val structure: DashboardStructure get() = AppConfig.currentUserSettings.dashboardStructure
    /**
     * Built on first access, normally from createView, and then reused, so every later access gets
     * the same view with the same section states.
     */
    private val homeView by lazy { HomeScreenView(context, this, structure.list, sectionViewModel) }
    /**
     * A single instance, so the object registered in installInsetsListener is the same one that
     * onDestroy unregisters.
     */
    private val newsItemsUpdateHandler = NewsItemsUpdateHandler(this)
    /** The running request of each section, by section key; a new load replaces and cancels the old one. */
    private val requests = HashMap<String, NetworkRequest>()
    /**
     * Shared by news likes and bulletin reactions, so at most one of either kind is in flight;
     * starting a new one cancels the previous one.
     */
    private var likeRequest: NetworkRequest? = null
    /**
     * Milliseconds since the epoch at the start of the last getAllItems; 0 means no load has
     * started yet. isLoaded and isStale in SettingsFlags both read it.
     */
    private var lastLoadTime = 0L

    override fun createView(): HomeScreenView = homeView

    override fun installInsetsListener() {
        super.installInsetsListener()
        // The section callbacks are bound before any view callback can fire, so a click never
        // reaches a section whose handlers are still unset.
        bindSections()
        // The indicator turns on before loading starts. If the structure lists no section,
        // getAllItems turns it off again at once, because no request would ever reach finished.
        homeView.onRefresh = {
            sectionViewModel.setRefreshing(true)
            GetAllItemsFunction(this).invoke()
        }
        homeView.onNotificationsClicked = { navigateToSecondaryScreen() }
        homeView.onSearchClicked = { navigateToTertiaryScreen() }
        homeView.onManagerClicked = { navigateToQuaternaryScreen() }
        homeView.onCountdownFinished = { delayed -> celebrateOnce(delayed) }
        // Paired with the unregister in onDestroy; news item updates posted on this bus reach
        // onNewsItemsUpdated until then.
        EventBus.register(newsItemsUpdateHandler)
        // Each collector suspends as long as the event bus emits, so each gets its own coroutine.
        lifecycleScope.launch { BulletinCreateCollector(this@HomeScreen)(this) }
        lifecycleScope.launch { ItemRemovalCollector(this@HomeScreen)(this) }
        lifecycleScope.launch { ReadStateCollector(this@HomeScreen)(this) }
        lifecycleScope.launch { NewsPostedCollector(this@HomeScreen)(this) }
        // These two collectors are built as nested classes rather than constructed inline, but
        // they run the same way: one coroutine each, cancelled together with lifecycleScope.
        lifecycleScope.launch { CollectNewsContinuation(this@HomeScreen).invokeCoroutine(this) }
        lifecycleScope.launch { CalendarCollectContinuation(this@HomeScreen).invokeCoroutine(this) }
    }

    override fun restoreInsets() {
        super.restoreInsets()
        // Worked example: with a load 31 minutes ago, the elapsed time is 1,860,000 ms, which is
        // over 1,800,000, so everything reloads. With no load yet, the elapsed time is the whole
        // epoch time, so it reloads as well.
        if (settingsFlags.isStale()) getAllItems()
    }

    override fun onPause() {
        super.onPause()
        // Drops any alert that was set, for example by showRequestFailed, so a failure dialog is
        // not shown after the screen comes back.
        homeView.alertHandler = null
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.unregister(newsItemsUpdateHandler)
        // Cancels every section request still in flight; the map is not cleared, since the screen
        // is not used again.
        requests.values.forEach { it.cancel() }
        likeRequest?.cancel()
    }

    /** When the countdown has run out the confetti plays, once per app part; [delayed] starts it a second later. */
    private fun celebrateOnce(delayed: Boolean) {
        val preferences = context.defaultPreferences
        // The part's enabled preference serves as the "already celebrated" mark. It stays false
        // until setAppPart below sets it, so confetti plays on the first call per part and every
        // later call does nothing.
        if (!preferences.isAppPartEnabled(AppPart.currentPart)) {
            // The same delay in milliseconds goes to both presets: 1000 when delayed, 0 otherwise,
            // so the two bursts start together.
            val delay = if (delayed) 1000 else 0
            homeView.confetti = ConfettiPresets.primary(delay) + ConfettiPresets.secondary(delay)
            preferences.setAppPart(AppPart.currentPart, true)
        }
    }

    /** Runs [action] now when the screen is resumed, else once it is; one pending action per [source]. */
    fun openLink(source: String, action: () -> Unit) = runWhenResumed(source, action)

    /** Loads every section the dashboard structure lists. */
    fun getAllItems() {
        // The time is stamped before any request finishes. isLoaded becomes true and isStale false
        // even if every load then fails, so a failed load is retried only after 30 minutes or a
        // pull.
        lastLoadTime = System.currentTimeMillis()
        val s = structure
        // Each flag starts at most one tracked request. A section not in the structure is not
        // touched, so it keeps whatever state it already had.
        if (s.hasAnyBanner) loadBanners()
        if (s.hasNews) reloadNews()
        if (s.hasCalendar) reloadCalendar()
        if (s.hasPhotoAlbums) loadPhotoAlbums()
        if (s.hasBulletin) loadBulletinsFor(BulletinType.Bulletin)
        if (s.hasBulletin2) loadBulletinsFor(BulletinType.Bulletin2)
        if (s.hasHouseBanner) loadHouseBanner()
        if (s.hasMap) loadMapBanner()
        if (s.hasBirthdays) loadBirthdays()
        if (s.hasShop) loadShop(ShopType.SHOP, sectionViewModel.shopSectionViewModel)
        if (s.hasShop2) loadShop(ShopType.SHOP2, sectionViewModel.shop2SectionViewModel)
        if (s.hasCareer) loadCareers()
        if (s.hasDeals) loadDeals()
        if (s.hasPoll) loadPoll()
        if (s.hasSuspensions) loadSuspensions()
        // This covers a structure that lists no section: no request was tracked, so finished would
        // never run to turn off the refresh indicator.
        if (requests.isEmpty()) sectionViewModel.setRefreshing(false)
    }

    fun reloadNews() {
        val news = sectionViewModel.newsSectionViewModel
        // Stays true until loadList's callback runs, whether the load succeeded or failed.
        news.isLoading = true
        loadList("news", "news", ::NewsItem) { items ->
            news.isLoading = false
            // On failure items is null, and the items already shown stay as they were.
            items?.let { news.birthdays.replaceAll(it) }
        }
    }

    fun reloadCalendar() {
        val calendar = sectionViewModel.calendarSectionViewModel
        calendar.loading = true
        // The key and the path are the same string here; the key only names the request in
        // requests, while the path builds the URL.
        loadList("calendar", "calendar", ::CalendarItem) { items ->
            calendar.loading = false
            // Without items, visible picks "no events" after a load and "hidden" after a failure.
            calendar.visible = items != null
            // Same rule as the news: only a successful load replaces the shown items.
            items?.let { calendar.scope.replaceAll(it) }
        }
    }

    fun loadBulletinsFor(bulletinType: BulletinType) {
        val section = bulletinSection(bulletinType)
        section.loading = true
        // urlPath serves as both key and path. The two bulletin types use different keys, so
        // loading both at once does not cancel either; the "sort" parameter asks for "-date".
        loadList(bulletinType.urlPath, bulletinType.urlPath, BulletinItemParser(Bulletin), listOf("sort" to "-date")) { items ->
            section.loading = false
            items?.let { section.scope.replaceAll(it) }
        }
    }

    /** A bulletin was posted: its section reloads while it is shown and loaded or stale. */
    fun onBulletinCreated(request: BulletinTypeAndItemRequest) {
        // isStale is also true before any load, because an elapsed time measured from 0 is far
        // above 30 minutes.
        if (settingsFlags.isLoaded() || settingsFlags.isStale()) {
            // Turns the indicator on for this single reload; finished turns it off once no other
            // request is left in requests.
            sectionViewModel.setRefreshing(true)
            loadBulletinsFor(request.bulletinType)
        }
    }

    /** Updated copies replace the shown bulletins with the same id. */
    fun onBulletinsChanged(items: List<Bulletin>) {
        // Both bulletin sections are scanned because the event carries no section. Each shown item
        // takes the first update with its id, and writing by index keeps its position; shown items
        // with no update stay as they are.
        listOf(sectionViewModel.bulletinItemsSectionViewModel, sectionViewModel.bulletin2ItemsSectionViewModel).forEach { section ->
            section.scope.forEachIndexed { index, shown -> items.firstOrNull { it.id == shown.id }?.let { section.scope[index] = it } }
        }
    }

    /** Updated news items replace the shown ones with the same id; writing them back redraws the cards. */
    fun onNewsItemsUpdated(items: List<NewsItem>) {
        val news = sectionViewModel.newsSectionViewModel.birthdays
        // Cost is shown × updated: 10 shown items and 3 updates need up to 30 id comparisons.
        // Updates whose id is not shown are ignored.
        news.forEachIndexed { index, shown -> items.firstOrNull { it.id == shown.id }?.let { news[index] = it } }
    }

    /** Likes or unlikes [item]; [onComplete] runs on success and on failure alike. */
    fun changeNewsLikeStatus(item: NewsItem, onComplete: () -> Unit) {
        // Cancels a like still in flight, even one for a different item, before starting the new
        // one.
        likeRequest?.cancel()
        // onComplete is passed as both callbacks, which is what the doc comment means by "alike".
        likeRequest = LikeCommentRequest(likeCommentItem = item, onSuccess = onComplete, onFailure = onComplete)
    }

    fun changeBulletinLikeStatus(item: Bulletin, reaction: ReactionType?, onComplete: () -> Unit) {
        // Same single-slot rule as news likes: a bulletin reaction cancels any like or reaction
        // still in flight.
        likeRequest?.cancel()
        // The reaction may be null; it is passed on to ReactionRequest as it is.
        likeRequest = ReactionRequest(item, reaction, onComplete)
    }

    fun bannerClicked(banner: Banner) {
        // parentContainer is read once. Branches that call through it with ?. do nothing when it
        // is null; the others pass it on as it is.
        val container = parentContainer
        when (val type = banner.type) {
            is Banner.BannerType.External -> context.openUrl(Uri.parse(type.url))
            is Banner.BannerType.Menu -> MoreMenuScreen.navigate(type.moreMenuItem, container)
            is Banner.BannerType.LinkList -> Unit // a link list has no action of its own; its links do
            Banner.BannerType.NormezoType -> container?.navigateToStartScreen()
            Banner.BannerType.BelraRexType -> BelrarexNavigator.open(container)
            Banner.BannerType.LustrumType -> AppPartSwitcher.switchFromMain(container)
            Banner.BannerType.BraroRenType -> container?.push(ReservationScreen())
            Banner.BannerType.DatingType -> container?.navigateToInitialPage()
            Banner.BannerType.PriviRiaType -> container?.navigateToPriviRiaSplash()
            Banner.BannerType.ContributionStatusType -> Unit // the app has no screen for it; the banner only informs
        }
    }

    fun linkBannerClicked(item: Link) {
        // The sub item's action has only these two kinds here: a url to open or a more-menu entry
        // to open.
        when (val action = item.action) {
            is Link.BannerSubItemAction.External -> context.openUrl(Uri.parse(action.url))
            is Link.BannerSubItemAction.Menu -> MoreMenuScreen.navigate(action.moreMenuItem, parentContainer)
        }
    }

    /** Sends the vote; the poll comes back with the results, which replace the shown poll. */
    fun postPollOptionClicked(poll: Poll, option: Poll.PollOption) {
        // The key "pollVote" is separate from "poll", so a vote and a poll load do not cancel each
        // other. A vote still counts toward the refresh indicator while it runs.
        track("pollVote", JsonRequest2(
            path = "poll/${poll.id}/vote",
            method = { post(it) },
            body = jsonObjectOf("optionId" to option.id),
            parseResponseFunction = ::Poll,
            onSuccess = { sectionViewModel.pollSectionViewModel.dialog = it; finished("pollVote") },
            onFailure = { _, _ -> showRequestFailed(); finished("pollVote") },
        ))
    }

    private fun showRequestFailed() {
        // The alert stays set until onPause clears it or another failure replaces it.
        homeView.alertHandler = AlertDialog.okDialog(
            getStringResource(context, StringIds.requestFailedTitle),
            getStringResource(context, StringIds.requestFailedText),
        )
    }

    /**
     * Every BulletinType maps to exactly one section, so a new type needs a branch here before it
     * compiles.
     */
    private fun bulletinSection(bulletinType: BulletinType): DashboardViewModel = when (bulletinType) {
        BulletinType.Bulletin -> sectionViewModel.bulletinItemsSectionViewModel
        BulletinType.Bulletin2 -> sectionViewModel.bulletin2ItemsSectionViewModel
    }

    private fun loadBanners() = track("banners", BannerRequest(onSuccess = { set ->
        listOf(set.getBanner1(), set.getBanner2(), set.getBanner3(), set.getBanner4(), set.getBanner5())
            .forEachIndexed { index, banner -> sectionViewModel.banners[index].banner = banner }
        finished("banners")
    }, onFailure = { finished("banners") }))

    /**
     * A single item, not a list, so it goes through track directly rather than loadList.
     */
    private fun loadHouseBanner() = track("houseBanner", HouseBannerRequest(onSuccess = {
        sectionViewModel.houseBannerViewModel.selectedHouse = it
        finished("houseBanner")
    }, onFailure = { finished("houseBanner") }))

    /**
     * Same shape as the house banner: a single result is stored, and failure leaves the old one in
     * place.
     */
    private fun loadMapBanner() = track("mapBanner", BannerRequest2(onSuccess = {
        sectionViewModel.mapBannerViewModel.selectedThumbnail = it
        finished("mapBanner")
    }, onFailure = { finished("mapBanner") }))

    private fun loadPhotoAlbums() {
        val albums = sectionViewModel.photoAlbumsSectionViewModel
        // The album loading flag is turned off again in the loadList callback, whatever the
        // outcome.
        albums.loading = true
        loadList("photoalbums", "photoalbums", ::PhotoAlbum) { items ->
            albums.loading = false
            items?.let { albums.items.replaceAll(it) }
        }
    }

    private fun loadBirthdays() {
        val birthdays = sectionViewModel.birthdaysSectionViewModel
        // isExpanded serves as this section's in-progress flag: it is set before the request and
        // cleared in the callback.
        birthdays.isExpanded = true
        loadList("birthdays", "birthdays", ::Member) { items ->
            birthdays.isExpanded = false
            // Without members, isLoading picks "unavailable" after a failure.
            birthdays.isLoading = items == null
            // Only a successful load replaces the members that are shown.
            items?.let { birthdays.pageState.replaceAll(it) }
        }
    }

    private fun loadShop(shopType: ShopType, shop: DashboardListState) {
        // The shop state is a DashboardListState whose in-progress flag is set through
        // expanded(...) calls rather than a property.
        shop.expanded(true)
        // Passes -1 as pageSize instead of SECTION_SIZE. activeOffers() is both key and path, so
        // SHOP and SHOP2 keep separate requests only while the two strings differ.
        loadList(shopType.activeOffers(), shopType.activeOffers(), ::Category, pageSize = -1) { categories ->
            shop.expanded(false)
            // The shown list is flat. Two categories, each with three subcategories of four items,
            // give 2 × 3 × 4 = 24 items in order.
            categories?.let { shop.items().replaceAll(it.flatMap { category -> category.subCategories }.flatMap { section -> section.items }) }
        }
    }

    private fun loadCareers() {
        val careers = sectionViewModel.careerSectionViewModel
        careers.loading = true
        loadList("careers", "careers", ::ProfileSection, pageSize = -1) { sections ->
            careers.loading = false
            // Each profile section contributes its items in order; the section grouping itself is
            // not kept.
            sections?.let { careers.scope.replaceAll(it.flatMap { section -> section.items }) }
        }
    }

    private fun loadDeals() {
        val deals = sectionViewModel.dealsSectionViewModel
        deals.loading = true
        // Same -1 page size and the same flattening as careers, with promo sections.
        loadList("deals", "deals", ::PromoSection, pageSize = -1) { sections ->
            deals.loading = false
            sections?.let { deals.scope.replaceAll(it.flatMap { section -> section.items }) }
        }
    }

    private fun loadSuspensions() {
        val suspensions = sectionViewModel.suspensionsSectionViewModel
        // Same expanded(...) in-progress flag as the shop sections.
        suspensions.expanded(true)
        loadList("suspensions", "suspensions", ::Suspension) { items ->
            suspensions.expanded(false)
            items?.let { suspensions.items().replaceAll(it) }
        }
    }

    /** The current poll; without one (404) the section hides. */
    private fun loadPoll() {
        val poll = sectionViewModel.pollSectionViewModel
        // Uses ItemListRequest rather than loadList, so the error callback gets the status code
        // that decides below whether the poll hides.
        track("poll", ItemListRequest(url = "poll", parser = ::Poll, onSuccess = {
            poll.dialog = it
            poll.visible = true
            finished("poll")
        }, onError = { _, code ->
            if (code == 404) {
                poll.dialog = null
                poll.visible = false
            }
            finished("poll")
        }))
    }

    /** The first page of a section's list; [onResult] gets null when the load failed. */
    private fun <T> loadList(
        key: String,
        path: String,
        parser: (JSONObject) -> T,
        parameters: List<Pair<String, String>>? = null,
        pageSize: Int = SECTION_SIZE,
        onResult: (List<T>?) -> Unit,
    ) {
        // onResult runs before finished, so the section state is already updated when the
        // indicator may stop. pageSize defaults to SECTION_SIZE, which is 10.
        track(key, PagedListRequest2(pageSize = pageSize, path = path, parameters = parameters, parser = parser,
            onSuccess = { _, items -> onResult(items); finished(key) },
            onError = { _, _ -> onResult(null); finished(key) }))
    }

    private fun track(key: String, request: NetworkRequest) {
        // HashMap.put returns the request previously stored under the key, if any. Cancelling it
        // means one request per section: a pull during a running news load cancels that load.
        requests.put(key, request)?.cancel()
    }

    /** The pull-to-refresh indicator stops once no section is loading. */
    private fun finished(key: String) {
        // Removes whatever request is stored under the key, so every tracked load must reach this
        // exactly once for the indicator to stop.
        requests.remove(key)
        if (requests.isEmpty()) sectionViewModel.setRefreshing(false)
    }

    /**
     * Inside with(sectionViewModel), bare section names refer to DashboardSections, while push
     * resolves to HomeScreen.push.
     */
    private fun bindSections() = with(sectionViewModel) {
        val home = this@HomeScreen
        // One banner handler and one link handler per slot, five each, to match the five entries
        // of banners; index i in either list drives slot i.
        val bannerClicks = listOf(BannerClickFunction(home), BannerClickFunctionQ(home), BannerClickFunctionS(home), BannerClickFunctionU(home), BannerClickFunctionW(home))
        val linkClicks = listOf(LinkBannerClickFunction(home), LinkBannerClickFunctionR(home), LinkBannerClickFunctionT(home), LinkBannerClickFunctionV(home), LinkBannerClickFunctionX(home))
        // Slots are paired by index, so both lists must keep the same length as banners.
        banners.forEachIndexed { index, banner ->
            banner.bannerClickHandler = bannerClicks[index]
            banner.linkClickHandler = linkClicks[index]
        }
        with(newsSectionViewModel) {
            onItemClick = { push(NewsDetailScreen(it)) }
            onItemAction = LikeStatusFunction(home)
            onItemDelete = { push(LikeCommentListScreen(it, false)) }
            onItemChecked = { item, openKeyboard -> push(CommentsScreen(item, openKeyboard)) }
            // The viewer gets the url of every image on the item.
            onItemLongPress = { item -> push(ImageViewerScreen(item.images.map { it.url })) }
            onQueryChange = { youtubeCode -> findContainer()?.push(YoutubeScreen(youtubeCode)) }
            onDismiss = { push(NewsScreen()) }
        }
        calendarSectionViewModel.onAction = { push(CalendarDetailScreen(it)) }
        calendarSectionViewModel.onRefresh = { push(CalendarListScreen()) }
        photoAlbumsSectionViewModel.onItemClick = { push(PhotoAlbumDetailPresenter(it)) }
        photoAlbumsSectionViewModel.onRefresh = { push(PhotoAlbumsScreen()) }
        // Both bulletin sections get the same handlers; only onRefresh differs, through the type
        // captured in each iteration.
        for (type in BulletinType.entries) with(bulletinSection(type)) {
            onPrimaryTap = { push(BulletinItemDetail(it)) }
            onSecondaryTap = { OwnerNavigator.navigateToOwner(it, parentContainer) }
            onDetailTap = { push(UserProfileScreen(it)) }
            // The viewer gets every image url of the bulletin, plus the one that was tapped.
            onRowAction = { bulletin, imageUrl -> push(ImageViewerScreen(bulletin.images.map { it.url }, imageUrl)) }
            onSectionChange = BulletinLikeFunction(home)
            onHeaderTap = { push(LikeCommentListScreen(it, true)) }
            onToggle = { item, openKeyboard -> push(CommentsScreen(item, openKeyboard)) }
            // Each iteration captures its own type, so each section opens the list for its own
            // bulletin type.
            onRefresh = { push(BulletinScreen(type)) }
        }
        // Does nothing when the house has no image url.
        houseBannerViewModel.onClick = { house -> house.imageUrl?.let { push(ImageViewerScreen(it)) } }
        mapBannerViewModel.onClick = { push(MapScreen()) }
        birthdaysSectionViewModel.onSelect = { push(UserProfileScreen(it)) }
        for ((shopType, shop) in listOf(ShopType.SHOP to shopSectionViewModel, ShopType.SHOP2 to shop2SectionViewModel)) {
            // A tap on an item and a dismiss both open the shop screen of the same type.
            shop.onItemClick { push(ShopScreen(shopType)) }
            shop.onDismiss { push(ShopScreen(shopType)) }
        }
        careerSectionViewModel.onAction = { push(CareerItemsScreen(it)) }
        careerSectionViewModel.onRefresh = { push(CareerListScreen()) }
        dealsSectionViewModel.onAction = { push(DealItemScreen(it)) }
        dealsSectionViewModel.onRefresh = { push(DealsScreen()) }
        pollSectionViewModel.onAction = PollOptionClickFunction(home)
        // The cast expects the section to hand back Suspension items, which loadSuspensions puts
        // there.
        suspensionsSectionViewModel.onItemClick { push(SuspensionScreen(it as Suspension)) }
        suspensionsSectionViewModel.onDismiss { push(SuspensionsListScreen()) }
    }

    private fun push(screen: app.screens.Screen) {
        // Does nothing while the screen has no parent container.
        parentContainer?.push(screen)
    }

    /** What the dashboard shows and whether its content was loaded, as the event handlers ask it. */
    inner class SettingsFlags {
        fun shouldRefreshNews(): Boolean = structure.hasNews
        fun shouldRefreshCalendar(): Boolean = structure.hasCalendar
        /**
         * True from the first getAllItems on, even if every load then failed.
         */
        fun isLoaded(): Boolean = lastLoadTime > 0
        /** Loaded more than 30 minutes ago, or never. */
        fun isStale(): Boolean = System.currentTimeMillis() - lastLoadTime > STALE_AFTER_MILLIS
    }

    /** The state of every dashboard section, and whether a pull-to-refresh is running. */
    class DashboardSections {
        /**
         * Five slots, indexed 0 to 4, which loadBanners and bindSections both rely on.
         */
        val banners = List(5) { BannerViewState() }
        val newsSectionViewModel = BirthdayListState()
        val calendarSectionViewModel = CardsSectionViewModel()
        val photoAlbumsSectionViewModel = SyncedItemStore()
        val bulletinItemsSectionViewModel = DashboardViewModel()
        val bulletin2ItemsSectionViewModel = DashboardViewModel()
        val houseBannerViewModel = HouseBannerViewModel()
        val mapBannerViewModel = MapBannerViewModel()
        val birthdaysSectionViewModel = ShopSectionState()
        val shopSectionViewModel = DashboardListState()
        val shop2SectionViewModel = DashboardListState()
        val careerSectionViewModel = ListSectionViewModel()
        val dealsSectionViewModel = DealsSectionViewModel()
        val pollSectionViewModel = ModalState()
        val suspensionsSectionViewModel = AlbumActionsState()
        /**
         * Held in Compose state, so whatever reads isRefreshing during composition recomposes when
         * setRefreshing changes it.
         */
        private val refreshing = mutableStateOf(false)
        val isRefreshing: Boolean get() = refreshing.value

        fun setRefreshing(value: Boolean) {
            refreshing.value = value
        }
    }

    companion object {
        /** Items a list section shows. */
        private const val SECTION_SIZE = 10
        /**
         * 30 × 60 × 1000 = 1,800,000 milliseconds, the limit isStale compares the elapsed time
         * against.
         */
        private const val STALE_AFTER_MILLIS = 30 * 60 * 1000L
    }

        /**
         * The deferred action behind a posted news event: the news reloads with the indicator on,
         * but only while the structure includes news.
         */
        class RefreshOnNewsPosted(private val home: HomeScreen) : () -> Unit {
            private fun refreshIfReady() {
                val settings = home.settingsFlags
                if (settings.shouldRefreshNews()) {
                    home.sectionViewModel.setRefreshing(true)
                    home.reloadNews()
                }
            }
            override fun invoke() {
                refreshIfReady()
            }
        }

        /**
         * Adapts the Bulletin companion's fromJSON to the parser function that loadList expects.
         */
        class BulletinItemParser(private val parser: Bulletin.Companion) : (JSONObject) -> Bulletin {
            private fun parseItem(json: JSONObject): BulletinItem {
                return parser.fromJSON(json)
            }
            override fun invoke(json: JSONObject): BulletinItem {
                return parseItem(json)
            }
        }

        /**
         * Captures the event, so that when the deferred action runs later, onBulletinCreated gets
         * the bulletin type it came with.
         */
        class RefreshOnLoadAction(
            private val home: HomeScreen,
            private val event: BulletinTypeAndItemRequest
        ) : () -> Unit {
            override fun invoke() {
                home.onBulletinCreated(event)
            }
        }

        /**
         * Receives the news item lists posted on EventBus while registered and passes them on to
         * onNewsItemsUpdated.
         */
        class NewsItemsUpdateHandler(private val home: HomeScreen) : (List<NewsItem>) -> Unit {
            private fun handleItems(items: List<NewsItem>) {
                home.onNewsItemsUpdated(items)
            }
            override fun invoke(items: List<NewsItem>) {
                handleItems(items)
            }
        }

        /**
         * Matches news items by id against the holder's newsItem; RemoveItemsContinuation uses it
         * through FunctionPredicate.
         */
        class ItemIdMatcher(private val holder: NewsItemHolder) : (NewsItem) -> Boolean {
            private fun matchesItemId(item: NewsItem): Boolean {
                return item.id == holder.newsItem.id
            }
            override fun invoke(item: NewsItem): Boolean {
                return matchesItemId(item)
            }
        }

        /**
         * The deferred action behind a calendar change: the calendar reloads with the indicator on
         * while the structure includes a calendar.
         */
        class RefreshWhenEmpty(private val home: HomeScreen) : () -> Unit {
            private fun refreshIfEmpty() {
                val settings = home.settingsFlags
                if (settings.shouldRefreshCalendar()) {
                    home.sectionViewModel.setRefreshing(true)
                    home.reloadCalendar()
                }
            }
            override fun invoke() {
                refreshIfEmpty()
            }
        }

        /**
         * Adapts a Kotlin lambda to java.util.function.Predicate; each value is passed to the
         * lambda unchanged.
         */
        class FunctionPredicate<T>(private val function: (T) -> Boolean) : Predicate<T> {
            override fun test(value: T): Boolean = function(value)
        }

        /**
         * Keeps only BulletinTypeAndItemRequest events from EventBus2 and hands each one to
         * BulletinCreatedHandler; the call suspends until its coroutine is cancelled.
         */
        class BulletinCreateCollector(private val home: HomeScreen) {
            private suspend fun collectInScope(scope: CoroutineScope) {
                val events = EventBus2.events
                val filteredEvents = CreateEventFlowWrapper(events)
                // collectLatest cancels a handler still running when the next matching event
                // arrives, so only the newest event is handled to the end.
                filteredEvents.collectLatest(BulletinCreatedHandler(home))
            }
            suspend operator fun invoke(scope: CoroutineScope) {
                collectInScope(scope)
            }
        }

        /**
         * Keeps only BulletinItemRequest events and passes each one to ItemRemovalHandler, with
         * the same collectLatest behavior.
         */
        class ItemRemovalCollector(private val home: HomeScreen) {
            private suspend fun collectInScope(scope: CoroutineScope) {
                val events = EventBus2.events
                val filteredEvents = ItemRemovalFlowWrapper(events)
                filteredEvents.collectLatest(ItemRemovalHandler(home))
            }
            suspend operator fun invoke(scope: CoroutineScope) {
                collectInScope(scope)
            }
        }

        /**
         * Keeps only BulletinItemsUpdatedEvent events and passes each one to ReadStateHandler.
         */
        class ReadStateCollector(private val home: HomeScreen) {
            private suspend fun collectInScope(scope: CoroutineScope) {
                val events = EventBus2.events
                val filteredEvents = ReadStateFlowWrapper(events)
                filteredEvents.collectLatest(ReadStateHandler(home))
            }
            suspend operator fun invoke(scope: CoroutineScope) {
                collectInScope(scope)
            }
        }

        /**
         * Keeps only NewsPostedEvent events and passes each one to NewsPostedHandler.
         */
        class NewsPostedCollector(private val home: HomeScreen) {
            private suspend fun collectInScope(scope: CoroutineScope) {
                val events = EventBus2.events
                val filteredEvents = NewsPostedFlowWrapper(events)
                filteredEvents.collectLatest(NewsPostedHandler(home))
            }
            suspend operator fun invoke(scope: CoroutineScope) {
                collectInScope(scope)
            }
        }

        // Wraps the event flow so that collectors only receive events of one type
        class CreateEventFlowWrapper(private val source: Flow<Any?>) : Flow<Any?> {
            /**
             * Each collect wraps its own downstream collector, so every collector of this flow
             * gets its own filter.
             */
            override suspend fun collect(collector: FlowCollector<Any?>) {
                val filtered = CreateEventEmitter(collector)
                source.collect(filtered)
            }
        }

        /**
         * Same wrapping as CreateEventFlowWrapper, with ItemRemovalEmitter as the filter.
         */
        class ItemRemovalFlowWrapper(private val source: Flow<Any?>) : Flow<Any?> {
            override suspend fun collect(collector: FlowCollector<Any?>) {
                val filtered = ItemRemovalEmitter(collector)
                source.collect(filtered)
            }
        }

        /**
         * Same wrapping, with ReadStateEmitter as the filter.
         */
        class ReadStateFlowWrapper(private val source: Flow<Any?>) : Flow<Any?> {
            override suspend fun collect(collector: FlowCollector<Any?>) {
                val filtered = ReadStateEmitter(collector)
                source.collect(filtered)
            }
        }

        /**
         * Same wrapping, with NewsPostedEmitter as the filter.
         */
        class NewsPostedFlowWrapper(private val source: Flow<Any?>) : Flow<Any?> {
            override suspend fun collect(collector: FlowCollector<Any?>) {
                val filtered = NewsPostedEmitter(collector)
                source.collect(filtered)
            }
        }

        /**
         * Forwards BulletinTypeAndItemRequest values and drops every other value, null included,
         * since null is no instance of the type.
         */
        class CreateEventEmitter(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                if (value is BulletinTypeAndItemRequest) {
                    collector.emit(value)
                }
            }
        }

        /**
         * Forwards only BulletinItemRequest values.
         */
        class ItemRemovalEmitter(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                if (value is BulletinItemRequest) {
                    collector.emit(value)
                }
            }
        }

        /**
         * Forwards only BulletinItemsUpdatedEvent values.
         */
        class ReadStateEmitter(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                if (value is BulletinItemsUpdatedEvent) {
                    collector.emit(value)
                }
            }
        }

        /**
         * Forwards only NewsPostedEvent values.
         */
        class NewsPostedEmitter(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                if (value is app.newspost.NewsPostedEvent) {
                    collector.emit(value)
                }
            }
        }

        class BulletinCreatedHandler(private val home: HomeScreen) : suspend (Any?) -> Unit {
            private suspend fun handleCreatedInScope(value: Any?) {
                // Throws if collectLatest has already cancelled this run, so a superseded event
                // does nothing.
                coroutineContext.ensureActive()
                // The cast cannot fail, because CreateEventEmitter passes only this type.
                val event = value as BulletinTypeAndItemRequest
                val openLinkSource = "bulletinCreateEvent"
                val openLinkAction = RefreshOnLoadAction(home, event)
                // Deferred under one fixed source name, so events that arrive while the screen is
                // not resumed leave a single pending reload.
                home.openLink(openLinkSource, openLinkAction)
            }
            override suspend operator fun invoke(value: Any?) {
                handleCreatedInScope(value)
            }
        }

        class ItemRemovalHandler(private val home: HomeScreen) : suspend (Any?) -> Unit {
            private suspend fun handleRemovalInScope(value: Any?) {
                coroutineContext.ensureActive()
                val request = value as BulletinItemRequest
                val item = request.bulletinItem
                // Ids repeat across bulletin types, so only the removed item's own section is filtered.
                val section = home.bulletinSection(item.bulletinType)
                // existingItems is the same list as section.scope, but filter below builds a
                // separate list first, so clear does not empty newItems.
                val existingItems = section.scope
                // Keep every item except the removed one
                val newItems = existingItems.filter { existing -> existing.id != item.id }
                // The list is rewritten in place rather than replaced, keeping the section's list
                // object; an unknown id leaves the same items behind.
                section.scope.clear()
                section.scope.addAll(newItems)
            }
            override suspend operator fun invoke(value: Any?) {
                handleRemovalInScope(value)
            }
        }

        class ReadStateHandler(private val home: HomeScreen) : suspend (Any?) -> Unit {
            private suspend fun handleReadStateInScope(value: Any?) {
                coroutineContext.ensureActive()
                val updated = value as BulletinItemsUpdatedEvent
                // Both bulletin sections are searched for the updated items; see
                // onBulletinsChanged.
                home.onBulletinsChanged(updated.updatedItems)
            }
            override suspend operator fun invoke(value: Any?) {
                handleReadStateInScope(value)
            }
        }

        class NewsPostedHandler(private val home: HomeScreen) : suspend (Any?) -> Unit {
            private suspend fun handleNewsPostedInScope(value: Any?) {
                coroutineContext.ensureActive()
                val event = value as app.newspost.NewsPostedEvent
                val openLinkSource = "newsPostedEvent"
                // Uses its own source name, so a pending news reload and a pending bulletin reload
                // do not replace each other.
                home.openLink(openLinkSource, RefreshOnNewsPosted(home))
            }
            override suspend operator fun invoke(value: Any?) {
                handleNewsPostedInScope(value)
            }
        }

    // Listens on the event bus for news item holders and removes the matching news items.
    private class CollectNewsContinuation(private val homeScreen: HomeScreen) {
        suspend fun invokeCoroutine(scope: CoroutineScope) {
            // Each matching holder starts a RemoveItemsContinuation; collectLatest cancels one
            // still running when the next holder arrives.
            CollectorWrapper(EventBus2.events).collectLatest { item: Any? ->
                dashboard.HomeScreen
                    .RemoveItemsContinuation(homeScreen, item)
                    .invokeCoroutine()
            }
        }

        // Passes on only NewsItemHolder events.
        private class CollectorWrapper(private val source: Flow<Any?>) :
            Flow<Any?> {
            override suspend fun collect(collector: FlowCollector<Any?>) {
                source.collect(FilteringCollector(collector))
            }

            private class FilteringCollector(private val target: FlowCollector<Any?>) :
                FlowCollector<Any?> {
                override suspend fun emit(value: Any?) {
                    // Any value that is not a NewsItemHolder, null included, is dropped here.
                    if (value is NewsItemHolder
                    ) {
                        target.emit(value)
                    }
                }
            }
        }
    }

    private class RemoveItemsContinuation(private val homeScreen: HomeScreen, private val item: Any?) {
        suspend fun invokeCoroutine() {
            coroutineContext.ensureActive()
            val holder = item as NewsItemHolder
            // removeIf removes every news item with the holder's id, not only the first one, and
            // leaves the list unchanged when none matches.
            homeScreen.sectionViewModel.newsSectionViewModel.birthdays.removeIf(
                FunctionPredicate(ItemIdMatcher(holder)),
            )
        }
    }

    // Listens on the event bus for calendar events.
    private class CalendarCollectContinuation(private val homeScreen: HomeScreen) {
        suspend fun invokeCoroutine(scope: CoroutineScope) {
            // Each CalendarChangedEvent starts a CalendarEnrolledContinuation, with the same
            // collectLatest cancelling.
            CalendarCollectorWrapper(EventBus2.events).collectLatest { event: Any? ->
                dashboard.HomeScreen
                    .CalendarEnrolledContinuation(
                        homeScreen,
                        event,
                    ).invokeCoroutine()
            }
        }

        // Passes on only CalendarChangedEvent events.
        private class CalendarCollectorWrapper(private val source: Flow<Any?>) :
            Flow<Any?> {
            override suspend fun collect(collector: FlowCollector<Any?>) {
                source.collect(CalendarFilteringCollector(collector))
            }

            private class CalendarFilteringCollector(private val target: FlowCollector<Any?>) :
                FlowCollector<Any?> {
                override suspend fun emit(value: Any?) {
                    // Any value that is not a CalendarChangedEvent is dropped here.
                    if (value is CalendarChangedEvent
                    ) {
                        target.emit(value)
                    }
                }
            }
        }
    }

    private class CalendarEnrolledContinuation(private val homeScreen: HomeScreen, private val item: Any?) {
        suspend fun invokeCoroutine() {
            coroutineContext.ensureActive()
            val event = item as CalendarChangedEvent
            // The calendar reload waits under the source name "calendarEnrolledEvent" until the
            // screen is resumed.
            homeScreen.openLink("calendarEnrolledEvent", RefreshWhenEmpty(homeScreen))
        }
    }

    /**
     * The news section's like action as a function object, forwarding the item and its completion
     * callback to changeNewsLikeStatus.
     */
    private class LikeStatusFunction(private val receiver: HomeScreen) :
        Function2<NewsItem, () -> Unit, Unit> {
        override fun invoke(
            p0: NewsItem,
            p1: () -> Unit,
        ) {
            receiver.changeNewsLikeStatus(p0, p1)
        }
    }

    /**
     * The bulletin sections' reaction action, forwarding the bulletin, the reaction, which may be
     * null, and the callback to changeBulletinLikeStatus.
     */
    private class BulletinLikeFunction(private val receiver: HomeScreen) :
        Function3<Bulletin, ReactionType?, () -> Unit, Unit> {
        override fun invoke(
            p0: Bulletin,
            p1: ReactionType?,
            p2: () -> Unit,
        ) {
            receiver.changeBulletinLikeStatus(p0, p1, p2)
        }
    }

    /**
     * The pull-to-refresh action after the indicator is set: it reloads every section the
     * structure lists.
     */
    private class GetAllItemsFunction(private val receiver: HomeScreen) : Function0<Unit> {
        override fun invoke() {
            receiver.getAllItems()
        }
    }

    /**
     * The first of five banner handlers; all five forward to bannerClicked, one per banner slot.
     */
    private class BannerClickFunction(private val receiver: HomeScreen) : Function1<Banner, Unit> {
        override fun invoke(banner: Banner) {
            receiver.bannerClicked(banner)
        }
    }

    /**
     * The first of five link handlers, each forwarding the tapped sub item to linkBannerClicked.
     */
    private class LinkBannerClickFunction(private val receiver: HomeScreen) :
        Function1<Link, Unit> {
        override fun invoke(item: Link) {
            receiver.linkBannerClicked(item)
        }
    }

    private class BannerClickFunctionQ(private val receiver: HomeScreen) :
        Function1<Banner, Unit> {
        override fun invoke(banner: Banner) {
            receiver.bannerClicked(banner)
        }
    }

    private class LinkBannerClickFunctionR(private val receiver: HomeScreen) :
        Function1<Link, Unit> {
        override fun invoke(item: Link) {
            receiver.linkBannerClicked(item)
        }
    }

    private class BannerClickFunctionS(private val receiver: HomeScreen) :
        Function1<Banner, Unit> {
        override fun invoke(banner: Banner) {
            receiver.bannerClicked(banner)
        }
    }

    private class LinkBannerClickFunctionT(private val receiver: HomeScreen) :
        Function1<Link, Unit> {
        override fun invoke(item: Link) {
            receiver.linkBannerClicked(item)
        }
    }

    private class BannerClickFunctionU(private val receiver: HomeScreen) :
        Function1<Banner, Unit> {
        override fun invoke(banner: Banner) {
            receiver.bannerClicked(banner)
        }
    }

    private class LinkBannerClickFunctionV(private val receiver: HomeScreen) :
        Function1<Link, Unit> {
        override fun invoke(item: Link) {
            receiver.linkBannerClicked(item)
        }
    }

    private class BannerClickFunctionW(private val receiver: HomeScreen) :
        Function1<Banner, Unit> {
        override fun invoke(banner: Banner) {
            receiver.bannerClicked(banner)
        }
    }

    private class LinkBannerClickFunctionX(private val receiver: HomeScreen) :
        Function1<Link, Unit> {
        override fun invoke(item: Link) {
            receiver.linkBannerClicked(item)
        }
    }

    /**
     * The poll section's action, forwarding the poll and the chosen option to
     * postPollOptionClicked.
     */
    private class PollOptionClickFunction(private val receiver: HomeScreen) :
        Function2<Poll, Poll.PollOption, Unit> {
        override fun invoke(
            p0: Poll,
            p1: Poll.PollOption,
        ) {
            receiver.postPollOptionClicked(p0, p1)
        }
    }

    /**
     * Forwards news item lists to onNewsItemsUpdated, as NewsItemsUpdateHandler does.
     */
    private class NewsItemsUpdatedFunction(private val receiver: HomeScreen) :
        Function1<List<NewsItem>, Unit> {
        override fun invoke(p0: List<NewsItem>) {
            receiver.onNewsItemsUpdated(p0)
        }
    }
}
