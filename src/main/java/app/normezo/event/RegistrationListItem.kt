package app.normezo.event

import A0.k_2
import androidx.compose.animation.f_2
import b0.d_2
import l0.c_2

internal class RegistrationListItem(
    private val screen: NormezoEventDetailScreenView,
) : (c_2, k_2, Int) -> Unit {

    override fun invoke(
        item: c_2,
        composer: k_2,
        i: Int,
    ) {
        if ((i and 0x11) == 16 && composer.u()) {
            composer.D()
            return
        }
        item.renderItem(composer)
    }

    private fun c_2.renderItem(composer: k_2) = with(screen) {
        // Visibility comes only from registrationRequestsViewModel.isItemVisible. The shared
        // itemContent from NormezoEventDetailSingletons is the body, so every item gets the
        // same content.
        d_2.g(
            registrationRequestsViewModel.isItemVisible,
            null,
            f_2.o(null, 0.0f, 3, null),
            f_2.A(null, null, false, null, 15, null).c(f_2.q(null, 0.0f, 3, null)),
            null,
            NormezoEventDetailSingletons.INSTANCE.itemContent,
            composer,
            200064,
            18
        )
    }
}
