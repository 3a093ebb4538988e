package com.ixvalio.st.common.data.utils;

import com.ixvalio.messages.fields.ExecutionCondition;

import java.util.List;

/**
 * Helpers on order execution conditions. OnlyBest, IcebergIsHiddenSeparated and
 * SplitAndMergeQuantity decide how an order sits in the book and cannot be changed by a
 * replace; the other conditions can.
 */
public final class ExecutionConditionUtil {

	private ExecutionConditionUtil() {
	}

	private static boolean isUpdatable(ExecutionCondition condition) {
		return !ExecutionCondition.OnlyBest().equals(condition)
				&& !ExecutionCondition.IcebergIsHiddenSeparated().equals(condition)
				&& !ExecutionCondition.SplitAndMergeQuantity().equals(condition);
	}

	/** Whether a replace request may carry these conditions: only updatable ones. */
	public static boolean isExecutionConditionUpdateListValid(List<ExecutionCondition> conditions) {
		// A null or empty list is valid.
		if (conditions != null) {
			for (ExecutionCondition c : conditions) {
				if (!isUpdatable(c)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Applies requested conditions to an order's list: its non-updatable conditions stay, its
	 * updatable ones become the requested updatable ones.
	 */
	public static void updateExecutionConditionsList(List<ExecutionCondition> current, List<ExecutionCondition> requested) {
		// Updatable conditions go first, so any not requested again are dropped: current
		// [OnlyBest, A] with requested [B, OnlyBest] gives [OnlyBest, B].
		current.removeIf(ExecutionConditionUtil::isUpdatable);
		if (requested != null) {
			for (ExecutionCondition c : requested) {
				// Non-updatable requests are ignored, and a condition repeated in the request is
				// added once.
				if (isUpdatable(c) && !current.contains(c)) {
					current.add(c);
				}
			}
		}
	}
}
