/*
 * Holds an int that a transaction can change, and keeps the committed value apart from the working
 * one. A write inside an accepting transaction only updates workingValue and marks set. commit()
 * then copies it into initialValue, and rollback() just clears set. Outside a transaction, set()
 * writes initialValue directly, unless a transaction is still recorded here.
 */
package com.ixvalio.stm.transaction;

import com.ixvalio.st.kernel.AbstractTransaction;

public class TransactionalInt implements TransactionalObject {

    protected int initialValue;
    protected int workingValue;
    protected boolean set;

    protected AbstractTransaction transaction;
    protected TransactionalObject source;

    public TransactionalInt() {
    }

    public TransactionalInt(final TransactionalObject source) {
        this(0, source);
    }

    public TransactionalInt(final int initialValue) {
        this(initialValue, null);
    }

    public TransactionalInt(final int initialValue, final TransactionalObject source) {
        this.initialValue = initialValue;
        this.source = source;
    }

    /**
     * Example: initialValue 5, set(7) in a transaction, then get() returns 7. After rollback get()
     * returns 5 again, and after commit it returns 7.
     */
    public void set(final int value) {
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
     * workingValue counts only while set is true and the current transaction is started.
     */
    public final int get() {
        if (set && getCurrentTransaction().isStarted()) {
            return workingValue;
        }
        return initialValue;
    }

    public final int getInitialValue() {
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
     * Clearing transaction frees this value to be attached by a later transaction.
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
     * True only while a transactional write is waiting for commit or rollback.
     */
    public boolean isSet() {
        return set;
    }
}
