package app.member

import android.content.Context
import app.ixvario.model.Member
import app.ixvario.model.UserProfile
import app.ixvario.model.UserProfile.AddressFieldNames
import app.compose.extensions.formatDate
import app.compose.extensions.fromEpochSeconds
import app.compose.extensions.linkifyEmail
import app.compose.extensions.nullIfEmpty
import app.compose.extensions.parseIdList
import app.compose.extensions.parseOffsetDateTime
import app.config.ProfileConfig.ProfileField
import app.core.AppConfig
import app.form.FormField
import app.json.JsonValues
import app.main.StringIds
import app.util.Logger
import app.util.getStringOrThrow
import app.util.getStringResource
import B1.y_2
import richtext.spans.SpanStyles
import w1.d_2
import org.json.JSONArray
import org.json.JSONObject

/**
 * Data class to represent a personal information item.
 */
data class PersonalInfoItem(
	val label: String,
	val value: d_2?
) {
	companion object {
		private fun addIfNotEmpty(
			list: MutableList<PersonalInfoItem>,
			field: ProfileField,
			value: d_2?
		) {
			// Null or empty values add no row.
			if (!value.isNullOrEmpty()) {
				list.add(
					PersonalInfoItem(
						label = field.label,
						value = value
					)
				)
			}
		}

		private fun addStringIfPresent(
			list: MutableList<PersonalInfoItem>,
			field: ProfileField,
			value: String?
		) {
			addIfNotEmpty(list, field, value?.let { d_2(it) })
		}

		/**
		 * Builds the list of personal info fields from member/user profile data.
		 * Handles address merging, URL linkification, email/phone
		 * active text, and profile field options.
		 */
		fun buildFields(
			context: Context,
			member: Member?,
			user: UserProfile?,
			fields: List<ProfileField> = AppConfig.currentUserSettings.profileConfig.fields
		): List<PersonalInfoItem> {
			// User values take precedence over member values; with neither, every lookup below
			// finds nothing.
			val fieldValues = user?.fieldValues ?: member?.fieldValues ?: hashMapOf()
			val personalInfo = mutableListOf<PersonalInfoItem>()
			// The result keeps the order of these filtered fields.
			val profileFields = fields.filter { it.hasProfileOption() }

			var addressAdded = false

			for (addressField in profileFields) {
				if (AddressFieldNames.fields.contains(addressField.id2)) {
					// All address parts are merged into the first address field
					if (!addressAdded) {
						// Address parts are joined in AddressFieldNames.fields order, not profile
						// field order, and missing or empty parts are dropped, e.g. "Main 1" and
						// "Utrecht" become "Main 1, Utrecht".
						val addressParts = AddressFieldNames.fields
							.mapNotNull { fieldId ->
								fieldValues[fieldId]?.let { value ->
									JsonValues.asString(value)?.nullIfEmpty()
								}
							}

						if (addressParts.isNotEmpty()) {
							addStringIfPresent(personalInfo, addressField, addressParts.joinToString(", "))
						}
						// Set even when no part had a value, so later address fields never add an
						// address row.
						addressAdded = true
					}
					// Address fields always skip the per-kind handling below.
					continue
				}

				when (val fieldKind = addressField.kind) {
					is FormField.FieldKind.SingleLineTextFieldKind -> {
						when (fieldKind.keyboardType) {
							y_2.j() -> {
								val url = fieldValues[addressField.id2]?.let { JsonValues.asString(it)?.nullIfEmpty() }
								if (url != null) {
									val urlAnnotatedString = buildUrlField(context, addressField.label, url)
									addIfNotEmpty(personalInfo, addressField, urlAnnotatedString)
								}
							}

							y_2.d() -> {
								val numberValue = fieldValues[addressField.id2]
								if (numberValue != null) {
									// Values that JsonValues.asInt cannot read add no row.
									JsonValues.asInt(numberValue)?.let {
										addStringIfPresent(personalInfo, addressField, it.toString())
									}
								}
							}

							y_2.b() -> {
								val floatValue = fieldValues[addressField.id2]
								if (floatValue != null) {
									JsonValues.asDouble(floatValue)?.let {
										addStringIfPresent(personalInfo, addressField, it.toString())
									}
								}
							}

							y_2.c() -> {
								val email = fieldValues[addressField.id2]?.let { JsonValues.asString(it)?.nullIfEmpty() }
								if (email != null) {
									val emailAnnotatedString = email.linkifyEmail()
									addIfNotEmpty(personalInfo, addressField, emailAnnotatedString)
								}
							}

							y_2.g() -> {
								val phone = fieldValues[addressField.id2]?.let { JsonValues.asString(it)?.nullIfEmpty() }
								if (phone != null) {
									val phoneAnnotatedString = buildPhoneField(phone)
									addIfNotEmpty(personalInfo, addressField, phoneAnnotatedString)
								}
							}

							else -> {
								val textValue = fieldValues[addressField.id2]?.let { JsonValues.asString(it)?.nullIfEmpty() }
								if (textValue != null) {
									addStringIfPresent(personalInfo, addressField, textValue)
								}
							}
						}
					}

					is FormField.FieldKind.MultiLineTextFieldKind -> {
						val multiLineValue = fieldValues[addressField.id2]?.let { JsonValues.asString(it)?.nullIfEmpty() }
						if (multiLineValue != null) {
							addStringIfPresent(personalInfo, addressField, multiLineValue)
						}
					}

					is FormField.FieldKind.CheckboxFieldKind -> {
						val checkboxValue = fieldValues[addressField.id2]
						if (checkboxValue != null) {
							JsonValues.asBoolean(checkboxValue)?.let {
								// Booleans are shown as the localized yes or no text.
								val resultText = if (it) {
									getStringResource(context, StringIds.yes)
								} else {
									getStringResource(context, StringIds.no)
								}
								addStringIfPresent(personalInfo, addressField, resultText)
							}
						}
					}

					is FormField.FieldKind.CheckboxesFieldKind -> {
						// Values that are not a JSONArray add no row.
						val checkboxesArray = fieldValues[addressField.id2] as? JSONArray
						if (checkboxesArray != null) {
							val selectedIds = checkboxesArray.parseIdList()
							if (selectedIds != null) {
								// Selected options keep their order in the options list, and ids
								// with no matching option are ignored.
								val selectedOptions = fieldKind.options
									.filter { selectedIds.contains(it.id) }
									.map { it.value }
								addStringIfPresent(personalInfo, addressField, selectedOptions.joinToString(", "))
							}
						}
					}

					is FormField.FieldKind.DatePickerFieldKind -> {
						val dateValue = fieldValues[addressField.id2]
						// A numeric value is read as epoch seconds first; otherwise the string is
						// parsed. If both fail, no row is added.
						val offsetDateTime = JsonValues.asLong(dateValue)?.let {
							fromEpochSeconds(it)
						} ?: JsonValues.asString(dateValue)?.let {
							it.parseOffsetDateTime()
						}
						offsetDateTime?.let {
							addStringIfPresent(personalInfo, addressField, it.toLocalDate().formatDate())
						}
					}

					else -> {
						val fieldValue = fieldValues[addressField.id2] as? JSONObject
						if (fieldValue != null) {
							// Object values show their "title" entry, or an empty string if it is
							// missing.
							addStringIfPresent(personalInfo, addressField, fieldValue.getStringOrThrow("title", ""))
						} else {
							// Any value that is not a JSONObject is logged and skipped, including
							// a missing value.
							Logger.log("Field with ID ${addressField.id2} has unknown type")
						}
					}
				}
			}

			return personalInfo
		}

		private fun buildUrlField(context: Context, label: String, url: String): d_2 {
			val builder = d_2.b_2()
			// The visible text is the label-based link string, while the url itself is passed with
			// the "URL" tag.
			builder.g(context.getString(StringIds.linkLabel, label))
			builder.c(SpanStyles.instance.linkStyle, 0, builder.k())
			builder.a("URL", url, 0, builder.k())
			return builder.q()
		}

		private fun buildPhoneField(phone: String): d_2 {
			val builder = d_2.b_2()
			builder.g(phone)
			builder.c(SpanStyles.instance.linkStyle, 0, builder.k())
			builder.a("Phone", phone, 0, builder.k())
			return builder.q()
		}
	}
}
