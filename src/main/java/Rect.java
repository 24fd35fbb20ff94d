/**
 * Holds a mutable rectangle as an origin plus a size and tests it for overlap with another,
 * treating the right and bottom edges as exclusive.
 */
public final class Rect {

    public int x;
    public int y;
    public int width = 0;
    public int height = 0;

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getRight() {
        return x + width;
    }

    public int getBottom() {
        return y + height;
    }

    public boolean intersects(Rect other) {
        int right = getRight();
        int bottom = getBottom();

        // Touching edges don't count: a rect with y 0 and height 10 has bottom 10, so against
        // other.y 10 this returns false.
        if (bottom <= other.y) {
            return false;
        }
        if (y >= other.getBottom()) {
            return false;
        }
        if (right <= other.x) {
            return false;
        }
        if (x >= other.getRight()) {
            return false;
        }
        return true;
    }
}
