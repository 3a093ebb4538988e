/*
 * Stores each InstrumentStats value in its own nullable field, and adds getters for the values the
 * interface can only set. It also has an isSet check for every field, so any field can be told
 * apart from "not provided". The static toString reads only through the interface, so it prints
 * exactly the fields the interface has getters for, and other implementations can reuse it.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.MovingDirection;
import com.ixvalio.messages.fields.NegotiationID;
import com.ixvalio.messages.fields.NegotiationState;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;

/**
 * Default InstrumentStats implementation holding each field as a plain value.
 */
public class InstrumentStatsBean extends AbstractStructure implements InstrumentStats {

	/**
	 * Returned by getCodecType. The classes shown here each use a different value.
	 */
	public static final short CODEC_TYPE = 115;

	protected Price closePx;
	protected Price highPx;
	/**
	 * Has no getter on the interface, so the static toString cannot reach it; the same applies to
	 * securityName and execAuthority.
	 */
	protected MovingDirection lastNegoPxDirection;
	protected Quantity lastNegoSize;
	protected Price lastPx;
	protected MovingDirection lastPxDirection;
	protected Quantity lastSize;
	protected DateField lastTradeDate;
	protected Price lowPx;
	protected NegotiationID negotiationID;
	protected NegotiationState negotiationState;
	/**
	 * Held separately from closePx, and the class sets or reads each of the two only through its
	 * own accessors.
	 */
	protected Price notNullClosePx;
	protected Price openPx;
	protected SecurityID securityID;
	protected String securityName;
	protected Quantity vol;
	protected UserID execAuthority;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public Price getClosePx() {
		return closePx;
	}

	/**
	 * Every setter here takes an object, so passing null returns that field to unset and its isSet
	 * check becomes false.
	 */
	public void setClosePx(Price value) {
		closePx = value;
	}

	public boolean isSetClosePx() {
		return closePx != null;
	}

	public Price getHighPx() {
		return highPx;
	}

	public void setHighPx(Price value) {
		highPx = value;
	}

	public boolean isSetHighPx() {
		return highPx != null;
	}

	public MovingDirection getLastNegoPxDirection() {
		return lastNegoPxDirection;
	}

	public void setLastNegoPxDirection(MovingDirection value) {
		// Only this class exposes the getter for this value; callers typed as InstrumentStats
		// cannot read it.
		lastNegoPxDirection = value;
	}

	public boolean isSetLastNegoPxDirection() {
		return lastNegoPxDirection != null;
	}

	public Quantity getLastNegoSize() {
		return lastNegoSize;
	}

	public void setLastNegoSize(Quantity value) {
		lastNegoSize = value;
	}

	public boolean isSetLastNegoSize() {
		return lastNegoSize != null;
	}

	public Price getLastPx() {
		return lastPx;
	}

	public void setLastPx(Price value) {
		lastPx = value;
	}

	public boolean isSetLastPx() {
		return lastPx != null;
	}

	public MovingDirection getLastPxDirection() {
		return lastPxDirection;
	}

	public void setLastPxDirection(MovingDirection value) {
		lastPxDirection = value;
	}

	public boolean isSetLastPxDirection() {
		return lastPxDirection != null;
	}

	public Quantity getLastSize() {
		return lastSize;
	}

	public void setLastSize(Quantity value) {
		lastSize = value;
	}

	public boolean isSetLastSize() {
		return lastSize != null;
	}

	public DateField getLastTradeDate() {
		return lastTradeDate;
	}

	public void setLastTradeDate(DateField value) {
		lastTradeDate = value;
	}

	public boolean isSetLastTradeDate() {
		return lastTradeDate != null;
	}

	public Price getLowPx() {
		return lowPx;
	}

	public void setLowPx(Price value) {
		lowPx = value;
	}

	public boolean isSetLowPx() {
		return lowPx != null;
	}

	public NegotiationID getNegotiationID() {
		return negotiationID;
	}

	public void setNegotiationID(NegotiationID value) {
		negotiationID = value;
	}

	public boolean isSetNegotiationID() {
		return negotiationID != null;
	}

	public NegotiationState getNegotiationState() {
		return negotiationState;
	}

	public void setNegotiationState(NegotiationState value) {
		negotiationState = value;
	}

	public boolean isSetNegotiationState() {
		return negotiationState != null;
	}

	public Price getNotNullClosePx() {
		return notNullClosePx;
	}

	public void setNotNullClosePx(Price value) {
		notNullClosePx = value;
	}

	public boolean isSetNotNullClosePx() {
		return notNullClosePx != null;
	}

	public Price getOpenPx() {
		return openPx;
	}

	public void setOpenPx(Price value) {
		openPx = value;
	}

	public boolean isSetOpenPx() {
		return openPx != null;
	}

	public SecurityID getSecurityID() {
		return securityID;
	}

	public void setSecurityID(SecurityID value) {
		securityID = value;
	}

	public boolean isSetSecurityID() {
		return securityID != null;
	}

	public String getSecurityName() {
		return securityName;
	}

	public void setSecurityName(String value) {
		// securityName is not printed by toString, so its value shows only through this class's
		// getter.
		securityName = value;
	}

	public boolean isSetSecurityName() {
		return securityName != null;
	}

	public Quantity getVol() {
		return vol;
	}

	public void setVol(Quantity value) {
		vol = value;
	}

	public boolean isSetVol() {
		return vol != null;
	}

	public UserID getExecAuthority() {
		return execAuthority;
	}

	public void setExecAuthority(UserID value) {
		// This field has a getter and an isSet check only on the bean; toString leaves it out.
		execAuthority = value;
	}

	public boolean isSetExecAuthority() {
		return execAuthority != null;
	}

	@Override
	public InstrumentStatsBean clone() {
		// Returns whatever AbstractStructure.clone produces. No field is reassigned afterwards, so
		// the copy refers to the same Price, Quantity and other field objects as the original.
		InstrumentStatsBean copy = (InstrumentStatsBean) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		// Hands the work to the static form, so the bean and any other implementation print in the
		// same format.
		return toString(this);
	}

	/**
	 * Simple class name of the structure followed by its set fields.
	 */
	public static String toString(InstrumentStats o) {
		// getClass gives the runtime type, so a subclass or another InstrumentStats implementation
		// prints under its own simple name.
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
		// Records where the field list begins; a field gets a ", " in front only if text has
		// already been written after "Name{".
		int start = sb.length();
		// Each field is written only when its getter returns non-null, in the order of these
		// checks rather than the order of the setters.
		if (o.getClosePx() != null) {
			sb.append(sb.length() > start ? ", " : "").append("closePx=").append(o.getClosePx());
		}
		if (o.getHighPx() != null) {
			sb.append(sb.length() > start ? ", " : "").append("highPx=").append(o.getHighPx());
		}
		if (o.getLastNegoSize() != null) {
			sb.append(sb.length() > start ? ", " : "").append("lastNegoSize=").append(o.getLastNegoSize());
		}
		if (o.getLastPx() != null) {
			sb.append(sb.length() > start ? ", " : "").append("lastPx=").append(o.getLastPx());
		}
		if (o.getLastPxDirection() != null) {
			sb.append(sb.length() > start ? ", " : "").append("lastPxDirection=").append(o.getLastPxDirection());
		}
		if (o.getLastSize() != null) {
			sb.append(sb.length() > start ? ", " : "").append("lastSize=").append(o.getLastSize());
		}
		if (o.getLastTradeDate() != null) {
			sb.append(sb.length() > start ? ", " : "").append("lastTradeDate=").append(o.getLastTradeDate());
		}
		if (o.getLowPx() != null) {
			sb.append(sb.length() > start ? ", " : "").append("lowPx=").append(o.getLowPx());
		}
		if (o.getNegotiationID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("negotiationID=").append(o.getNegotiationID());
		}
		if (o.getNegotiationState() != null) {
			sb.append(sb.length() > start ? ", " : "").append("negotiationState=").append(o.getNegotiationState());
		}
		if (o.getNotNullClosePx() != null) {
			sb.append(sb.length() > start ? ", " : "").append("notNullClosePx=").append(o.getNotNullClosePx());
		}
		if (o.getOpenPx() != null) {
			sb.append(sb.length() > start ? ", " : "").append("openPx=").append(o.getOpenPx());
		}
		// The security is identified here by its ID alone, because no securityName getter is
		// available through the interface.
		if (o.getSecurityID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("securityID=").append(o.getSecurityID());
		}
		if (o.getVol() != null) {
			sb.append(sb.length() > start ? ", " : "").append("vol=").append(o.getVol());
		}
		// For example, with only lastPx P and vol V set the result is
		// "InstrumentStatsBean{lastPx=P, vol=V}"; with nothing set it is "InstrumentStatsBean{}".
		return sb.append('}').toString();
	}
}
