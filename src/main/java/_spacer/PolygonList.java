/*
 * A fixed-capacity queue of triangles for one frame. add appends and clear resets the counters
 * without freeing slots. linkItems chains the stored triangles in insertion order through their
 * next fields, ready for sorting.
 */
package _spacer;

public class PolygonList {

    private int count;
    private int capacity;
    private int cursor;
    private int insertIndex;
    private Triangle[] items;

    public PolygonList(int size) {
        count = 0;
        capacity = size;
        items = new Triangle[size];
        cursor = 0;
        insertIndex = 0;
    }

    public void clear() {
        count = 0;
        insertIndex = 0;
        cursor = 0;
    }

    public Triangle[] getItems() {
        return items;
    }

    public int size() {
        return count;
    }

    public void add(Triangle triangle) {
        count++;
        // Nothing checks the capacity, so adding past the array length throws
        // ArrayIndexOutOfBoundsException.
        items[insertIndex++] = triangle;
    }

    public void linkItems() {
        int i;
        for (i = 1; i < count; i++)
            items[i - 1].next = items[i];

        // An empty list links nothing. Otherwise the last stored triangle ends the chain.
        if (count > 0)
            items[i - 1].next = null;
    }
}
