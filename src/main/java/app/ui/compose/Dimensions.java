/*
 * Mutable holder for an integer height and width, both starting at 0 and changed only through
 * their setters.
 */
package app.ui.compose;

public final class Dimensions {
    private int height;
    private int width;

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setHeight(int i) {
        this.height = i;
    }

    public final void setWidth(int i) {
        this.width = i;
    }
}
