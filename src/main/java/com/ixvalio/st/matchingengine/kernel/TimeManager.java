package com.ixvalio.st.matchingengine.kernel;

import com.ixvalio.ibus.timing.DayChangeListener;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ServerStatus;
import com.ixvalio.messages.structures.ServerInfo;
import com.ixvalio.services.BaseInvokationService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeManager
{    
  protected static final Logger log = LoggerFactory.getLogger("TimeManager");
  
  /**
   * A daemon timer, so it does not keep the JVM alive on its own.
   */
  private final Timer dayTimer = new Timer("DayTimer", true);
  final BaseInvokationService baseInvokationService;
  
  /**
   * Not synchronized; listeners added while the timer thread is notifying may break the loop.
   */
  protected final List<DayChangeListener> dayChangeListeners = new ArrayList<DayChangeListener>();
  
  public TimeManager(BaseInvokationService baseInvokationService)
  {
    this.baseInvokationService = baseInvokationService;
  }
	 
	public void start()
	{
	  log.info("Running TimeManager...");
	  
	  // Listeners run once at start so the first day is handled without waiting for midnight.
	  onDayChange(); // Call day change right at the start  
	  
		Calendar cal = Calendar.getInstance();
		// Milliseconds past midnight on the local clock, e.g. 18:30:15 gives 66,615,000.
		long timeInMilliSec = cal.get(Calendar.HOUR_OF_DAY) * 3600000 +
										      cal.get(Calendar.MINUTE) * 60000 +
										      cal.get(Calendar.SECOND) * 1000;

		// The first delay is the time left until the next midnight, e.g. 86,400,000 minus
		// 66,615,000 is 19,785,000; after that it repeats every 24 hours.
		dayTimer.schedule(new DayTimerTask(), 24 * 3600000 - timeInMilliSec, 24 * 3600000); // First execution at midnight
	}
	
	/**
	 * Actions to do when day changes
	 */
  protected void onDayChange()
  {
    for (final DayChangeListener listener : dayChangeListeners)
    {
      // Each listener is isolated so that one failure does not stop the rest from being told.
      try
      {
        listener.onDayChange();
      }
      catch (Throwable th)
      {
        log.error("Failed invoking onDayChange on " + listener, th);
      }
    }
  }
  
  /**
   * Add a {@link DayChangeListener} to listen for day changes on the server
   * @param listener
   */
  public void addDayChangeListener(DayChangeListener listener)
  {
    dayChangeListeners.add(listener);
  }
  
  /**
   * Stop all time related tasks and services
   */
  public void stop()
  {
    // A cancelled Timer cannot be scheduled again, so start cannot run after stop.
    dayTimer.cancel();
  }
  
  /**
   * Sends Server Info message to all connected clients on new day
   */
  protected class DayTimerTask extends TimerTask
  {
    @Override
    public void run()
    {
      try
      {
        ServerInfo msg = STMessageFactory.newServerInfo("The day has changed on the server", ServerStatus.DATE_TO_UPDATE());
        
        log.info("Broadcasting message: " + msg);
        baseInvokationService.sendMessage(msg);
      }
      catch (Exception e)
      {
        log.error("Scheduler couldn't send message", e);
      }
      // Listeners are called even when the broadcast fails.
      onDayChange(); // Run the day change custom implemented method
    }
  }
}
