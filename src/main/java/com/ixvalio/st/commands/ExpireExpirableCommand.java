/*
 * Runs an Expirable's expiration as a command: execute takes the expirable's own locks, opens a
 * persisting transaction on the current AbstractTransaction, calls expire and commits. Any
 * Throwable is logged and rolled back instead of propagating.
 */
package com.ixvalio.st.commands;

import com.ixvalio.st.config.engine.EngineConfiguration;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.util.Expirable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execute the action to allow the Control and Command loop to do synchronous 
 * action expirations.
 * 
 */
public class ExpireExpirableCommand extends Command
{
    private static final String NAME = "ExpireExpirableCommand";
    
    private static final Logger log =  LoggerFactory.getLogger(NAME);
    
    /**
     * Only the one-argument constructor sets this; the no-argument constructor leaves it null, and
     * execute, acquireLocks and releaseLocks all dereference it.
     */
    protected Expirable expirable;
    
    public static EngineConfiguration engineConfiguration;
    
    public ExpireExpirableCommand()
    {
        super();
    }
    
    /**
     * @param e Expirable to execute in a Command
     */
    public ExpireExpirableCommand(Expirable e)
    {
        super();
        
        expirable = e;
    }

    @Override
    protected void execute()
    {
        acquireLocks();
        
        AbstractTransaction t = AbstractTransaction.getCurrent();
        
        t.beginPersistingTransaction();
        
        try
        {
            // The commit sits inside the try, so a failing commit also takes the rollback branch.
            expirable.expire();
            
            t.commitPersistingTransaction();
        }
        catch(Throwable e)
        {
            log.error("Cannot expire", e);
            
            t.rollbackPersistingTransaction();
            
            return;
        }
        finally
        {
            // Runs on both success and failure, so the expirable is unlocked whichever branch
            // returns.
            releaseLocks();
        }
    }
    
    @Override
    protected void acquireLocks()
    {
        expirable.lockBeforeExpiration();
    }

    @Override
    protected void releaseLocks()
    {
        expirable.unlockAfterExpiration();
    }

    @Override
    protected Logger getLog()
    {
        return log;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public Expirable getExpirable()
    {
        return expirable;
    }
}
