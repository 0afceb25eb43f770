/*
 * Requests one vacancy by id from the "priviria/vacancies/<id>" path, parses it with
 * PriviRiaVacancy.parse and drops both error arguments before calling onFailure.
 */
package app.dalnono

import dalnono.PriviRiaVacancy
import nl.fentevex.base.networking.requests.ItemListRequest

class VacancyRequest(
    vacancyId: String,
    onSuccess: (PriviRiaVacancy) -> Unit,
    onFailure: () -> Unit
) : ItemListRequest<PriviRiaVacancy>(
    url = "priviria/vacancies/${vacancyId}",
    parser = PriviRiaVacancy::parse,
    onSuccess = onSuccess,
    onError = { _, _ -> onFailure() },
)
