package com.ixvalio.messages;

import java.io.Serializable;

/**
 * Root of every element the messaging layer can marshall and unmarshall. Elements are passed
 * between peers in their serialized form, so they are Serializable.
 */
public interface MessageElement extends Serializable {
}
