/*
 * Five execution conditions are defined as singletons coded '0' to '4'. Unlike the other
 * enumerated types here, the constants use mixed-case names, and getName returns that same text,
 * such as "OnlyBest".
 */
package com.ixvalio.messages.fields;

/**
 * Condition on the execution of an order.
 */
public final class ExecutionCondition extends AbstractCharEnumField {

	/**
	 * findByName in the base class matches names exactly and with case, so a lookup must pass
	 * "OnlyBest", not "ONLY_BEST".
	 */
	private static final ExecutionCondition OnlyBest = new ExecutionCondition('0', "OnlyBest");
	private static final ExecutionCondition IcebergIsHiddenSeparated = new ExecutionCondition('1', "IcebergIsHiddenSeparated");
	private static final ExecutionCondition SplitAndMergeQuantity = new ExecutionCondition('2', "SplitAndMergeQuantity");
	private static final ExecutionCondition AcknowledgeOnTrade = new ExecutionCondition('3', "AcknowledgeOnTrade");
	private static final ExecutionCondition Contribute = new ExecutionCondition('4', "Contribute");

	private ExecutionCondition(char value, String name) {
		super(value, name);
	}

	public static ExecutionCondition OnlyBest() {
		return OnlyBest;
	}

	public static ExecutionCondition IcebergIsHiddenSeparated() {
		return IcebergIsHiddenSeparated;
	}

	public static ExecutionCondition SplitAndMergeQuantity() {
		return SplitAndMergeQuantity;
	}

	public static ExecutionCondition AcknowledgeOnTrade() {
		return AcknowledgeOnTrade;
	}

	public static ExecutionCondition Contribute() {
		return Contribute;
	}
}
