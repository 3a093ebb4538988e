/*
 * Checks the value behaviour of the message field types. Prices and quantities are equal when
 * their numbers are equal, whatever the scale or K/M suffix. Prices order between two infinities
 * that refuse arithmetic, and quantities print back with a suffix. Enumerated fields and prices
 * come through marshalling intact, and date fields parse back from their own text.
 */
package com.ixvalio.messages.fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.structures.ExecutionReport;

public class FieldValuesTest {

	/**
	 * Both helpers parse through the types' string factories, so every assertion here also tests
	 * parsing.
	 */
	private static Price p(String s) {
		return Price.createPrice(s);
	}

	private static Quantity q(String s) {
		return Quantity.createQuantity(s);
	}

	@Test
	public void decimalsAreEqualByNumberWithTheSameHashCode() {
		assertEquals(p("1.0"), p("1.00"));
		assertEquals(p("1.0").hashCode(), p("1.00").hashCode());
		assertEquals(q("1500"), q("1.5K"));
		assertEquals(q("1500").hashCode(), q("1.5K").hashCode());
		// Equal numbers of different field types are not equal, so equality depends on the type as
		// well as the value.
		assertFalse(p("1").equals(q("1")));
		assertFalse(p("1").equals(p("1.01")));
		assertFalse(Price.POSITIVE_INFINITY.equals(Price.ZERO));
	}

	@Test
	public void pricesOrderNumericallyBetweenTheInfinities() {
		assertTrue(p("9.5").compareTo(p("10")) < 0);
		assertTrue(Price.POSITIVE_INFINITY.greaterThan(Price.MAX_VALUE));
		assertTrue(Price.NEGATIVE_INFINITY.lesserThan(Price.MIN_VALUE));
		assertEquals(0, Price.POSITIVE_INFINITY.compareTo(Price.POSITIVE_INFINITY));
		assertTrue(Price.POSITIVE_INFINITY.greaterThanZero());
		assertTrue(Price.NEGATIVE_INFINITY.lesserThanZero());
		assertFalse(Price.ZERO.greaterThanZero() || Price.ZERO.lesserThanZero());
	}

	@Test
	public void suffixesAndArithmetic() {
		assertEquals(q("10000000"), q("10m"));
		// niceString shortens only exact multiples: 10000000 gives "10M" and 2000 gives "2K". 1500
		// stays "1500" even though "1.5K" parses to the same value.
		assertEquals("10M", q("10000000").niceString());
		assertEquals("2K", q("2000").niceString());
		assertEquals("1500", q("1500").niceString());
		assertEquals(q("1.5M"), q("1M").addQuantity(q("500K")));
		assertEquals(q("-250"), q("250").substractQuantity(q("500")));
		// A null operand counts as nothing, so adding or subtracting null returns the receiver's
		// value.
		assertEquals(q("7"), q("7").addQuantity(null));
		assertEquals(q("7"), q("7").substractQuantity(null));
		assertEquals(p("10.25"), p("10").addPrice(p("0.25")));
		// The AssertionError is reached only if addPrice on an infinite price returns instead of
		// throwing ArithmeticException.
		try {
			Price.POSITIVE_INFINITY.addPrice(p("1"));
			throw new AssertionError("arithmetic on an infinite price");
		} catch (ArithmeticException expected) {
			// refused
		}
	}

	@Test
	public void enumeratedValuesStaySingletonsAndValuesSurviveTheWire() {
		ExecutionReport er = new ExecutionReport();
		er.setSide(Side.SELL());
		er.setExecType(ExecType.FILL());
		er.setOrdStatus(OrdStatus.FILLED());
		er.setPrice(Price.POSITIVE_INFINITY);
		er.setLastPx(p("101.50"));
		ExecutionReport copy = (ExecutionReport) STMessageFactory
				.unmarshallElementForCommunication(STMessageFactory.marshallElementForCommunication(er));
		// assertSame rather than assertEquals, because unmarshalling must return the shared
		// enumerated instances, not new copies.
		assertSame(Side.SELL(), copy.getSide());
		assertSame(ExecType.FILL(), copy.getExecType());
		assertSame(OrdStatus.FILLED(), copy.getOrdStatus());
		assertEquals(Price.POSITIVE_INFINITY, copy.getPrice());
		// "101.50" comes back equal to "101.5", which relies on the scale-insensitive equality
		// tested above.
		assertEquals(p("101.5"), copy.getLastPx());
	}

	@Test
	public void dateFieldTextRoundTrips() {
		DateField d = DateField.createDateField(1316517660123L);
		assertEquals("20110920-11:21:00.123", d.toString());
		// Parsing the formatted text gives back an equal field, milliseconds included.
		assertEquals(d, DateField.createDateField(d.toString()));
		// Text without a fraction part parses to whole seconds, so the millisecond part of the
		// long value is 000.
		assertEquals(1316517660000L, DateField.createDateField("20110920-11:21:00").getValueAsLong());
		assertTrue(d.compareTo(DateField.createDateField("20110920-11:21:01")) < 0);
	}
}
