/*
 * Reads shop settings JSON into ShopConfig. The member-card switch comes from the "useCreo" key,
 * with false as its default.
 */
package app.config

import app.util.getBooleanOrThrow
import org.json.JSONObject
import parser.JsonParser

data class ShopConfig(
  val useMemberCards: Boolean = false,
) {

  companion object ShopConfigParser : JsonParser<ShopConfig> {
    override fun parse(jsonObject: JSONObject): ShopConfig {
      return ShopConfig(
        useMemberCards = jsonObject.getBooleanOrThrow("useCreo", false),
      )
    }
  }

}
