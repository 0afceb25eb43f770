package app.dating.profile

import dating.DatingProfile

/**
 * Posted on EventBus2 when the user's dating profile changed (saved in the profile form, paused or
 * resumed in the settings); the swipe screen and my profile take the new profile.
 */
class DatingProfileUpdatedEvent(val datingProfile: DatingProfile)
