package com.ixvalio.ibus.config;

/**
 * A component that is given the cluster configuration at start-up.
 */
public interface ConfigurationAware {

    /**
     * Given at start-up, with this node's cluster settings.
     */
    void setClusterConfiguration(ClusterConfiguration clusterConfiguration);
}
