/*
 * Outcome of checking a pre-trade; only NOT_VALID reports itself invalid, so a trade that might
 * become valid is not treated as invalid.
 */
package com.ixvalio.crosser.matching;

public enum TradeValidity {
    NOT_VALID {
        @Override
        public boolean isInvalid() {
            return true;
        }
    },
    VALID {
        @Override
        public boolean isInvalid() {
            return false;
        }
    },
    MIGHT_BE_VALID {
        @Override
        public boolean isInvalid() {
            return false;
        }
    };

    public abstract boolean isInvalid();
}
