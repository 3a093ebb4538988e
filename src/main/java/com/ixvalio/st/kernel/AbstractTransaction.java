package com.ixvalio.st.kernel;

import com.ixvalio.ibus.enriching.MessageEnricher;
import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.ibus.executiongroup.ExecutionGroupProvider;
import com.ixvalio.ibus.instruments.InstrumentProvider;
import com.ixvalio.ibus.monitoring.RoundTripTimeManager;
import com.ixvalio.ibus.replication.ReplicationAcceptor;
import com.ixvalio.ibus.store.TransactionalStore;
import com.ixvalio.ibus.txn.TxnListener;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.TransactionID;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.Conversation;
import com.ixvalio.messages.structures.InstrumentStats;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.Negotiation;
import com.ixvalio.messages.structures.OrchestrationState;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.PendingTrade;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.Strategy;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.messages.structures.TransactionElement;
import com.ixvalio.messaging.peer2peer.AbstractPeerManager;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.services.BaseInvokationService;
import com.ixvalio.st.commands.Command;
import com.ixvalio.st.config.engine.EngineConfiguration;
import com.ixvalio.st.matchingengine.kernel.transactionmanager.TransactedOperationsStacker;
import com.ixvalio.st.matchingengine.kernel.transactionmanager.TransactionManager;
import com.ixvalio.st.orchestration.AbstractOrchestrator;
import com.ixvalio.st.replication.ReplicationHandler;
import com.ixvalio.st.stp.StpNotifier;
import com.ixvalio.stm.transaction.TransactionalObject;
import com.ixvalio.stm.transaction.listener.TransactionListener;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-thread transaction context; each thread gets its own instance through the static
 * thread-local, and the static collaborators are shared by all of them and must be assigned before
 * the first getCurrent call.
 */
public abstract class AbstractTransaction
{
    private static final Logger log = LoggerFactory.getLogger("AbstractTransaction");
    /**
     * the threadlocal object. It is the current transaction, written inside the thread
     */    
    protected static ThreadLocal<AbstractTransaction> transac;
    //latency monitors
    private static final LatencyMonitor messageEnricherOrderLatencyMonitor = Monitor.getLatencyMonitor("MessageEnricher_enrichMessageForOrderProcessingLatency");
    /**
     * The transactional store
     */
    public static TransactionalStore transactionalStore;
    /**
     * The replicator interface to replicate persisting transactions
     */
    public static ReplicationAcceptor replicator;
    /**
     * The replication handler interface to handle persisting transactions replication topic subscription
     */
    public static ReplicationHandler replicationHandler;

    /**
     * The static base invokation service instance
     */
    public static BaseInvokationService baseInvokationService;
    /**
     * The orchestrator
     */
    public static AbstractOrchestrator orchestrator;
    /**
     * The STP notifier
     */
    public static StpNotifier stpNotifier;
    /**
     * The RoundTrip Time Manager
     */
    public static RoundTripTimeManager roundTripTimeManager;
    /**
     * The helper used to retrieve the order execution group
     */
    public static ExecutionGroupProvider executionGroupProvider;
    /**
     * The PeerManager used to hold peers 
     */
    public static AbstractPeerManager peerManager;
    /**
     * Listeners to add to a transaction
     */
    public static List<TxnListener> txnListeners;
    /**
     * The instrument provider
     */
    public static InstrumentProvider instrumentProvider;
    /**
     * The engine configuration
     */
    public static EngineConfiguration engineConfiguration;
    /**
     * The message enricher (optional)
     */
    public static MessageEnricher messageEnricher;
    /**
     *               The counter of thread instances, that is used to give an unique id to each thread
     */
                                 protected static AtomicLong idCounter= new AtomicLong();

    /**
     * a free object to put in transaction
     */
    public final Map<String, Object> customFields = new ConcurrentHashMap<String, Object>();

    /**
     * Returns the calling thread's transaction, cast to whatever subtype the caller expects, so a
     * wrong type fails with ClassCastException at the call site.
     */
    public static <T extends AbstractTransaction> T getCurrent()
    {
        // Only logs when the thread-local was never set; the next line then throws
        // NullPointerException, so init must run first.
        if (transac==null){log.error("Transaction object not initialized.");}
        final T transaction = (T)transac.get();
        // While replication is active and this thread's manager is not, the manager is replaced by
        // a fresh one before use; the replacement gets the same txnListeners the constructor
        // adds.
        if( replicationHandler.isActive() && !transaction.persistenceTransactionManager.isActive() ) {
            transaction.persistenceTransactionManager = transaction.newTransactionManager();
            if( txnListeners != null ) {
                transaction.persistenceTransactionManager.addNeverDieTransactionListeners(txnListeners);
            }
        }
        return transaction;
    }
    /**
     * give the next unique id. It return the idCounter and increment it
     *
     * @return
     *             unique id
     */
    public static long getNextID()
    {
        // Pre-increment, so the first id handed out is 1, never 0.
        return idCounter.incrementAndGet();
    }
    /**
     * Identifier of the transaction
     */
    protected long threadID;
    /**
     * The command currently being executed
     */
    protected Command currentCommand;
    /**
     * The persistence transaction manager.
     * Transactions are handled on this manager and not on the global transaction manager to allow nested transactions
     */
    protected TransactionManager persistenceTransactionManager;
    /**
     * The table of terminal order for this transaction keyed by order ID
     * An order is terminal when it has reached a final state
     * This is on order level (not orderElem) and order is always an envelope for its elems
     */
    private final Map<OrderID, Order> terminalOrdersByID = new ConcurrentHashMap<OrderID, Order>();

    /**
     * Constructor for the transaction.
     * Initialize the transaction manager and plug all transactional listeners
     */
    public AbstractTransaction()
    {
        // Runs from the constructor, so a subclass implementation sees its own fields still
        // uninitialised at this point.
        persistenceTransactionManager = newTransactionManager();

        // add never die transaction listeners if some
        if( txnListeners != null ) {
            persistenceTransactionManager.addNeverDieTransactionListeners(txnListeners);
        }
    }
    /**
     * Get a new TransactionManager
     *
     * @return
     *             a transaction manager
     */
    protected abstract TransactionManager newTransactionManager();

    public TransactionalStore getTransactionalStore() {
        return transactionalStore;
    }

    public ReplicationAcceptor getReplicator() {
        return replicator;
    }

    public BaseInvokationService getBaseInvokationService() {
        return baseInvokationService;
    }
    /**
     * Retrieve the transaction ID from the transactionmanager
     *
     * @return
     *             TransactionID
     */
    public TransactionID getTransactionID()
    {
        return persistenceTransactionManager.getTransactedOperationsStacker().getTransactionID();
    }
    /**
     * set the id of the identifier thread, the value *Id* is copied on threadID
     *
     * @param id
     *             real id
     */
    public void setId(long id)
    {
        if (log.isDebugEnabled())
		{
			log.debug("Transaction created: " + id + " " + Thread.currentThread().getName());
		}
        this.threadID=id;
    }
    /**
     * Makes this command the current command and store the previous one as the parent reference into this command
     * 
     * Parent Command here is used to have real stack of command and then be used to see the highest level commadn in this stack with getRootCommand when needed
     *
     * @param aCommand -
     */
    public void pushCommand(Command aCommand)
    {
        // Links the previous current command as parent, forming a stack; pushing the same command
        // twice would make it its own parent.
        aCommand.setParentCommand(currentCommand);
        currentCommand = aCommand;
    }
    /**
     *
     * Revert the current execution command to the parent one (if any)
     * You get back to the command that was pushed before
     *
     * @return
     *             the command popped
     */
    public Command popCommand()
    {        
        // Calling this with no current command throws NullPointerException. It returns the new
        // current command (the parent), not the one removed.
        currentCommand  = currentCommand.getParentCommand();
        return currentCommand;
    }
    /**
     * Retrieve the Root command from the current command (the one pushed at the begining, but if there is not so many, then the current one will be returned)
     *
     * @return
     *             the root command
     */
    public Command getRootCommand()
    {
        return currentCommand != null ? currentCommand.getRootCommand() : null;
    }
    /**
     * Return the current command 
     *
     * @return
     *             the current command
     */
    public Command getCommand()
    {
        return currentCommand;
    }
    /** 
     * Begins next transaction.
     * Transaction are nested, the top level transaction being the one that perform the commit while already open one are no-op transaction.
     *
     */
    public void beginPersistingTransaction()
    {
        // Per-transaction state is cleared only when the manager reports that a new outermost
        // transaction opened; nested begins keep it.
        if (persistenceTransactionManager.beginTransaction())
        {
            // Clear custom fields and terminal orders
            customFields.clear();
            terminalOrdersByID.clear();
        }
    }
    /** 
     * Commits next transaction.
     * Transaction are nested, only if we are on the top level transaction, we commit it, otherwise we do nothing.
     *
     */
    public void commitPersistingTransaction()
    {
        // Must precede commitTransaction so the manager knows this call may close the outermost
        // level.
        persistenceTransactionManager.nextCommitWillBeTheLast();
        // True only when the outermost level is committed; inner commits leave custom fields and
        // terminal orders in place.
        if (persistenceTransactionManager.commitTransaction())
        {
            // Clear custom fields and terminal orders
            customFields.clear();
            terminalOrdersByID.clear();
        }
    }
    /**
     * Rollbacks the current transaction
     *
     */
    public void rollbackPersistingTransaction()
    {
        // Clear custom fields and terminal orders
        persistenceTransactionManager.rollbackTransaction();
        // Unlike commit, state is cleared on every rollback, including a nested one.
        customFields.clear();
        terminalOrdersByID.clear();
    }
    /**
     * Retrieves the global transaction manager
     *
     * @return
     *             transaction manager
     */
    public TransactedOperationsStacker getTransactedOperationsStacker()
    {
        return persistenceTransactionManager.getTransactedOperationsStacker();
    }

    /**
     * Write this order in the trace and asks to be persisted
     *
     * @param order
     *             order to persist
     */
    public void writeOrder(Order order)
    {
        getTransactedOperationsStacker().writeOrder(order);
    }
    /**
     * Write this trade in the trace and asks to be persisted
     *
     * @param trade
     *             the traded proposed
     */
    public void writeTrade(Trade trade)
    {
        getTransactedOperationsStacker().writeTrade(trade);
    }
    /**
     * Write this rfq in the trace and asks for persistence
     *
     * @param quoteRequest
     *                          rfq
     */
    public void writeRFQ(RequestForQuote quoteRequest)
    {
        getTransactedOperationsStacker().writeRFQ(quoteRequest);
    }
    /**
     * Write this negotiation in the trace and asks for persistence
     *
     * @param negotiation
     *             negotiation
     */
    public void writeNegotiation(Negotiation negotiation)
    {
        getTransactedOperationsStacker().writeNegotiation(negotiation);
    }

    /**
     * write and persist the instrument stats
     * @param instrumentStats the stats to persist
     */
    public void writeInstrumentStats(InstrumentStats instrumentStats) {
        getTransactedOperationsStacker().writeInstrumentStats(instrumentStats);
    }
    /**
     * Notifies a new market data request. It is pushed on the transaction stacker only if market data replication is enabled in configuration
     * 
     * @param mdr - the new market data request
     */
    public void writeMarketDataRequest(MarketDataRequest mdr)
    {
        if( engineConfiguration.mustReplicateMarketData() )
        {
            getTransactedOperationsStacker().writeMarketDataRequest(mdr);
        }
    }

    /**
     * Notifies a market data cancel request. It is pushed on the transaction stacker only if market data replication is enabled in configuration
     * 
     * @param cmdr - the cancel request
     */
    public void writeCancelMarketDataRequest(CancelMarketDataRequest cmdr)
    {
        if( engineConfiguration.mustReplicateMarketData() )
        {
    
            getTransactedOperationsStacker().writeCancelMarketDataRequest(cmdr);
    	}
    }

    /**
     * send this message into the current transaction.
     *
     * @param msg
     *             message to send
     */
    public void sendMessage(Message msg)
    {
        // check if the message concerns the market data replicate topic and if the node is active (i.e subscribed to this topic)
        if ((msg.getCodecType() == 59 ||
             msg.getCodecType() == 60)
            && !replicationHandler.isActive()) {
            // do not publish the message
            if (log.isDebugEnabled())
            {
                log.debug("Node is inactive, doesn't publish: " + msg);
            }
        } else {

           // optional enrichment of the message before sending
           if (messageEnricher != null) {
                Message enrichedMsg = null;
                // The monitor times only the enrichment call; finally keeps start and stop paired
                // even if the enricher throws, and that exception still propagates.
                messageEnricherOrderLatencyMonitor.start();
                try {
                    enrichedMsg = messageEnricher.enrichMessageForOrder(msg, null);
                } finally {
                    // always stop monitor
                    messageEnricherOrderLatencyMonitor.stop();
                }
                // A null result or a result of another codec type is discarded, so the original
                // message is always sent in that case.
                if( enrichedMsg == null ){
                    log.warn("Enriched message is null. It will be ignored. The original one will be used");
                } else if(enrichedMsg.getCodecType() != msg.getCodecType()) {
                    log.warn("Enriched message must be of type " + msg.getClass().getName() + ". The original one will be used");
                } else {
                    // ok use the enriched message
                    msg = enrichedMsg;
                }
            }

            // check if order supervision is required
            if (AbstractOrchestrator.isToOrchestrator(msg)) {
                // Orchestrated messages go to the orchestrator only and are never sent directly
                // here. Supervision is applied in notifyOrchestrator and again on the next line.
                notifyOrchestrator(msg);
                getTransactedOperationsStacker().applySupervision(msg);
            } else {

                // Inside a transaction the message is deferred to the stacker; outside one it is
                // sent at once after the stacker enhances it.
                if (persistenceTransactionManager.getTransactionLevel() > 0)
                    getTransactedOperationsStacker().sendMessage(msg);
                else {
                    getTransactedOperationsStacker().enhanceMessage(msg);
                    baseInvokationService.sendMessage(msg);
                }
            }
        }
    }
    /**
     * Notifies the orchestrator for transaction processing
     *
     * @param entity
     */
    public void notifyOrchestrator(StructureInterface entity)
    {
        // check for order supervision
        if (entity instanceof Message){
            // Only Message entities get supervision; other structures go straight to
            // orchestration.
            getTransactedOperationsStacker().applySupervision((Message) entity);
        }

        // Deferred to commit while a transaction is open, otherwise executed synchronously on this
        // thread.
        if (persistenceTransactionManager.getTransactionLevel() > 0)
            getTransactedOperationsStacker().notifyOrchestrator(entity);
        else {
            orchestrator.execute(entity);
        }
    }

    @Override
    public String toString()
    {
        return "Transaction " + getTransactionID() + " (" + threadID + ")";
    }
    /**
     * Fire the trade notification to the STP notifier, at the commit if a transaction is open.
     *
     * @param security -
     * @param aTrade -
     */
    public void fireStpNotification(SecurityDefinition security, Trade aTrade)
    {
        // Same deferral rule as sendMessage: queued until commit when a transaction is open,
        // otherwise notified now.
        if (persistenceTransactionManager.getTransactionLevel() > 0)
            getTransactedOperationsStacker().fireStpNotification(security, aTrade);
        else {
            stpNotifier.onTradeNotification(security, aTrade);
        }
    }

    
    /**
     * Fire Trade notification to Validation if trader has set auto acknowledge to false and make the pendingTrade "DONE"
     * @param pendingTrade the pendingTrade to set DONE
     */
    public abstract void fireOnTradeToAcknowledge(PendingTrade pendingTrade);
    
    /**
     * Set a custom object fields to be hold by the transaction
     * @param key
     * @param value
     */
    public void setCustomField(String key, Object value) {
        customFields.put(key, value);
    }

    /**
     * Return the custom field object stored into this transaction. <br/>
     * @param key - key to the object
     * @return the stored object
     */
    public Object getCustomField(String key) {
        return customFields.get(key);
    }

    /**
     * Calls this method in order to reset a transaction:
     * <ul>
     * <li>The transaction manager is reset by calling <code>reset()</code> on it.
     * 
     * @see TransactionManager#reset()
     */
    public void reset() {
    	// reset current transaction
        try {
            // write error if the transaction was left opened
            if (persistenceTransactionManager.getTransactionLevel() != 0) {
                // A non-zero level here means some begin had no matching commit or rollback; it is
                // logged and then discarded by the reset.
                log.error("Transaction was left opened (level=" + persistenceTransactionManager.getTransactionLevel() + "), reset in progress.");
            }
    
    	    persistenceTransactionManager.reset();
    	    // clear custom fields
    	    customFields.clear();
    	    // clear terminal orders
    	    terminalOrdersByID.clear();
        } catch (Throwable e) {
            // Any failure, errors included, is swallowed so the thread stays usable; if the
            // manager reset throws, the maps are not cleared.
            log.error("Failed to reset transaction", e);
        }
    }

    /**
     * acquire the instrument by locking the exec group. 
     * 
     * @param securityID - security ID to identify the instrument. 
     */
    public void acquireInstrument(SecurityID securityID) {
        ExecutionGroupLock executionGroupLock = executionGroupProvider.getExecutionGroup(securityID);
        // Blocks until the execution group lock is held; every call must be matched by
        // releaseInstrument on the same security.
        executionGroupLock.lock();
    }
    /**
     * Release instrument by unlocking the exec group
     * 
     * @param securityID -
     */
    public void releaseInstrument(SecurityID securityID) {
        ExecutionGroupLock executionGroupLock = executionGroupProvider.getExecutionGroup(securityID);
        executionGroupLock.unlock();
    }

    /**
     * Acquire all instruments in the set. 
     * 
     * @param securities set of securities
     */
    public void acquireInstruments(SortedSet<SecurityID> securities) {
        // The SortedSet fixes the locking order, so threads locking overlapping sets all take them
        // in the same order and cannot deadlock each other.
        for (SecurityID securityID : securities)
            acquireInstrument(securityID);    
    }
    /**
     * release the instruments (this set can be ordered to avoid dead locks).
     * 
     * @param securities set of securities
     */
    public void releaseInstruments(SortedSet<SecurityID> securities) {
        for (SecurityID securityID : securities)
            releaseInstrument(securityID);    
    }

    /**
     * Put this STTPTransactionalObject in the current transaction by attaching it to this tranction.
     *
     * @param transactedObject
     *             object that is transactional
     *
     * @return
     *             <code>true</code> if attached successfully, <code>false</code> if not or already attached
     */
    public final boolean attachIfNeeded(TransactionalObject transactedObject)
    {
        return persistenceTransactionManager.attachIfNeeded(transactedObject);
    }
    /**
     * Put this STTPTransactionalObject in the current transaction by attaching it to the source field and evenutally to current transaction
     *
     * if source field is already transactional, then we attach one level deeper. Source had to be transactional
     *
     * @param transactedSource
     *             the parent object
     * @param transactedField
     *             the subfield
     *
     * @return
     *             <code>true</code> if attached successfully, <code>false</code> if not or already attached
     */
    public final boolean attachIfNeeded(TransactionalObject transactedSource, TransactionalObject transactedField)
    {
        return persistenceTransactionManager.attachIfNeeded(transactedSource, transactedField);
    }
    /**
     * add a listener to the transaction manager
     *
     * @param listener
     *             listener to add
     */
    public void addTransactionListener(TransactionListener listener)
    {
        persistenceTransactionManager.addTransactionListener(listener);
    }
	/**
	 * @return <code>true</code> if a transaction is started
	 */
	public final boolean isStarted()
	{	
		if(persistenceTransactionManager.getTransactionLevel() > 0)
			 return true;
		 else
			 return false;
	}
    /**
     * Write a pending trade in the trace and asks to be persisted
     *
     * @param pendingTrade
     */
    public void writePendingTrade(PendingTrade pendingTrade) {
        getTransactedOperationsStacker().writePendingTrade(pendingTrade);
    }

    /**
     * Write the orchestration state.
     * @param orchestrationState - state of negotiation in orchestration process
     */
    public void writeOrchestrationState(OrchestrationState orchestrationState) {
        getTransactedOperationsStacker().writeOrchestrationState(orchestrationState);
    }

    /**
     * return an order from its id
     * @param anOrderID
     * @return
     *              An Order object
     */
    public Order getOrderFromID(OrderID anOrderID)
    {
        return persistenceTransactionManager.getOrderFromID(anOrderID);
    }

    /**
     * Add an order to the list of terminal orders
     * An Order is terminal when it has reached a final state
     *
     * @param terminalOrder -
     */
    public void addTerminalOrder(Order terminalOrder)
    {
        // A later order with the same ID replaces the earlier one; the map does not accept a null
        // ID.
        terminalOrdersByID.put(terminalOrder.getOrderID(), terminalOrder);
    }

    /**
     * Get the terminal order associated with the specified OrderID.
     * An Order is terminal when it has reached a final state
     *
     * @param orderID -
     * @return the Order instance if the order was terminal in the current transaction, <code>null</code> otherwise
     */
    public Order getTerminalOrderByID(OrderID orderID)
    {
        return terminalOrdersByID.get(orderID);
    }

    public void addTransactionElement(TransactionElement transacElem)
    {
        persistenceTransactionManager.getTransactedOperationsStacker().addTransactionElement(transacElem);
    }
	
	/**
	 * add to current transaction a strategy
	 * @param strategy
	 */
	public void writeStrategy(Strategy strategy) {
		getTransactedOperationsStacker().writeStrategy(strategy);
    }

    /**
     * write a conversation
     * @param con
     */
    public void writeConversation(Conversation con) {
        getTransactedOperationsStacker().writeConversation(con);
    }

}
