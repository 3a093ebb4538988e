package com.ixvalio.ibus.replication;

/**
 * Replication control of the node.
 */
public interface ReplicationController {
}
