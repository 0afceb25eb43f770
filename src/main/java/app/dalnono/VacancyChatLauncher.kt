package app.dalnono

import androidx.lifecycle.coroutineScope
import app.screens2.BaseLoaderScreen
import app.screens.Screen
import dalnono.PriviRiaVacancy
import kotlinx.coroutines.launch

/**
 * A Loader that loads the vacancy with the given id and then shows
 * the screens that [navigateToScreensOnLoaded] creates for it.
 * If loading fails, this screen is closed again.
 */
class VacancyChatLauncher(
    val vacancyId: String,
    val navigateToScreensOnLoaded: (PriviRiaVacancy) -> List<Screen>
) : BaseLoaderScreen()
{
    /**
     * Any load failure closes this loader, so no empty screen stays behind.
     */
    override fun onFirstLoad()
    {
        lifecycle.coroutineScope.launch {
            setRequest(VacancyRequest(vacancyId,
                { vacancy ->
                    showScreens(navigateToScreensOnLoaded(vacancy))
                },
                {
                    // With no parent container the failure is silently dropped.
                    parentContainer?.pop()
                }))
        }
    }
}
