/*
 * Holds a boolean that a transaction can change and then commit or roll back. initialValue is the
 * committed value, and workingValue counts only while set is true. set() writes workingValue when
 * the current transaction, the source's one first, accepts this object. Otherwise it writes
 * initialValue directly. commit() copies workingValue over, and both commit() and rollback() clear
 * set and the recorded transaction.
 */
package com.ixvalio.stm.transaction;

import com.ixvalio.st.kernel.AbstractTransaction;

public class TransactionalBool implements TransactionalObject {

    protected boolean initialValue;
    protected boolean workingValue;
    protected boolean set;

    protected AbstractTransaction transaction;
    protected TransactionalObject source;

    public TransactionalBool() {
    }

    public TransactionalBool(final TransactionalObject source) {
        this(false, source);
    }

    public TransactionalBool(final boolean initialValue) {
        this(initialValue, null);
    }

    public TransactionalBool(final boolean initialValue, final TransactionalObject source) {
        this.initialValue = initialValue;
        this.source = source;
    }

    /**
     * attachIfNeeded(source, this) attaches the owner and this value together. When it refuses and
     * a transaction is still recorded here, the write throws rather than touching initialValue.
     */
    public void set(final boolean value) {
        final AbstractTransaction transac = getCurrentTransaction();
        if (transac.attachIfNeeded(source, this)) {
            workingValue = value;
            set = true;
        } else {
            if (transaction != null) {
                throw new IllegalStateException("Transaction stopping, cannot set transactional value");
            }
            initialValue = value;
        }
    }

    /**
     * A working value counts only while a transaction is started, so after commit or rollback
     * clears set, reads fall back to initialValue.
     */
    public final boolean get() {
        if (set && getCurrentTransaction().isStarted()) {
            return workingValue;
        }
        return initialValue;
    }

    public final boolean getInitialValue() {
        return initialValue;
    }

    /**
     * The source's transaction takes priority, so values owned by one object share its
     * transaction.
     */
    protected final AbstractTransaction getCurrentTransaction() {
        AbstractTransaction res = null;
        if (source != null) {
            res = source.getTransaction();
        }
        if (res == null) {
            res = AbstractTransaction.getCurrent();
        }
        return res;
    }

    /**
     * Example: initialValue false, set(true) in a transaction, then commit gives false to true.
     * rollback() instead leaves false, because clearing set hides workingValue.
     */
    public void commit() {
        if (set) {
            initialValue = workingValue;
        }
        set = false;
        transaction = null;
    }

    public void rollback() {
        set = false;
        transaction = null;
    }

    public void setTransaction(final AbstractTransaction transaction) {
        this.transaction = transaction;
    }

    public AbstractTransaction getTransaction() {
        return transaction;
    }

    @Override
    public String toString() {
        return String.valueOf(get());
    }

    /**
     * Reports only whether a transactional write is pending, not whether a value was ever given.
     */
    public boolean isSet() {
        return set;
    }
}
