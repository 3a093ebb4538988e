/*
 * Contract for an instrument's trading statistics: open, high, low, close and last prices, sizes,
 * volume, price directions, last trade date, negotiation details and security identity. No member
 * reports presence, so a reader treats null as absent. Several values can be set through the
 * interface but have no getter here.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.MovingDirection;
import com.ixvalio.messages.fields.NegotiationID;
import com.ixvalio.messages.fields.NegotiationState;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;

/**
 * Trading statistics of an instrument for the day.
 */
public interface InstrumentStats extends StructureInterface {

	Price getClosePx();

	void setClosePx(Price value);

	Price getHighPx();

	void setHighPx(Price value);

	/**
	 * There is no matching getter, so code that holds only an InstrumentStats can write this value
	 * but not read it back; the same holds for securityName and execAuthority.
	 */
	void setLastNegoPxDirection(MovingDirection value);

	void setLastNegoSize(Quantity value);

	Quantity getLastNegoSize();

	void setLastPx(Price value);

	Price getLastPx();

	void setLastPxDirection(MovingDirection value);

	MovingDirection getLastPxDirection();

	void setLastSize(Quantity value);

	Quantity getLastSize();

	void setLastTradeDate(DateField value);

	DateField getLastTradeDate();

	void setLowPx(Price value);

	Price getLowPx();

	void setNegotiationID(NegotiationID value);

	NegotiationID getNegotiationID();

	void setNegotiationState(NegotiationState value);

	NegotiationState getNegotiationState();

	void setNotNullClosePx(Price value);

	Price getNotNullClosePx();

	void setOpenPx(Price value);

	Price getOpenPx();

	void setSecurityID(SecurityID value);

	SecurityID getSecurityID();

	void setSecurityName(String value);

	void setVol(Quantity value);

	Quantity getVol();

	void setExecAuthority(UserID execAuthority);

	/**
	 * Narrows the return type so callers get an InstrumentStats without casting.
	 */
	InstrumentStats clone();
}
