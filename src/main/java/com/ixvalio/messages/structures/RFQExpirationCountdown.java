/*
 * Carries, for one RFQ, its security definition, RFQ ID, timeout and expiration type as a message.
 * Each field is a nullable reference set on its own, only the security definition has an isSet
 * check, and toString lists just the fields that are not null.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.RFQExpirationType;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.TimeOut;

/**
 * Tells how long a request for quote stays open.
 */
public class RFQExpirationCountdown extends AbstractMessage implements SecurityMessage {

	public static final short CODEC_TYPE = 1204;

	private SecurityDefinition securityDefinition;
	private RFQID rfqID;
	private TimeOut timeOut;
	private RFQExpirationType rfqExpirationType;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public SecurityDefinition getSecurityDefinition() {
		return securityDefinition;
	}

	public void setSecurityDefinition(SecurityDefinition value) {
		securityDefinition = value;
	}

	public boolean isSetSecurityDefinition() {
		return securityDefinition != null;
	}

	public RFQID getRFQID() {
		return rfqID;
	}

	public void setRFQID(RFQID value) {
		rfqID = value;
	}

	public TimeOut getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(TimeOut value) {
		timeOut = value;
	}

	public RFQExpirationType getRFQExpirationType() {
		return rfqExpirationType;
	}

	public void setRFQExpirationType(RFQExpirationType value) {
		rfqExpirationType = value;
	}

	@Override
	public RFQExpirationCountdown clone() {
		return (RFQExpirationCountdown) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("RFQExpirationCountdown{");
		if (securityDefinition != null) {
			sb.append("securityDefinition=").append(securityDefinition).append(", ");
		}
		if (rfqID != null) {
			sb.append("rfqID=").append(rfqID).append(", ");
		}
		if (timeOut != null) {
			sb.append("timeOut=").append(timeOut).append(", ");
		}
		if (rfqExpirationType != null) {
			sb.append("rfqExpirationType=").append(rfqExpirationType).append(", ");
		}
		// Every printed field ends with ", ", so a trailing space means at least one was printed
		// and the last separator is cut. With only rfqID R set, "RFQExpirationCountdown{rfqID=R, "
		// becomes "RFQExpirationCountdown{rfqID=R}". With none set nothing is cut, giving
		// "RFQExpirationCountdown{}".
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
