package com.ixvalio.stubs;

import com.ixvalio.ibus.stql.STQLObjectFilter;
import com.ixvalio.ibus.stql.ParseException;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.services.ServiceException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the in-memory stand-ins: data file reading, STQL selection, kept versions.
 */
final class StubSupport {

	private StubSupport() {
	}

	/**
	 * Reads a data file from the class path, else from the file system: the whitespace-separated
	 * tokens of each line, blank lines and lines starting with '#' skipped.
	 */
	static List<String[]> readRecords(String name) {
		List<String[]> records = new ArrayList<String[]>();
		try (InputStream in = open(name);
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					records.add(line.split("\\s+"));
				}
			}
		} catch (IOException e) {
			throw new ServiceException("Cannot read " + name, e);
		}
		return records;
	}

	/** The tokens of the record from the given one on, joined by spaces. */
	static String rest(String[] record, int from) {
		return String.join(" ", Arrays.copyOfRange(record, from, record.length));
	}

	private static InputStream open(String name) throws IOException {
		InputStream in = StubSupport.class.getClassLoader().getResourceAsStream(name);
		return in != null ? in : new FileInputStream(name);
	}

	/**
	 * The objects the query matches (all of them for a null query); an object lacking a
	 * property the query reads does not match.
	 */
	static <T> List<T> select(Query query, Collection<? extends T> objects) {
		List<T> selected = new ArrayList<T>();
		if (query == null) {
			selected.addAll(objects);
			return selected;
		}
		STQLObjectFilter<Object> filter;
		try {
			filter = new STQLObjectFilter<Object>(query.getValue());
		} catch (ParseException e) {
			throw new ServiceException("Bad query " + query + ": " + e.getMessage(), e);
		}
		for (T object : objects) {
			try {
				if (filter.isMatch(object)) {
					selected.add(object);
				}
			} catch (IllegalArgumentException e) {
				// the object does not have the property asked for
			}
		}
		return selected;
	}

	/** Adds a version of the record kept under the key. */
	static <K, V> void keep(Map<K, List<V>> versions, K key, V version) {
		if (key != null) {
			versions.computeIfAbsent(key, k -> new ArrayList<V>()).add(version);
		}
	}

	/** Every version of the records, or only the last one of each. */
	static <V> List<V> versions(Collection<List<V>> records, boolean allVersions) {
		List<V> result = new ArrayList<V>();
		for (List<V> record : records) {
			if (allVersions) {
				result.addAll(record);
			} else if (!record.isEmpty()) {
				result.add(record.get(record.size() - 1));
			}
		}
		return result;
	}
}
