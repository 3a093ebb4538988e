/*
 * Base class for commands that handle RFQ-related security messages. Subclasses supply the request
 * for quote, its RFQID and the security definition. This class derives the security ID and the
 * message routing from them. Locking is done through the inherited executionGroupLock. The
 * collaborators (store, expiration provider, execution group provider, engine configuration) are
 * static fields shared by every instance of every subclass.
 */
package com.ixvalio.st.commands.rfq;

import com.ixvalio.ibus.executiongroup.ExecutionGroupProvider;
import com.ixvalio.ibus.rfq.RFQExpirationProvider;
import com.ixvalio.ibus.store.TransactionalStore;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.structures.MessageRouting;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.SecurityMessage;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.commands.MessageCommand;
import com.ixvalio.st.config.engine.EngineConfiguration;
import com.ixvalio.st.kernel.AbstractTransaction;

/**
 * Provides common mechanisms to process RFQs group messages.
 */
public abstract class AbstractRFQCommand<T extends SecurityMessage> extends MessageCommand<T> {
    /**
     * Static, so one monitor is registered when the class loads and every RFQ command subclass
     * shares it.
     */
    protected static final LatencyMonitor messageCheckingRFQLatencyMonitor = Monitor.getLatencyMonitor("MessageCheckingProvider_checkMessageForRFQProcessingLatency");

    /**
     * Public static and set from outside this class, so every RFQ command sees the same instances.
     */
    public static TransactionalStore transactionalStore;
    public static RFQExpirationProvider rfqExpirationProvider;
    public static ExecutionGroupProvider executionGroupProvider;
    public static EngineConfiguration   engineConfiguration;

    protected RFQID             rfqID;

    public AbstractRFQCommand(T t) {
        super(t);
        // Binds the command to whatever AbstractTransaction.getCurrent() returns when the command
        // is built, so construction has to happen inside the transaction that will run it.
        transaction =AbstractTransaction.getCurrent();
    }

    /**
     * Provides the request for the current message
     */
    public abstract RequestForQuote getRequestForQuote();

    public abstract RFQID getRFQID();

    public abstract SecurityDefinition getSecurityDefinition();

    /**
     * Relies on getSecurityDefinition() returning non-null, otherwise this throws a
     * NullPointerException.
     */
    public SecurityID getSecurityID() {
        return getSecurityDefinition().getSecurityID();
    }

    @Override
    protected void acquireLocks() {
        // All RFQ commands use the single inherited executionGroupLock, and releaseLocks must
        // unlock the same lock.
        executionGroupLock.lock();
    }

    @Override
    protected void releaseLocks() {
        executionGroupLock.unlock();
    }


    /** Returns the routing of the underlying security message. */
    public MessageRouting getMessageRouting() {
        // The cast cannot fail because the type parameter T is bounded by SecurityMessage.
        return ((SecurityMessage) getMessage()).getMessageRouting();
    }

    @Override
    protected abstract void execute();
}
