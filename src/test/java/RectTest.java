/*
 * Checks that Rect.intersects is false for boxes that only share an edge and true once they
 * overlap, in either order.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rect.intersects: boxes that only touch at an edge do not meet; any overlap does. */
public class RectTest {

    static Rect box(int x, int y, int width, int height) {
        Rect rect = new Rect();
        rect.setBounds(x, y, width, height);
        return rect;
    }

    @Test
    public void touchingEdgesDoNotIntersectOverlapsDo() {
        Rect box = box(10, 10, 10, 10);
        int[][] touching = {{0, 10}, {20, 10}, {10, 0}, {10, 20}};
        for (int[] at : touching) {
            assertFalse(box.intersects(box(at[0], at[1], 10, 10)));
            // Each touching box is nudged one pixel toward the centre at 15: {0,10} becomes 1,11,
            // overlapping by one pixel.
            assertTrue(box.intersects(box(at[0] + Integer.signum(15 - at[0]), at[1] + Integer.signum(15 - at[1]), 10, 10)));
        }
        assertTrue(box.intersects(box(12, 12, 2, 2)));
        assertTrue(box(12, 12, 2, 2).intersects(box));
    }
}
