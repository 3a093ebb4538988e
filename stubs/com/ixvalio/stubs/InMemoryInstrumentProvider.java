/*
 * Loads security classes and instruments from a data file in one pass, so an instrument must come
 * after its class record or a ServiceException is thrown. The columns from the seventh on are
 * name=value pairs: Warmup=true marks a warmup instrument, and any other pair becomes a custom
 * field. Security lists add or replace definitions at run time. Instrument queries made as
 * look-ups return clones without custom fields.
 */
package com.ixvalio.stubs;

import com.ixvalio.ibus.instruments.SecurityMaster;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.MatchingAlgo;
import com.ixvalio.messages.fields.MatchingCriterion;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.SecurityClassID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.structures.SecurityClassDefinition;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.SecurityList;
import com.ixvalio.services.ServiceException;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the instrument reference data system for running the server without it: holds
 * the security definitions and classes of a data file (see instruments.txt) and those sent in
 * security lists.
 */
public class InMemoryInstrumentProvider implements SecurityMaster {

	private final Map<SecurityID, SecurityDefinition> instruments = new LinkedHashMap<SecurityID, SecurityDefinition>();
	private final Map<SecurityClassID, SecurityClassDefinition> classes = new LinkedHashMap<SecurityClassID, SecurityClassDefinition>();
	private final Set<SecurityID> warmupInstruments = new HashSet<SecurityID>();

	public InMemoryInstrumentProvider() {
		setDataFile("com/ixvalio/stubs/instruments.txt");
	}

	/** Loads the classes and instruments of the file (class path resource or file path). */
	public synchronized void setDataFile(String dataFile) {
		instruments.clear();
		classes.clear();
		warmupInstruments.clear();
		for (String[] r : StubSupport.readRecords(dataFile)) {
			if ("class".equals(r[0])) {
				addClass(SecurityClassID.createSecurityClassID(r[1]), StubSupport.rest(r, 2));
			} else if ("instrument".equals(r[0])) {
				SecurityDefinition secDef = STMessageFactory.newSecurityDefinition(SecurityID.createSecurityID(r[1]));
				secDef.setSymbol(r[2]);
				SecurityClassDefinition secClass = classes.get(SecurityClassID.createSecurityClassID(r[3]));
				if (secClass == null) {
					throw new ServiceException("Unknown class " + r[3] + " in " + dataFile);
				}
				secDef.setSecurityClassID(secClass.getSecurityClassID());
				secDef.setSecurityClassName(secClass.getSecurityClassName());
				if ("ALLOCATION".equals(r[4])) {
					secDef.setMatchingAlgo(MatchingAlgo.ALLOCATION());
				}
				if ("YIELD".equals(r[5])) {
					secDef.setMatchingCriterion(MatchingCriterion.YIELD());
				}
				for (int i = 6; i < r.length; i++) {
					String[] field = r[i].split("=", 2);
					if ("Warmup".equals(field[0]) && Boolean.parseBoolean(field[1])) {
						warmupInstruments.add(secDef.getSecurityID());
					} else {
						secDef.setCustomField(field[0], field[1]);
					}
				}
				instruments.put(secDef.getSecurityID(), secDef);
			}
		}
	}

	private void addClass(SecurityClassID classID, String name) {
		SecurityClassDefinition secClass = new SecurityClassDefinition();
		secClass.setSecurityClassID(classID);
		secClass.setSecurityClassName(name);
		classes.put(classID, secClass);
	}

	/** Adds or replaces the listed definitions, and their classes when unknown. */
	public synchronized void onSecurityList(SecurityList securityList) {
		for (SecurityDefinition secDef : securityList.getSecurities()) {
			if (secDef.getSecurityClassID() != null && !classes.containsKey(secDef.getSecurityClassID())) {
				addClass(secDef.getSecurityClassID(), secDef.getSecurityClassName());
			}
			instruments.put(secDef.getSecurityID(), secDef);
		}
	}

	public synchronized SecurityDefinition getInstrumentBySecurityID(SecurityID secID) {
		return instruments.get(secID);
	}

	/** Looks up by security ID, else by symbol. */
	public synchronized SecurityDefinition getInstrumentBySecurityDefinition(SecurityDefinition secDef) {
		if (secDef == null) {
			return null;
		}
		if (secDef.getSecurityID() != null) {
			return instruments.get(secDef.getSecurityID());
		}
		return secDef.getSymbol() == null ? null : getInstrumentByName(secDef.getSymbol());
	}

	public synchronized SecurityDefinition getInstrumentByName(String name) {
		for (SecurityDefinition secDef : instruments.values()) {
			if (name.equals(secDef.getSymbol())) {
				return secDef;
			}
		}
		return null;
	}

	public synchronized List<SecurityDefinition> getInstrumentsByQuery(Query query, boolean asLookUp) {
		List<SecurityDefinition> found = StubSupport.select(query, instruments.values());
		if (asLookUp) {
			for (int i = 0; i < found.size(); i++) {
				SecurityDefinition light = found.get(i).clone();
				light.clearCustomFields();
				found.set(i, light);
			}
		}
		return found;
	}

	public synchronized SecurityClassDefinition getInstrumentClassBySecurityClassID(SecurityClassID secClassID) {
		return classes.get(secClassID);
	}

	public synchronized SecurityClassDefinition getInstrumentClassByName(String name) {
		for (SecurityClassDefinition secClass : classes.values()) {
			if (name.equals(secClass.getSecurityClassName())) {
				return secClass;
			}
		}
		return null;
	}

	public synchronized List<SecurityClassDefinition> getInstrumentClassesByQuery(Query query, boolean asLookUp) {
		return StubSupport.select(query, classes.values());
	}

	public synchronized boolean isWarmupInstrument(SecurityID securityID) {
		return warmupInstruments.contains(securityID);
	}
}
