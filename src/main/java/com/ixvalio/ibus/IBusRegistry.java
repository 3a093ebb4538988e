/*
 * Gives read-only access to the public bus: directory, distribution, instruments, peering, RFQ and
 * node control. It declares no setters, so the implementing class decides how each provider is
 * supplied.
 */
package com.ixvalio.ibus;

import com.ixvalio.ibus.directory.DirectoryProvider;
import com.ixvalio.ibus.instruments.InstrumentProvider;
import com.ixvalio.ibus.peer.PeeringController;
import com.ixvalio.ibus.replication.NodeController;
import com.ixvalio.ibus.rfq.RFQController;
import com.ixvalio.ibus.routing.DistributionProvider;

/**
 * Read view of the public bus handed to IBusRegistryAware components.
 */
public interface IBusRegistry {

	DirectoryProvider getDirectoryProvider();

	DistributionProvider getDistributionProvider();

	InstrumentProvider getInstrumentProvider();

	PeeringController getPeeringController();

	RFQController getRFQController();

	NodeController getNodeController();
}
