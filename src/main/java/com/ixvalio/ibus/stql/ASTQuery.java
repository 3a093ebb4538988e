/*
 * Holds a compiled STQL query and tests objects against it. The condition is a tree of Or, And and
 * Not nodes with Comparison leaves. Each leaf reads a property path through public getters by
 * reflection and compares the result with a literal. A query with no condition accepts every
 * object.
 */
package com.ixvalio.ibus.stql;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;

/**
 * A compiled STQL query: the kind and alias of the objects looked for and the condition they must
 * meet. Conditions compare an object's getter values with literals.
 */
public class ASTQuery {

	/** Node of a condition. */
	interface Node {
		boolean matches(Object object);
	}

	static final class Or implements Node {
		private final List<Node> operands;

		Or(List<Node> operands) {
			this.operands = operands;
		}

		@Override
		public boolean matches(Object object) {
			// Stops at the first operand that matches; an empty list gives false.
			for (Node operand : operands) {
				if (operand.matches(object)) {
					return true;
				}
			}
			return false;
		}
	}

	static final class And implements Node {
		private final List<Node> operands;

		And(List<Node> operands) {
			this.operands = operands;
		}

		@Override
		public boolean matches(Object object) {
			for (Node operand : operands) {
				if (!operand.matches(object)) {
					return false;
				}
			}
			return true;
		}
	}

	static final class Not implements Node {
		private final Node operand;

		Not(Node operand) {
			this.operand = operand;
		}

		@Override
		public boolean matches(Object object) {
			return !operand.matches(object);
		}
	}

	/**
	 * alias.property[.property...] OP literal; a null literal stands for the absent value. A quoted
	 * literal equals only the same text, a number literal any value of the same number.
	 */
	static final class Comparison implements Node {
		private final List<String> path;
		private final String operator;
		private final Object literal;

		Comparison(List<String> path, String operator, Object literal) {
			this.path = path;
			this.operator = operator;
			this.literal = literal;
		}

		@Override
		public boolean matches(Object object) {
			// Starts from the object itself and replaces it with each getter result in turn: for
			// the path [security, symbol] it calls getSecurity() and then getSymbol() on that
			// result.
			Object value = object;
			for (String property : path) {
				// A null midway ends the walk with value null, so o.a.b on an object whose getA()
				// returns null compares null with the literal instead of throwing.
				if (value == null) {
					break;
				}
				value = read(value, property);
			}
			if ("==".equals(operator)) {
				return same(value, literal);
			}
			if ("!=".equals(operator)) {
				return !same(value, literal);
			}
			// Ordering tests never match an absent value or a null literal, so both o.price < 10
			// and o.price >= 10 are false when getPrice() returns null.
			if (value == null || literal == null) {
				return false;
			}
			int cmp = compare(value, literal);
			switch (operator) {
			case "<":
				return cmp < 0;
			case "<=":
				return cmp <= 0;
			case ">":
				return cmp > 0;
			default:
				return cmp >= 0;
			}
		}

		/**
		 * Equality tries three tests in order: equals, then equal toString text, then numeric
		 * equality when the literal is a number. An Integer 10 against the literal 10.0 fails the
		 * first two tests, but both parse to BigDecimal values whose compareTo gives 0.
		 */
		private static boolean same(Object value, Object literal) {
			if (value == null || literal == null) {
				return value == literal;
			}
			if (value.equals(literal) || value.toString().equals(literal.toString())) {
				return true;
			}
			BigDecimal v = decimal(value);
			return literal instanceof BigDecimal && v != null && v.compareTo((BigDecimal) literal) == 0;
		}

		/**
		 * Compares numerically when both sides parse as decimals, and otherwise by toString text.
		 * A quoted '10' also parses, so a quantity of 9 against '10' compares 9 with 10 as
		 * numbers; as text, "9" would sort after "10".
		 */
		private static int compare(Object value, Object literal) {
			BigDecimal v = decimal(value);
			BigDecimal l = decimal(literal);
			if (v != null && l != null) {
				return v.compareTo(l);
			}
			return value.toString().compareTo(literal.toString());
		}

		private static BigDecimal decimal(Object o) {
			try {
				return new BigDecimal(o.toString().trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}

		private static Object read(Object object, String property) {
			// Builds the accessor name by upper-casing the first letter, so the property price
			// looks for getPrice() and then isPrice(). Property names are never empty because the
			// tokenizer only makes non-empty identifiers.
			String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
			for (String prefix : new String[] { "get", "is" }) {
				try {
					Method getter = object.getClass().getMethod(prefix + suffix);
					getter.setAccessible(true);
					return getter.invoke(object);
				} catch (NoSuchMethodException e) {
					// try the next form
				} catch (ReflectiveOperationException e) {
					// Any other reflective failure, including an exception thrown by the getter
					// itself, aborts the match with an unchecked IllegalArgumentException.
					throw new IllegalArgumentException("Cannot read " + property + " of " + object, e);
				}
			}
			throw new IllegalArgumentException("No property " + property + " on " + object.getClass().getName());
		}
	}

	private final String entity;
	private final String alias;
	private final Node condition;

	ASTQuery(String entity, String alias, Node condition) {
		this.entity = entity;
		this.alias = alias;
		this.condition = condition;
	}

	public String getEntity() {
		return entity;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * True when the object meets the condition; a query without condition keeps every object.
	 */
	public boolean matches(Object object) {
		return condition == null || condition.matches(object);
	}

	@Override
	public String toString() {
		return "ASTQuery{" + entity + " " + alias + "}";
	}
}
