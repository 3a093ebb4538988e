package com.ixvalio.ibus.config;

/**
 * The cluster settings of this server node.
 */
public interface ClusterConfiguration {

    /**
     * Name of this node within the cluster.
     */
    String getNodeName();
}
