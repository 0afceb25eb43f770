package dating.tabs

/**
 * Posted on EventBus2 from the match screen's "go to matches" button; the dating tabs switch to
 * the matches tab.
 */
class GoToMatches
