package app.normezo.checkin

import app.events.GuestHouseCheckIn
import app.forms.FormScreen

/**
 * The check-in form of one guest-house night: loaded from
 * normezo/guestHouse/houseCheckIns/{eventDayId}/form and sent as the form houseCheckIn-{eventDayId}.
 */
class GuestHouseCheckInFormScreen(checkIn: GuestHouseCheckIn) :
    FormScreen(formId = "houseCheckIn-${checkIn.eventDayId}", defaultNavigationTitle = checkIn.house.title) {

    override val url = "normezo/guestHouse/houseCheckIns/${checkIn.eventDayId}/form"
}
