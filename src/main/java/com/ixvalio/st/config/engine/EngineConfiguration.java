/*
 * Holds the engine's tunable settings as one mutable bean: each field starts from a DEFAULT_
 * constant, a literal or the processor count, is changed through its setter and is read through
 * its getter. Most setters store their argument without validation. setBackup also logs the chosen
 * role and, for AUTO, switches remoting off; setCrosserExecutionAutority logs a warning;
 * setMethodForUID forwards to UID without storing anything here. Getters marked @ManagedAttribute
 * are published over JMX by Spring, and toString dumps most fields on one line for logging.
 */
package com.ixvalio.st.config.engine;

import com.ixvalio.ibus.execution.TradingProtocol;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.util.UID;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource
public class EngineConfiguration {
    /**
     * The logger is looked up by the fixed name EngineConfiguration rather than by class, so log
     * configuration must target that name, not the fully qualified class name.
     */
    private static final Logger log = LoggerFactory.getLogger("EngineConfiguration");

    /**
     * Public defaults read by the field initialisers below, so each new instance starts from these
     * values until a setter replaces them.
     */
    public static final boolean DEFAULT_ROUND_TRIP_TIME_ENABLED = true;

    public static final int DEFAULT_MULTILEG_HANDLER_CACHE_SIZE = 10_000;

    public static final int DEFAULT_REMOVED_ORDERS_CACHE_SIZE = 0;

    public static final boolean DEFAULT_MARKET_REBUILD_ENABLED = true;

    /**
     * The backup field is initialised straight from this value, not through setBackup, so a
     * default instance logs no role message and keeps remotingEnabled true.
     */
    public static final Backup DEFAULT_NODE_STATUS = Backup.FALSE;

    public static final boolean DEFAULT_ONE_ACK_IF_TWO_SUBJECT_ORDERS_MATCH = false;

    public static final boolean DEFAULT_MATCHING_STATE = true;

    public static final boolean DEFAULT_ALLOW_SUBJECT_ORDER_MULTI_EXECUTION = false;

    /**
     * Starting value for lockTimeOut; nothing in this class converts it or attaches a unit to it.
     */
    public static final long DEFAULT_LOCK_TIMEOUT = 60000;

    public static final boolean DEFAULT_DARK_VISIBLE_FOR_OWNER = true;

    public static final boolean DEFAULT_QUOTERS_CAN_SEE_OTHER_QUOTES = true;

    /**
     * These five defaults are not final, so reassigning one at run time only affects
     * EngineConfiguration objects created afterwards; existing instances already hold the value
     * copied during their construction.
     */
    public static boolean DEFAULT_TRADE_MUST_BE_ACKNOWLEDGED = false;

    public static boolean DEFAULT_COPY_COUNTERPART_CUSTOMFIELDS_ON_EXECUTION_REPORT = true;

    public static boolean DEFAULT_SYNCHRONOUS_STP_NOTIFICATION = false;

    public static boolean DEFAULT_EXECUTION_CHANGES_PRIORITY = false;

    public static boolean DEFAULT_KEEP_ORDER_ALIVE_WHEN_FILLED = false;

    public static final int DEFAULT_EXPIRATION_THREAD_POOL_SIZE = 1;

    public static final int DEFAULT_EXPIRATION_COUNTDOWN_PERIOD = 0;

    /**
     * Evaluated once when the class is initialised, so it reflects the processor count the JVM
     * reported at that moment, unlike the per-instance thread counts further down.
     */
    public static final int DEFAULT_MATCH_ACK_TIMEOUT_THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();

    /**
     * Paired with DEFAULT_EXPIRATION_COUNTDOWN_PERIOD: the period is a bare int and this unit
     * qualifies it, so the default pair amounts to zero milliseconds.
     */
    public static final TimeUnit DEFAULT_EXPIRATION_COUNTDOWN_PERIOD_TIME_UNIT = TimeUnit.MILLISECONDS;

    /**
     * Unlike the other defaults this one is private, so outside code cannot read it, and only the
     * field initialiser below uses it.
     */
    private static final boolean DEFAULT_NON_UPDATABLE_EXEC_CONDITIONS_IN_OCRR_ALLOWED = false;

    private boolean nonUpdatableExecConditionsInOcrrAllowed = DEFAULT_NON_UPDATABLE_EXEC_CONDITIONS_IN_OCRR_ALLOWED;

    /**
     * Protected, so a subclass can assign it directly and bypass setBackup, skipping both the role
     * logging and the AUTO side effect on remotingEnabled.
     */
    protected Backup backup = DEFAULT_NODE_STATUS;

    private boolean backupStorageEnabled = false;

    private boolean enableGuaranteedDelivery = false;

    /**
     * No initialiser, so it starts false, as rhdEnabled does.
     */
    private boolean forceAgressorPrice;

    private boolean marketRebuildEnabled = DEFAULT_MARKET_REBUILD_ENABLED;

    private boolean roundTripTimeEnabled = DEFAULT_ROUND_TRIP_TIME_ENABLED;

    private boolean cancelUnknownAliveOrders = false;

    private boolean oneAckIfTwoSubjectOrdersMatch = DEFAULT_ONE_ACK_IF_TWO_SUBJECT_ORDERS_MATCH;

    private boolean matchingEnabled = DEFAULT_MATCHING_STATE;

    /**
     * Starts true; apart from its own setter, setBackup(AUTO) is the only other writer, and it
     * forces the flag to false.
     */
    private boolean remotingEnabled = true;

    /**
     * Stays null until setTradingProtocol is called; getTradingProtocol and toString hand that
     * null back unchanged.
     */
    private TradingProtocol tradingProtocol = null;

    private long lockTimeOut = DEFAULT_LOCK_TIMEOUT;

    private boolean darkVisibleForOwner = DEFAULT_DARK_VISIBLE_FOR_OWNER;

    private boolean quotesVisibleForOtherQuoters = DEFAULT_QUOTERS_CAN_SEE_OTHER_QUOTES;

    private boolean tradeMustBeAcknowledged = DEFAULT_TRADE_MUST_BE_ACKNOWLEDGED;

    private boolean copyCounterpartCustomFieldsOnExecutionReport = DEFAULT_COPY_COUNTERPART_CUSTOMFIELDS_ON_EXECUTION_REPORT;

    private boolean synchronousStpNotification = DEFAULT_SYNCHRONOUS_STP_NOTIFICATION;

    private boolean notifyTraderStatus = false;

    private boolean notifyAllUsersStatus = false;

    private boolean forwardUserStatusList = true;

    /**
     * Each of these three counts calls availableProcessors when an instance is built, so on an
     * 8-processor JVM all three start at 8 unless a setter replaces them.
     */
    private int administrativeThreadCount = Runtime.getRuntime().availableProcessors();

    private int tradingThreadCount = Runtime.getRuntime().availableProcessors();

    private int throttlingThreadCount = Runtime.getRuntime().availableProcessors();

    private boolean keepCustomFieldsOnUpdate = false;

    private boolean expireRemoteOrderAndRFQLocally = false;

    private boolean storageHandleMessaging = false;

    private boolean storageHandleMessageSending = false;

    private boolean mustApplyIcebergOnMatching = true;

    private boolean inputThrottlingEnabled = false;

    private int tradeInformationThreshold = 50;

    private boolean prefixBackReason = true;

    private boolean executionChangesPriority = DEFAULT_EXECUTION_CHANGES_PRIORITY;

    private boolean keepOrderAliveWhenFilled = DEFAULT_KEEP_ORDER_ALIVE_WHEN_FILLED;

    private int multiLegHandlerCacheSize = DEFAULT_MULTILEG_HANDLER_CACHE_SIZE;

    private int removedOrdersCacheSize = DEFAULT_REMOVED_ORDERS_CACHE_SIZE;

    private boolean removeOrdersWhenTerminated = false;

    private int expirationThreadPoolSize = DEFAULT_EXPIRATION_THREAD_POOL_SIZE;

    private int expirationCountdownPeriod = DEFAULT_EXPIRATION_COUNTDOWN_PERIOD;

    private TimeUnit expirationCountdownPeriodTimeUnit = DEFAULT_EXPIRATION_COUNTDOWN_PERIOD_TIME_UNIT;

    private boolean replicateMarketData = false;

    private boolean rhdEnabled;

    private boolean allowSubjectOrderMultiExecution = DEFAULT_ALLOW_SUBJECT_ORDER_MULTI_EXECUTION;

    /**
     * Null until setCrosserExecutionAutority is called; in that case toString prints null.
     */
    private UserID crosserExecutionAuthority;

    /**
     * Read accessor without an is or get prefix; apart from the field's false default,
     * setAllowSubjectOrderMultiExecution is its only writer.
     */
    @ManagedAttribute
    public boolean allowSubjectOrderMultiExecution() {
        return allowSubjectOrderMultiExecution;
    }

    public UserID getCrosserExecutionAutority() {
        return crosserExecutionAuthority;
    }

    /**
     * Stores the value, null included, and then logs it at warn level on every call, so each
     * override appears in the log even when the same value is set again.
     */
    public void setCrosserExecutionAutority(UserID execAuthority) {
        this.crosserExecutionAuthority = execAuthority;
        log.warn(">>>> Overriding crosser Execution Authority with " + crosserExecutionAuthority);
    }

    public void setAllowSubjectOrderMultiExecution(boolean allow) {
        this.allowSubjectOrderMultiExecution = allow;
    }

    @ManagedAttribute
    public boolean isForceAgressorPrice() {
        return forceAgressorPrice;
    }

    public void setForceAgressorPrice(boolean forceAgressorPrice) {
        this.forceAgressorPrice = forceAgressorPrice;
    }

    public void setMarketRebuildEnabled(boolean isMarketRebuildEnabled) {
        this.marketRebuildEnabled = isMarketRebuildEnabled;
    }

    @ManagedAttribute
    public boolean isMarketRebuildEnabled() {
        return marketRebuildEnabled;
    }

    public boolean isRoundTripTimeEnabled() {
        return roundTripTimeEnabled;
    }

    public void setRoundTripTimeEnabled(boolean roundTripTimeEnabled) {
        this.roundTripTimeEnabled = roundTripTimeEnabled;
    }

    public int getMultiLegHandlerCacheSize() {
        return multiLegHandlerCacheSize;
    }

    public void setMultiLegHandlerCacheSize(int multiLegHandlerCacheSize) {
        this.multiLegHandlerCacheSize = multiLegHandlerCacheSize;
    }

    /**
     * Starts at DEFAULT_REMOVED_ORDERS_CACHE_SIZE, which is 0; the setter stores any int, negative
     * values included, unchanged.
     */
    public int getRemovedOrdersCacheSize() {
        return removedOrdersCacheSize;
    }

    public void setRemovedOrdersCacheSize(int removedOrdersCacheSize) {
        this.removedOrdersCacheSize = removedOrdersCacheSize;
    }

    @ManagedAttribute
    public boolean isCancelUnknownAliveOrders() {
        return cancelUnknownAliveOrders;
    }

    public void setCancelUnknownAliveOrders(boolean cancelUnknownAliveOrders) {
        this.cancelUnknownAliveOrders = cancelUnknownAliveOrders;
    }

    @ManagedAttribute
    public Backup isBackup() {
        return backup;
    }

    /**
     * Assigns the field first and then branches on it: TRUE and FALSE only log the role, and AUTO
     * also turns remotingEnabled off. Because the assignment comes before the switch, a call that
     * throws still leaves the new value stored.
     */
    public void setBackup(Backup backup) {
        this.backup = backup;
        // Switching on a null enum throws NullPointerException here, after this.backup has already
        // become null, and no log line is written.
        switch (this.backup) {
        case TRUE:
            log.info("The server is a backup node.");
            break;
        case FALSE:
            log.info("The server is a primary node.");
            break;
        case AUTO:
            // For AUTO, remotingEnabled is forced to false. A later setRemotingEnabled(true)
            // undoes this, so the order in which the two properties are applied decides the
            // outcome: AUTO followed by true leaves remoting on.
            remotingEnabled = false;
            log.info("The server is going to detect automatically if it is a backup node.");
            break;
        // Not reached with the three current constants; it throws only if Backup gains a constant
        // that has no case here.
        default:
            String msg = "Unsupported backup property value: " + backup;
            log.error(msg);
            throw new RuntimeException(msg);
        }
    }

    @ManagedAttribute
    public TradingProtocol getTradingProtocol() {
        return tradingProtocol;
    }

    public void setTradingProtocol(TradingProtocol tradingProtocol) {
        this.tradingProtocol = tradingProtocol;
    }

    public void setOneAckIfTwoSubjectOrdersMatch(boolean oneAck) {
        oneAckIfTwoSubjectOrdersMatch = oneAck;
    }

    @ManagedAttribute
    public boolean isOneAckIfTwoSubjectOrdersMatch() {
        return oneAckIfTwoSubjectOrdersMatch;
    }

    /**
     * Forwards the string to the static UID.setMethod and keeps nothing on this instance, so there
     * is no getter and toString does not show it.
     */
    public void setMethodForUID(String method) {
        UID.setMethod(method);

    }

    @ManagedAttribute
    public boolean isMatchingEnabled() {
        return matchingEnabled;
    }

    public void setMatchingEnabled(boolean matchingEnabled) {
        this.matchingEnabled = matchingEnabled;
    }

    @ManagedAttribute
    public boolean isRemotingEnabled() {
        return remotingEnabled;
    }

    public void setRemotingEnabled(boolean remotingEnabled) {
        this.remotingEnabled = remotingEnabled;
    }

    /**
     * Any long is accepted, including zero or negative values, and is stored as given.
     */
    public void setLockTimeOut(long aTimeOut) {
        lockTimeOut = aTimeOut;
    }

    @ManagedAttribute
    public long getLockTimeOut() {
        return lockTimeOut;
    }

    public boolean isDarkVisibleForOwner() {
        return darkVisibleForOwner;
    }

    public void setDarkVisibleForOwner(boolean darkVisibleForOwner) {
        this.darkVisibleForOwner = darkVisibleForOwner;
    }

    @ManagedAttribute
    public boolean isQuotesVisibleForOtherQuoters() {
        return quotesVisibleForOtherQuoters;
    }

    public void setQuotesVisibleForOtherQuoters(boolean quotesVisibleForOtherQuoters) {
        this.quotesVisibleForOtherQuoters = quotesVisibleForOtherQuoters;
    }

    @ManagedAttribute
    public int getExpirationThreadPoolSize() {
        return expirationThreadPoolSize;
    }

    /**
     * Stored with no lower bound, so a size of zero or below is returned unchanged by the getter.
     */
    public void setExpirationThreadPoolSize(int expirationThreadPoolSize) {
        this.expirationThreadPoolSize = expirationThreadPoolSize;
    }

    @ManagedAttribute
    public int getExpirationCountdownPeriod() {
        return expirationCountdownPeriod;
    }

    /**
     * The period is kept apart from its unit: if the unit changes to SECONDS while the period
     * stays 5, the pair goes from 5 milliseconds to 5 seconds, so set both together.
     */
    public void setExpirationCountdownPeriod(int expirationCountdownPeriod) {
        this.expirationCountdownPeriod = expirationCountdownPeriod;
    }

    @ManagedAttribute
    public TimeUnit getExpirationCountdownPeriodTimeUnit() {
        return expirationCountdownPeriodTimeUnit;
    }

    public void setExpirationCountdownPeriodTimeUnit(TimeUnit expirationCountdownPeriodTimeUnit) {
        this.expirationCountdownPeriodTimeUnit = expirationCountdownPeriodTimeUnit;
    }

    @ManagedAttribute
    public boolean keepCustomFieldsOnUpdate() {
        return keepCustomFieldsOnUpdate;
    }

    /**
     * Stores into keepCustomFieldsOnUpdate, which is read back through keepCustomFieldsOnUpdate(),
     * a method without a get prefix.
     */
    public void setKeepCustomFieldsOnUpdate(boolean keepCustomFieldsOnUpdateAndDelete) {
        this.keepCustomFieldsOnUpdate = keepCustomFieldsOnUpdateAndDelete;
    }

    @ManagedAttribute
    public boolean expireRemoteOrderAndRFQLocally() {
        return expireRemoteOrderAndRFQLocally;
    }

    public void setExpireRemoteOrderAndRFQLocally(boolean expireRemoteOrderAndRFQLocally) {
        this.expireRemoteOrderAndRFQLocally = expireRemoteOrderAndRFQLocally;
    }

    /**
     * Accepts and ignores its argument, so setting this property succeeds but changes nothing; no
     * field or getter belongs to it.
     */
    @Deprecated
    public void setRejectAgressorIfSubjectDiscarded(boolean rejectAgressorIfSubjectDiscarded) {
    }

    public void setStorageHandleMessaging(boolean storageHandleMessaging) {
        this.storageHandleMessaging = storageHandleMessaging;
    }

    public void setStorageHandleMessageSending(boolean storageHandleMessageSending) {
        this.storageHandleMessageSending = storageHandleMessageSending;
    }

    @ManagedAttribute
    public boolean isStorageHandleMessaging() {
        return storageHandleMessaging;
    }

    @ManagedAttribute
    public boolean isStorageHandleMessageSending() {
        return storageHandleMessageSending;
    }

    @ManagedAttribute
    public boolean mustApplyIcebergOnMatching() {
        return mustApplyIcebergOnMatching;
    }

    /**
     * By JavaBeans naming the writable property is applyIcebergOnMatching, while the reader is
     * mustApplyIcebergOnMatching(); both use the same field, which defaults to true.
     */
    public void setApplyIcebergOnMatching(boolean mustApplyIcebergOnMatching) {
        this.mustApplyIcebergOnMatching = mustApplyIcebergOnMatching;
    }

    @ManagedAttribute
    public boolean isInputThrottlingEnabled() {
        return inputThrottlingEnabled;
    }

    public void setInputThrottlingEnabled(boolean inputThrottlingEnabled) {
        this.inputThrottlingEnabled = inputThrottlingEnabled;
    }

    @ManagedAttribute
    public boolean isTradeMustBeAcknowledged() {
        return tradeMustBeAcknowledged;
    }

    public void setTradeMustBeAcknowledged(boolean tradeMustBeAcknowledged) {
        this.tradeMustBeAcknowledged = tradeMustBeAcknowledged;
    }

    /**
     * Writes the field that mustReplicateMarketData() returns; it defaults to false.
     */
    public void setReplicateMarketData(boolean replicateMarketData) {
        this.replicateMarketData = replicateMarketData;
    }

    @ManagedAttribute
    public boolean mustReplicateMarketData() {
        return replicateMarketData;
    }

    @ManagedAttribute
    public boolean isCopyCounterpartCustomFieldsOnExecutionReport() {
        return copyCounterpartCustomFieldsOnExecutionReport;
    }

    public void setCopyCounterpartCustomFieldsOnExecutionReport(boolean copyCounterpartCustomFieldsOnExecutionReport) {
        this.copyCounterpartCustomFieldsOnExecutionReport = copyCounterpartCustomFieldsOnExecutionReport;
    }

    public void setSynchronousStpNotification(boolean synchronousStpNotification) {
        this.synchronousStpNotification = synchronousStpNotification;
    }

    public boolean isSynchronousStpNotification() {
        return synchronousStpNotification;
    }

    /**
     * Paired with mustPrefixBackReason(); it defaults to true, so the flag is on unless explicitly
     * set to false.
     */
    public void setPrefixBackReason(boolean prefixBackReason) {
        this.prefixBackReason = prefixBackReason;
    }

    public boolean mustPrefixBackReason() {
        return prefixBackReason;
    }

    public void setExecutionChangesPriority(boolean executionChangesPriority) {
        this.executionChangesPriority = executionChangesPriority;
    }

    public boolean isExecutionChangesPriority() {
        return executionChangesPriority;
    }

    public void setKeepOrderAliveWhenFilled(boolean keepOrderAliveWhenFilled) {
        this.keepOrderAliveWhenFilled = keepOrderAliveWhenFilled;
    }

    public boolean isKeepOrderAliveWhenFilled() {
        return keepOrderAliveWhenFilled;
    }

    public void setNotifyTraderStatus(boolean notifyTraderStatus) {
        this.notifyTraderStatus = notifyTraderStatus;
    }

    public boolean isNotifyTraderStatus() {
        return notifyTraderStatus;
    }

    public boolean isNotifyAllUsersStatus() {
        return notifyAllUsersStatus;
    }

    public void setNotifyAllUsersStatus(boolean notifyAllUsersStatus) {
        this.notifyAllUsersStatus = notifyAllUsersStatus;
    }

    /**
     * Declared here rather than with the other fields, but initialised the same way, to true, when
     * an instance is built.
     */
    private boolean lightSecurityDefinition = true;

    public boolean isLightSecurityDefinition() {
        return lightSecurityDefinition;
    }

    public void setLightSecurityDefinition(boolean lightSecurityDefinition) {
        this.lightSecurityDefinition = lightSecurityDefinition;
    }

    /**
     * The field is rhdEnabled, but this setter and isRHDEnabled use capitals; JavaBeans
     * introspection keeps leading capitals, so the property name is RHDEnabled.
     */
    public void setRHDEnabled(boolean enabled) {
        this.rhdEnabled = enabled;
    }

    public boolean isRHDEnabled() {
        return rhdEnabled;
    }

    public void setTradeInformationThreshold(int tradeInformationThreshold) {
        this.tradeInformationThreshold = tradeInformationThreshold;
    }

    public int getTradeInformationThreshold() {
        return tradeInformationThreshold;
    }

    /**
     * Independent of the backup enum: setBackup never touches it, so a primary node can have it on
     * and a backup node can have it off.
     */
    public boolean isBackupStorageEnabled() {
        return backupStorageEnabled;
    }

    public void setBackupStorageEnabled(boolean backupStorageEnabled) {
        this.backupStorageEnabled = backupStorageEnabled;
    }

    /**
     * Built by hand, so each new field must be added here explicitly. It does not print
     * nonUpdatableExecConditionsInOcrrAllowed, notifyAllUsersStatus, forwardUserStatusList, the
     * three thread counts, removedOrdersCacheSize or removeOrdersWhenTerminated.
     * inputThrottlingEnabled appears under the label mdsInputThrottlingEnabled, and
     * getClass().getName() makes a subclass print its own name.
     */
    @Override
    public String toString() {
        return getClass().getName() + " [backup=" + backup + ", forceAgressorPrice=" + forceAgressorPrice
                + ", marketRebuildEnabled=" + marketRebuildEnabled + ", roundTripTimeEnabled=" + roundTripTimeEnabled
                + ", cancelUnknownAliveOrders=" + cancelUnknownAliveOrders + ", oneAckIfTwoSubjectOrdersMatch="
                + oneAckIfTwoSubjectOrdersMatch + ", matchingEnabled=" + matchingEnabled + ", remotingEnabled="
                + remotingEnabled + ", tradingProtocol=" + tradingProtocol + ", lockTimeOut=" + lockTimeOut
                + ", darkVisibleForOwner=" + darkVisibleForOwner + ", quotesVisibleForOtherQuoters="
                + quotesVisibleForOtherQuoters + ", tradeMustBeAcknowledged=" + tradeMustBeAcknowledged
                + ", copyCounterpartCustomFieldsOnExecutionReport=" + copyCounterpartCustomFieldsOnExecutionReport
                + ", synchronousStpNotification=" + synchronousStpNotification + ", notifyTraderStatus="
                + notifyTraderStatus + ", keepCustomFieldsOnUpdate=" + keepCustomFieldsOnUpdate
                + ", expireRemoteOrderAndRFQLocally=" + expireRemoteOrderAndRFQLocally + ", storageHandleMessaging="
                + storageHandleMessaging + ", storageHandleMessageSending=" + storageHandleMessageSending
                + ", enableGuaranteedDelivery=" + enableGuaranteedDelivery + ", mustApplyIcebergOnMatching="
                + mustApplyIcebergOnMatching + ", mdsInputThrottlingEnabled=" + inputThrottlingEnabled
                + ", tradeInformationThreshold=" + tradeInformationThreshold + ", prefixBackReason=" + prefixBackReason
                + ", executionChangesPriority=" + executionChangesPriority + ", multiLegHandlerCacheSize="
                + multiLegHandlerCacheSize + ", expirationThreadPoolSize=" + expirationThreadPoolSize
                + ", expirationCountdownPeriod=" + expirationCountdownPeriod + ", expirationCountdownPeriodTimeUnit="
                + expirationCountdownPeriodTimeUnit + ", replicateMarketData=" + replicateMarketData + ", rhdEnabled="
                + rhdEnabled + ", allowSubjectOrderMultiExecution=" + allowSubjectOrderMultiExecution
                + ", crosserExecutionAuthority=" + crosserExecutionAuthority + ", lightSecurityDefinition="
                + lightSecurityDefinition + ", backupStorageEnabled=" + backupStorageEnabled
                + ", keepOrderAliveWhenFilled=" + keepOrderAliveWhenFilled + "]";
    }

    /**
     * Defaults to true, unlike notifyTraderStatus and notifyAllUsersStatus, which default to
     * false.
     */
    public boolean isForwardUserStatusList() {
        return forwardUserStatusList;
    }

    public void setForwardUserStatusList(boolean forwardUserStatusList) {
        this.forwardUserStatusList = forwardUserStatusList;
    }

    /**
     * These thread-count getters return whatever was last set; there is no lower bound, so a count
     * of zero or below reaches callers unchanged.
     */
    public int getAdministrativeThreadCount() {
        return administrativeThreadCount;
    }

    public void setAdministrativeThreadCount(int administrativeThreadCount) {
        this.administrativeThreadCount = administrativeThreadCount;
    }

    public int getTradingThreadCount() {
        return tradingThreadCount;
    }

    public void setTradingThreadCount(int tradingThreadCount) {
        this.tradingThreadCount = tradingThreadCount;
    }

    public int getThrottlingThreadCount() {
        return throttlingThreadCount;
    }

    public void setThrottlingThreadCount(int throttlingThreadCount) {
        this.throttlingThreadCount = throttlingThreadCount;
    }

    /**
     * The getter and setter use different names, so JavaBeans introspection sees two properties:
     * guaranteedDeliveryEnabled is readable and enableGuaranteedDelivery is writable, both backed
     * by the same field.
     */
    public boolean isGuaranteedDeliveryEnabled() {
        return enableGuaranteedDelivery;
    }

    public void setEnableGuaranteedDelivery(boolean enableGuaranteedDelivery) {
        this.enableGuaranteedDelivery = enableGuaranteedDelivery;
    }

    /**
     * Starts from the private default of false; toString omits it, so its value can only be read
     * through this getter.
     */
    public boolean isNonUpdatableExecConditionsInOcrrAllowed() {
        return nonUpdatableExecConditionsInOcrrAllowed;
    }

    public void setNonUpdatableExecConditionsInOcrrAllowed(boolean nonUpdatableExecConditionsInOcrrAllowed) {
        this.nonUpdatableExecConditionsInOcrrAllowed = nonUpdatableExecConditionsInOcrrAllowed;
    }

    /**
     * Starts false and, like removedOrdersCacheSize, is not printed by toString.
     */
    public boolean isRemoveOrdersWhenTerminated() {
        return removeOrdersWhenTerminated;
    }

    public void setRemoveOrdersWhenTerminated(boolean removeOrdersWhenTerminated) {
        this.removeOrdersWhenTerminated = removeOrdersWhenTerminated;
    }
}
