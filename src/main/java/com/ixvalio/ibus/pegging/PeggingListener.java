package com.ixvalio.ibus.pegging;

import com.ixvalio.messages.fields.PeggingKey;

/**
 * Told of pegging keys the order book did not use before.
 */
public interface PeggingListener {

    /**
     * Only new keys are reported; a key used before brings no call.
     */
    void onNewKey(PeggingKey peggingKey);
}
