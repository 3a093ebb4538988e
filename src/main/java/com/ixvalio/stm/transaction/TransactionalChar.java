package com.ixvalio.stm.transaction;

import com.ixvalio.st.kernel.AbstractTransaction;

public class TransactionalChar implements TransactionalObject {

    protected char initialValue;
    protected char workingValue;
    protected boolean set;

    protected AbstractTransaction transaction;
    protected TransactionalObject source;

    public TransactionalChar() {
    }

    public TransactionalChar(final TransactionalObject source) {
        this('\u0000', source);
    }

    public TransactionalChar(final char initialValue) {
        this(initialValue, null);
    }

    public TransactionalChar(final char initialValue, final TransactionalObject source) {
        this.initialValue = initialValue;
        this.source = source;
    }

    public void set(final char value) {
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

    public final char get() {
        if (set && getCurrentTransaction().isStarted()) {
            return workingValue;
        }
        return initialValue;
    }

    public final char getInitialValue() {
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

    public boolean isSet() {
        return set;
    }
}
