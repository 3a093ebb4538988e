/*
 * Generic base for a value that a transaction can change and commit or roll back. The list, map
 * and set wrappers extend it. initialValue is the committed value, and workingValue is used only
 * while set is true and a transaction is started. getCurrentTransaction picks the source's
 * transaction before the current one, so fields owned by one object join the same transaction.
 */
package com.ixvalio.stm.transaction;

import com.ixvalio.st.kernel.AbstractTransaction;

/**
 * Represents a field whose value can be modified in a transaction, backed by an underlying {@link AbstractTransaction}.
 */
public class TransactionalField<T> implements TransactionalObject {
    protected T initialValue;
    protected T workingValue;
    protected boolean set;

    protected AbstractTransaction transaction;
    protected TransactionalObject source;


    public TransactionalField() {
    }

    public TransactionalField(final TransactionalObject source) {
        this(null, source);
    }

    public TransactionalField(final T initialValue) {
        this(initialValue, null);
    }

    public TransactionalField(final T initialValue, final TransactionalObject source) {
        this.initialValue = initialValue;
        this.source = source;
    }

    /**
     * Sets the whole value. Collection subclasses write inside the value through their own 4Write
     * methods instead.
     */
    public void set(final T value) {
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


    public final T get() {
        if (set && getCurrentTransaction().isStarted()) {
            return workingValue;
        }
        return initialValue;
    }

    public final T getInitialValue() {
        return initialValue;
    }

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
     * Dropping workingValue after commit or rollback lets the discarded copy be collected. The
     * committed value stays reachable through initialValue.
     */
    public void commit() {
        if (set) {
            initialValue = workingValue;
        }
        workingValue = null; // GC
        set = false;
        transaction = null;
    }

    public void rollback() {
        workingValue = null; // GC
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
     * Inside a started transaction this means a pending write. Outside one it means a non-null
     * committed value, so the same object can answer differently depending on the transaction
     * state.
     */
    public boolean isSet() {
        if (getCurrentTransaction().isStarted()) {
            return set;
        }
        if (initialValue != null) {
            return true;
        } else {
            return false;
        }
    }
}
