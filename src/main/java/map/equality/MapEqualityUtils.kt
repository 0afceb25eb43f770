/*
 * Compares maps by size and then by looking up each entry of one map in the other, and hashes a
 * map through its entry set.
 */
package map.equality

object MapEqualityUtils {

    fun mapsEqual(thisMap: Map<*, *>, otherMap: Map<*, *>): Boolean {
        // Unequal sizes mean the maps cannot be equal.
        if (thisMap.size != otherMap.size) {
            return false
        }

        // Equal sizes with an empty map mean both are empty.
        if (otherMap.isEmpty()) {
            return true
        }

        val nonMatch = otherMap.entries.firstOrNull { otherEntry ->
            !entryMatches(thisMap, otherEntry)
        }

        return nonMatch == null
    }

    fun entryMatches(map: Map<*, *>, element: Map.Entry<*, *>): Boolean {
        val obj = map[element.key]

        // A null lookup counts as a match only when the key is present: for {a=null}, the entry
        // a=null matches, but for an empty map it does not.
        return when {
            obj != null -> obj == element.value
            obj == null && element.value == null -> map.containsKey(element.key)
            else -> false
        }
    }

    fun hashEntries(map: Map<*, *>) = map.entries.hashCode()
}
