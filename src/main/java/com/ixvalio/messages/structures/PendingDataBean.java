/*
 * Stores the terms of a pending order command as a mutable structure, with one protected field per
 * PendingData getter. Each field has a setter and a null-testing isSet check, beyond the few isSet
 * checks the interface requires. Fields start null, and the dark flag is boxed so that unset, true
 * and false stay apart. The static toString works through the PendingData getters alone, so any
 * implementation can use it, and the instance toString delegates to it.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.DiscretionOffsetValue;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.PeggingKey;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.STCurrency;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TimeInForce;

/**
 * Default PendingData implementation holding each field as a plain value.
 */
public class PendingDataBean extends AbstractStructure implements PendingData {

	/**
	 * Value returned by getCodecType for every instance.
	 */
	public static final short CODEC_TYPE = 13;

	/**
	 * The fields are protected, so subclasses can read and write them without going through the
	 * setters.
	 */
	protected ClientOrderID clientOrderID;
	protected ClientOrderID origClientOrderID;
	protected Quantity qty;
	protected Price decimalPrice;
	protected DateField timeout;
	protected Quantity icebergPeak;
	/**
	 * Null means never set. setDark takes a primitive, so no setter here returns the flag to
	 * unset.
	 */
	protected Boolean dark;
	protected PeggingKey peggingKey;
	protected Quantity minimumQuantity;
	protected Price stopPrice;
	protected OrdType ordType;
	protected TimeInForce timeInForce;
	protected STCurrency currency;
	protected DiscretionOffsetValue discretionOffsetValue;
	protected SecurityDefinition securityDefinition;
	protected Side side;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public ClientOrderID getClientOrderID() {
		return clientOrderID;
	}

	/**
	 * The object setters accept null, which puts the field back to unset; only dark cannot be
	 * cleared that way.
	 */
	public void setClientOrderID(ClientOrderID value) {
		clientOrderID = value;
	}

	public boolean isSetClientOrderID() {
		return clientOrderID != null;
	}

	public ClientOrderID getOrigClientOrderID() {
		return origClientOrderID;
	}

	public void setOrigClientOrderID(ClientOrderID value) {
		origClientOrderID = value;
	}

	public boolean isSetOrigClientOrderID() {
		return origClientOrderID != null;
	}

	public Quantity getQty() {
		return qty;
	}

	public void setQty(Quantity value) {
		qty = value;
	}

	public boolean isSetQty() {
		return qty != null;
	}

	public Price getDecimalPrice() {
		return decimalPrice;
	}

	public void setDecimalPrice(Price value) {
		decimalPrice = value;
	}

	public boolean isSetDecimalPrice() {
		return decimalPrice != null;
	}

	public DateField getTimeout() {
		return timeout;
	}

	public void setTimeout(DateField value) {
		timeout = value;
	}

	public boolean isSetTimeout() {
		return timeout != null;
	}

	public Quantity getIcebergPeak() {
		return icebergPeak;
	}

	public void setIcebergPeak(Quantity value) {
		icebergPeak = value;
	}

	public boolean isSetIcebergPeak() {
		return icebergPeak != null;
	}

	/**
	 * Unset reads as false; isSetDark tells an explicit false apart.
	 */
	public boolean getDark() {
		return dark == null ? false : dark;
	}

	public void setDark(boolean value) {
		dark = value;
	}

	public boolean isSetDark() {
		return dark != null;
	}

	public PeggingKey getPeggingKey() {
		return peggingKey;
	}

	public void setPeggingKey(PeggingKey value) {
		peggingKey = value;
	}

	public boolean isSetPeggingKey() {
		return peggingKey != null;
	}

	public Quantity getMinimumQuantity() {
		return minimumQuantity;
	}

	public void setMinimumQuantity(Quantity value) {
		minimumQuantity = value;
	}

	public boolean isSetMinimumQuantity() {
		return minimumQuantity != null;
	}

	public Price getStopPrice() {
		return stopPrice;
	}

	public void setStopPrice(Price value) {
		stopPrice = value;
	}

	public boolean isSetStopPrice() {
		return stopPrice != null;
	}

	public OrdType getOrdType() {
		return ordType;
	}

	public void setOrdType(OrdType value) {
		ordType = value;
	}

	public boolean isSetOrdType() {
		return ordType != null;
	}

	public TimeInForce getTimeInForce() {
		return timeInForce;
	}

	public void setTimeInForce(TimeInForce value) {
		timeInForce = value;
	}

	public boolean isSetTimeInForce() {
		return timeInForce != null;
	}

	public STCurrency getCurrency() {
		return currency;
	}

	public void setCurrency(STCurrency value) {
		currency = value;
	}

	public boolean isSetCurrency() {
		return currency != null;
	}

	public DiscretionOffsetValue getDiscretionOffsetValue() {
		return discretionOffsetValue;
	}

	public void setDiscretionOffsetValue(DiscretionOffsetValue value) {
		discretionOffsetValue = value;
	}

	public boolean isSetDiscretionOffsetValue() {
		return discretionOffsetValue != null;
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

	public Side getSide() {
		return side;
	}

	public void setSide(Side value) {
		side = value;
	}

	public boolean isSetSide() {
		return side != null;
	}

	/**
	 * Adds no copy step of its own beyond the superclass clone.
	 */
	@Override
	public PendingDataBean clone() {
		PendingDataBean copy = (PendingDataBean) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		// Delegates to the static form so that this bean and other PendingData implementations
		// print the same way.
		return toString(this);
	}

	/**
	 * Simple class name of the structure followed by its set fields.
	 */
	public static String toString(PendingData o) {
		// Uses the runtime class name, so a subclass or another implementation prints under its
		// own name.
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
		// Marks the position just after the opening brace. A separator is written only once the
		// builder has grown past it, so the first field printed gets none.
		int start = sb.length();
		// Twelve fields are printed when their getter returns non-null. The dark flag, pegging
		// key, security definition and side go through their isSet checks instead, since the
		// interface declares those.
		if (o.getClientOrderID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("clientOrderID=").append(o.getClientOrderID());
		}
		if (o.getOrigClientOrderID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("origClientOrderID=").append(o.getOrigClientOrderID());
		}
		if (o.getQty() != null) {
			sb.append(sb.length() > start ? ", " : "").append("qty=").append(o.getQty());
		}
		if (o.getDecimalPrice() != null) {
			sb.append(sb.length() > start ? ", " : "").append("decimalPrice=").append(o.getDecimalPrice());
		}
		if (o.getTimeout() != null) {
			sb.append(sb.length() > start ? ", " : "").append("timeout=").append(o.getTimeout());
		}
		if (o.getIcebergPeak() != null) {
			sb.append(sb.length() > start ? ", " : "").append("icebergPeak=").append(o.getIcebergPeak());
		}
		// getDark returns a primitive that cannot be null, so only isSetDark shows whether the
		// flag was given. With only qty and dark=false set, the text is PendingDataBean{qty=<qty>,
		// dark=false}.
		if (o.isSetDark()) {
			sb.append(sb.length() > start ? ", " : "").append("dark=").append(o.getDark());
		}
		if (o.isSetPeggingKey()) {
			sb.append(sb.length() > start ? ", " : "").append("peggingKey=").append(o.getPeggingKey());
		}
		if (o.getMinimumQuantity() != null) {
			sb.append(sb.length() > start ? ", " : "").append("minimumQuantity=").append(o.getMinimumQuantity());
		}
		if (o.getStopPrice() != null) {
			sb.append(sb.length() > start ? ", " : "").append("stopPrice=").append(o.getStopPrice());
		}
		if (o.getOrdType() != null) {
			sb.append(sb.length() > start ? ", " : "").append("ordType=").append(o.getOrdType());
		}
		if (o.getTimeInForce() != null) {
			sb.append(sb.length() > start ? ", " : "").append("timeInForce=").append(o.getTimeInForce());
		}
		if (o.getCurrency() != null) {
			sb.append(sb.length() > start ? ", " : "").append("currency=").append(o.getCurrency());
		}
		if (o.getDiscretionOffsetValue() != null) {
			sb.append(sb.length() > start ? ", " : "").append("discretionOffsetValue=").append(o.getDiscretionOffsetValue());
		}
		// Uses isSetSecurityDefinition rather than a null test, so whether this field is printed
		// follows the implementation's isSet answer.
		if (o.isSetSecurityDefinition()) {
			sb.append(sb.length() > start ? ", " : "").append("securityDefinition=").append(o.getSecurityDefinition());
		}
		if (o.isSetSide()) {
			sb.append(sb.length() > start ? ", " : "").append("side=").append(o.getSide());
		}
		// With no field set nothing follows the brace, and the result is the class name followed
		// by {}.
		return sb.append('}').toString();
	}
}
