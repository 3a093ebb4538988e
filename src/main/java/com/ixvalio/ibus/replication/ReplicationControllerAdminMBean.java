package com.ixvalio.ibus.replication;

/**
 * JMX view of the node replication state.
 */
public interface ReplicationControllerAdminMBean {

	boolean isActiveNode();

	boolean isSynchronizedNode();

	/**
	 * The setters let an operator set each flag independently of the other.
	 */
	void setActiveNode(boolean active);

	void setSynchronizedNode(boolean synchronizedNode);
}
