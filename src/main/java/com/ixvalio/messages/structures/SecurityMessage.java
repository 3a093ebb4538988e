/*
 * Gives uniform get, set and presence-test access to the SecurityDefinition a message carries,
 * whatever its concrete class.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.Message;

/**
 * A message about one instrument.
 */
public interface SecurityMessage extends Message {

	SecurityDefinition getSecurityDefinition();

	void setSecurityDefinition(SecurityDefinition value);

	boolean isSetSecurityDefinition();
}
