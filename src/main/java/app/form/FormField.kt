/*
 * Builds a form field from a JSON object by picking a FieldKind from its type string and seeding
 * answer with a value whose shape depends on that kind. Later, it turns the answer back into a
 * JSON value and checks it against the required flag. Text fields hold a String, single-choice
 * lists a SelectOption, steppers an Int, a lone checkbox a Boolean, and dates an OffsetDateTime.
 * Menus and checkbox groups hold MenuAnswer or CheckboxesAnswer wrappers. Anything that writes
 * answer must keep that shape, because toJsonValue and isAnswerValid cast it and fall back to
 * null, 0 or an empty array when the cast fails.
 */
package app.form

import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import app.compose.extensions.formatDateTimePattern
import app.compose.extensions.getStringList
import app.compose.extensions.mapJsonObjects
import app.compose.extensions.parseOffsetDateTime
import app.imagepicker.LocalImagePickerImage
import app.imagepicker.RemoteImagePickerImage
import app.picker.OptionItem
import app.ui.compose.IdTitleItem
import app.util.getBooleanOrThrow
import app.util.getIntOrNull
import app.util.getIntOrThrow
import app.util.getJsonArrayOrNull
import app.util.getJsonArrayOrThrow
import app.util.getStringOrNull
import app.util.getStringOrThrow
import app.util.jsonObjectOf
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * All parsing happens during construction, so any JSONException thrown by the type branches below,
 * such as a missing id, an unknown type or an empty option list, escapes the constructor and no
 * field is created.
 */
open class FormField(jsonObject: JSONObject) {
    val fieldId: String = jsonObject.getStringOrThrow("id")
    /**
     * Returns the same string as fieldId under a second name.
     */
    val id2: String get() = fieldId

    val kind: FieldKind

    val label: String = jsonObject.getStringOrThrow("label", "")
    val description: String? = jsonObject.getStringOrNull("description")

    val required: Boolean = jsonObject.getBooleanOrThrow("isRequired", false)

    private val sortOrder: Int = jsonObject.getIntOrThrow("sortOrder", 0)

    /**
     * Untyped on purpose of the kind switch below; its runtime class is fixed per kind by the init
     * block and must stay that way for the casts in toJsonValue and isAnswerValid.
     */
    var answer: Any? = null

    init {
        // The type is lowercased before matching, so "Dropdown-Field" and "dropdown-field" reach
        // the same branch, and any other string ends in the throwing else.
        kind = when(val type = jsonObject.getStringOrThrow("type").lowercase()) {
             "single-line-text-field" -> {
                 answer = jsonObject.getStringOrThrow("answer", "")
                 // An absent or unrecognised keyboardType maps to KeyboardType.Text and
                 // capitalization to Sentences, because the defaulted reads return an empty
                 // string, which lands in the else branches.
                 FieldKind.SingleLineTextFieldKind(
                    keyboardType = when(jsonObject.getStringOrThrow("keyboardType", "")) {
                        "number" -> KeyboardType.Number
                        "url" -> KeyboardType.Uri
                        "email" -> KeyboardType.Email
                        "phone" -> KeyboardType.Phone
                        "decimal" -> KeyboardType.Decimal
                        else -> KeyboardType.Text
                    },
                    capitalization = when(jsonObject.getStringOrThrow("capitalization", "")) {
                        "characters" -> KeyboardCapitalization.Characters
                        "none" -> KeyboardCapitalization.None
                        "words" -> KeyboardCapitalization.Words
                        else -> KeyboardCapitalization.Sentences
                    },
                    autocorrectionDisabled = jsonObject.getBooleanOrThrow("autocorrectionDisabled", false)
                 )
            }
            "multi-line-text-field" -> {
                answer = jsonObject.getStringOrThrow("answer", "")
                FieldKind.MultiLineTextFieldKind
            }
            "dropdown-field" -> {
                val options = jsonObject.getJsonArrayOrThrow("options").mapJsonObjects(convert = { parseDropdownOption(it) })

                // The stored answer id is matched against the parsed options, and an id not among
                // them leaves answer null instead of failing.
                jsonObject.getStringOrNull("answer")?.let { str ->
                    answer = options.firstOrNull { it.id == str }
                }

                // This check runs after the answer lookup, but since it throws, an answer found in
                // an empty list can never be observed.
                if(options.isEmpty()) {
                    throw JSONException("Dropdown field has no options!")
                }
                FieldKind.PickerFieldKind(options)
            }
            "menu-field" -> {
                val options = jsonObject.getJsonArrayOrNull("options")?.mapJsonObjects(convert = { parseChoiceOption(it) }) ?: emptyList()
                if(options.isEmpty()) {
                    throw JSONException("Radio buttons field has no options!")
                }
                // applyAnswerItem returns the matching ChoiceOption object itself after writing
                // the answer value into it, so MenuAnswer and MenuFieldKind.options share those
                // instances. Answer items whose id matches no option are dropped by filterNotNull.
                answer = MenuAnswer(jsonObject.getJsonArrayOrNull("answer")?.mapJsonObjects(convert = { applyAnswerItem(options, it) })?.filterNotNull()?.toMutableList() ?: mutableListOf())
                FieldKind.MenuFieldKind(options,
                    placeholder = jsonObject.getStringOrThrow("placeholder", ""),
                    menuButtonTitle = jsonObject.getStringOrNull("menuButtonTitle"),
                    menuUrl = jsonObject.getStringOrNull("menuUrl"),
                    menuTitle = jsonObject.getStringOrNull("menuTitle"))
            }
            "stepper-field" -> {
                // The answer defaults to 0 and is not clamped to minValue or maxValue here, and a
                // null maxValue leaves the upper end open.
                answer = jsonObject.getIntOrThrow("answer", 0)
                FieldKind.StepperFieldKind(
                    minValue = jsonObject.getIntOrThrow("minValue", 0),
                    maxValue = jsonObject.getIntOrNull("maxValue"))
            }
            "checkboxes-field" -> {
                val options = jsonObject.getJsonArrayOrNull("options")?.mapJsonObjects(convert = { parseCheckboxOption(it) }) ?: emptyList()
                if(options.isEmpty()) {
                    throw JSONException("Checkboxes field has no options!")
                }
                // Answer ids are kept only if they match an option, so unknown ids vanish. The set
                // holds the option objects from the options list.
                answer = CheckboxesAnswer(jsonObject.getJsonArrayOrNull("answer")?.getStringList()?.let { ids -> options.filter { ids.contains(it.id) }.toSet() } ?: setOf())
                FieldKind.CheckboxesFieldKind(options)
            }
            "image-upload-field" -> {
                // A stored answer is a remote image reference, while a null answer means nothing
                // has been uploaded yet.
                answer = jsonObject.getStringOrNull("answer")?.let { RemoteImagePickerImage(it) }
                FieldKind.ImageUploadFieldKind
            }
            "radio-buttons-field" -> {
                val options = jsonObject.getJsonArrayOrNull("options")?.mapJsonObjects(convert = { parseRadioOption(it) }) ?: emptyList()
                if(options.isEmpty()) {
                    throw JSONException("Radio buttons field has no options!")
                }
                // No answer is read for radio buttons, so answer starts null, and a required radio
                // field fails isAnswerValid until a SelectOption is assigned.
                FieldKind.RadioButtonsFieldKind(options)
            }
            "checkbox-field" -> {
                answer = jsonObject.getBooleanOrThrow("answer", false)
                FieldKind.CheckboxFieldKind(jsonObject.getStringOrThrow("checkboxText", ""))
            }
            "date-picker-field" -> {
                // The answer must be a plain ISO date such as yyyy-MM-dd, which is read as
                // midnight at UTC offset; a value with a time part would make LocalDate.parse
                // throw.
                answer = jsonObject.getStringOrNull("answer")?.let { LocalDate.parse(it).atStartOfDay().atOffset(ZoneOffset.UTC) }
                // Without startDate, the picker starts at the current time captured when the field
                // is constructed.
                FieldKind.DatePickerFieldKind(startDate = jsonObject.getStringOrNull("startDate")?.parseOffsetDateTime() ?: OffsetDateTime.now())
            }
            "inline-dropdown-field", "arrivaltime-field" -> {
                // Both inline-dropdown-field and arrivaltime-field parse options the same way and
                // share DropdownFieldKind.
                val options = jsonObject.getJsonArrayOrThrow("options").mapJsonObjects(convert = { parseSelectOption(it) })

                jsonObject.getStringOrNull("answer")?.let { str ->
                    answer = options.firstOrNull { it.id == str }
                }

                if(options.isEmpty()) {
                    throw JSONException("$type field has no options!")
                }
                FieldKind.DropdownFieldKind(options)
            }
            else -> throw JSONException("Unknown form field type: $type")
        }
    }

    private fun parseDropdownOption(it: JSONObject) = SelectOption(it)

    private fun parseSelectOption(it: JSONObject) = SelectOption(it)

    private fun parseChoiceOption(it: JSONObject) = ChoiceOption(it)

    private fun parseRadioOption(it: JSONObject) = SelectOption(it)

    private fun parseCheckboxOption(it: JSONObject) = SelectOption(it)

    /**
     * Matches by id and mutates the found option's value in place; answerItem's value is read with
     * no default.
     */
    private fun applyAnswerItem(options: List<ChoiceOption>, answerItem: JSONObject): ChoiceOption? {
        return options.firstOrNull { it.id == answerItem.getStringOrThrow("id") }?.apply {
            value = answerItem.getIntOrThrow("value")
        }
    }

    /**
     * Converts the answer to a JSON-compatible value
     */
    fun toJsonValue(): Any? {
        // The when covers every FieldKind, so adding a kind forces an update here and in
        // isAnswerValid. Image upload yields a file only when answer is a LocalImagePickerImage,
        // so the RemoteImagePickerImage set from JSON produces null. A missing stepper answer is
        // sent as 0.
        return when(kind) {
            is FieldKind.SingleLineTextFieldKind, is FieldKind.MultiLineTextFieldKind -> answer?.let { it as? String }
            is FieldKind.DropdownFieldKind, is FieldKind.PickerFieldKind, is FieldKind.RadioButtonsFieldKind -> (answer as? SelectOption)?.id
            is FieldKind.ImageUploadFieldKind -> (answer as? LocalImagePickerImage)?.file
            is FieldKind.StepperFieldKind -> (answer as? Int) ?: 0
            is FieldKind.MenuFieldKind -> (answer as? MenuAnswer)?.toJsonArray() ?: JSONArray()
            is FieldKind.CheckboxesFieldKind -> (answer as? CheckboxesAnswer)?.toJsonArray() ?: JSONArray()
            is FieldKind.CheckboxFieldKind -> answer as? Boolean
            is FieldKind.DatePickerFieldKind -> (answer as? OffsetDateTime)?.formatDateTimePattern("yyyy-MM-dd")
        }
    }

    open fun isAnswerValid(): Boolean {
        // Optional fields pass whatever their answer holds, even a value of the wrong type.
        if(!required) { return true }
        // Text must contain a non-blank character, the single checkbox must be exactly true, and a
        // stepper needs a value above 0 even if minValue is 0. Menus and checkbox groups need at
        // least one entry; the other kinds only need a non-null answer.
        return when(kind) {
            is FieldKind.SingleLineTextFieldKind, is FieldKind.MultiLineTextFieldKind -> {
                (answer as? String)?.isNotBlank() == true
            }
            is FieldKind.DatePickerFieldKind, is FieldKind.DropdownFieldKind, is FieldKind.ImageUploadFieldKind,
            is FieldKind.RadioButtonsFieldKind,is FieldKind.PickerFieldKind -> answer != null
            is FieldKind.CheckboxFieldKind -> answer == true
            is FieldKind.StepperFieldKind -> ((answer as? Int) ?: 0) > 0
            is FieldKind.MenuFieldKind -> (answer as? MenuAnswer)?.hasOptions() == true
            is FieldKind.CheckboxesFieldKind -> (answer as? CheckboxesAnswer)?.hasSelection() == true
        }
    }

    /**
     * One entry of a menu field; its mutable value carries the per-option answer that MenuAnswer
     * serialises.
     */
    class ChoiceOption(jsonObject: JSONObject) {
        val id: String = jsonObject.getStringOrThrow("id")
        val label: String = jsonObject.getStringOrThrow("label", "")
        private val sortOrder: Int = jsonObject.getIntOrThrow("sortOrder", 0)
        /**
         * Only the stepper-field type is accepted, and any other type makes the whole menu field
         * fail to parse.
         */
        private val fieldType: ChoiceType = when (val type = jsonObject.getStringOrThrow("type").lowercase()) {
            "stepper-field" -> ChoiceType.StepperField
            else -> throw JSONException("Unknown form field type: $type")
        }
        /**
         * Starts at 0 and is overwritten by applyAnswerItem when the stored answer names this
         * option.
         */
        var value: Any? = 0
        var attachedData: Any? = null

        enum class ChoiceType {
            StepperField
        }
    }

    /**
     * SelectOption does not override equals, so membership is by object identity, and callers must
     * add the same instances held in CheckboxesFieldKind.options.
     */
    class CheckboxesAnswer(var selectedOptions: Set<SelectOption> = emptySet()) {
        fun toJsonArray(): JSONArray = JSONArray(selectedOptions.map{ it.id })
        fun hasSelection(): Boolean = selectedOptions.isNotEmpty()
    }

    class MenuAnswer(val menuOptions: MutableList<ChoiceOption>) {
        fun toJsonArray(): JSONArray {
            val array = JSONArray()
            // Each option becomes an object with its id and its value, where a value that is not
            // an Int is sent as 0.
            menuOptions.forEach{ array.put(jsonObjectOf("id" to it.id, "value" to (it.value as? Int ?: 0)))}
            return array
        }
        fun hasOptions(): Boolean = menuOptions.isNotEmpty()
    }

    class SelectOption(jsonObject: JSONObject): OptionItem, IdTitleItem {
        override val id: String
        private val sortOrder: Int
        override val title: String

        val value
            get() = title

        init {
            id = jsonObject.getStringOrThrow("id")
            // The display title comes from the JSON key "value", and the value property below
            // returns that same title.
            title = jsonObject.getStringOrThrow("value")
            sortOrder = jsonObject.getIntOrThrow("sortOrder", 0)
        }
    }

    /**
     * A sealed interface lets the when expressions in toJsonValue and isAnswerValid stay
     * exhaustive without an else branch.
     */
    sealed interface FieldKind {
        data class SingleLineTextFieldKind(val keyboardType: KeyboardType, val capitalization: KeyboardCapitalization, val autocorrectionDisabled: Boolean): FieldKind
        object MultiLineTextFieldKind: FieldKind
        data class DropdownFieldKind(val options: List<SelectOption>): FieldKind
        data class PickerFieldKind(val options: List<SelectOption>): FieldKind
        data class MenuFieldKind(val options: List<ChoiceOption>, val placeholder: String, val menuButtonTitle: String?, val menuUrl: String?, val menuTitle: String?): FieldKind
        data class StepperFieldKind(val minValue: Int, val maxValue: Int?): FieldKind
        data class CheckboxesFieldKind(val options: List<SelectOption>): FieldKind
        object ImageUploadFieldKind: FieldKind
        data class RadioButtonsFieldKind(val options: List<SelectOption>): FieldKind
        data class CheckboxFieldKind(val checkboxText: String): FieldKind
        data class DatePickerFieldKind(val startDate: OffsetDateTime): FieldKind
    }
}
