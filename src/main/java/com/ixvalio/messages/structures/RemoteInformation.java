package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;

/**
 * Where a market data entry comes from, on a remote server.
 */
public class RemoteInformation extends AbstractStructure {

	public static final short CODEC_TYPE = 1206;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	@Override
	public RemoteInformation clone() {
		return (RemoteInformation) super.clone();
	}

	@Override
	public String toString() {
		// No fields are declared here, so the text is always the same.
		return "RemoteInformation{}";
	}
}
