package cn.lannedor.flygift.tools;

/**
 * Callers print arr[len-1] + "~" + arr[0], so the sort is descending: the lowest price ends up last.
 */
public class SortUtil {

	public static void bubbleSortFloat(Float[] arr) {
		if (arr == null) {
			return;
		}
		for (int i = 0; i < arr.length - 1; i++) {
			for (int j = 0; j < arr.length - 1 - i; j++) {
				if (arr[j] < arr[j + 1]) {
					Float temp = arr[j];
					arr[j] = arr[j + 1];
					arr[j + 1] = temp;
				}
			}
		}
	}
}
