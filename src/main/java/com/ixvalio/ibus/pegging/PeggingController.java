package com.ixvalio.ibus.pegging;

import com.ixvalio.messages.fields.PeggingKey;

/**
 * Told when the reference price behind a pegging key changes, so pegged orders are repriced.
 */
public interface PeggingController {

    /**
     * Passes only the key, not the new reference price.
     */
    void notifyPeggingKeyChange(PeggingKey peggingKey);
}
