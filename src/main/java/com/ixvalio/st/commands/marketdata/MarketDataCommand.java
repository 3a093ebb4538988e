/*
 * Base class for market-data commands that tells replicated copies apart through a boolean custom
 * field. flagReplicated sets the field, and isReplicatedCommand reads it so that subclasses can
 * skip message checks and transaction writes for copies. The engine, node controller and
 * configuration are static fields shared by every instance and must be assigned before any command
 * runs.
 */
package com.ixvalio.st.commands.marketdata;

import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.ibus.replication.NodeController;
import com.ixvalio.messages.Message;
import com.ixvalio.st.commands.MessageCommand;
import com.ixvalio.st.config.engine.EngineConfiguration;

public abstract class MarketDataCommand<T extends Message> extends MessageCommand<T> {

    private static final String REPLICATED_CF = "_RP_";

    public static AggregationEngine aggregationEngine;
    public static NodeController nodeController;
    public static EngineConfiguration engineConfiguration;

    public MarketDataCommand() {
    }

    public MarketDataCommand(T message) {
        super(message);
    }

    @Override
    protected void checkMessageWithMessageCheckingProvider() {
        if (isReplicatedCommand()) {
            return;
        }

        super.checkMessageWithMessageCheckingProvider();
    }

    @Override
    protected void checkMessage() {
        if (isReplicatedCommand()) {
            return;
        }

        super.checkMessage();
    }

    @Override
    protected void acquireLocks() {
        // FIXME do we really need synchronization locks on MDR & MDR ?
    }

    @Override
    protected void releaseLocks() {
        // FIXME do we really need synchronization locks on MDR & MDR ?
    }

    public boolean isReplicatedCommand() {
        // A missing field or a stored false both give false; only a stored true marks the command
        // as replicated.
        Boolean yes = (Boolean) message.getCustomField(REPLICATED_CF);
        if (yes != null && yes) {
            return true;
        }
        return false;
    }

    public static void flagReplicated(Message msg) {
        msg.forceCustomField(REPLICATED_CF, true);
    }
}
