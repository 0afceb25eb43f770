/*
 * Checks the JSONObject getter extensions, jsonObjectOf, jsonArrayOf and isValidEmail against one
 * shared fixture. Each of the fixture's keys covers a case: a string, an explicit null, numbers, a
 * boolean and an empty object.
 */
package app.util

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilRulesTest {
    private val json = JSONObject("""{"name":"Anna","empty":null,"age":21,"flag":1,"off":false,"obj":{}}""")

    @Test
    fun jsonGettersTellMissingNullAndWrongTypeApart() {
        assertEquals("Anna", json.getStringOrThrow("name"))
        assertNull(json.getStringOrNull("empty"))
        // A missing key with a default returns that default instead of throwing.
        assertEquals("fallback", json.getStringOrThrow("missing", "fallback"))
        // An explicit JSON null counts as absent for OrThrow, and the error message starts with
        // the key name.
        val error = assertThrows(JSONException::class.java) { json.getStringOrThrow("empty") }
        assertTrue(error.message!!.startsWith("empty must exist"))
        // a wrong type is null for OrNull, the default or an error for OrThrow
        assertNull(json.getIntOrNull("obj"))
        assertEquals(7, json.getIntOrThrow("obj", 7))
        assertThrows(JSONException::class.java) { json.getJsonArrayOrThrow("obj") }
    }

    @Test
    fun booleansAcceptNumbers() {
        // flag holds the number 1, which is read as true.
        assertTrue(json.getBooleanOrThrow("flag"))
        assertFalse(json.getBooleanOrThrow("off"))
        assertNull(json.getBooleanOrNull("obj"))
        assertTrue(json.getBooleanOrThrow("missing", true))
    }

    @Test
    fun jsonObjectOfKeepsTheLastOfARepeatedKey() {
        // The pairs are applied in order, so the later "a" to 2 overwrites "a" to 1.
        val built = jsonObjectOf("a" to 1, "b" to "x", "a" to 2)
        assertEquals(2, built.getInt("a"))
        assertEquals(1, jsonArrayOf(built).length())
    }

    @Test
    fun emailValidation() {
        assertTrue("anna@example.org".isValidEmail())
        assertFalse("".isValidEmail())
        assertFalse("anna@".isValidEmail())
    }
}
