/*
 * Holds an instrument's reference data: ID, symbol, class ID and name, matching algorithm and
 * criterion. Identity rests on securityID alone: equals and hashCode ignore every other field, so
 * hash sets and list lookups treat definitions with one ID as the same entry even when their
 * symbols differ. toString lists the non-null fields.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.MatchingAlgo;
import com.ixvalio.messages.fields.MatchingCriterion;
import com.ixvalio.messages.fields.SecurityClassID;
import com.ixvalio.messages.fields.SecurityID;

/**
 * The reference data of an instrument. Two definitions are equal when their SecurityIDs are.
 */
public class SecurityDefinition extends AbstractStructure {

	public static final short CODEC_TYPE = 1209;

	private SecurityID securityID;
	private String symbol;
	private SecurityClassID securityClassID;
	private String securityClassName;
	private MatchingAlgo matchingAlgo;
	private MatchingCriterion matchingCriterion;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public SecurityID getSecurityID() {
		return securityID;
	}

	public void setSecurityID(SecurityID value) {
		// Changing the ID of a definition already held in a hash-based collection changes its
		// hash, so that collection can no longer find it.
		securityID = value;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String value) {
		symbol = value;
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

	public MatchingAlgo getMatchingAlgo() {
		return matchingAlgo;
	}

	public void setMatchingAlgo(MatchingAlgo value) {
		matchingAlgo = value;
	}

	public MatchingCriterion getMatchingCriterion() {
		return matchingCriterion;
	}

	public void setMatchingCriterion(MatchingCriterion value) {
		matchingCriterion = value;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// instanceof also accepts subclasses and is false for null, so equals(null) returns false.
		if (!(obj instanceof SecurityDefinition)) {
			return false;
		}
		SecurityID other = ((SecurityDefinition) obj).securityID;
		// Two null IDs count as equal, and a null ID never equals a non-null one.
		return securityID == null ? other == null : securityID.equals(other);
	}

	@Override
	public int hashCode() {
		// Agrees with equals: the same ID gives the same hash, and every definition without an ID
		// hashes to 0.
		return securityID == null ? 0 : securityID.hashCode();
	}

	@Override
	public SecurityDefinition clone() {
		return (SecurityDefinition) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("SecurityDefinition{");
		if (securityID != null) {
			sb.append("securityID=").append(securityID).append(", ");
		}
		if (symbol != null) {
			sb.append("symbol=").append(symbol).append(", ");
		}
		if (securityClassID != null) {
			sb.append("securityClassID=").append(securityClassID).append(", ");
		}
		if (securityClassName != null) {
			sb.append("securityClassName=").append(securityClassName).append(", ");
		}
		if (matchingAlgo != null) {
			sb.append("matchingAlgo=").append(matchingAlgo).append(", ");
		}
		if (matchingCriterion != null) {
			sb.append("matchingCriterion=").append(matchingCriterion).append(", ");
		}
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
