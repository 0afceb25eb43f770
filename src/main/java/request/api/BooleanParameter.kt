/*
 * Sends a boolean as form text "1" for true, "0" for false.
 */
package request.api

class BooleanParameter(key: String, value: Boolean) :
    StringParameter(key, if (value) "1" else "0")
