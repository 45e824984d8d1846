package app.core;

import java.util.Arrays;

/**
 * Array helpers; the arrays given back keep the component type of the array given.
 */
public class ArrayUtil {

	public static Object[] emptyArray() {
		return new Object[0];
	}

	public static <T> T[] append(T[] array, T element) {
		T[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = element;
		return result;
	}

	/**
	 * position must lie in 0..length-1, and the elements after it move down one place:
	 * removeAt([a, b, c], 1) gives [a, c].
	 */
	public static <T> T[] removeAt(T[] array, int position) {
		T[] result = Arrays.copyOf(array, array.length - 1);
		System.arraycopy(array, position + 1, result, position, array.length - position - 1);
		return result;
	}
}
