package mentions

/** Something that can be mentioned with @ in a text field; [label] is the text inserted after the @. */
abstract class MentionItem {
    abstract fun label(): String
}
