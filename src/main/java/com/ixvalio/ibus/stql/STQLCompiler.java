/*
 * Turns STQL text into an ASTQuery in two passes. tokenize splits the text into identifier,
 * string, number and operator tokens. Parser then walks them by recursive descent, with one method
 * per precedence level: or lowest, then and, then not and parentheses, then comparisons. The
 * parsed alias is kept on the parser so each comparison can check that its path starts with it.
 * Malformed input surfaces as a ParseException.
 */
package com.ixvalio.ibus.stql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Recursive-descent compiler of STQL queries such as
 * {@code find order o where o.orderID=='X' or (o.side=='1' and not o.price<10) ;}.
 * Conditions combine with or / and / not (also ||, &&, !) and compare alias.property paths with
 * quoted strings, numbers, true, false or null using ==, !=, <, <=, >, >=.
 */
public class STQLCompiler {

	public ASTQuery compile(String query) throws ParseException {
		if (query == null) {
			throw new ParseException("Null query");
		}
		return new Parser(tokenize(query)).parseQuery();
	}

	/**
	 * Removes from the list, in place, the objects the query does not match.
	 */
	public <T> void filterPojos(ASTQuery query, List<T> objects) {
		// Needs a list whose iterator supports remove; the objects that stay keep their order.
		for (Iterator<T> it = objects.iterator(); it.hasNext();) {
			if (!query.matches(it.next())) {
				it.remove();
			}
		}
	}

	private static final class Token {
		final char kind; // i: identifier, s: string, n: number, o: operator or punctuation
		final String text;

		Token(char kind, String text) {
			this.kind = kind;
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private static List<Token> tokenize(String query) throws ParseException {
		List<Token> tokens = new ArrayList<Token>();
		int i = 0;
		int n = query.length();
		while (i < n) {
			char c = query.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'' || c == '"') {
				// A string ends at the next quote of the same kind and has no escapes, so "it's"
				// is a valid string holding an apostrophe. The token text drops the quotes.
				int end = query.indexOf(c, i + 1);
				if (end < 0) {
					throw new ParseException("Unterminated string at " + i + " in: " + query);
				}
				tokens.add(new Token('s', query.substring(i + 1, end)));
				i = end + 1;
			} else if (Character.isLetter(c) || c == '_') {
				int start = i;
				while (i < n && (Character.isLetterOrDigit(query.charAt(i)) || query.charAt(i) == '_')) {
					i++;
				}
				tokens.add(new Token('i', query.substring(start, i)));
			} else if (Character.isDigit(c) || (c == '-' && i + 1 < n && Character.isDigit(query.charAt(i + 1)))) {
				int start = i++;
				while (i < n && (Character.isDigit(query.charAt(i)) || query.charAt(i) == '.')) {
					i++;
				}
				tokens.add(new Token('n', query.substring(start, i)));
			} else {
				// Two-character operators are tried first so that <= is not split into < and =. At
				// the last character the empty string makes every two-character test fail.
				String two = i + 1 < n ? query.substring(i, i + 2) : "";
				if (two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">=") || two.equals("&&")
						|| two.equals("||")) {
					tokens.add(new Token('o', two));
					i += 2;
				} else if ("<>=!().;".indexOf(c) >= 0) {
					tokens.add(new Token('o', String.valueOf(c)));
					i++;
				} else {
					throw new ParseException("Unexpected character '" + c + "' at " + i + " in: " + query);
				}
			}
		}
		return tokens;
	}

	private static final class Parser {
		private final List<Token> tokens;
		private int pos;
		private String alias;

		Parser(List<Token> tokens) {
			this.tokens = tokens;
		}

		ASTQuery parseQuery() throws ParseException {
			// Keywords are matched ignoring case, so FIND Order o WHERE is accepted, while the
			// entity and alias are kept exactly as written.
			expectWord("find");
			String entity = identifier();
			alias = identifier();
			ASTQuery.Node condition = null;
			if (isWord("where")) {
				pos++;
				condition = or();
			}
			// The closing semicolon is optional, but any token after the query end is rejected.
			if (isOperator(";")) {
				pos++;
			}
			if (pos < tokens.size()) {
				throw new ParseException("Unexpected '" + tokens.get(pos) + "' after the query end");
			}
			return new ASTQuery(entity, alias, condition);
		}

		private ASTQuery.Node or() throws ParseException {
			List<ASTQuery.Node> operands = new ArrayList<ASTQuery.Node>();
			operands.add(and());
			while (isWord("or") || isOperator("||")) {
				pos++;
				operands.add(and());
			}
			// A single operand is returned as is, so a or b and c becomes Or[a, And[b, c]] and a
			// lone comparison needs no wrapper node.
			return operands.size() == 1 ? operands.get(0) : new ASTQuery.Or(operands);
		}

		private ASTQuery.Node and() throws ParseException {
			List<ASTQuery.Node> operands = new ArrayList<ASTQuery.Node>();
			operands.add(unary());
			while (isWord("and") || isOperator("&&")) {
				pos++;
				operands.add(unary());
			}
			return operands.size() == 1 ? operands.get(0) : new ASTQuery.And(operands);
		}

		private ASTQuery.Node unary() throws ParseException {
			if (isWord("not") || isOperator("!")) {
				pos++;
				// not binds only to the next unary term: not o.a==1 and o.b==2 negates just the
				// first comparison.
				return new ASTQuery.Not(unary());
			}
			if (isOperator("(")) {
				pos++;
				ASTQuery.Node inner = or();
				expectOperator(")");
				return inner;
			}
			return comparison();
		}

		private ASTQuery.Node comparison() throws ParseException {
			String head = identifier();
			// Paths must start with the query's alias; with find order o, the path x.price is
			// rejected.
			if (!head.equals(alias)) {
				throw new ParseException("Unknown alias '" + head + "', expected '" + alias + "'");
			}
			List<String> path = new ArrayList<String>();
			// At least one property must follow the alias, so a bare o before the operator fails
			// with '.' expected.
			do {
				expectOperator(".");
				path.add(identifier());
			} while (isOperator("."));
			Token op = next();
			if (op.kind != 'o' || !(op.text.equals("==") || op.text.equals("!=") || op.text.equals("<")
					|| op.text.equals("<=") || op.text.equals(">") || op.text.equals(">="))) {
				throw new ParseException("Comparison operator expected instead of '" + op + "'");
			}
			return new ASTQuery.Comparison(path, op.text, literal());
		}

		private Object literal() throws ParseException {
			Token token = next();
			switch (token.kind) {
			case 's':
				return token.text;
			case 'n':
				return new java.math.BigDecimal(token.text);
			case 'i':
				// true, false and null are recognised case-sensitively; any other bare identifier
				// is not a literal.
				if (token.text.equals("true") || token.text.equals("false")) {
					return Boolean.valueOf(token.text);
				}
				if (token.text.equals("null")) {
					return null;
				}
				break;
			default:
				break;
			}
			throw new ParseException("Literal expected instead of '" + token + "'");
		}

		private Token next() throws ParseException {
			if (pos >= tokens.size()) {
				throw new ParseException("Unexpected end of query");
			}
			return tokens.get(pos++);
		}

		private String identifier() throws ParseException {
			Token token = next();
			if (token.kind != 'i') {
				throw new ParseException("Identifier expected instead of '" + token + "'");
			}
			return token.text;
		}

		private boolean isWord(String word) {
			return pos < tokens.size() && tokens.get(pos).kind == 'i' && tokens.get(pos).text.equalsIgnoreCase(word);
		}

		private boolean isOperator(String operator) {
			return pos < tokens.size() && tokens.get(pos).kind == 'o' && tokens.get(pos).text.equals(operator);
		}

		private void expectWord(String word) throws ParseException {
			if (!isWord(word)) {
				throw new ParseException("'" + word + "' expected");
			}
			pos++;
		}

		private void expectOperator(String operator) throws ParseException {
			if (!isOperator(operator)) {
				throw new ParseException("'" + operator + "' expected");
			}
			pos++;
		}
	}
}
