/*
 * Builds a party identifier whose getCodecType always returns 200, set apart from the 199 that
 * UserID returns.
 */
package com.ixvalio.messages.fields;

/**
 * Identifier of a group of users.
 */
public final class UserGroupID extends PartyID {

	/**
	 * Must differ from the 199 in UserID.
	 */
	public static final short CODEC_TYPE = 200;

	private UserGroupID(String value) {
		super(value);
	}

	public static UserGroupID createUserGroupID(String value) {
		return new UserGroupID(value);
	}

	@Override
	public short getCodecType() {
		return CODEC_TYPE;
	}
}
