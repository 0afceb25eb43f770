package dashboard

import app.ixvario.model.Banner
import app.ixvario.model.Banner.Link
import app.ixvario.model.Poll
import app.ixvario.model.Poll.Option
import app.bulletin2.BulletinItem
import app.bulletin2.ReactionType
import app.calendar2.CalendarChangedEvent
import app.core.EventBus2
import app.data.request.BulletinTypeAndItemRequest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collectLatest
import news.NewsItem
import news2.NewsItemHolder

class HomeScreen {
    // Listens on the event bus for news item holders and removes the matching news items.
    private class CollectNewsContinuation(private val homeScreen: HomeScreen) {
        suspend fun invokeCoroutine(scope: CoroutineScope) {
            // collectLatest cancels the removal still running for an earlier holder when a newer
            // one arrives, so only the latest holder is sure to be handled.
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
                    // Null and every other event type fail this check and are dropped, so the
                    // later cast to NewsItemHolder cannot fail.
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
            // Throws cancellation if collectLatest has already moved on to a newer event, so a
            // superseded holder removes nothing.
            coroutineContext.ensureActive()
            // The cast holds because FilteringCollector lets only NewsItemHolder values through.
            val holder = item as NewsItemHolder
            // Removes every item the matcher accepts; when none match, the list is left unchanged.
            getSectionViewModelOf(homeScreen).newsSectionViewModel.items.removeIf(
                FunctionPredicate(ItemIdMatcher(holder)),
            )
        }
    }

    // Listens on the event bus for calendar events.
    private class CalendarCollectContinuation(private val homeScreen: HomeScreen) {
        suspend fun invokeCoroutine(scope: CoroutineScope) {
            // Latest event wins here as in the news listener: a newer calendar event cancels
            // handling of the previous one.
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
            // Stops here if a newer calendar event has superseded this one.
            coroutineContext.ensureActive()
            // The cast holds because CalendarFilteringCollector lets only CalendarChangedEvent
            // through.
            val event = item as CalendarChangedEvent
            openLink(homeScreen, "calendarEnrolledEvent", RefreshWhenEmpty(homeScreen))
        }
    }

    private class RefreshOnLoadAction(
        private val homeScreen: HomeScreen,
        private val request: BulletinTypeAndItemRequest,
    ) : Function0<Unit> {
        private fun refreshIfNeeded() {
            // Either flag alone triggers a reload; when neither is set, invoking this does
            // nothing.
            if (
                getSettingsFlags(homeScreen).isLoaded() ||
                getSettingsFlags(
                    homeScreen,
                ).isStale()
            ) {
                // Set before the load is started, so the section is already marked refreshing
                // while loadBulletinsFor runs.
                getSectionViewModelOf(homeScreen).isRefreshing = true
                loadBulletinsFor(homeScreen, request.bulletinType)
            }
        }

        /**
         * Lets this object be passed wherever a () -> Unit callback is expected.
         */
        override fun invoke() = refreshIfNeeded()
    }

    /**
     * Wraps changeNewsLikeStatus as a function value; the callback is passed through unchanged.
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
     * Forwards the reaction as given, including null, to changeBulletinLikeStatus.
     */
    private class BulletinLikeFunction(private val receiver: HomeScreen) :
        Function3<BulletinItem, ReactionType?, () -> Unit, Unit> {
        override fun invoke(
            p0: BulletinItem,
            p1: ReactionType?,
            p2: () -> Unit,
        ) {
            receiver.changeBulletinLikeStatus(p0, p1, p2)
        }
    }

    private class GetAllItemsFunction(private val receiver: HomeScreen) : Function0<Unit> {
        override fun invoke() {
            receiver.getAllItems()
        }
    }

    private class BannerClickFunction(private val receiver: HomeScreen) : Function1<Banner, Unit> {
        override fun invoke(banner: Banner) {
            receiver.bannerClicked(banner)
        }
    }

    private class LinkBannerClickFunction(private val receiver: HomeScreen) :
        Function1<Link, Unit> {
        override fun invoke(item: Link) {
            receiver.linkBannerClicked(item)
        }
    }

    /**
     * This and the lettered variants below each forward to bannerClicked or linkBannerClicked
     * exactly as BannerClickFunction and LinkBannerClickFunction do.
     */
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
     * Forwards the poll and the chosen option to postPollOptionClicked.
     */
    private class PollOptionClickFunction(private val receiver: HomeScreen) :
        Function2<Poll, Option, Unit> {
        override fun invoke(
            p0: Poll,
            p1: Option,
        ) {
            receiver.postPollOptionClicked(p0, p1)
        }
    }

    private class NewsItemsUpdatedFunction(private val receiver: HomeScreen) :
        Function1<List<NewsItem>, Unit> {
        override fun invoke(p0: List<NewsItem>) {
            receiver.onNewsItemsUpdated(p0)
        }
    }
}
