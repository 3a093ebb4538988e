/*
 * Builds a party identifier whose getCodecType always returns 199.
 */
package com.ixvalio.messages.fields;

/**
 * Identifier of a user.
 */
public final class UserID extends PartyID {

	/**
	 * Distinct from the 200 in UserGroupID.
	 */
	public static final short CODEC_TYPE = 199;

	private UserID(String value) {
		super(value);
	}

	public static UserID createUserID(String value) {
		return new UserID(value);
	}

	@Override
	public short getCodecType() {
		return CODEC_TYPE;
	}
}
