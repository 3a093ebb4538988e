/*
 * Checks the within-side order comparator on orders that all carry the hidden-separated iceberg
 * condition. Prices match in every case except the last, so the dark flag decides the outcome
 * until then. Bid and offer comparators are both built with isPrice set, and each test asserts the
 * exact value that compare returns.
 */
package com.ixvalio.crosser.config;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.structures.Order;

import junit.framework.Assert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.JUnit4;

@RunWith(JUnit4.class)
public class DefaultInnerComparatorTest {

	/**
	 * Bid side with price ordering on, so the price comparison is negated and higher prices come
	 * first.
	 */
	private final CrosserEngineConfiguration.DefaultInnerComparator bidPriceComparator = new CrosserEngineConfiguration.DefaultInnerComparator(true,
			true);

	/**
	 * Offer side with price ordering on, so the price comparison keeps its sign and lower prices
	 * come first.
	 */
	private final CrosserEngineConfiguration.DefaultInnerComparator offerPriceComparator = new CrosserEngineConfiguration.DefaultInnerComparator(false,
			true);

	@Test
	public void test1() {
		// test visible before hidden
		Order o1 = STMessageFactory.newOrder(OrderID.createOrderID("o1"));
		o1.setPrice(Price.createPrice("1"));
		o1.addExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated());
		o1.setDark(false);

		Order o2 = STMessageFactory.newOrder(OrderID.createOrderID("o2"));
		o2.setPrice(Price.createPrice("1"));
		o2.addExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated());
		o2.setDark(true);

		// Equal prices give a price comparison of 0, so only the dark rule applies: o1 is not dark
		// and o2 is, which yields -1.
		int compare = bidPriceComparator.compare(o1, o2);
		Assert.assertEquals(-1, compare);
	}

	@Test
	public void test2() {
		// test visible before hidden
		Order o1 = STMessageFactory.newOrder(OrderID.createOrderID("o1"));
		o1.setPrice(Price.createPrice("1"));
		o1.addExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated());
		o1.setDark(true);

		Order o2 = STMessageFactory.newOrder(OrderID.createOrderID("o2"));
		o2.setPrice(Price.createPrice("1"));
		o2.addExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated());
		o2.setDark(false);

		// Swapping the dark flags turns the result to 1, which places the dark order last.
		int compare = bidPriceComparator.compare(o1, o2);
		Assert.assertEquals(1, compare);
	}

	@Test
	public void test3() {
		// test visible before hidden
		Order o1 = STMessageFactory.newOrder(OrderID.createOrderID("o1"));
		o1.setPrice(Price.createPrice("1"));
		o1.addExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated());
		o1.setDark(false);

		Order o2 = STMessageFactory.newOrder(OrderID.createOrderID("o2"));
		o2.setPrice(Price.createPrice("1"));
		o2.addExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated());
		o2.setDark(true);

		// The dark tie-break ignores the side, so the offer comparator gives the same -1 as the
		// bid comparator in test1.
		int compare = offerPriceComparator.compare(o1, o2);
		Assert.assertEquals(-1, compare);
	}

	@Test
	public void test4() {
		// test visible before hidden
		Order o1 = STMessageFactory.newOrder(OrderID.createOrderID("o1"));
		o1.setPrice(Price.createPrice("1"));
		o1.addExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated());
		o1.setDark(true);

		Order o2 = STMessageFactory.newOrder(OrderID.createOrderID("o2"));
		o2.setPrice(Price.createPrice("1"));
		o2.addExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated());
		o2.setDark(false);

		// Mirror of test2 on the offer side: dark o1 sorts after visible o2.
		int compare = offerPriceComparator.compare(o1, o2);
		Assert.assertEquals(1, compare);
	}

	@Test
	public void test5() {
		// test orders not dark
		Order o1 = STMessageFactory.newOrder(OrderID.createOrderID("o1"));
		o1.setPrice(Price.createPrice("1"));
		o1.addExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated());

		Order o2 = STMessageFactory.newOrder(OrderID.createOrderID("o2"));
		o2.setPrice(Price.createPrice("1"));
		o2.addExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated());

		// setDark is never called, so both orders share the same default flag, and the dark rule
		// returns 0 whichever default applies.
		int compare = bidPriceComparator.compare(o1, o2);
		Assert.assertEquals(0, compare);
	}

	@Test
	public void test6() {
		// test orders dark
		Order o1 = STMessageFactory.newOrder(OrderID.createOrderID("o1"));
		o1.setPrice(Price.createPrice("1"));
		o1.addExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated());
		o1.setDark(true);

		Order o2 = STMessageFactory.newOrder(OrderID.createOrderID("o2"));
		o2.setPrice(Price.createPrice("1"));
		o2.addExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated());
		o2.setDark(true);

		// Both orders are dark, so neither outranks the other.
		int compare = bidPriceComparator.compare(o1, o2);
		Assert.assertEquals(0, compare);
	}

	@Test
	public void test7() {
		// test price priority over dark
		Order o1 = STMessageFactory.newOrder(OrderID.createOrderID("o1"));
		o1.setPrice(Price.createPrice("2"));
		o1.addExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated());
		o1.setDark(true);

		Order o2 = STMessageFactory.newOrder(OrderID.createOrderID("o2"));
		o2.setPrice(Price.createPrice("1"));
		o2.addExecutionCondition(ExecutionCondition.IcebergIsHiddenSeparated());

		// Prices 2 and 1 differ, so the bid comparator negates their positive comparison and
		// returns -1 before the dark flag on o1 is checked.
		int compare = bidPriceComparator.compare(o1, o2);
		Assert.assertEquals(-1, compare);
	}
}
