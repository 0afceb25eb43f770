/*
 * Links a picked mention item to its current character range.
 */
package mentions

class MentionEntry(val option: MentionItem, var selection: IntRange)
