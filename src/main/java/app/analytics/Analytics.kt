package app.analytics

import app.tracking.Tracker

/** Sends the tracked events of this session on, so that a part switch starts a new batch. */
object Analytics {
    fun flush() = Tracker.log(Tracker.drain())
}
