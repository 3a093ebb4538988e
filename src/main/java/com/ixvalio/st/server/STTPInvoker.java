/*
 * Routes incoming trading and market data messages to worker threads, so that messages sharing an
 * execution group are processed by commands under that group's lock. sendMessage classifies each
 * message by codec type and puts it on one of three paths: the group-keyed queue that feeds the
 * trading pool, the market data throttling queue that feeds the throttling pool, or the
 * administrative pool for messages that are not security messages. In single-threaded mode some
 * security messages are instead processed inline on the caller's thread. start must be called
 * before queued work runs on prestarted threads, and stop shuts all pools down. A persistence
 * failure drops pending group-queue work.
 */
package com.ixvalio.st.server;

import com.ixvalio.ibus.execution.OCOMatchingListener;
import com.ixvalio.ibus.executiongroup.ExecutionGroup;
import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.ibus.executiongroup.ExecutionGroupProvider;
import com.ixvalio.ibus.monitoring.RoundTripTimeManager;
import com.ixvalio.ibus.routing.ExecutionAuthorityProvider;
import com.ixvalio.ibus.store.PersistenceListener;
import com.ixvalio.ibus.store.PersistenceNotifier;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.SubscriptionType;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.AliveOrders;
import com.ixvalio.messages.structures.CancelPositionRequest;
import com.ixvalio.messages.structures.CancelQuoteRequest;
import com.ixvalio.messages.structures.CancelStrategy;
import com.ixvalio.messages.structures.ChatAction;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.MarketDataSnapshotBatch;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messages.structures.NewStrategy;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.OrderAction;
import com.ixvalio.messages.structures.OrderCancelReplaceRequest;
import com.ixvalio.messages.structures.OrderCancelRequest;
import com.ixvalio.messages.structures.PositionRequest;
import com.ixvalio.messages.structures.PositionRequestBatch;
import com.ixvalio.messages.structures.QuoteRequest;
import com.ixvalio.messages.structures.RFQAction;
import com.ixvalio.messages.structures.RFQExpirationCountdown;
import com.ixvalio.messages.structures.RFQReport;
import com.ixvalio.messages.structures.SecurityMessage;
import com.ixvalio.messages.structures.TradeAcknowledgement;
import com.ixvalio.messages.structures.UpdateQuoteRequest;
import com.ixvalio.services.BaseInvokationService;
import com.ixvalio.st.commands.Command;
import com.ixvalio.st.commands.CommandFactory;
import com.ixvalio.st.common.data.utils.MDSThrottlingMultiSessionBlockingQueue;
import com.ixvalio.st.common.data.utils.MDSThrottlingMultiSessionBlockingQueueSwapper;
import com.ixvalio.st.config.engine.EngineConfiguration;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.util.STTPThreadFactory;
import com.ixvalio.util.SystemUtil;
import com.ixvalio.util.concurrent.queue.MultiSessionsBlockingQueue;
import com.ixvalio.util.concurrent.queue.ThrottlingMultiSessionsBlockingQueue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts both as the message entry point for the engine and as a persistence listener, so queued
 * trading work can be dropped when persistence fails.
 */
public class STTPInvoker implements BaseInvokationService, PersistenceListener {
	/** logger */
	protected static final Logger log = LoggerFactory.getLogger("STTPInvoker");

	public static final char SOURCE_SEP = '#';

	/**
	 * Name given to whichever market data throttling queue the constructor builds.
	 */
	private static final String MDS_INPUT_QUEUE_NAME = "in";

	protected final CommandFactory commandFactory;

	protected final ExecutionGroupProvider executionGroupProvider;

	protected final ExecutionAuthorityProvider executionAuthorityProvider;

	private final RoundTripTimeManager roundTripTimeManager;

	protected final String nodeName;

	// Configuration
	private final int administrativeThreadCount;

	private final int tradingThreadCount;

	private final int throttlingThreadCount;

	/**
	 * When set, each NewOrderSingle is registered with the round trip manager at arrival time,
	 * before it is queued.
	 */
	private final boolean roundTripTimeEnabled;

	// execution group executor
	private final ThreadPoolExecutor executionGroupExecutor;

	// for user based commands
	private final ExecutorService administrativeExecutor;

	/**
	 * Null when input throttling is disabled; sendMessage tests for null to decide whether full
	 * snapshots can be throttled.
	 */
	private final ThrottlingMultiSessionsBlockingQueue<ExecutionGroupLock, MarketDataSnapshot> mdsThrottlingMultiSessionsBlockingQueue;

	/**
	 * Fixed-size pool whose work queue is the throttling queue above, so its threads drain
	 * throttled snapshots; null when throttling is disabled.
	 */
	private final ThreadPoolExecutor mdsBasedsttpInvokerNotifExecutor;

	/**
	 * One shared lock used for every security message that single-threaded mode processes inline,
	 * in place of a per-message execution group.
	 */
	private final ExecutionGroupLock simulatorGroupLock = new ExecutionGroup(
			null, 60000);

	/**
	 * When true, sendMessage takes the separate single-threaded branch and never reaches the full
	 * codec switch.
	 */
	private final boolean singleThreadedProcessing;

	private final boolean inputThrottlingEnbaled;
	
	/**
	 * May be null, in which case canProcess lets every message through.
	 */
	protected final OCOMatchingListener ocoMatchingListener;

	/**
	 * The group worker field used as the trading pool's queue is already built here, because Java
	 * runs field initializers before the constructor body, whatever their textual position. All
	 * pools have equal core and maximum sizes, so each is fixed-size.
	 */
	public STTPInvoker(CommandFactory commandFactory,
			EngineConfiguration conf, String nodeName,
			RoundTripTimeManager roundTripTimeManager,
			ExecutionGroupProvider executionGroupProvider,
			ExecutionAuthorityProvider executionAuthorityProvider,
			boolean singleThreadedProcessing,
			final OCOMatchingListener ocoMatchingListener) {
		this.singleThreadedProcessing = singleThreadedProcessing;
		this.roundTripTimeManager = roundTripTimeManager;
		this.commandFactory = commandFactory;
		this.executionGroupProvider = executionGroupProvider;
		this.administrativeThreadCount = conf.getAdministrativeThreadCount();
		this.tradingThreadCount = conf.getTradingThreadCount();
		this.throttlingThreadCount = conf.getThrottlingThreadCount();
		this.roundTripTimeEnabled = conf.isRoundTripTimeEnabled();
		this.nodeName = nodeName;
		this.inputThrottlingEnbaled = conf.isInputThrottlingEnabled();
		this.executionAuthorityProvider = executionAuthorityProvider;
		this.ocoMatchingListener = ocoMatchingListener;

		// for user based commands
		this.administrativeExecutor = new ThreadPoolExecutor(
				administrativeThreadCount, administrativeThreadCount, 0L,
				TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
				new STTPThreadFactory("UserBasedInvocationPolicy"));

		// for instrument based commands
		this.executionGroupExecutor = new ThreadPoolExecutor(tradingThreadCount,
				tradingThreadCount, 0L, TimeUnit.MILLISECONDS,
				groupIDBasedmultiSessionWorker,
				new STTPThreadFactory("InstrumentBasedInvocationPolicy"));

		// Read from a global system setting and valid only when input throttling is enabled; the
		// else branch rejects it otherwise.
		boolean reusableMode = SystemUtil.getGlobalBoolean(
				"reusableMode", false);
		log.info("reusableMode=" + reusableMode);

		// input throttling
		if (inputThrottlingEnbaled) {
			log.info("Input throttling enabled per SecurityID/UserID");
			if (reusableMode) {
				// The cast is needed because the field is typed as the generic throttling queue,
				// which does not declare setTradeInfoThreshold.
				mdsThrottlingMultiSessionsBlockingQueue = new MDSThrottlingMultiSessionsBlockingQueueSwapper(
						MDS_INPUT_QUEUE_NAME);
				((MDSThrottlingMultiSessionsBlockingQueueSwapper) mdsThrottlingMultiSessionsBlockingQueue)
						.setTradeInfoThreshold(conf.getTradeInformationThreshold());
			} else {
				mdsThrottlingMultiSessionsBlockingQueue = new MDSThrottlingMultiSessionsBlockingQueue(
						MDS_INPUT_QUEUE_NAME);
				((MDSThrottlingMultiSessionsBlockingQueue) mdsThrottlingMultiSessionsBlockingQueue)
						.setTradeInfoThreshold(conf.getTradeInformationThreshold());
			}

			// Passing the throttling queue as the pool's work queue makes the queue's ordering and
			// throttling decide which snapshot the in-throttler threads take next.
			mdsBasedsttpInvokerNotifExecutor = new ThreadPoolExecutor(
					throttlingThreadCount, throttlingThreadCount, 0L,
					TimeUnit.MILLISECONDS, mdsThrottlingMultiSessionsBlockingQueue,
					new STTPThreadFactory("in-throttler"));
		} else {
			if (reusableMode) {
				// Fails construction outright instead of silently running without the swapping
				// queue.
				throw new RuntimeException("Cannot use reusableMode without input throttling enabled");
			}

			mdsThrottlingMultiSessionsBlockingQueue = null;
			mdsBasedsttpInvokerNotifExecutor = null;
		}

		// if guaranteed delivery is enabled then register the invoker for
		// onPersistenceFailure notification
		if (conf.isGuaranteedDeliveryEnabled()) {
			// Registration is skipped if no notifier singleton exists yet;
			// registerPersistenceListener can add the invoker to a notifier later.
			if (PersistenceNotifier.getInstance() != null) {
				PersistenceNotifier.getInstance().addPersistenceListener(this);
			}
		}
	}

	/**
	 * Send a message for processing.
	 */
	@Override
	public void sendMessage(final Message message) {
		// Any failure is logged and rethrown wrapped in a RuntimeException, except in the
		// single-threaded branch, which logs and swallows its own errors.
		try {
			// A batch is unpacked: each snapshot takes the batch's sender sub ID and is sent back
			// through this method, so it is routed exactly like a single snapshot.
			if (message instanceof MarketDataSnapshotBatch) {
				MarketDataSnapshotBatch mdsBatch = (MarketDataSnapshotBatch) message;
				for (MarketDataSnapshot mds : mdsBatch.getMarketDataSnapshots()) {
					mds.getMessageRouting().setSenderSubID(mdsBatch.getMessageRouting().getSenderSubID());
					sendMessage(mds);
				}
				return;
			}

			// In this mode only snapshots and a few security message types go through the group
			// queue; other security messages run inline on the calling thread.
			if(singleThreadedProcessing) {
				try {
					switch (message.getCodecType()) {
						case MarketDataSnapshot.CODEC_TYPE:
							MarketDataSnapshot mds = (MarketDataSnapshot) message;
							ExecutionGroupLock executionGroup = executionGroupProvider.getExecutionGroup(mds);

							// delta and incremental snapshots bypass the throttling queue
							if (mdsThrottlingMultiSessionsBlockingQueue != null
									&& mds.getSubscriptionType() != SubscriptionType.DELTA()
									&& mds.getSubscriptionType() != SubscriptionType.INCREMENTAL()) {
								// Only full snapshots are throttled, keyed by sender sub ID. For
								// example, a delta snapshot skips this call and goes straight to
								// the group queue even when throttling is enabled.
								mdsThrottlingMultiSessionsBlockingQueue.execute(mds, executionGroup, mds.getMessageRouting().getSenderSubID());
							} else {
								groupIDBasedmultiSessionWorker.execute(mds, executionGroup);
							}
							break;
						default:
							// Security messages are split further by type; anything else goes to
							// the administrative pool.
							if (message instanceof SecurityMessage) {
								switch (message.getCodecType()) {
									case QuoteRequest.CODEC_TYPE:
									case UpdateQuoteRequest.CODEC_TYPE:
									case CancelQuoteRequest.CODEC_TYPE:
									// These three codec types, given only by number, are queued on
									// the group worker like the quote requests above.
									case 57:
									case 58:
									case 60:
										groupIDBasedmultiSessionWorker.execute(message,
												executionGroupProvider.getExecutionGroup(message));
										break;
									default:
										// Runs synchronously under the shared simulator lock, so
										// the caller waits for the command to finish.
										Command cmd = commandFactory.getCommand(simulatorGroupLock, message);
										if (cmd != null) {
											cmd.process();
										}
										break;
								}
							} else {
								administrativeExecutor.execute(new MessageDispatcher(message));
							}
							break;
					}
				} catch (Throwable e) {
					log.error("Error during instrument based invocation", e);
				} finally {
					// Resets the transaction bound to the calling thread, since in this branch the
					// command may have run on that thread.
					AbstractTransaction.getCurrent().reset();
				}
				return;
			}

			// Multi-threaded routing: every listed type is queued on the group worker under the
			// group that the provider resolves for that message, so messages in the same group are
			// handled under one lock.
			switch (message.getCodecType()) {
				case MarketDataSnapshot.CODEC_TYPE:
					MarketDataSnapshot mds = (MarketDataSnapshot) message;
					ExecutionGroupLock groupLock = executionGroupProvider.getExecutionGroup(mds);

					// delta and incremental snapshots bypass the throttling queue
					if (mdsThrottlingMultiSessionsBlockingQueue != null
							&& mds.getSubscriptionType() != SubscriptionType.DELTA()
							&& mds.getSubscriptionType() != SubscriptionType.INCREMENTAL()) {
						mdsThrottlingMultiSessionsBlockingQueue.execute(mds,
								groupLock, mds.getMessageRouting().getSenderSubID());
					} else {
						groupIDBasedmultiSessionWorker.execute(mds, groupLock);
					}
					break;
				case NewOrderSingle.CODEC_TYPE:
					NewOrderSingle nos = (NewOrderSingle) message;
					// The timestamp is taken before queueing, so the measured round trip includes
					// the time spent waiting in the group queue.
					if (roundTripTimeEnabled) {
						roundTripTimeManager.register(nos, System.nanoTime());
					}
					// resolve execAutority
					if (executionAuthorityProvider != null) {
						UserID executionAuthority = executionAuthorityProvider.getExecutionAuthority(nos);
						// Set before queueing so the command built later sees the resolved
						// authority.
						nos.setExecAuthority(executionAuthority);
					}
					groupIDBasedmultiSessionWorker.execute(nos, executionGroupProvider.getExecutionGroup(nos));
					break;
				case ExecutionReport.CODEC_TYPE:
					ExecutionReport er = (ExecutionReport) message;
					ExecutionGroupLock executionGroup = executionGroupProvider.getExecutionGroup(er);
					groupIDBasedmultiSessionWorker.execute(er, executionGroup);
					break;
				case TradeAcknowledgement.CODEC_TYPE:
					TradeAcknowledgement tradeAcknowledgement = (TradeAcknowledgement) message;
					groupIDBasedmultiSessionWorker.execute(tradeAcknowledgement, executionGroupProvider.getExecutionGroup(tradeAcknowledgement));
					break;
				case OrderCancelRequest.CODEC_TYPE:
					OrderCancelRequest ocr = (OrderCancelRequest) message;
					groupIDBasedmultiSessionWorker.execute(ocr, executionGroupProvider.getExecutionGroup(ocr));
					break;
				case OrderCancelReplaceRequest.CODEC_TYPE:
					OrderCancelReplaceRequest ocrr = (OrderCancelReplaceRequest) message;
					groupIDBasedmultiSessionWorker.execute(ocrr, executionGroupProvider.getExecutionGroup(ocrr));
					break;
				case QuoteRequest.CODEC_TYPE:
					QuoteRequest quoteRequest = (QuoteRequest) message;
					// resolve execAutority
					if (executionAuthorityProvider != null) {
						UserID executionAuthority = executionAuthorityProvider.getExecutionAuthority(quoteRequest);
						quoteRequest.setExecAuthority(executionAuthority);
					}
					groupIDBasedmultiSessionWorker.execute(quoteRequest, executionGroupProvider.getExecutionGroup(quoteRequest));
					break;
				case UpdateQuoteRequest.CODEC_TYPE:
					UpdateQuoteRequest updateQuoteRequest = (UpdateQuoteRequest) message;
					groupIDBasedmultiSessionWorker.execute(updateQuoteRequest, executionGroupProvider.getExecutionGroup(updateQuoteRequest));
					break;
				case CancelQuoteRequest.CODEC_TYPE:
					CancelQuoteRequest cancelQuoteRequest = (CancelQuoteRequest) message;
					groupIDBasedmultiSessionWorker.execute(cancelQuoteRequest, executionGroupProvider.getExecutionGroup(cancelQuoteRequest));
					break;
				case RFQReport.CODEC_TYPE:
					RFQReport rfqReport = (RFQReport) message;
					groupIDBasedmultiSessionWorker.execute(rfqReport, executionGroupProvider.getExecutionGroup(rfqReport));
					break;
				case AliveOrders.CODEC_TYPE:
					AliveOrders aliveOrders = (AliveOrders) message;
					// Splits the message into one AliveOrders per security ID, each copying the
					// sender sub ID, node name, GR request ID and custom fields. For example,
					// orders on securities A, A and B produce two messages: one for A with two
					// orders and one for B with one order.
					Map<SecurityID,AliveOrders> subAlos = new HashMap<SecurityID, AliveOrders>();
					for (Order order : aliveOrders.getOrders()) {
						AliveOrders subAlo = subAlos.get(order.getSecurityDefinition().getSecurityID());
						if (subAlo == null) {
							subAlo = STMessageFactory.newAliveOrders();
							subAlo.getMessageRouting().setSenderSubID(aliveOrders.getMessageRouting().getSenderSubID());
							subAlo.setNodeName(aliveOrders.getNodeName());
							subAlo.setGRReqID(aliveOrders.getGRReqID());
							subAlo.copyCustomFieldsFrom(aliveOrders);
							subAlos.put(order.getSecurityDefinition().getSecurityID(), subAlo);
						}
						subAlo.addOrder(order);
					}

					// Each sub-message is queued under its own group; HashMap iteration gives no
					// fixed order between the securities.
					for(Map.Entry<SecurityID, AliveOrders> entry : subAlos.entrySet()) {
						groupIDBasedmultiSessionWorker.execute(entry.getValue(), executionGroupProvider.getExecutionGroup(entry.getValue()));
					}
					break;
				case ChatAction.CODEC_TYPE:
					ChatAction chatAction = (ChatAction) message;
					groupIDBasedmultiSessionWorker.execute(message,	executionGroupProvider.getExecutionGroup(chatAction));
					break;
				case RFQExpirationCountdown.CODEC_TYPE:
					RFQExpirationCountdown rfqExpirationCountdown = (RFQExpirationCountdown) message;
					groupIDBasedmultiSessionWorker.execute(rfqExpirationCountdown, executionGroupProvider.getExecutionGroup(rfqExpirationCountdown));
					break;
				case OrderAction.CODEC_TYPE:
					OrderAction orderAction = (OrderAction) message;
					groupIDBasedmultiSessionWorker.execute(message,	executionGroupProvider.getExecutionGroup(orderAction));
					break;
				case RFQAction.CODEC_TYPE:
					RFQAction rfqAction = (RFQAction) message;
					groupIDBasedmultiSessionWorker.execute(message,	executionGroupProvider.getExecutionGroup(rfqAction));
					break;
				case NewStrategy.CODEC_TYPE:
					NewStrategy newStrategy = (NewStrategy) message;
					groupIDBasedmultiSessionWorker.execute(message,	executionGroupProvider.getExecutionGroup(newStrategy));
					break;
				case CancelStrategy.CODEC_TYPE:
					CancelStrategy cancelStrategy = (CancelStrategy) message;
					groupIDBasedmultiSessionWorker.execute(message,	executionGroupProvider.getExecutionGroup(cancelStrategy));
					break;
				case PositionRequest.CODEC_TYPE:
					PositionRequest positionRequest = (PositionRequest) message;
					groupIDBasedmultiSessionWorker.execute(message,	executionGroupProvider.getExecutionGroup(positionRequest));
					break;
				case CancelPositionRequest.CODEC_TYPE:
					CancelPositionRequest cancelPositionRequest = (CancelPositionRequest) message;
					groupIDBasedmultiSessionWorker.execute(message,	executionGroupProvider.getExecutionGroup(cancelPositionRequest));
					break;
				case PositionRequestBatch.CODEC_TYPE:
					PositionRequestBatch positionRequestBatch = (PositionRequestBatch) message;
					groupIDBasedmultiSessionWorker.execute(message,	executionGroupProvider.getExecutionGroup(positionRequestBatch));
					break;
				default:
					// Unlisted security messages still go through the group queue; only
					// non-security messages reach the administrative pool.
					if (message instanceof SecurityMessage) {
						SecurityMessage securityMessage = (SecurityMessage) message;
						groupIDBasedmultiSessionWorker.execute(securityMessage, executionGroupProvider.getExecutionGroup(securityMessage));
					} else {
						// Only this path checks for shutdown; after stop the other paths still
						// enqueue without a check.
						if (administrativeExecutor.isShutdown()) {
							log.warn(nodeName + " is shutdown, ignoring input message: " + message);
							return;
						}
						administrativeExecutor.execute(new MessageDispatcher(message));
					}
					break;
			}

		} catch (Throwable t) {
			log.error("Failed to process " + message, t);
			throw new RuntimeException(t);
		}
	}

	/**
	 * The administrative pool is not prestarted; its threads are created as tasks arrive.
	 */
	public void start() {
		executionGroupExecutor.prestartAllCoreThreads();
		if (mdsBasedsttpInvokerNotifExecutor != null) {
			mdsBasedsttpInvokerNotifExecutor.prestartAllCoreThreads();
		}
	}

	/**
	 * The trading and administrative pools are stopped with shutdownNow, which interrupts workers
	 * and discards queued tasks, while the throttling pool uses shutdown, which lets already
	 * queued snapshots run.
	 */
	public void stop() {
		if (executionGroupExecutor != null) {
			executionGroupExecutor.shutdownNow();
		}
		if (mdsBasedsttpInvokerNotifExecutor != null) {
			mdsBasedsttpInvokerNotifExecutor.shutdown();
		}
		if (administrativeExecutor != null) {
			administrativeExecutor.shutdownNow();
		}
	}

	/**
	 * Queue keyed by execution group lock that also serves as the trading pool's work queue;
	 * execute(message, group) places a message in its group's session, and trading threads call
	 * process for it.
	 */
	private final MultiSessionsBlockingQueue<ExecutionGroupLock, Message> groupIDBasedmultiSessionWorker = new MultiSessionsBlockingQueue<ExecutionGroupLock, Message>() {
		@Override
		protected void process(final Message message, final ExecutionGroupLock executionGroupLock) {
			try {
				// A null command is treated as no handler for this message and is only logged at
				// debug level.
				Command cmd = commandFactory.getCommand(executionGroupLock, message);
				if (cmd != null) {
					cmd.process();
				} else {
					if (log.isDebugEnabled()) {
						log.debug("No command defined for message: " + message);
					}
				}
			} catch (Throwable e) {
				log.error("Error during instrument based invocation", e);
			} finally {
				// Reset in finally so the pooled thread starts its next message with a clean
				// transaction, even after a failure.
				AbstractTransaction.getCurrent().reset();
			}
		}

		@Override
		protected boolean canProcess(Message element, ExecutionGroupLock executionGroup) {
			// With no OCO listener every message is allowed to run.
			if(ocoMatchingListener == null) {
				return true;
			}
			if ( element instanceof SecurityMessage) {
				SecurityMessage securityMessage = (SecurityMessage) element;
				// Blocks a security message while an OCO match is ongoing for its security ID;
				// non-security messages always pass.
				boolean ocoOngoing = ocoMatchingListener.isOCOOngoing(securityMessage.getSecurityDefinition().getSecurityID());
				return !ocoOngoing;
			}

			return true;
		}
	};

	/**
	 * Task run on the administrative pool for messages not tied to a security.
	 */
	private class MessageDispatcher implements Runnable {
		private final Message message;

		public MessageDispatcher(final Message message) {
			this.message = message;
		}

		@Override
		public void run() {
			try {
				// A null group lock is passed because these messages are not bound to any
				// execution group.
				Command cmd = commandFactory.getCommand(null, message);
				if (cmd != null)
				{
					cmd.process();
				}
			} catch (Throwable e) {
				log.error("Error during invocation", e);
			} finally {
				AbstractTransaction.getCurrent().reset();
			}

		}
	}

	/**
	 * Throttling queue used when reusableMode is off; its process runs the snapshot's command
	 * under the given group lock on an in-throttler thread.
	 */
	private class MDSThrottlingMultiSessionsBlockingQueue extends
			MDSThrottlingMultiSessionBlockingQueue<ExecutionGroupLock> {
		public MDSThrottlingMultiSessionsBlockingQueue(final String name) {
			super(name, nodeName, true);
		}

		@Override
		protected void process(final MarketDataSnapshot msg, final ExecutionGroupLock executionGroup) {
			try {
				Command cmd = commandFactory.getCommand(executionGroup, msg);
				if (cmd != null) {
					cmd.process();
				} else {
					// Unlike the swapper variant, a snapshot with no command is logged as a
					// warning.
					log.warn(new StringBuilder().append("No command defined for message#").append(msg).toString());
				}
			} catch (Throwable e) {
				log.error("Error during MDS invocation", e);
			} finally {
				AbstractTransaction.getCurrent().reset();
			}
		}
	}
	
	/**
	 * Throttling queue used when reusableMode is on; it processes the same way but ignores
	 * snapshots that have no command, without logging.
	 */
	private class MDSThrottlingMultiSessionsBlockingQueueSwapper extends MDSThrottlingMultiSessionBlockingQueueSwapper<ExecutionGroupLock> {
		public MDSThrottlingMultiSessionsBlockingQueueSwapper(final String name) {
			super(name, nodeName, true);
		}

		@Override
		protected void process(final MarketDataSnapshot msg, final ExecutionGroupLock executionGroup) {
			try {
				Command cmd = commandFactory.getCommand(executionGroup, msg);
				if (cmd != null) {
					cmd.process();
				} 
			} catch (Throwable e) {
				log.error("Error during MDS invocation", e);
			} finally {
				AbstractTransaction.getCurrent().reset();
			}
		}
	}
	
	/**
	 * Exposes the group queue so other code can enqueue messages directly, bypassing the routing
	 * in sendMessage.
	 */
	public MultiSessionsBlockingQueue<ExecutionGroupLock, Message> getGroupIDBasedmultiSessionWorker() {
		return groupIDBasedmultiSessionWorker;
	}

	/**
	 * Only the group queue is emptied; queued snapshots in the throttling queue and tasks in the
	 * administrative pool are kept.
	 */
	public void onPersistenceFailure() {
		// drop all pending invocations
		groupIDBasedmultiSessionWorker.emptyQueue();
	}

	public void onPersistenceRecovery() {
	}

	public void onPersistenceReady() {
	}

	/**
	 * Adds this invoker to the given notifier, whether or not guaranteed delivery is enabled.
	 */
	public void registerPersistenceListener(PersistenceNotifier persistenceNotifier) {
		persistenceNotifier.addPersistenceListener(this);
	}
}
