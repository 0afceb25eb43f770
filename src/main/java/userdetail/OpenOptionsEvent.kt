package userdetail

import app.almanac.GroupMember
import app.core.AlertDialog
import app.core.EventBus2
import app.data.request.IxvarioItemUserEditCommandC
import app.data.request.IxvarioItemUserEditCommandD
import app.data.request.IxvarioItemUserEditCommandE
import app.main.StringIds
import app.util.getStringResource
import app.util.jsonObjectOf
import ixvario.screen.IxvarioItem
import nl.fentevex.base.networking.requests.JsonRequest2
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import org.json.JSONObject

/**
 * One user of [ixvarioItem] in the item editor: years, role and group admin. Saving adds a user
 * who is not in the item yet (POST {type}/{id}/manager/members/{user}) or changes a member (the
 * same call); removing takes the member out (DELETE). Each result is posted as an
 * [app.data.request.IxvarioItemEditRequest] (C added, D changed, E removed) and the screen closes.
 */
class OpenOptionsEvent(private val ixvarioItem: IxvarioItem, private val member: GroupMember) : DeferredActionScreen() {

    private val screenView by lazy { IxvarioItemUsersEditDetailScreenView(context, this, ixvarioItem, member) }
    private var request: NetworkRequest? = null
    private val path get() = "${ixvarioItem.type.apiPath}/${ixvarioItem.id}/manager/members/${member.id}"

    init {
        visibility = Visibility.GONE
    }

    override fun createView() = screenView

    override fun installInsetsListener() {
        super.installInsetsListener()
        screenView.onBackButtonClicked = { parentContainer?.pop() }
        screenView.onSaveClicked = { save() }
        screenView.removeLinkClicked = {
            screenView.alertHandler = AlertDialog.confirmationDialog(
                title = member.displayName,
                text = getStringResource(context, StringIds.confirmDialogText),
                onConfirmClicked = { remove() },
            )
        }
    }

    private fun save() {
        val body = jsonObjectOf(
            "startYear" to screenView.startYearInt,
            "endYear" to screenView.endYearInt,
            "role" to screenView.roleTextValue.text,
            "isGroupAdmin" to screenView.isGroupAdmin,
        )
        send({ post(it) }, body) { saved ->
            EventBus2.post(if (member.addedToGroup) IxvarioItemUserEditCommandD(saved, ixvarioItem) else IxvarioItemUserEditCommandC(saved, ixvarioItem))
        }
    }

    private fun remove() = send({ delete(it) }, JSONObject()) { removed ->
        EventBus2.post(IxvarioItemUserEditCommandE(removed, ixvarioItem))
    }

    /** The answer is the member as it is now; [posted] reports it before the screen closes. */
    private fun send(method: okhttp3.Request.Builder.(okhttp3.RequestBody) -> okhttp3.Request.Builder, body: JSONObject, posted: (GroupMember) -> Unit) {
        request?.cancel()
        screenView.isLoadingOverlay = true
        request = JsonRequest2(
            path = path,
            method = method,
            body = body,
            parseResponseFunction = { json: JSONObject -> GroupMember(json) },
            onSuccess = {
                screenView.isLoadingOverlay = false
                posted(it)
                parentContainer?.pop()
            },
            onFailure = { message, _ ->
                screenView.isLoadingOverlay = false
                screenView.alertHandler = AlertDialog.okDialog(getStringResource(context, StringIds.errorTitle), message.orEmpty())
            },
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        request?.cancel()
    }
}
