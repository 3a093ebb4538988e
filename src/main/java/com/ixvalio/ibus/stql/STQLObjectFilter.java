package com.ixvalio.ibus.stql;

/**
 * Tells whether objects match an STQL query, compiled once.
 */
public class STQLObjectFilter<T> {

	private final ASTQuery query;

	/**
	 * A malformed query fails here, once, rather than in isMatch; a property missing on an object
	 * still fails in isMatch.
	 */
	public STQLObjectFilter(String query) throws ParseException {
		this.query = new STQLCompiler().compile(query);
	}

	public boolean isMatch(T object) {
		return query.matches(object);
	}
}
