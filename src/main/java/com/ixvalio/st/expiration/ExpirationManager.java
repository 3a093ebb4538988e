package com.ixvalio.st.expiration;

import com.ixvalio.st.commands.Command;
import com.ixvalio.st.config.engine.EngineConfiguration;
import com.ixvalio.st.kernel.AbstractSTTPServer;
import com.ixvalio.util.Expirable;
import com.ixvalio.util.TimeoutManager;
import com.ixvalio.util.TimeoutManagerListener;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages expiration of <code>Expirable</code> objects.
 */
public class ExpirationManager implements TimeoutManagerListener<Expirable>
{
    private static final Logger log = LoggerFactory.getLogger("ExpirationManager");

    /**
     * Volatile is needed for the double-checked locking in getInstance. Without it another thread
     * could see a partly built instance.
     */
    private volatile static ExpirationManager instance = null;

    /**
     * Must be set before the first getInstance call, because the constructor reads the thread pool
     * size from it.
     */
    public static EngineConfiguration engineConfiguration;

    private final TimeoutManager<Expirable> timeoutMngr;

    /**
     * Registers itself as listener so timeouts and countdown ticks come back to onTimeout and
     * onCountdown.
     */
    private ExpirationManager()
    {
        timeoutMngr = new TimeoutManager(engineConfiguration.getExpirationThreadPoolSize());
        timeoutMngr.addListener(this);
    }

    public static ExpirationManager getInstance()
    {
        if(instance == null)
        {
            synchronized(ExpirationManager.class)
            {
                // Checked again under the lock so two threads racing past the first check create
                // only one instance.
                if(instance==null)
                {
                    instance = new ExpirationManager();
                }
            }
        }

        return instance;
    }

    /**
     * Adds new <code>Expirable</code> to be timed out.
     *
     * @param expirable <code>Expirable</code>.
     */
    public void add(Expirable expirable)
    {
        if(expirable == null)
        {
            return;
        }

        // An expirable with no expiration date is never scheduled.
        if(expirable.getExpiration() != null)
        {
            // A positive countdown period adds periodic countdown callbacks before the timeout.
            // Zero or negative means plain timeout only.
            if(engineConfiguration.getExpirationCountdownPeriod() > 0)
            {
                timeoutMngr.scheduleTimeoutAndCountdown(expirable, expirable.getExpiration(),
                        engineConfiguration.getExpirationCountdownPeriod(),
                        engineConfiguration.getExpirationCountdownPeriodTimeUnit());
            }
            else
            {
                timeoutMngr.scheduleTimeout(expirable, expirable.getExpiration());
            }
        }
    }

    /**
     * Removes <code>Expirable</code> from timeout manager.
     * @param expirable <code>Expirable</code>.
     */
    public void remove(Expirable expirable)
    {
        if(expirable == null)
        {
            return;
        }

        timeoutMngr.unschedule(expirable);
    }

    /**
     * Notifies <code>ExpirationManager</code> about new expiration time of <code>Expirable</code>. The new expiration time is taken from
     * the object expiration field.
     *
     * @param expirable <code>Expirable</code> object.
     */
    public void considerNewExpirationTimeOf(Expirable expirable)
    {
        // A null expirable here fails on getExpiration before the overload's null check is
        // reached.
        considerNewExpirationTime(expirable, expirable.getExpiration());
    }

    /**
     * Notifies <code>ExpirationManager</code> about new expiration time of <code>Expirable</code>.
     *
     * @param expirable <code>Expirable</code> object.
     * @param date the new expiration date.
     */
    public void considerNewExpirationTime(Expirable expirable, Date date)
    {
        if(expirable == null || date == null)
        {
            return;
        }

        if(engineConfiguration.getExpirationCountdownPeriod() > 0)
        {
            timeoutMngr.rescheduleWithCountdown(expirable, date, engineConfiguration.getExpirationCountdownPeriod(),
                    engineConfiguration.getExpirationCountdownPeriodTimeUnit());
        }
        else
        {
            timeoutMngr.reschedule(expirable, date);
        }
    }

    /**
     * Notifies <code>ExpirationManager</code> about new expiration time of <code>Expirable</code>.
     *
     * @param expirable <code>Expirable</code> object.
     * @param timeout the new timeout in milliseconds.
     */
    public void considerNewExpirationTime(Expirable expirable, long timeout)
    {
        // A timeout of 0 is treated as "no change" and ignored. Negative values are passed
        // through.
        if(expirable == null || timeout == 0)
        {
            return;
        }

        if(engineConfiguration.getExpirationCountdownPeriod() > 0)
        {
            timeoutMngr.rescheduleWithCountdown(expirable, timeout, engineConfiguration.getExpirationCountdownPeriod(),
                    engineConfiguration.getExpirationCountdownPeriodTimeUnit());
        }
        else
        {
            timeoutMngr.reschedule(expirable, timeout);
        }
    }

    /**
     * This method returns true if an object is scheduled to timeout.
     *
     * @param expirable the expirable object to check if scheduled.
     * @return true if an object is scheduled to timeout.
     */
    public boolean isScheduled(Expirable expirable)
    {
        // Scheduled state is read straight from the TimeoutManager, so this reflects remove and
        // reschedule calls at once.
        return timeoutMngr.isScheduled(expirable);
    }

    @Override
    public void onTimeout(Expirable o)
    {
        // Exceptions are logged and swallowed so one failing expiry does not reach the timeout
        // manager's thread.
        try
        {
            // skip objects unscheduled meanwhile
            if(timeoutMngr.isScheduled(o))
            {
                Command cmd = AbstractSTTPServer.getCmdFactory().createExpireExpirableCommand(o);
                cmd.process();
            }
        }
        catch(Exception e)
        {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void onCountdown(Expirable o, int countdownValue)
    {
        // Called for each countdown tick when a countdown period is configured.
        o.countdown(countdownValue);
    }
}
