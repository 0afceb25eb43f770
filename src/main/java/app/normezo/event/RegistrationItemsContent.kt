/*
 * Renders one row of the registration list at a given index, choosing a section header, a
 * registration request cell, an empty-state text or nothing by the item's type. First it tests
 * whether this item's key equals the key of the item that G6.t_2.V returns for the view model's
 * items, and caches that Boolean through composer.f and composer.N; only the header branch uses
 * it, to pick its padding. Request cells cache their click lambda the same way, and that lambda
 * hands the wrapped RegistrationRequest to the screen.
 */
package app.normezo.event

import A0.k_2
import androidx.compose.foundation.layout.q_2
import androidx.compose.foundation.layout.t_2
import androidx.compose.ui.Modifier
import app.core.AppDimens
import app.events.RegistrationRequest
import app.events.views.RegistrationRequestListItemCell
import app.main.StringIds
import app.ui.compose.EmptyText
import app.ui.compose.ListCellWithDivider
import app.ui.compose.ListSectionHeader
import kotlin.jvm.internal.Lambda
import l0.c_2
import r1.g_2

class RegistrationItemsContent(
    private val items: List<KeyedItem>,
    private val screen: NormezoEventDetailScreenView,
) : Lambda<Unit>(4), (c_2, Int, k_2, Int) -> Unit {

    override fun invoke(scope: c_2, index: Int, composer: k_2, changed: Int) {
        // dirty starts from changed; when bits 6 are clear, it ORs in 4 if composer.V(scope) is
        // true, otherwise 2. For example, changed 0 with V false gives 2.
        var dirty = if ((changed and 6) == 0) {
            (if (composer.V(scope)) 4 else 2) or changed
        } else {
            changed
        }
        if ((changed and 0x30) == 0) {
            // 32 is added if composer.i(index) is true, otherwise 16; continuing the example,
            // dirty becomes 18.
            dirty = dirty or if (composer.i(index)) 32 else 16
        }
        // The first argument is false only when dirty's 0x93 bits are exactly 146, which needs bit
        // 128 from changed. For example, changed 146 leaves dirty at 146 and gives false, while
        // dirty 18 masks to 18 and gives true. When composer.F returns false, the method ends in
        // composer.D().
        if (composer.F((dirty and 0x93) != 146, dirty and 1)) {
            // An index outside items throws IndexOutOfBoundsException.
            val item = items[index]
            composer.W(-501015546)
            val currentItems = screen.registrationRequestsViewModel.items.F()
            composer.W(953668563)
            val itemChanged = composer.V(item)
            // Both composer.V calls run, because `or` does not short-circuit. If either returns
            // true, or the cached value is k_2.a.a(), the flag is recomputed and stored with
            // composer.N.
            val invalid = composer.V(currentItems) or itemChanged
            var remembered = composer.f()
            if (invalid || remembered === k_2.a.a()) {
                // True when this item is the last one of the view model's items
                val lastItem = G6.t_2.V(screen.registrationRequestsViewModel.items) as KeyedItem?
                remembered = lastItem?.key == item.key
                composer.N(remembered)
            }
            val isLastSelected = remembered as Boolean
            composer.M()

            when (item) {
                is HeaderItem -> {
                    composer.W(-500795478)
                    // A header whose key matched takes verticalPadding; any other header takes
                    // headerPadding.
                    ListSectionHeader(
                        null,
                        item.title,
                        null,
                        if (isLastSelected)
                            AppDimens.INSTANCE.verticalPadding
                        else
                            AppDimens.INSTANCE.headerPadding,
                        composer,
                        0,
                        5
                    )
                    composer.M()
                }

                is RegistrationRequestItem -> {
                    composer.W(-499961764)
                    // Selection and expansion are read from the item's mutable flags each time
                    // this row is composed.
                    ListCellWithDivider(
                        null,
                        false,
                        item.isSelected,
                        item.isExpanded,
                        I0.d_2.e(
                            -1067412869,
                            true,
                            { cellComposer: k_2, cellChanged: Int ->
                                if ((cellChanged and 3) == 2 && cellComposer.u()) {
                                    cellComposer.D()
                                } else {
                                    val request = item.item
                                    cellComposer.W(635866344)
                                    // The click lambda is rebuilt only when the screen or item
                                    // checks return true or the cached value is k_2.a.a(). It
                                    // passes item.item, the wrapped request, to
                                    // onRegistrationRequestClicked.
                                    val clickInvalid = cellComposer.l(screen) or cellComposer.l(item)
                                    var onClick = cellComposer.f()
                                    if (clickInvalid || onClick === k_2.a.a()) {
                                        onClick = { _: RegistrationRequest ->
                                            screen.onRegistrationRequestClicked(item.item)
                                        }
                                        cellComposer.N(onClick)
                                    }
                                    @Suppress("UNCHECKED_CAST")
                                    val clickHandler = onClick as (RegistrationRequest) -> Unit
                                    cellComposer.M()
                                    RegistrationRequestListItemCell(null, request, clickHandler, cellComposer, 0, 1)
                                }
                            },
                            composer,
                            54
                        ),
                        composer,
                        24624,
                        1
                    )
                    composer.M()
                }

                is PlaceholderItem -> {
                    composer.W(-500475000)
                    val modifier = t_2.h(Modifier, 0.0f, 1, null)
                    val dimens = AppDimens.INSTANCE
                    // Shows the NoRegistrationRequestsSubtext string, padded through q_2.j by the
                    // horizontal and vertical dimensions.
                    EmptyText(
                        q_2.j(modifier, dimens.horizontalPadding, dimens.verticalPadding),
                        g_2.a(StringIds.NoRegistrationRequestsSubtext, composer, 0),
                        null,
                        0L,
                        0,
                        composer,
                        6,
                        28
                    )
                    composer.M()
                }

                else -> {
                    // Items of any other type emit nothing but this W and M pair.
                    composer.W(-499390496)
                    composer.M()
                }
            }
            composer.M()
            return
        }
        composer.D()
    }
}
