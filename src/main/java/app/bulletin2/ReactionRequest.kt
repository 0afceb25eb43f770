/*
 * Sends the chosen reaction for a bulletin item to that item's reactions path and applies the
 * response to the item. Both success and failure call onDone first. On success the Bulletin is
 * changed in place and posted again as a BulletinItemsUpdatedEvent, so screens collecting that
 * event can rebind.
 */
package app.bulletin2

import app.core.EventBus2
import util.jsonObjectOf
import nl.fentevex.base.networking.requests.JsonRequest2

/**
 * When type is null, the body's "type" entry gets a null wireName.
 */
class ReactionRequest(bulletinItem: Bulletin, type: ReactionType?, onDone: () -> Unit) :
	JsonRequest2<ReactionUpdatedResponse>(
		path = "${bulletinItem.bulletinType.urlPath}/${bulletinItem.id}/reactions",
		// Attaches the JSON body to the request builder.
		method = { post(it) },
		body = jsonObjectOf("type" to type?.wireName),
		parseResponseFunction = ReactionUpdatedResponse::parse,
		onSuccess = { response -> handleReactionResponse(onDone, bulletinItem, response) },
		onFailure = { _, _ -> handleReactionFailure(onDone) },
	)
{
	companion object
	{
		private fun handleReactionResponse(onDone: () -> Unit, bulletinItem: Bulletin, response: ReactionUpdatedResponse)
		{
			onDone()
			bulletinItem.reaction = response.reaction
			bulletinItem.reactionCounts = response.reactionCounts
			EventBus2.post(BulletinItemsUpdatedEvent(bulletinItem.bulletinType, listOf(bulletinItem)))
		}

		private fun handleReactionFailure(onDone: () -> Unit)
		{
			onDone()
		}
	}
}
