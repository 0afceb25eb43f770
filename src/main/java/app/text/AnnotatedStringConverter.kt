/*
 * Converts between Compose AnnotatedString and Android spanned text by storing each span style as
 * an android.text.Annotation keyed "androidx.compose.text.SpanStyle", with the style serialised
 * into the annotation's value. toCharSequence writes styles with SpanStyleEncoder and
 * toAnnotatedString reads them back with SpanStyleParser, so both directions depend on the same
 * key and on matching formats. Conversions to and from n0_2 go straight to NativeAnnotatedString.
 */
package app.text

import android.text.Annotation
import android.text.SpannableString
import android.text.Spanned
import androidx.compose.ui.platform.n0_2
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle

internal object AnnotatedStringConverter {
    fun toAnnotatedString(charSequence: CharSequence?): AnnotatedString? {
        return if (charSequence == null) null else
            if (charSequence !is Spanned) {
                AnnotatedString(charSequence.toString())
            } else {
                val spans = charSequence.getSpans(0, charSequence.length, Annotation::class.java)
                val annotations: MutableList<AnnotatedString.Range<SpanStyle>> = mutableListOf()

                // Annotations under any other key are skipped and do not appear in the result; for
                // example, an annotation with the style key spanning 0 to 5 becomes a range with
                // start 0 and end 5.
                spans.forEach { annotation ->
                    when (annotation.key) {
                        "androidx.compose.text.SpanStyle" -> {
                            // The start of this range.
                            val start = charSequence.getSpanStart(annotation)

                            // The end of this range.
                            val end = charSequence.getSpanEnd(annotation)

                            annotations += AnnotatedString.Range(
                                item = SpanStyleParser(annotation.value).parseSpanStyle(),
                                start = start,
                                end = end
                            )
                        }
                    }
                }

                AnnotatedString(text = charSequence.toString(), spanStyles = annotations)
            }
    }

    fun toCharSequence(annotatedString: AnnotatedString): CharSequence {
        // Only span styles are carried over; when there are none, the plain text is returned
        // unchanged.
        return if (annotatedString.spanStyles.isEmpty()) {
            annotatedString.text
        } else {
            val result = SpannableString(annotatedString.text)
            val builder = SpanStyleEncoder()

            annotatedString.spanStyles.forEach {
                val spanStyle = it.item
                val start = it.start
                val end = it.end

                // One encoder is reused for every range, so it is reset first to keep one style's
                // encoding out of the next.
                builder.reset()
                builder.encode(spanStyle)
                result.setSpan(
                    Annotation("androidx.compose.text.SpanStyle", builder.encodedString()),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            result
        }
    }

    fun canConvert(entry: n0_2): Boolean {
        return NativeAnnotatedString.canConvert(entry)
    }

    fun fromNative(entry: n0_2): AnnotatedString {
        return NativeAnnotatedString.fromNative(entry)
    }

    fun toNative(charSequence: AnnotatedString): n0_2 {
        return NativeAnnotatedString.toNative(charSequence)
    }
}
