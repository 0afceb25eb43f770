package app.dalnono

import dalnono.PriviRiaVacancy
import nl.fentevex.base.networking.requests.ItemListRequest

/**
 * The failure callback's two arguments are dropped, so callers learn only that loading failed.
 */
class VacancyRequest(
    vacancyId: String,
    onSuccess: (PriviRiaVacancy) -> Unit,
    onFailure: () -> Unit
) : ItemListRequest<PriviRiaVacancy>(
    endpoint = "priviria/vacancies/${vacancyId}",
    decode = PriviRiaVacancy::parse,
    onSuccess = onSuccess,
    onFailure = { _, _ -> onFailure() },
)
