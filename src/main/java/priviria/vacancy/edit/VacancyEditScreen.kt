package priviria.vacancy.edit

import app.imagepicker.RemoteImagePickerImage
import dalnono.PriviRiaVacancy
import priviria.vacancies.post.PostVacancyActivity

/**
 * The post form for an existing vacancy: its fields start filled in and submitting updates it.
 */
class VacancyEditScreen(private val vacancy: PriviRiaVacancy) : PostVacancyActivity() {

    override val vacancyId: String = vacancy.id

    override fun installInsetsListener() {
        super.installInsetsListener()
        view.category = vacancy.category
        view.title.value = vacancy.title
        view.subtitle.value = vacancy.subtitle
        view.description.value = vacancy.description
        view.image = vacancy.imageUrl?.let { RemoteImagePickerImage(it) }
    }
}
