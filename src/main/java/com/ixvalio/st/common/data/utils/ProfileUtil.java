package com.ixvalio.st.common.data.utils;

import com.ixvalio.messages.fields.Profile;

/**
 * Helpers on user profiles.
 */
public final class ProfileUtil {

	private ProfileUtil() {
	}

	public static boolean isProfileLiquidityProvider(Profile profile) {
		// A null profile is not a liquidity provider.
		return Profile.LIQUIDITY_PROVIDER().equals(profile);
	}

	/** Traders and liquidity providers may trade; a user without profile may not. */
	public static boolean hasProfileTradingRights(Profile profile) {
		return Profile.TRADER().equals(profile) || Profile.LIQUIDITY_PROVIDER().equals(profile);
	}
}
