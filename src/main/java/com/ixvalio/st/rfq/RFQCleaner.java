/*
 * After activation completes, cancels the quotes and then the RFQs of each user the directory
 * returns, using the directory and RFQ controller taken from the bus registry. setIBusRegistry
 * must run first, since both fields stay null until then. onActivation does nothing, so cleaning
 * happens only in onAfterActivation.
 */
package com.ixvalio.st.rfq;

import com.ixvalio.ibus.IBusRegistry;
import com.ixvalio.ibus.IBusRegistryAware;
import com.ixvalio.ibus.directory.DirectoryProvider;
import com.ixvalio.ibus.replication.ActivationListener;
import com.ixvalio.ibus.rfq.RFQController;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.User;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This component will clean all RFQ and Quote of every user after activation.
 */
public class RFQCleaner implements ActivationListener, IBusRegistryAware {

	private static final Logger	log	= LoggerFactory.getLogger("RFQCleaner");

	private DirectoryProvider	directoryProvider;
	private RFQController		rfqController;

	@Override
	public void setIBusRegistry(IBusRegistry newRegistry) {
		this.directoryProvider = newRegistry.getDirectoryProvider();
		this.rfqController = newRegistry.getRFQController();

	}

	@Override
	public void onActivation() {
	}

	@Override
	public void onAfterActivation() {
		// An empty user list still logs the message but cancels nothing.
		List<User> allUsers = directoryProvider.getAllUsers();
		log.info("Cleaning all requests for quotes (RFQ) and Quotes");
		for (User user : allUsers) {
			UserID userID = user.getUserID();
			rfqController.cancelQuotes(userID);
			rfqController.cancelRFQs(userID);
		}
	}

}
