/*
 * Wraps one registration request as a keyed list row, with flags that mark where it sits in its
 * section.
 */
package app.belrarex

import app.ui.compose.KeyedListAdapter.Keyed as ListItem
import alnotix.BelraRexRegistrationRequest

open class RegistrationItem(
            /**
             * The [BelraRexRegistrationRequest] included within this item
             */
            val item        : BelraRexRegistrationRequest,

            override val key: String
        ) : ListItem {
            /**
             * Both stay false unless addSection sets them, and a one-row section sets both to
             * true.
             */
            var isFirst      = false
            var isLast       = false
        }
