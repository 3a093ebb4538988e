package com.ixvalio.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Miscellaneous helpers.
 */
public final class Tools {

	private Tools() {
	}

	/**
	 * Splits a list into consecutive chunks of at most maxLength elements (all in one chunk when
	 * maxLength is not positive). An empty or null list gives one empty chunk, so a list reply is
	 * still sent.
	 */
	public static <T> List<List<T>> splitList(List<T> list, int maxLength) {
		List<List<T>> res = new ArrayList<List<T>>();
		if (list == null || list.isEmpty()) {
			res.add(new ArrayList<T>());
			return res;
		}
		int size = list.size();
		// A positive list size keeps the step positive, so the loop ends.
		int step = maxLength > 0 ? maxLength : size;
		for (int i = 0; i < size; i += step) {
			// Chunks are copies, so later changes to the list do not affect them. For example, 5
			// elements with maxLength 2 give chunks of 2, 2 and 1.
			res.add(new ArrayList<T>(list.subList(i, Math.min(size, i + step))));
		}
		return res;
	}
}
