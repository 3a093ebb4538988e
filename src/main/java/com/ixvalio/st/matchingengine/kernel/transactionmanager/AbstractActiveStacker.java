/*
 * Gathers everything one matching-engine transaction writes (orders, trades, pending trades, RFQs,
 * negotiations, orchestration states, market data requests, instrument stats, a strategy, a
 * conversation, transaction elements) and its outgoing messages into per-instance buffers, then
 * persists them as a single TransactionData. Calls are expected in the order begin(), then any
 * write or sendMessage calls, then flush(). Orders belonging to a crossing trade or pending trade
 * are captured as separate snapshots at the moment of the cross. flush() stores and replicates the
 * data, fires STP, acknowledgement and orchestrator notifications, sends the stacked messages and
 * finally clears every buffer so the instance can serve the next transaction.
 */
package com.ixvalio.st.matchingengine.kernel.transactionmanager;

import com.ixvalio.ibus.execution.TradeEnricher;
import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.ibus.executiongroup.ExecutionGroupProvider;
import com.ixvalio.ibus.instruments.InstrumentProvider;
import com.ixvalio.ibus.replication.ReplicationAcceptor;
import com.ixvalio.ibus.store.TransactionData;
import com.ixvalio.ibus.store.TransactionalStore;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.ExecType;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.fields.TradeInformationID;
import com.ixvalio.messages.fields.TradeStatus;
import com.ixvalio.messages.fields.TransactionID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.CheckPoint;
import com.ixvalio.messages.structures.Conversation;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.InstrumentStats;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.Negotiation;
import com.ixvalio.messages.structures.OrchestrationState;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.PendingTrade;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.SecurityMessage;
import com.ixvalio.messages.structures.Strategy;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.messages.structures.TradeInformation;
import com.ixvalio.messages.structures.TransactionElement;
import com.ixvalio.messaging.peer2peer.AbstractPeerManager;
import com.ixvalio.messaging.peer2peer.Peer;
import com.ixvalio.monitoring.DataMonitor;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.persistence.PersistenceException;
import com.ixvalio.st.commands.MessageCommand;
import com.ixvalio.st.common.data.utils.OrderUtil;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.kernel.CrosserObject;
import com.ixvalio.st.orchestration.AbstractOrchestrator;
import com.ixvalio.st.stp.StpNotifier;
import com.ixvalio.stm.datamodel.TransactionalOrder;
import com.ixvalio.util.DateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractActiveStacker extends TransactedOperationsStacker {

  /**
   * Fixed security ID given to the stored data when a conversation is the only thing written,
   * since the store needs some security ID.
   */
  private static final SecurityID FAKE_SEC_CONVERSATION = SecurityID
      .createSecurityID("conversation");
  /**
   * Fixed security ID given to the stored data when a strategy is the first item found in the
   * security ID lookup order.
   */
  private static final SecurityID FAKE_SEC_STRATEGY = SecurityID.createSecurityID("strategy");

  protected static final Logger log = LoggerFactory.getLogger(AbstractActiveStacker.class.getSimpleName());

  private static final Query QUERY_ALL_INSTRUMENTS = Query.createQuery("find instrument i;");
  private static final LatencyMonitor sendMessagesLatencyMonitor =
      Monitor.getLatencyMonitor("SendMessagesProcessingLatency");
  private static final LatencyMonitor replicationLatencyMonitor =
      Monitor.getLatencyMonitor("ReplicationProcessingLatency");

  /**
   * Live orders keyed by order ID, except non-transactional partially filled or filled orders,
   * which writeOrder keys by version ID; insertion order is kept so flush appends them to
   * writtenOrders in write order.
   */
  protected final Map<OrderID, Order> transactionalOrders = new LinkedHashMap<OrderID, Order>();
  protected final Set<RequestForQuote> transactionalRFQs = new LinkedHashSet<RequestForQuote>();

  /**
   * Only cleared here or stripped of crosser orders' entries; nothing in this class adds to it.
   */
  protected Map<OrderID, OrderID> lastVersionIDByOrderID = new HashMap<OrderID, OrderID>();

  /**
   * Orders to be stored, holding crosser snapshots appended during the transaction and, at flush,
   * every order in transactionalOrders.
   */
  protected final List<Order> writtenOrders = new ArrayList<Order>();

  protected final List<Trade> writtenTrades = new ArrayList<Trade>();

  /**
   * Trade summaries grouped by security, filled for every trade status and handed to the message
   * stacker when messages are sent.
   */
  protected final Map<SecurityID, List<TradeInformation>> tradesInformationBySecurityID =
      new HashMap<SecurityID, List<TradeInformation>>();

  protected final List<RequestForQuote> writtenRFQs = new ArrayList<RequestForQuote>();

  /**
   * RFQs placed ahead of all other RFQs when flush builds writtenRFQs.
   */
  protected final Map<RFQID, RequestForQuote> rfqStacker =
      new LinkedHashMap<RFQID, RequestForQuote>();

  protected final List<Negotiation> writtenNegotiations = new ArrayList<Negotiation>();

  /**
   * Drained by processOrchestratorNotifications; a concurrent queue, so items added while draining
   * are also executed in the same loop.
   */
  protected final ConcurrentLinkedQueue<StructureInterface> orchestrationNotifications = new ConcurrentLinkedQueue<StructureInterface>();

  protected final List<Trade> stpNotifications = new ArrayList<Trade>();
  protected final List<PendingTrade> tradesToAcknowledge = new ArrayList<PendingTrade>();

  protected final List<PendingTrade> writtenPendingTrades = new ArrayList<PendingTrade>();

  protected final List<OrchestrationState> writtenOrchestrationStates =
      new ArrayList<OrchestrationState>();

  protected final List<TransactionElement> writtenTransactionElements =
      new ArrayList<TransactionElement>();

  /**
   * Optional; when null, new trades are stored without enrichment.
   */
  public static TradeEnricher tradeEnricher;

  public static ExecutionGroupProvider executionGroupProvider;

  private MarketDataRequest mdr;
  private CancelMarketDataRequest cmdr;
  private InstrumentStats instrumentStats;

  private Strategy strategy;
  private Conversation conversation;

  /**
   * Must be set before clear, flush, sendMessage or toString is used, since all of them call it
   * without a null check.
   */
  protected MessageStacker messageStacker;

  protected final ReplicationAcceptor replicationAcceptor;

  protected final AbstractOrchestrator orchestrator;

  protected final StpNotifier stpNotifier;

  protected final AbstractPeerManager peerManager;

  protected final TransactionalStore transactionalStore;

  private final InstrumentProvider instrumentProvider;

  /**
   * When any of these three flags is set, flush asks the message stacker for the messages to
   * store; otherwise an empty list is stored.
   */
  protected boolean storageHandleMessaging;
  protected boolean storageHandleMessageSending;
  protected boolean enableGuaranteeDelivery;
  /**
   * Assigned by begin() and used both as the stored data's ID and when sending messages, so
   * begin() must precede flush().
   */
  private TransactionID transactionID;

  protected DateField transactTimeStamp;
  private List<CheckPoint> lstCP = null;
  /**
   * Nanoseconds the last store took, or 0 when nothing was persisted; passed to the message
   * stacker with the outgoing messages.
   */
  private long storageTime = 0;

  /**
   * Read once at construction, so a later change of the log level does not affect tracing by this
   * instance.
   */
  final boolean traceEnabled;

  public AbstractActiveStacker(AbstractTransaction aTransaction) {
    super(aTransaction);
    this.orchestrator = AbstractTransaction.orchestrator;
    this.stpNotifier = AbstractTransaction.stpNotifier;
    this.transactionalStore = AbstractTransaction.transactionalStore;
    this.replicationAcceptor = transaction.getReplicator();
    this.storageHandleMessaging =
        AbstractTransaction.engineConfiguration.isStorageHandleMessaging();
    this.storageHandleMessageSending =
        AbstractTransaction.engineConfiguration.isStorageHandleMessageSending();
    this.enableGuaranteeDelivery =
        AbstractTransaction.engineConfiguration.isGuaranteedDeliveryEnabled();
    this.peerManager = AbstractTransaction.peerManager;
    this.instrumentProvider = AbstractTransaction.instrumentProvider;
    this.traceEnabled = log.isTraceEnabled();
  }

  /**
   * Resets every per-transaction collection and single value so the instance can be reused.
   */
  @Override
  public void clear() {
    transactionalOrders.clear();
    transactionalRFQs.clear();
    writtenOrders.clear();
    lastVersionIDByOrderID.clear();
    writtenTrades.clear();
    writtenRFQs.clear();
    writtenNegotiations.clear();
    writtenPendingTrades.clear();
    writtenOrchestrationStates.clear();
    rfqStacker.clear();
    messageStacker.clearMessages();
    orchestrationNotifications.clear();
    stpNotifications.clear();
    tradesToAcknowledge.clear();
    tradesInformationBySecurityID.clear();
    writtenTransactionElements.clear();

    mdr = null;
    cmdr = null;
    instrumentStats = null;

    strategy = null;
    conversation = null;
  }

  /**
   * Transactional orders are kept under their order ID; other orders are keyed according to their
   * fill status.
   */
  @Override
  public void writeOrder(Order order) {
    // other orders that are partially filled or filled are kept under their version ID instead of their order ID
    if (order instanceof TransactionalOrder) {
      if (order.getOrdStatus() != OrdStatus.PARTIALLY_FILLED()
          || order.getOrdStatus() != OrdStatus.FILLED()) {
        transactionalOrders.put(order.getOrderID(), order);
      }

    } else {
      if (order.getOrdStatus() == OrdStatus.PARTIALLY_FILLED()
          || order.getOrdStatus() == OrdStatus.FILLED()) {
        // Removing the entry under the order ID first keeps the same order from being stored
        // twice, once under each key.
        transactionalOrders.remove(order.getOrderID());
        transactionalOrders.put(order.getFailoverData().getVersionID(), order);
      } else {
        transactionalOrders.put(order.getOrderID(), order);
      }
    }
  }

  /**
   * Only trades whose status is null or NEW are stored and enriched; trades of any other status
   * still get a trade summary for market data.
   */
  @Override
  public void writeTrade(Trade trade) {
    if (traceEnabled)
      log.trace(" AbstractActiveStacker.writeTrade()  " + trade);

    // NOTE if trade status is null or TradeStatus.NEW()
    if ((trade.getTradeStatus() == null) || (trade.getTradeStatus() == TradeStatus.NEW())) {
      if (tradeEnricher != null) {
        tradeEnricher.enrichTrade(trade);
      }

      // NOTE keep crosser orders in versions unchanged as Simple Orders if the crosser object is trade
      if (trade instanceof CrosserObject) {
        Order buyOrder = trade.getBuyerOrder();
        Order sellOrder = trade.getSellerOrder();
        keepCrosserOrdersInTheirCurrentVersions(trade, buyOrder, sellOrder);
      }
      writtenTrades.add(trade);
    }

    // Example: two trades on the same security produce one list with two summaries; a new list is
    // created the first time a security is seen.
    SecurityID secID = trade.getSecurityDefinition().getSecurityID();
    List<TradeInformation> trades = tradesInformationBySecurityID.get(secID);
    if (trades == null) {
      trades = new ArrayList<TradeInformation>();
      tradesInformationBySecurityID.put(secID, trades);
    }

    trades.add(toTradeInfo(trade));
  }

  /**
   * Builds the market data summary of a trade; its ID reuses the trade ID's value.
   */
  private TradeInformation toTradeInfo(Trade trade) {

    TradeInformation res = STMessageFactory.newTradeInformation();
    res.setDate(trade.getDate());
    res.setPrice(trade.getPrice());
    res.setQuantity(trade.getQuantity());
    res.setTradeInformationID(TradeInformationID.createTradeInformationID(trade.getTradeID().getValue()));
    res.setAggressorSide(trade.getAggressorSide());
    res.setTradeStatus(trade.getTradeStatus());
    return res;
  }

  @Override
  public void writePendingTrade(PendingTrade pendingTrade) {
    // NOTE keep crosser orders in versions unchanged as Simple Orders if the crosser object is PendingTrade
    if (pendingTrade instanceof CrosserObject) {
      if (traceEnabled)
        log.trace(" AbstractActiveStacker.writePendingTrade()  " + pendingTrade);
      Order buyOrder = pendingTrade.getBuyerOrder();
      Order sellOrder = pendingTrade.getSellerOrder();
      // No trade is passed, so the pending trade's buyer and seller orders are not replaced by the
      // snapshots.
      keepCrosserOrdersInTheirCurrentVersions(null, buyOrder, sellOrder);
    }
    writtenPendingTrades.add(pendingTrade);
  }

  /**
   * keep crosser orders in versions unchanged as Simple Orders switch from TransactionalOrders to writtenOrders
   * @param aTrade
   * @param buyOrder
   * @param sellOrder
   */
  private void keepCrosserOrdersInTheirCurrentVersions(Trade aTrade, Order buyOrder,
      Order sellOrder) {
    // NOTE keep crosser orders in versions unchanged
    if (traceEnabled) {
      // Uses buyOrder's status in the trace output, so a null buyOrder fails here when tracing is
      // on.
      log.trace(" AbstractActiveStacker.keepCrosserOrdersInTheirCurrentVersions()  " + "removed="
          + buyOrder);
      log.trace("    transactionalOrders = " + transactionalOrders);
      log.trace("          writtenOrders = " + writtenOrders);
      log.trace("                 status = " + buyOrder.getOrdStatus());
    }

    // remove orders from last version
    lastVersionIDByOrderID.remove(buyOrder.getOrderID());
    // Both orders of the cross are dropped from the version map before their snapshots are taken.
    lastVersionIDByOrderID.remove(sellOrder.getOrderID());

    OrderID buyVersionID = buyOrder.getFailoverData().getVersionID();
    OrderID sellVersionID = sellOrder.getFailoverData().getVersionID();
    if (traceEnabled) {
      log.trace(" buyOrder.getFailoverData().getVersionID()  = "
          + buyOrder.getFailoverData().getVersionID());
      log.trace(" sellOrder.getFailoverData().getVersionID() = "
          + sellOrder.getFailoverData().getVersionID());
    }
    // An order counts as already written if writtenOrders holds an entry with the same version ID,
    // or if it is no longer in transactionalOrders under its order ID.
    boolean alreadyWrittenBuy = false;
    boolean alreadyWrittenSell = false;

    // Scans from the newest written order backwards and stops as soon as both versions are found.
    for (int i = writtenOrders.size() - 1; i >= 0 && !(alreadyWrittenBuy && alreadyWrittenSell); i--) {
      Order writtenOrder = writtenOrders.get(i);
      OrderID versionID = writtenOrder.getFailoverData().getVersionID();

      if (!alreadyWrittenBuy && versionID.equals(buyVersionID))
        alreadyWrittenBuy = true;
      if (!alreadyWrittenSell && versionID.equals(sellVersionID))
        alreadyWrittenSell = true;
    }

    // An order missing from transactionalOrders under its order ID gets no snapshot; this includes
    // a non-transactional filled order that writeOrder re-keyed by version ID.
    if (!alreadyWrittenBuy && !transactionalOrders.containsKey(buyOrder.getOrderID())) {
      alreadyWrittenBuy = true;
    }

    if (!alreadyWrittenSell && !transactionalOrders.containsKey(sellOrder.getOrderID())) {
      alreadyWrittenSell = true;
    }

    boolean removedBuy = false;
    boolean removedSell = false;

    if (!alreadyWrittenBuy) {
      // remove buyOrder from TransactionalStacker
      Order buyClone = cloneOrderForSnapshot(buyOrder);
      // The snapshot is appended to writtenOrders and the live order leaves transactionalOrders,
      // so flush does not store it a second time.
      writtenOrders.add(buyClone);
      removedBuy = (transactionalOrders.remove(buyOrder.getOrderID()) != null);
      // For a trade, the buyer order is swapped for the snapshot so the stored trade points at the
      // order version taken at the cross; the seller side below works the same way.
      if (aTrade != null)
        aTrade.setBuyerOrder(buyClone);
    }

    if (!alreadyWrittenSell) {
      // remove sellOrder from TransactionalStacker
      Order sellClone = cloneOrderForSnapshot(sellOrder);
      writtenOrders.add(sellClone);
      removedSell = (transactionalOrders.remove(sellOrder.getOrderID()) != null);
      if (aTrade != null)
        aTrade.setSellerOrder(sellClone);
    }

    if (traceEnabled) {
      log.trace("end          removed Buy = " + removedBuy);
      log.trace("end         removed Sell = " + removedSell);
      log.trace("end  transactionalOrders = " + transactionalOrders);
      log.trace("end        writtenOrders = " + writtenOrders);
    }

  }



  /**
   * Creates the copy of an order that is kept in the written orders; subclasses may override it.
   * @param order
   * @return the copy
   */
  protected Order cloneOrderForSnapshot(Order order) {
    // Default snapshot via OrderUtil.toOrderBean with false as its second argument, unlike flush,
    // which uses the single-argument form.
    return OrderUtil.toOrderBean(order, false);
  }



  @Override
  public void writeOrchestrationState(OrchestrationState orchestrationState) {
    writtenOrchestrationStates.add(orchestrationState);
  }

  @Override
  public void writeRFQ(RequestForQuote requestForQuote) {
    transactionalRFQs.add(requestForQuote);
  }

  @Override
  public void writeNegotiation(Negotiation negotiation) {
    writtenNegotiations.add(negotiation);
  }

  /**
   * Runs the whole commit: gathers buffered data, persists and replicates it if anything was
   * written, fires notifications, sends messages and clears state, in that order.
   */
  @Override
  public void flush() throws Exception {

    Message incomingMessage = null;
    SecurityDefinition secDef = null;
    List<Message> messages;
    if (storageHandleMessaging || storageHandleMessageSending || enableGuaranteeDelivery)
      messages = messageStacker.getMessagesToBeStored();
    else
      messages = Collections.emptyList();

    // Both inserts go to the front, so the final order is rfqStacker values, then
    // transactionalRFQs, then RFQs already in writtenRFQs; for example A from rfqStacker and B
    // from transactionalRFQs give [A, B, …].
    writtenRFQs.addAll(0, transactionalRFQs);
    writtenRFQs.addAll(0, rfqStacker.values());

    // Crosser orders still live at flush time are converted to beans before storage; plain orders
    // are stored as written.
    for (Order o : transactionalOrders.values()) {
      if (o instanceof CrosserObject) {
        writtenOrders.add(OrderUtil.toOrderBean(o));
      } else {
        writtenOrders.add(o);
      }
    }

    if (traceEnabled) {
      log.trace(" flush() ================================================= ");

      for (Order o : writtenOrders) {
        String s = " ";
        if (o.getFailoverData() != null)
          s += o.getFailoverData().getVersionID() + " " + o.getFailoverData().getPreviousVersionID();
        else
          s += "no failoverData for" + o.getOrderID();


        log.trace(s);
      }
      log.trace(" ========================================================= ");
    }

    // Only a message-driven root command can provide an incoming message to store.
    if (transaction.getRootCommand() instanceof MessageCommand) {
      MessageCommand<?> cmd = (MessageCommand<?>) transaction.getRootCommand();

      // messages of codec types 57 and 58 are not kept as incoming message
      if (((Message) cmd.getMessage()).getCodecType() != 57 &&
          ((Message) cmd.getMessage()).getCodecType() != 58)
        incomingMessage = (Message) cmd.getMessage();
    }
    // Reset so messages sent after a transaction that persisted nothing carry a storage time of 0.
    storageTime = 0;
    // Persists only if some data was written, or if guaranteed delivery is on and the incoming
    // message refers to a security.
    if (!(writtenOrders.isEmpty() && writtenTrades.isEmpty() && writtenRFQs.isEmpty())
        || !writtenNegotiations.isEmpty()
        || !writtenPendingTrades.isEmpty()
        || !writtenTransactionElements.isEmpty()
        || mdr != null
        || cmdr != null
        || instrumentStats != null
        || strategy != null
        || conversation != null
        || (enableGuaranteeDelivery && (incomingMessage instanceof SecurityMessage)))
    {

      TransactionData transactionData = new TransactionData(transactionID);
      transactionData.setOrders(writtenOrders);
      transactionData.setTrades(writtenTrades);
      transactionData.setPendingTrades(writtenPendingTrades);
      transactionData.setOrchestrationStates(writtenOrchestrationStates);
      transactionData.setRFQs(writtenRFQs);
      transactionData.setNegotiations(writtenNegotiations);
      transactionData.setMessages(messages);

      transactionData.setMarketDataRequest(mdr);
      transactionData.setCancelMarketDataRequest(cmdr);
      transactionData.setInstrumentStats(instrumentStats);

      transactionData.setTransactionElements(writtenTransactionElements);

      transactionData.setStrategy(strategy);
      transactionData.setConversation(conversation);

      // The incoming message is stored only under guaranteed delivery; it may still be cleared
      // below.
      if (enableGuaranteeDelivery)
        transactionData.setIncomingMessage(incomingMessage);

      // The security ID is taken from the first source found in this order: orders, RFQs, trades,
      // pending trades, negotiations, market data request, its cancellation, incoming security
      // message, instrument stats, strategy, conversation.
      if (!writtenOrders.isEmpty()) {
        secDef = writtenOrders.get(0).getSecurityDefinition();

        ExecutionGroupLock execGroup = null;
        // The execution group lock comes from the first order that has a client order ID; if none
        // has one, the lock stays null.
        for (int i = 0; i < writtenOrders.size() && execGroup == null; i++) {
          Order order = writtenOrders.get(i);
          if (order.getClientOrderID() != null) {
            // only orders with a client order ID
            execGroup = executionGroupProvider.getExecutionGroup(order);
          }
        }
        transactionData.setSecurityID(secDef.getSecurityID());
        transactionData.setExecutionGroupLock(execGroup);
      }

      else if (!writtenRFQs.isEmpty()) {
        RequestForQuote requestForQuote = writtenRFQs.get(0);
        secDef = requestForQuote.getSecurityDefinition();
        transactionData.setSecurityID(secDef.getSecurityID());
        transactionData.setExecutionGroupLock(executionGroupProvider.getExecutionGroup(requestForQuote));
      }

      else if (!writtenTrades.isEmpty()) {
        // For trades, the security comes from the first trade's buyer order rather than from the
        // trade itself.
        secDef = writtenTrades.get(0).getBuyerOrder().getSecurityDefinition();
        transactionData.setSecurityID(secDef.getSecurityID());

      } else if (!writtenPendingTrades.isEmpty()) {
        transactionData
            .setSecurityID(writtenPendingTrades.get(0).getBuyerOrder().getSecurityDefinition()
                .getSecurityID());

      } else if (!writtenNegotiations.isEmpty()) {
        transactionData.setSecurityID(writtenNegotiations.get(0).getSecurityID());

      } else if (mdr != null) {
        transactionData.setSecurityID(mdr.getSecurityDefinition().getSecurityID());
        transactionData.setExecutionGroupLock(executionGroupProvider.getExecutionGroup(mdr));
      } else if (cmdr != null) {
        transactionData.setSecurityID(cmdr.getSecurityDefinition().getSecurityID());
        transactionData.setExecutionGroupLock(executionGroupProvider.getExecutionGroup(cmdr));
      } else if (incomingMessage instanceof SecurityMessage)
      {
        transactionData.setSecurityID(((SecurityMessage) incomingMessage).getSecurityDefinition()
            .getSecurityID());
        // For a bare incoming security message, the root command's existing lock is reused.
        transactionData.setExecutionGroupLock(transaction.getRootCommand().getExecutionGroupLock());
      } else if (instrumentStats != null)
        transactionData.setSecurityID(instrumentStats.getSecurityID());
      else if (strategy != null)
        transactionData.setSecurityID(FAKE_SEC_STRATEGY);
      else if (conversation != null)
        transactionData.setSecurityID(FAKE_SEC_CONVERSATION);

      // Data with no security ID fails with a PersistenceException unless transaction elements are
      // present, in which case the first instrument returned by the query for all instruments is
      // used.
      if (transactionData.getSecurityID() == null) {
        // sanity check
        if (writtenTransactionElements.isEmpty()) {
          String errorMessage = "Can not flush transaction data as no security ID can be found";
          log.error(errorMessage);
          throw new PersistenceException(errorMessage);
        } else {
          // If that query yields no instrument, next() throws NoSuchElementException.
          transactionData.setSecurityID(((SecurityDefinition) instrumentProvider
              .getInstrumentsByQuery(QUERY_ALL_INSTRUMENTS, true).iterator().next())
              .getSecurityID());
        }


      }

      // Under guaranteed delivery, stored messages are narrowed to those bound for an attached
      // static peer that assigns them a sequence number.
      if (enableGuaranteeDelivery) {

        Iterator<Message> iterator = messages.iterator();
        while (iterator.hasNext()) {
          Message message = iterator.next();
          Peer peer = peerManager.getAttachedPeer(message.getMessageRouting().getTargetSubID());
          if ((peer == null) || !peer.isStatic()) {
            if (log.isDebugEnabled())
              if (peer == null) {
                log.debug("Can't find a Peer for " + message);
              } else {
                log.debug(peer + " is not static, the following message will not be replicated: "
                    + message);
              }
            // Removing through the iterator edits the list already set on transactionData, so
            // dropped messages are not persisted.
            iterator.remove();
          } else {
            long sequenceNumber =
                peer.getServerAdapter().getAndIncrementSequenceNumber(peer, message);
            // A sequence number of -1 marks the message as not reliable, so it is not persisted.
            if (sequenceNumber == -1) {
              if (log.isDebugEnabled())
                log.debug(message + " is not reliable, won't persist it");
              iterator.remove();
            }

          }
        }
        // An incoming message from the orchestrator user or from an attached non-static peer is
        // not stored; a sender with no attached peer keeps it.
        if (incomingMessage != null && incomingMessage.getMessageRouting().getSenderSubID() != null) {
          UserID senderSubID = incomingMessage.getMessageRouting().getSenderSubID();
          if (senderSubID.equals(AbstractOrchestrator.orchestratorUserID)) {
            incomingMessage = null;
            transactionData.setIncomingMessage(incomingMessage);
          } else {
            Peer peer = peerManager.getAttachedPeer(senderSubID);

            if (peer != null && !peer.isStatic()) {

              incomingMessage = null;
              transactionData.setIncomingMessage(incomingMessage);
            }
          }
        }
      }
      // Runs only when data was gathered; a persistence failure propagates and skips every step
      // below, including clear().
      storageTime = persistTransactionData(transactionData);

    }

    // STP notifications receive the security found from orders, RFQs or trades, or null when the
    // security came from another source or nothing was stored.
    for (Trade tex : stpNotifications)
      stpNotifier.onTradeNotification(secDef, tex);

    this.lstCP = null;
    // Checkpoints of the incoming message go with the outgoing messages; otherwise none are
    // passed.
    if (incomingMessage != null && incomingMessage.getMessageRouting().isSetCheckPoints()) {
      this.lstCP = incomingMessage.getMessageRouting().getCheckPoints();
    }

    fireTradesToAcknowledge();

    processOrchestratorNotifications();

    // Messages are sent only after storage, so storageTime reflects the store just done.
    doFlushMessages();
  }

  /**
   * Intentionally empty; messages are sent from flush() through doFlushMessages.
   */
  @Override
  public void flushMessages() {

  }

  /**
   * Sends messages unless the storage layer sends them itself, then clears all buffers; a sending
   * error is logged, not rethrown, so clear() still runs.
   */
  private void doFlushMessages() {

    if (!storageHandleMessageSending) {
      sendMessagesLatencyMonitor.start();
      try {
        messageStacker.sendMessages(transaction.getBaseInvokationService(), transactionID,
            storageTime, tradesInformationBySecurityID, lstCP);
      } catch (Throwable t) {
        log.error("Error sending messages", t);
      } finally {
        sendMessagesLatencyMonitor.stop();
      }
    }

    clear();
  }

  /**
   * Called by flush after persistence and STP notifications; tradesToAcknowledge is cleared after
   * messages are sent.
   */
  protected abstract void fireTradesToAcknowledge();

  /**
   * Replicates only when a replication acceptor exists, counting each replicated transaction.
   */
  protected void replicateTransactionData(TransactionData transactionData) {

    if (replicationAcceptor != null) {

      replicationLatencyMonitor.start();
      try {
        replicationAcceptor.replicate(transactionData);
        dataMonitor.increment(1);
      } finally {
        replicationLatencyMonitor.stop();
      }
    }

  }

  private static final LatencyMonitor storeLatencyMonitor = Monitor
      .getLatencyMonitor("TransactionalStore_storeProcessingLatency");

  private static final DataMonitor dataMonitor = Monitor
      .getDataMonitor("OutgoingReplicatedTransactionNumber");

  /**
   * 
   * @param transactionData
   * @return the time it took to store the data 
   * @throws PersistenceException
   */
  protected long persistTransactionData(TransactionData transactionData)
      throws PersistenceException {
    // Uses the transaction's store, not the transactionalStore field set at construction.
    TransactionalStore transacStore = transaction.getTransactionalStore();

    long beforeStorage = System.nanoTime();
    long time;
    storeLatencyMonitor.start();
    try {
      transacStore.store(transactionData);
    } catch (Throwable t) {
      String msg = "Cannot persist data to TransactionalStore";
      log.error("Cannot persist data to TransactionalStore = " + transactionData, t);
      // Every store failure reaches the caller as a PersistenceException, wrapping other
      // throwables.
      if (t instanceof PersistenceException)
        throw (PersistenceException) t;
      throw new PersistenceException(msg, t);
    } finally {
      storeLatencyMonitor.stop();
    }
    // The returned time covers only the store call, not replication.
    time = (System.nanoTime() - beforeStorage);

    // A replication failure halts the acceptor but does not fail the transaction, so the primary
    // keeps working.
    try {
      this.replicateTransactionData(transactionData);
    } catch (Throwable e) {
      log.error("Unrecoverable error in replication", e);
      log.error("Backup will not receive transaction data anymore. Primary is fine.");
      if (replicationAcceptor != null) {
        replicationAcceptor.halt();
      }
    }
    return time;
  }

  @Override
  public String toString() {
    return getClass().getName() + ": " + messageStacker.toString();
  }

  @Override
  public void notifyOrchestrator(StructureInterface structureInterface) {
    if (log.isDebugEnabled())
      log.debug("Active stacker " + structureInterface);
    orchestrationNotifications.add(structureInterface);
  }

  @Override
  public void fireStpNotification(SecurityDefinition secDef, Trade trade) {
    if (log.isDebugEnabled())
      log.debug("Active stacker " + trade);
    stpNotifications.add(trade);
  }

  @Override
  public void fireOnTradeToAcknowledge(PendingTrade tradeForConfirmation) {
    if (log.isDebugEnabled())
      log.debug("Active stacker - Adding trade to acknowledge" + tradeForConfirmation);
    tradesToAcknowledge.add(tradeForConfirmation);
  }

  /**
   * Executes each queued notification on the orchestrator until the queue is empty.
   */
  @Override
  public void processOrchestratorNotifications() {
    StructureInterface structureInterface = null;
    while ((structureInterface = orchestrationNotifications.poll()) != null) {
      orchestrator.execute(structureInterface);
    }
  }

  @Override
  public void sendMessage(Message msg) {
    messageStacker.stackMessage(msg);
  }


  @Override
  public void flush(TransactionData transactionData) throws Exception {
    // do nothing, done on flush()
  }

  /**
   * Sets storage time on an execution report that is NEW, REJECTED, or CANCELED with FOK or IOC;
   * for example a CANCELED report with DAY time in force is left unchanged.
   */
  public static void setProbesIfNeeded(ExecutionReport er, long storageTime) {

    ExecType execType = er.getExecType();
    boolean isFokOrIoc =
        er.getTimeInForce() != null
            && (er.getTimeInForce().equals(TimeInForce.FOK()) || er.getTimeInForce().equals(
                TimeInForce.IOC()));
    // if exectype=new or (execType=canceled and timeInForce=FOK or IOC) or execType=rejected

    if ((execType == ExecType.NEW()) || (execType == ExecType.REJECTED())
        || ((execType == ExecType.CANCELED()) && isFokOrIoc)) {
      er.setStorageTime(storageTime);

      Long enteringTime =
          AbstractTransaction.roundTripTimeManager.getEnteringTime(er.getClOrdID());

      // The round trip time is set only when an entering time was recorded for the report's client
      // order ID, and it is measured in nanoseconds up to this call.
      if (enteringTime != null) {
        er.setRoundtripTime(System.nanoTime() - enteringTime);
      }

    }
  }

  @Override
  public void writeMarketDataRequest(MarketDataRequest aMdr) {
    this.mdr = aMdr;
  }

  @Override
  public void writeCancelMarketDataRequest(CancelMarketDataRequest aCmdr) {
    this.cmdr = aCmdr;
  }

  @Override
  public void writeInstrumentStats(InstrumentStats aInstrumentStats) {
    this.instrumentStats = aInstrumentStats;
  }

  @Override
  public void enhanceMessage(Message msg) {
    messageStacker.enhanceMessage(msg);
  }

  @Override
  public void applySupervision(Message message) {
    messageStacker.applySupervision(message);
  }


  @Override
  public void begin() {
    // Captures the transaction timestamp and reserves a new transaction ID; must run before any
    // flush.
    this.transactTimeStamp = DateField
        .createDateField(DateUtil.currentTimeMillisFromNanoTime());
    this.transactionID = transactionalStore.getNextTransactionID();
  }

  @Override
  public TransactionID getTransactionID() {
    return transactionID;
  }

  @Override
  public void addTransactionElement(TransactionElement transacElem) {
    this.writtenTransactionElements.add(transacElem);

  }

  /**
   * Returns the live list, which holds only crosser snapshots before flush and is emptied by
   * clear().
   */
  @Override
  public Collection<Order> getOrders() {

    return this.writtenOrders;
  }

  @Override
  public void writeStrategy(Strategy aStrategy) {
    this.strategy = aStrategy;
  }

  @Override
  public void writeConversation(Conversation aConversation) {
    this.conversation = aConversation;
  }

}
