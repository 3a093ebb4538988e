package com.ixvalio.stm.transaction;

import com.ixvalio.st.kernel.AbstractTransaction;

/**
 * A transactional long value.
 */
public class TransactionalLong implements TransactionalObject
{
    protected long initialValue;
    protected long workingValue;
    protected boolean set;
    protected AbstractTransaction transaction;
    protected TransactionalObject source;

    /**
     * Constructor of an uninitialized long
     */
    public TransactionalLong()
    {
    }

    /**
     * Constructor with an owner TransactionalObject that provides the active
     * transaction, initial value 0
     * 
     * @param source
     *            the TransactionalObject source
     */
    public TransactionalLong(TransactionalObject source)
    {
        this(0, source);
    }

    /**
     * Constructor with a defined initial value but not attached to a particular
     * transaction
     * 
     * @param initialValue
     *            the initial value
     */
    public TransactionalLong(long initialValue)
    {
        this(initialValue, null);
    }

    /**
     * Constructor with an initial value and an owner TransactionalObject that
     * provides the active transaction
     * 
     * @param initialValue
     *            the initial value
     * @param source
     *            the TransactionalObject source
     */
    public TransactionalLong(long initialValue, TransactionalObject source)
    {
        this.initialValue = initialValue;
        this.source = source;
    }

    /**
     * Sets the value
     * 
     * @param value
     */
    public void set(long value)
    {
        // The transaction comes from the source's attached transaction first, then the current
        // one; it must not be null here, as it is dereferenced without a check.
        AbstractTransaction transac = getCurrentTransaction();
        // When attachment succeeds the write stays in the working value and is only visible to
        // get() while that transaction is started; otherwise it goes straight into the initial
        // value.
        if (transac.attachIfNeeded(source, this))
        {
            workingValue = value;
            set = true;
        }
        else
        {
            // Still being attached while attachment is refused means commit or rollback has not
            // yet cleared this object, so a direct write would be lost or mixed in.
            if (transaction != null)
            {
                throw new IllegalStateException(
                        "Transaction stopping, cannot set transactional value");
            }
            initialValue = value;
        }
    }

    /**
     * Gets the value
     * 
     * @return the long value
     */
    public final long get()
    {
        // The working value is returned only while set and the transaction is started, so after
        // the transaction stops and before commit, readers see the initial value.
        if (set && getCurrentTransaction().isStarted())
        {
            return workingValue;
        }
        return initialValue;
    }
    
    /**
     * Gets the value even if we are in a transaction
     * 
     * @return the long value
     */
    public final long getInitialValue()
    {
        return initialValue;
    }
    
    /**
     * Prefers the transaction held by the source so that fields of one owner share the owner's
     * transaction, falling back to the current one when the source is absent or detached.
     */
    protected final AbstractTransaction getCurrentTransaction()
    {
        AbstractTransaction res = null;
        if (source != null)
        {
            res = source.getTransaction();
        }
        if (res == null)
        {
            res = AbstractTransaction.getCurrent();
        }
        return res;
    }

    /**
     * Commits the working value if any into the initial value
     */
    @Override
    public void commit()
    {
        // Without a write in this transaction the initial value is kept, so a commit with nothing
        // set changes nothing.
        if (set)
        {
            initialValue = workingValue;
        }
        set = false;
        transaction = null;
    }

    /**
     * Removes the working value if any
     */
    @Override
    public void rollback()
    {
        // The working value is left in place but ignored, since get() reads it only when set is
        // true.
        set = false;
        transaction = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixvalio.stm.transaction.TransactionalObject#setTransaction(
     * com.ixvalio.st.kernel.AbstractTransaction)
     */
    @Override
    public void setTransaction(AbstractTransaction transaction)
    {
        this.transaction = transaction;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ixvalio.stm.transaction.TransactionalObject#getTransaction()
     */
    @Override
    public AbstractTransaction getTransaction()
    {
        return transaction;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return String.valueOf(get());
    }

    /**
     * Indicates whether the field has any value set
     * 
     * @return true if the field has any value set
     */
    public boolean isSet()
    {
        return set;
    }
}
