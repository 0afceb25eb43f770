package app.newspost

/** Posted on EventBus2 after a news item was posted, so the news lists reload. */
class NewsPostedEvent
