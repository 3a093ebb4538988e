/*
 * Holds a cluster node's name and a flag for cleaning up a previous run, both set through plain
 * setters; getNodeName fulfils the implemented interface, and toString reports both values.
 */
package com.ixvalio.st.config.clustering;

public class ClusterConfiguration implements com.ixvalio.ibus.config.ClusterConfiguration {
    private String nodeName;

    /**
     * Starts false, and nodeName starts null; neither setter validates its argument.
     */
    private boolean cleanupPreviousRun;

    @Override
    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public boolean isCleanupPreviousRun() {
        return cleanupPreviousRun;
    }

    public void setCleanupPreviousRun(boolean cleanupPreviousRun) {
        this.cleanupPreviousRun = cleanupPreviousRun;
    }

    @Override
    public String toString() {
        return getClass().getName() + " [nodeName=" + nodeName + ", cleanupPreviousRun=" + cleanupPreviousRun + "]";
    }
}
