/*
 * Pairs a SecurityClassID with a class name as one structure, and each can be set on its own.
 * clone casts the superclass copy, and toString lists only the non-null fields.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.SecurityClassID;

/**
 * A class of instruments.
 */
public class SecurityClassDefinition extends AbstractStructure {

	public static final short CODEC_TYPE = 1207;

	private SecurityClassID securityClassID;
	private String securityClassName;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public SecurityClassID getSecurityClassID() {
		return securityClassID;
	}

	public void setSecurityClassID(SecurityClassID value) {
		securityClassID = value;
	}

	public String getSecurityClassName() {
		return securityClassName;
	}

	public void setSecurityClassName(String value) {
		securityClassName = value;
	}

	@Override
	public SecurityClassDefinition clone() {
		return (SecurityClassDefinition) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("SecurityClassDefinition{");
		if (securityClassID != null) {
			sb.append("securityClassID=").append(securityClassID).append(", ");
		}
		if (securityClassName != null) {
			sb.append("securityClassName=").append(securityClassName).append(", ");
		}
		// With only the name set, "SecurityClassDefinition{securityClassName=A, " is cut to
		// "SecurityClassDefinition{securityClassName=A}". With neither set, the text ends in '{'
		// and is left whole.
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
