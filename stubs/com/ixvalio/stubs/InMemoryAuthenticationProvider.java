package com.ixvalio.stubs;

import com.ixvalio.ibus.auth.AlreadyConnectedContext;
import com.ixvalio.ibus.auth.AuthenticationProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.LogonStatus;
import com.ixvalio.messages.structures.AuthenticationResponse;
import com.ixvalio.messages.structures.Logon;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the authentication service for running the server without it: checks the login
 * and the password (custom field "Password" of the Logon) against the users of a data file.
 */
public class InMemoryAuthenticationProvider implements AuthenticationProvider {

	public static final String PASSWORD_FIELD = "Password";

	private final Map<String, String> passwords = new HashMap<String, String>();
	private boolean forceReconnection = true;
	private boolean sendDisconnectionMessage = true;

	public InMemoryAuthenticationProvider() {
		setDataFile("com/ixvalio/stubs/users.txt");
	}

	/** Loads the logins and passwords of the users file (see InMemoryDirectoryProvider). */
	public synchronized void setDataFile(String dataFile) {
		passwords.clear();
		for (String[] r : StubSupport.readRecords(dataFile)) {
			if ("user".equals(r[0])) {
				passwords.put(r[3], r[4]);
			}
		}
	}

	/** Whether a second logon from another session supersedes the first one (default true). */
	public void setForceReconnection(boolean forceReconnection) {
		this.forceReconnection = forceReconnection;
	}

	/** Whether the superseded session is told it is disconnected (default true). */
	public void setSendDisconnectionMessage(boolean sendDisconnectionMessage) {
		this.sendDisconnectionMessage = sendDisconnectionMessage;
	}

	public synchronized AuthenticationResponse authenticate(Logon logon) {
		String expected = logon.getLogin() == null ? null : passwords.get(logon.getLogin().getValue());
		if (expected == null) {
			return STMessageFactory.newAuthenticationResponse(false, 1, "Unknown login " + logon.getLogin());
		}
		if (!expected.equals(logon.getCustomField(PASSWORD_FIELD))) {
			return STMessageFactory.newAuthenticationResponse(false, 2, "Bad password");
		}
		return STMessageFactory.newAuthenticationResponse(true, 0, "Authenticated");
	}

	public AlreadyConnectedContext getContextIfAlreadyConnected(boolean samePeer, Logon logon) {
		if (samePeer) {
			return new AlreadyConnectedContext(false, LogonStatus.CONNECTED());
		}
		return new AlreadyConnectedContext(forceReconnection,
				forceReconnection ? LogonStatus.CONNECTED() : LogonStatus.NOT_ALLOWED());
	}

	public boolean sendDisconnectionMessage() {
		return sendDisconnectionMessage;
	}
}
