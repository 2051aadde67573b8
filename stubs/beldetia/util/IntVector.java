// Stand-in for the toolkit's beldetia.util.IntVector: only the members this project calls.
package beldetia.util;

import java.util.Arrays;

/**
 * Growable list of ints.
 */
public class IntVector {

    private int[] data = new int[10];
    private int size = 0;

    /**
     * Appends a value to the end.
     */
    public void addElement(int value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        data[size++] = value;
    }

    /**
     * Returns the value at the given index.
     */
    public int elementAt(int index) {
        checkIndex(index);
        return data[index];
    }

    /**
     * Returns the value at the given index (same as {@link #elementAt(int)}).
     */
    public int get(int index) {
        return elementAt(index);
    }

    /**
     * Returns the number of values.
     */
    public int size() {
        return size;
    }

    /**
     * Removes the value at the given index, shifting the later ones down.
     */
    public void removeElementAt(int index) {
        checkIndex(index);
        System.arraycopy(data, index + 1, data, index, size - index - 1);
        size--;
    }

    /**
     * Returns a new array holding the values.
     */
    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }
}
