/*
 * Turns the raw attribute map of a profile into labelled display rows, one for each configured
 * profile field that has something to show. buildFields takes attributes from the user, or else
 * from the member, and walks the fields that have hasProfileOption set. It picks a conversion by
 * field kind and keyboard type. Every row passes through addIfNotEmpty, which drops null or empty
 * text. The URL and phone builders add link styling and a tagged string annotation that carries
 * the raw value.
 */
package app.member

import android.content.Context
import app.ixvario.model.Member
import app.ixvario.model.UserProfile
import app.ixvario.model.UserProfile.AddressFieldNames
import app.compose.extensions.formatLocalizedDate
import app.compose.extensions.fromEpochSeconds
import app.compose.extensions.linkifyEmail
import app.compose.extensions.nullIfEmpty
import app.compose.extensions.getStringList
import app.compose.extensions.parseOffsetDateTime
import app.config.ProfileConfig.ProfileField
import app.core.AppConfig
import app.form.FormField
import app.json.JsonValues
import app.main.StringIds
import app.util.Logger
import app.util.getStringOrDefault
import app.util.getStringResource
import androidx.compose.ui.text.input.KeyboardType
import richtext.spans.RichTextStyle
import androidx.compose.ui.text.AnnotatedString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Data class to represent a personal information item.
 */
data class PersonalInfoItem(
	val label: String,
	val value: AnnotatedString?
) {
	companion object {
		/**
		 * This is the only place rows are added, so no row ever has a null or zero-length value.
		 */
		private fun addIfNotEmpty(
			list: MutableList<PersonalInfoItem>,
			field: ProfileField,
			value: AnnotatedString?
		) {
			if (!value.isNullOrEmpty()) {
				list.add(
					PersonalInfoItem(
						label = field.label,
						value = value
					)
				)
			}
		}

		/**
		 * A null string stays null and is then dropped by addIfNotEmpty.
		 */
		private fun addStringIfPresent(
			list: MutableList<PersonalInfoItem>,
			field: ProfileField,
			value: String?
		) {
			addIfNotEmpty(list, field, value?.let { AnnotatedString(it) })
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
			// A non-null user attribute map wins even when it is empty. With neither source, every
			// lookup misses and the result is an empty list.
			val fieldValues = user?.attributes ?: member?.attributes ?: hashMapOf()
			val personalInfo = mutableListOf<PersonalInfoItem>()
			// Fields without the profile option never produce a row, and that includes address
			// fields.
			val profileFields = fields.filter { it.hasProfileOption }

			// Keeps the merged address row to at most one, placed where the first address field
			// appears among the profile fields.
			var addressAdded = false

			for (addressField in profileFields) {
				// Address fields are recognised by fieldId, while every other kind reads its value
				// by id2.
				if (AddressFieldNames.getFields().contains(addressField.fieldId)) {
					// All address parts are merged into the first address field
					if (!addressAdded) {
						// Address parts are joined in AddressFieldNames.getFields() order, not profile
						// field order, and missing or empty parts are dropped, e.g. "Main 1" and
						// "Utrecht" become "Main 1, Utrecht".
						val addressParts = AddressFieldNames.getFields()
							.mapNotNull { fieldId ->
								fieldValues[fieldId]?.let { value ->
									JsonValues.asString(value)?.nullIfEmpty()
								}
							}

						if (addressParts.isNotEmpty()) {
							addStringIfPresent(personalInfo, addressField, addressParts.joinToString(", "))
						}
						// This is set even when no part had a value, so later address fields are
						// skipped rather than retried.
						addressAdded = true
					}
					continue
				}

				when (val fieldKind = addressField.kind) {
					is FormField.FieldKind.SingleLineTextFieldKind -> {
						when (fieldKind.keyboardType) {
							KeyboardType.Uri -> {
								// The row shows a localized link label built from the field label,
								// and the URL itself travels only in the annotation.
								val url = fieldValues[addressField.id2]?.let { JsonValues.asString(it)?.nullIfEmpty() }
								if (url != null) {
									val urlAnnotatedString = buildUrlField(context, addressField.label, url)
									addIfNotEmpty(personalInfo, addressField, urlAnnotatedString)
								}
							}

							// When asInt yields null, the field is skipped without a row. For
							// example, a readable 42 becomes "42".
							KeyboardType.Number -> {
								val numberValue = fieldValues[addressField.id2]
								if (numberValue != null) {
									JsonValues.asInt(numberValue)?.let {
										addStringIfPresent(personalInfo, addressField, it.toString())
									}
								}
							}

							// The text comes from Double.toString, so a whole number 3 shows as
							// "3.0".
							KeyboardType.Decimal -> {
								val floatValue = fieldValues[addressField.id2]
								if (floatValue != null) {
									JsonValues.asDouble(floatValue)?.let {
										addStringIfPresent(personalInfo, addressField, it.toString())
									}
								}
							}

							KeyboardType.Email -> {
								val email = fieldValues[addressField.id2]?.let { JsonValues.asString(it)?.nullIfEmpty() }
								if (email != null) {
									val emailAnnotatedString = email.linkifyEmail()
									addIfNotEmpty(personalInfo, addressField, emailAnnotatedString)
								}
							}

							// The phone number is both the visible text and the annotation value.
							KeyboardType.Phone -> {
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
						// Both values produce a row: true shows the localized yes string and false
						// shows the localized no string.
						val checkboxValue = fieldValues[addressField.id2]
						if (checkboxValue != null) {
							JsonValues.asBoolean(checkboxValue)?.let {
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
						// Only a JSONArray value counts. The output follows the order of the
						// configured options, not the stored order, and unknown ids are ignored.
						// For example, stored ["b","a"] with options a=Red and b=Blue gives "Red,
						// Blue". If nothing matches, the joined string is empty and no row is
						// added.
						val checkboxesArray = fieldValues[addressField.id2] as? JSONArray
						if (checkboxesArray != null) {
							val selectedIds = checkboxesArray.getStringList()
							if (selectedIds != null) {
								val selectedOptions = fieldKind.options
									.filter { selectedIds.contains(it.id) }
									.map { it.value }
								addStringIfPresent(personalInfo, addressField, selectedOptions.joinToString(", "))
							}
						}
					}

					is FormField.FieldKind.DatePickerFieldKind -> {
						val dateValue = fieldValues[addressField.id2]
						// The value is tried as epoch seconds first, and as an offset date-time
						// string only when asLong yields null. Either way, only the local date
						// part is shown.
						val offsetDateTime = JsonValues.asLong(dateValue)?.let {
							it.fromEpochSeconds()
						} ?: JsonValues.asString(dateValue)?.let {
							it.parseOffsetDateTime()
						}
						offsetDateTime?.let {
							addStringIfPresent(personalInfo, addressField, it.toLocalDate().formatLocalizedDate())
						}
					}

					else -> {
						// Other kinds expect a JSONObject and show its "title". A missing title
						// gives an empty string, so no row appears. Values that are not objects
						// are only logged.
						val fieldValue = fieldValues[addressField.id2] as? JSONObject
						if (fieldValue != null) {
							addStringIfPresent(personalInfo, addressField, fieldValue.getStringOrDefault("title", ""))
						} else {
							Logger.log("Field with ID ${addressField.id2} has unknown type")
						}
					}
				}
			}

			return personalInfo
		}

		/**
		 * The whole label text, from 0 to its end, gets the link style and a "URL" annotation
		 * holding the raw url.
		 */
		private fun buildUrlField(context: Context, label: String, url: String): AnnotatedString {
			val builder = AnnotatedString.Builder()
			builder.append(context.getString(StringIds.linkLabel, label))
			builder.addStyle(RichTextStyle.getDefault().linkStyle, 0, builder.length)
			builder.addStringAnnotation("URL", url, 0, builder.length)
			return builder.toAnnotatedString()
		}

		/**
		 * Same layout as buildUrlField, but the visible text is the number itself and the tag is
		 * "Phone".
		 */
		private fun buildPhoneField(phone: String): AnnotatedString {
			val builder = AnnotatedString.Builder()
			builder.append(phone)
			builder.addStyle(RichTextStyle.getDefault().linkStyle, 0, builder.length)
			builder.addStringAnnotation("Phone", phone, 0, builder.length)
			return builder.toAnnotatedString()
		}
	}
}
