package com.ixvalio.st.common.data;

/**
 * Description of a peer of the messaging layer, as listed for replication; the peers themselves
 * implement it.
 */
public interface PeerDesc {
}
