/*
 * Parses the first form in the stub member data file with FormDefinition, prints each field's id
 * and kind, and checks that there are 12 fields. The file path is taken relative to the test run's
 * working directory.
 */
package app.form

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FormFieldTest {
    @Test
    fun debug() {
        val seed = JSONObject(File("stubs/data/member.json").readText()).getJSONObject("resources").getJSONArray("forms").getJSONObject(0)
        val form = FormDefinition(seed)
        println("FIELDS " + form.formFields.map { it.fieldId + ":" + it.kind })
        assertEquals(12, form.formFields.size)
    }
}
