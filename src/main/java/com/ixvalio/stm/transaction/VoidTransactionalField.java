package com.ixvalio.stm.transaction;

/**
 * A transactional field whose working value is discarded on commit as well as
 * on rollback.
 */
public class VoidTransactionalField<T> extends TransactionalField<T>
{
    /**
     * Constructor with an owner TransactionalObject that provides the active
     * transaction, initial value null
     * 
     * @param source
     *            the TransactionalObject source
     */
    public VoidTransactionalField(TransactionalObject source)
    {
        super(null, source);
    }
    
    /**
     * Constructor of an uninitialized null field
     */
    public VoidTransactionalField()
    {
        super();
    }

    /**
     * Constructor with an initial value
     *
     * @param value the value
     */
    public VoidTransactionalField(T value)
    {
        super(value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixvalio.stm.transaction.TransactionalField#commit()
     */
    @Override
    public void commit()
    {
        // Unlike a normal commit the working value is never copied to the initial value, so writes
        // inside a transaction last only until it ends; clearing it also drops the reference it
        // held.
        workingValue = null;
        set = false;
        transaction = null;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ixvalio.stm.transaction.TransactionalField#rollback()
     */
    @Override
    public void rollback()
    {
        // Same reset as commit, so both ways of ending leave the initial value untouched.
        workingValue = null;
        set = false;
        transaction = null;
    }
}
