package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;

/**
 * Data added to a transaction by an outside listener, carried in its custom fields.
 */
public class TransactionElement extends AbstractStructure {

	public static final short CODEC_TYPE = 1218;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	@Override
	public TransactionElement clone() {
		return (TransactionElement) super.clone();
	}

	@Override
	public String toString() {
		// The class declares no field, so this string is fixed whatever the structure carries.
		return "TransactionElement{}";
	}
}
