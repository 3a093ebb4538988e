/*
 * Stand-in for the maker's licence service (com.ixvalio.system.license.LicenseManager), which is
 * not part of this program. This stand-in ALWAYS refuses: check() throws, isValidLicence() is
 * false and no licence token is ever granted. No key, setting, property or date changes that.
 */
package com.ixvalio.system.license;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Licence service stand-in that refuses every licence and every token.
 */
public final class LicenseManager {

	private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);

	private static final String REFUSAL = "No valid licence: this build has no licence service (stand-in that always refuses)";

	private static final LicenseManager instance = new LicenseManager();

	private LicenseManager() {
	}

	public static LicenseManager getInstance() {
		return instance;
	}

	/**
	 * Always throws: there is no licence to check.
	 */
	public void check() {
		log.error(REFUSAL);
		throw new IllegalStateException(REFUSAL);
	}

	public void start() {
		log.warn(REFUSAL);
	}

	public void stop() {
	}

	public boolean isValidLicence() {
		return false;
	}

	/**
	 * Never grants a token: isValidLicence() stays false afterwards.
	 */
	public void acquireLicenceToken() {
		log.warn("Licence token refused: {}", REFUSAL);
	}

	public void releaseLicenceToken() {
	}
}
