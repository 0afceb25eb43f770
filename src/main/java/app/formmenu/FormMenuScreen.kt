/*
 * Shows a menu field's options in a FormMenuScreenView and reports the chosen ones through
 * onSelected. Installing the insets listener copies each option's value into attachedData and
 * gives the view its title, items and callbacks. Save copies attachedData back into value, passes
 * on the selected options and pops the screen, while back only pops.
 */
package app.formmenu

import app.form.FormField
import app.main.StringIds
import app.pdf.PdfViewerScreen
import app.util.getStringResource
import nl.fentevex.base.screens.base.DeferredActionScreen

class FormMenuScreen(
    private val menu: FormField.FieldKind.MenuFieldKind,
    private val onSelected: (List<FormField.ChoiceOption>) -> Unit,
) : DeferredActionScreen() {

    private val menuView by lazy { createMenuView() }

    init {
        visibility = Visibility.GONE
    }

    override fun createView(): FormMenuScreenView {
        return menuView
    }

    override fun installInsetsListener() {
        super.installInsetsListener()

        // Remember the current values so they can be restored on save.
        for (option in menu.options) {
            option.attachedData = option.value
        }

        menuView.title = menu.placeholder
        menuView.items.addAll(menu.options)
        menuView.onBackButtonClicked = { onBackClicked() }
        menuView.onMenuButtonClicked = { onMenuButtonClicked() }
        menuView.onSaveClicked = ::onSaveClicked
    }

    private fun createMenuView(): FormMenuScreenView {
        return FormMenuScreenView(context, this, menu)
    }

    private fun onBackClicked() {
        parentContainer?.pop()
    }

    private fun onMenuButtonClicked() {
        val fm = parentContainer

        if (fm != null) {
            // A null menuUrl reaches the PDF viewer as an empty string, and a null menuTitle falls
            // back to a string resource.
            val d = menu.menuUrl ?: ""
            val s = menu.menuTitle ?: getStringResource(context, StringIds.menuTitleFallback)

            fm.push(PdfViewerScreen(s, d))
        }
    }

    fun onSaveClicked() {
        for (o in menu.options) {
            o.value = o.attachedData
        }

        // Only options with a positive count are selected.
        val options = menu.options
        // A value that isn't an Int counts as 0, so an option whose value is 2 is passed on, while
        // 0, null or a String is not.
        val list = options.filter { (it.value as? Int ?: 0) > 0 }
        onSelected(list)

        parentContainer?.pop()
    }
}
