import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// A slot holding -1979 counts as empty.
public final class IntList {
    static final void clear(final int[] array) {
        for (int length = array.length, i = 0; i < length; ++i) {
            array[i] = -1979;
        }
    }

    /**
     * Fills the first free slot and returns its index, or -1 when the array is full; adding -1979
     * itself leaves the slot empty.
     */
    static final int add(final int[] array, final int value) {
        for (int length = array.length, i = 0; i < length; ++i) {
            if (array[i] == -1979) {
                array[i] = value;
                return i;
            }
        }
        return -1;
    }

    /**
     * index counts only filled slots and skips gaps, e.g. {5, -1979, 7}: get(1) is 7; past the
     * last filled one the result is -1979.
     */
    static final int get(final int[] array, final int index) {
        int c = 0;
        for (int length = array.length, i = 0; i < length; ++i) {
            if (array[i] != -1979) {
                if (c == index) {
                    return array[i];
                }
                ++c;
            }
        }
        return -1979;
    }

    /**
     * An index past the filled slots changes nothing.
     */
    static final void set(final int[] array, final int index, final int value) {
        int c = 0;
        for (int length = array.length, i = 0; i < length; ++i) {
            if (array[i] != -1979) {
                if (c == index) {
                    array[i] = value;
                    break;
                }
                ++c;
            }
        }
    }

    static final int count(final int[] values) {
        int c = 0;
        for (int i = 0; i < values.length; ++i) {
            if (values[i] != -1979) {
                ++c;
            }
        }
        return c;
    }

    /**
     * Asking for -1979 finds any free slot.
     */
    static final boolean contains(final int[] values, final int value) {
        for (int i = 0; i < values.length; ++i) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    static final void addUnique(final int[] destArray, final int value) {
        if (!contains(destArray, value)) {
            add(destArray, value);
        }
    }

    static final void addAllUnique(final int[] destArray, final int[] srcArray) {
        for (int i = 0; i < srcArray.length; ++i) {
            addUnique(destArray, srcArray[i]);
        }
    }

    static final void addAll(final int[] destArray, final int[] srcArray) {
        for (int i = 0; i < srcArray.length; ++i) {
            add(destArray, srcArray[i]);
        }
    }

    static final void print(final int[] values) {
        for (int count = count(values), i = 0; i < count; ++i) {
            System.out.print("" + get(values, i) + ",");
        }
        System.out.println("");
    }

    /**
     * Only the last match is emptied, leaving a gap in its place.
     */
    static final void remove(final int[] array, final int value) {
        for (int i = array.length - 1; i >= 0; --i) {
            if (array[i] == value) {
                array[i] = -1979;
                break;
            }
        }
    }

    /**
     * Only filled slots are written, so gaps are closed up in the stream.
     */
    static final void write(final int[] array, final DataOutputStream dos) throws IOException {
        final int count = count(array);
        dos.writeInt(count);
        for (int i = 0; i < count; ++i) {
            dos.writeInt(get(array, i));
        }
    }

    static final void read(final int[] array, final DataInputStream dis) throws IOException {
        final int count = dis.readInt();
        clear(array);
        for (int i = 0; i < count; ++i) {
            // Values go to the front of the array, which must have at least count slots, or the
            // write throws ArrayIndexOutOfBoundsException.
            array[i] = dis.readInt();
        }
    }
}
