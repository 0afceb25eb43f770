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

class HomeScreen {

        /**
         * Marks the section as refreshing before reloadNews, and does neither when
         * shouldRefreshNews is false.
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
         * Lets BulletinParser.parse be passed where a (JSONObject) -> BulletinItem function is
         * expected.
         */
        class BulletinItemParser(private val parser: BulletinItem.BulletinParser) : (JSONObject) -> BulletinItem {
            private fun parseItem(json: JSONObject): BulletinItem {
                return parser.parse(json)
            }
            override fun invoke(json: JSONObject): BulletinItem {
                return parseItem(json)
            }
        }

        /**
         * Defers onBulletinCreated until openLink runs the action, keeping the original request.
         */
        class RefreshOnLoadAction(
            private val home: HomeScreen,
            private val event: BulletinTypeAndItemRequest
        ) : () -> Unit {
            override fun invoke() {
                home.onBulletinCreated(event)
            }
        }

        class NewsItemsUpdateHandler(private val home: HomeScreen) : (List<NewsItem>) -> Unit {
            private fun handleItems(items: List<NewsItem>) {
                home.onNewsItemsUpdated(items)
            }
            override fun invoke(items: List<NewsItem>) {
                handleItems(items)
            }
        }

        /**
         * holder.newsItem is read on every call, so a later change to the holder's item changes
         * what matches. Only ids are compared.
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
         * Reloads the calendar, not news, and only when shouldRefreshCalendar is true. The
         * refreshing flag is set before the reload starts.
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
         * Adapts a Kotlin lambda to java.util.function.Predicate. Null values are passed through
         * to the lambda unchanged.
         */
        class FunctionPredicate<T>(private val function: (T?) -> Boolean) : Predicate<T> {
            override fun test(value: T?): Boolean = function(value)
        }

        /**
         * Each collector suspends for as long as EventBus2.events keeps emitting, so it needs its
         * own coroutine.
         */
        class BulletinCreateCollector(private val home: HomeScreen) {
            private suspend fun collectInScope(scope: CoroutineScope) {
                val events = EventBus2.events
                val filteredEvents = CreateEventFlowWrapper(events)
                filteredEvents.collectLatest(BulletinCreatedHandler(home))
            }
            suspend operator fun invoke(scope: CoroutineScope) {
                collectInScope(scope)
            }
        }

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
            override suspend fun collect(collector: FlowCollector<Any?>) {
                val filtered = CreateEventEmitter(collector)
                source.collect(filtered)
            }
        }

        class ItemRemovalFlowWrapper(private val source: Flow<Any?>) : Flow<Any?> {
            override suspend fun collect(collector: FlowCollector<Any?>) {
                val filtered = ItemRemovalEmitter(collector)
                source.collect(filtered)
            }
        }

        class ReadStateFlowWrapper(private val source: Flow<Any?>) : Flow<Any?> {
            override suspend fun collect(collector: FlowCollector<Any?>) {
                val filtered = ReadStateEmitter(collector)
                source.collect(filtered)
            }
        }

        class NewsPostedFlowWrapper(private val source: Flow<Any?>) : Flow<Any?> {
            override suspend fun collect(collector: FlowCollector<Any?>) {
                val filtered = NewsPostedEmitter(collector)
                source.collect(filtered)
            }
        }

        /**
         * A null value never matches an is check, so null events are dropped along with other
         * types. Each handler's cast depends on this filter running first.
         */
        class CreateEventEmitter(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                if (value is BulletinTypeAndItemRequest) {
                    collector.emit(value)
                }
            }
        }

        class ItemRemovalEmitter(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                if (value is BulletinItemRequest) {
                    collector.emit(value)
                }
            }
        }

        class ReadStateEmitter(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                if (value is BulletinItemsUpdatedEvent) {
                    collector.emit(value)
                }
            }
        }

        class NewsPostedEmitter(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                if (value is app.newspost.NewsPostedEvent) {
                    collector.emit(value)
                }
            }
        }

        class BulletinCreatedHandler(private val home: HomeScreen) : suspend (Any?) -> Unit {
            private suspend fun handleCreatedInScope(value: Any?) {
                // collectLatest cancels this handler when a newer event arrives, so stop here if
                // that already happened instead of opening a link for a stale event.
                coroutineContext.ensureActive()
                // The cast cannot fail while this handler is only fed through
                // CreateEventFlowWrapper, which passes BulletinTypeAndItemRequest values alone.
                val event = value as BulletinTypeAndItemRequest
                // Tag identifying this event type to openLink. RefreshOnLoadAction carries the
                // request so onBulletinCreated receives it later.
                val openLinkSource = "bulletinCreateEvent"
                val openLinkAction = RefreshOnLoadAction(home, event)
                home.openLink(openLinkSource, openLinkAction)
            }
            override suspend operator fun invoke(value: Any?) {
                handleCreatedInScope(value)
            }
        }

        class ItemRemovalHandler(private val home: HomeScreen) : suspend (Any?) -> Unit {
            private suspend fun handleRemovalInScope(value: Any?) {
                // A cancelled run exits before touching the list, so a newer removal event does
                // the rebuild instead.
                coroutineContext.ensureActive()
                val request = value as BulletinItemRequest
                val item = request.bulletinItem
                val existingItems = home.sectionViewModel.bulletinItemsSectionViewModel.items
                // Keep every item except the removed one
                val newItems = existingItems.filter { existing -> existing.id != item.id }
                home.sectionViewModel.bulletinItemsSectionViewModel.items.clear()
                home.sectionViewModel.bulletinItemsSectionViewModel.items.addAll(newItems)
            }
            override suspend operator fun invoke(value: Any?) {
                handleRemovalInScope(value)
            }
        }

        class ReadStateHandler(private val home: HomeScreen) : suspend (Any?) -> Unit {
            private suspend fun handleReadStateInScope(value: Any?) {
                // Checked before the cast so a handler cancelled by a newer event does no work.
                coroutineContext.ensureActive()
                val updated = value as BulletinItemsUpdatedEvent
                home.onBulletinsChanged(updated.updatedItems)
            }
            override suspend operator fun invoke(value: Any?) {
                handleReadStateInScope(value)
            }
        }

        class NewsPostedHandler(private val home: HomeScreen) : suspend (Any?) -> Unit {
            private suspend fun handleNewsPostedInScope(value: Any?) {
                // Same cancellation check as the other handlers. The cast only confirms the type,
                // since the emitter already filtered to NewsPostedEvent.
                coroutineContext.ensureActive()
                val event = value as app.newspost.NewsPostedEvent
                val openLinkSource = "newsPostedEvent"
                home.openLink(openLinkSource, RefreshOnNewsPosted(home))
            }
            override suspend operator fun invoke(value: Any?) {
                handleNewsPostedInScope(value)
            }
        }
    }
