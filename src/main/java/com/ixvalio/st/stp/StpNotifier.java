package com.ixvalio.st.stp;

import com.ixvalio.ibus.IBus;
import com.ixvalio.ibus.blotter.TradeBlotterProvider;
import com.ixvalio.ibus.instruments.InstrumentProvider;
import com.ixvalio.ibus.stp.StpNotificationListener;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.StpNotification;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.util.EventSupport;
import com.ixvalio.util.NonBlockingEventSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purpose of this class is to isolate STP logic notification which need interrogating blotter
 *
 */
public class StpNotifier {
    /** The log. */
    private static final Logger log = LoggerFactory.getLogger("StpNotifier");

    /** The trade blotter provider. */
    private final TradeBlotterProvider tradeBlotterProvider;

    /** The instrument provider. */
    private final InstrumentProvider instrumentProvider;

    /** The stp notification event support. */
    private final EventSupport<StpNotificationListener> stpNotificationEventSupport =
            (EventSupport) new NonBlockingEventSupport(
                    StpNotificationListener.class, false);

    /** The stp notification synchronous list. */
    private List<StpNotificationListener> stpNotificationSynchronousList =
            new ArrayList<StpNotificationListener>();

    /** The listeners. */
    private final Map<String, EventSupport<StpNotificationListener>> listeners =
            new HashMap<String, EventSupport<StpNotificationListener>>();

	/** The synchronous notification. */
	private final boolean synchronousNotification;


    /** The stp notif name latency monitor. */
    private static final LatencyMonitor stpNotifNameLatencyMonitor =
            Monitor.getLatencyMonitor("StpNotificationListener_getNameProcessingLatency");

    /** The on stp notification latency monitor. */
    private static final LatencyMonitor onStpNotificationLatencyMonitor =
            Monitor.getLatencyMonitor("StpNotificationListener_onStpNotificationProcessingLatency");

    /** The on duplicate stp notification latency monitor. */
    private static final LatencyMonitor onDuplicateStpNotificationLatencyMonitor =
            Monitor.getLatencyMonitor("StpNotificationListener_onDuplicateStpNotificationProcessingLatency");

    /**
     * Instantiates a new stp notifier.
     *
     * @param iBus the i bus
     * @param synchronousNotification the synchronous notification
     */
    public StpNotifier(IBus iBus, boolean synchronousNotification) {
        tradeBlotterProvider = iBus.getTradeBlotterProvider();
        instrumentProvider = iBus.getInstrumentProvider();
        this.synchronousNotification = synchronousNotification;
    }

    /**
     * On trade notification.
     *
     * @param secDef the sec def
     * @param aTrade the a trade
     */
    public void onTradeNotification(SecurityDefinition secDef, Trade aTrade) {
        // Skips all work when no listener of either mode is registered, and also for warmup
        // instruments, so a warmup trade never reaches a listener.
        if ((stpNotificationEventSupport.hasListeners() || stpNotificationSynchronousList.size() > 0)
                && !instrumentProvider.isWarmupInstrument(secDef.getSecurityID())) {
            Trade trade = aTrade;
            // Listeners are notified before the debug trace is built, so a failure in traceOwner
            // cannot hold back the notification.
            notifyTrade(secDef, trade);

            // The guard keeps the string building off the hot path when debug is disabled.
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder()
                        .append("Trade ")
                        .append(trade.getTradeID())
                        .append(" notified between ")
                        .append(traceOwner(trade.getBuyerOrder()))
                        .append(" and ")
                        .append(traceOwner(trade.getSellerOrder()))
                        .append(" on instrument #").append(secDef.getSecurityID())
                        .toString());
            }
        }
    }

    /**
     * Trace owner.
     *
     * @param order the order
     * @return the string
     */
    private static String traceOwner(Order order) {
        StringBuilder buf = new StringBuilder();
        // The owner is read without a null check, so an order without an owner fails here, though
        // only when debug logging is on.
        buf.append(order.getOwner().getName());
        // The client part is optional; the result looks like "owner (client=c)/orderId" or
        // "owner/orderId".
        if (order.getClient() != null) {
            buf.append(" (client=");
            buf.append(order.getClient());
            buf.append(")");
        }
        buf.append('/');
        buf.append(order.getOrderID());
        return buf.toString();
    }

    /**
     * On duplicate stp notification.
     *
     * @param notifierName the notifier name
     * @param tradeID the trade id
     * @param comment the comment
     */
    public void onDuplicateStpNotification(String notifierName, TradeID tradeID, String comment) {
        // Same early exit as for trade notifications: with no listener, the blotter is not queried
        // at all.
        if (stpNotificationEventSupport.hasListeners() || stpNotificationSynchronousList.size() > 0) {
            // The trade ID is concatenated between single quotes into the query text.
            Query query = Query.createQuery(
                    new StringBuilder()
                        .append("find trade t where t.tradeID=='")
                        .append(tradeID)
                        .append("';")
                        .toString()
                    );
            // An empty result is turned into an IllegalArgumentException below, so callers must
            // pass the ID of a trade already in the blotter.
            List<Trade> trades = tradeBlotterProvider.getTradesByQuery(query, true, true, false);
            if (trades.isEmpty()) {
                throw new IllegalArgumentException(new StringBuilder().append("Unknow trade #").append(tradeID).toString());
            }

            // Only the first match is used; any further match is ignored.
            Trade aTrade = trades.get(0);

            // The message takes its instrument from the buyer order of the stored trade, since no
            // SecurityDefinition is passed in.
            StpNotification message =
                    STMessageFactory.newStpNotification(aTrade.getBuyerOrder().getSecurityDefinition());

            message.setTrade(aTrade);

            // In synchronous mode, every listener hears of the duplicate and notifierName is
            // ignored.
            if (synchronousNotification) {
                for (StpNotificationListener stpNotificationListener : stpNotificationSynchronousList) {
                    launchNotifyDuplicateMonitored(stpNotificationListener, message, comment);
                }
            } else {
                // In asynchronous mode, only the listener registered under notifierName is
                // notified, or every listener when the name is null.
                StpNotificationListener stpNotificationListener = getStpNotificationListener(notifierName);
                launchNotifyDuplicateMonitored(stpNotificationListener, message, comment);
            }
        }
    }

    /**
     * Launch notify duplicate monitored.
     *
     * @param stpNotificationListener the stp notification listener
     * @param message the message
     * @param comment the comment
     */
    private void launchNotifyDuplicateMonitored(StpNotificationListener stpNotificationListener,
            StpNotification message, String comment) {
        // Unlike launchNotificationMonitored, nothing is caught here, so a listener failure
        // reaches the caller once the monitor is stopped.
        onDuplicateStpNotificationLatencyMonitor.start();
        try {
            stpNotificationListener.onDuplicateStpNotification(message, comment);
        } finally {
            onDuplicateStpNotificationLatencyMonitor.stop();
        }
    }

    /**
     * Gets the stp notification listener.
     *
     * @param notifierName the notifier name
     * @return the stp notification listener
     */
    private StpNotificationListener getStpNotificationListener(String notifierName) {
        if (notifierName == null) {
            // notify everybody because name is not set by listener (user code for example)
            return getStpNotificationListener();
        }
        // A non-null name that was never registered yields null from the map, and dereferencing it
        // throws NullPointerException.
        return (StpNotificationListener) listeners.get(notifierName).getListenerMulticaster();
    }

    /**
     * Sets the stp notification listeners.
     *
     * @param stpNotificationListeners the new stp notification listeners
     */
    public void setStpNotificationListeners(List<StpNotificationListener> stpNotificationListeners) {
        // Only used in asynchronous mode: each listener joins the shared multicaster and also gets
        // its own per-name multicaster.
        if (!synchronousNotification) {
            EventSupport<StpNotificationListener> eventSupport = null;
            for (StpNotificationListener element : stpNotificationListeners) {
                stpNotificationEventSupport.addListener(element);
                eventSupport =
                        (EventSupport) new NonBlockingEventSupport(
                                StpNotificationListener.class, false);
                eventSupport.addListener(element);
                // Listeners reporting the same name overwrite each other in the map, and the last
                // one wins; a null name is stored under the null key.
                String name = null;
                stpNotifNameLatencyMonitor.start();
                try {
                    name = element.getName();
                } finally {
                    stpNotifNameLatencyMonitor.stop();
                }
                listeners.put(name, eventSupport);
            }
        } else {
            // In synchronous mode, the caller's list is kept as is, not copied, and any earlier
            // synchronous list is replaced.
            stpNotificationSynchronousList = stpNotificationListeners;
        }
    }

    /**
     * Adds the stp notification listener.
     *
     * @param stpNotificationListener the stp notification listener
     */
    public void addStpNotificationListener(StpNotificationListener stpNotificationListener) {
        // This method ignores synchronousNotification, so in synchronous mode the listener is
        // registered but never called, because only the synchronous list is read there.
        stpNotificationEventSupport.addListener(stpNotificationListener);
        EventSupport<StpNotificationListener> eventSupport =
                (EventSupport) new NonBlockingEventSupport(StpNotificationListener.class, false);
        eventSupport.addListener(stpNotificationListener);
        String name = null;
        stpNotifNameLatencyMonitor.start();
        try {
            name = stpNotificationListener.getName();
        } finally {
            stpNotifNameLatencyMonitor.stop();
        }
        listeners.put(name, eventSupport);
    }

    /**
     * Gets the stp notification listener.
     *
     * @return the stp notification listener
     */
    private StpNotificationListener getStpNotificationListener() {
        // A single call on the multicaster fans out to every listener added in asynchronous mode.
        return (StpNotificationListener) stpNotificationEventSupport.getListenerMulticaster();
    }

    /**
     * Notify trade.
     *
     * @param secDef the sec def
     * @param trade the trade
     */
    private void notifyTrade(SecurityDefinition secDef, Trade trade) {
        StpNotification message =
                STMessageFactory.newStpNotification(secDef);
        message.setTrade(trade);

        if (synchronousNotification) {
            for (StpNotificationListener stpNotificationListener : stpNotificationSynchronousList) {
                launchNotificationMonitored(stpNotificationListener, message);
            }
        } else {
            // In asynchronous mode, one call on the multicaster reaches every listener.
            StpNotificationListener stpNotificationListener = getStpNotificationListener();
            launchNotificationMonitored(stpNotificationListener, message);
        }

    }

    /**
     * Launch notification monitored.
     *
     * @param stpNotificationListener the stp notification listener
     * @param message the message
     */
    private void launchNotificationMonitored(StpNotificationListener stpNotificationListener, StpNotification message) {
        onStpNotificationLatencyMonitor.start();
        try {
            // Throwables are logged and swallowed, so one failing synchronous listener does not
            // stop the loop over the rest.
            stpNotificationListener.onStpNotification(message);
        } catch (Throwable e) {
            log.error("", e);
        } finally {
            onStpNotificationLatencyMonitor.stop();
        }
    }

    /**
     * Gets the listeners.
     *
     * @return the listeners
     */
    public Map<String, EventSupport<StpNotificationListener>> getListeners() {
        return listeners;
    }
}
