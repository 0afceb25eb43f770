/*
 * Contract for items that expose two strings, an id and a title.
 */
package app.ui.compose;

public interface IdTitleItem {
    String getId();

    String getTitle();
}
