/*
 * Three server node states are singletons coded '0' to '2'. The private constructor and the static
 * fields mean each state exists once, so callers may compare them with ==.
 */
package com.ixvalio.messages.fields;

/**
 * Status of a server node.
 */
public final class NodeStatus extends AbstractCharEnumField {

	private static final NodeStatus SERVER_IS_ACTIVE = new NodeStatus('0', "SERVER_IS_ACTIVE");
	private static final NodeStatus SERVER_IS_INACTIVE = new NodeStatus('1', "SERVER_IS_INACTIVE");
	private static final NodeStatus SERVER_IS_SYNCHRONIZED = new NodeStatus('2', "SERVER_IS_SYNCHRONIZED");

	private NodeStatus(char value, String name) {
		super(value, name);
	}

	public static NodeStatus SERVER_IS_ACTIVE() {
		return SERVER_IS_ACTIVE;
	}

	public static NodeStatus SERVER_IS_INACTIVE() {
		return SERVER_IS_INACTIVE;
	}

	public static NodeStatus SERVER_IS_SYNCHRONIZED() {
		return SERVER_IS_SYNCHRONIZED;
	}
}
