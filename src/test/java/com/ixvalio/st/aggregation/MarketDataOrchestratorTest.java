/*
 * Checks how MarketDataOrchestrator.sendMessage routes market data messages, using stubs that
 * record what reaches each sink. The delegate service stores a forwarded message in sentMessage.
 * The workflow listener stores requests, cancels, snapshots and reports in the origin and routed
 * fields. The destination provider returns a destination chosen for each step. Each test picks a
 * destination, sends one or more messages and asserts which sink, if any, saw them. Either stub
 * can be told to throw, which lets the exception tests check that sendMessage swallows the failure
 * and forwards nothing.
 */
package com.ixvalio.st.aggregation;

import com.ixvalio.ibus.aggregation.MarketDataDestinationProvider;
import com.ixvalio.ibus.aggregation.MarketDataWorkflowListener;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.services.BaseInvokationService;
import com.ixvalio.util.UID;

import junit.framework.TestCase;

/**
 * A test for MarketDataOrchestrator. Checks that MarketData messages are routed either to
 * the delegate or to the workflow listener.
 * <ol>
 * <li>Different MarketData target user id</li>
 * <li>Same MarketData target user id</li>
 * <li>MarketDataSnapshot to orchestration workflow listener</li>
 * <li>MarketDataReport to orchestration workflow listener</li>
 * </ol>
 */
public class MarketDataOrchestratorTest extends TestCase {
  private MarketDataOrchestrator marketDataOrchestrator;
  // messages seen at location
  protected Message sentMessage;
  protected MarketDataRequest originMdr;
  protected CancelMarketDataRequest originCancelMdr;
  protected MarketDataSnapshot routedMds;
  protected MarketDataReport routedReport;
  // test providers
  private final UserID mdrTarget = UserID.createUserID("TARGET");
  private final SecurityDefinition secDef = STMessageFactory.newSecurityDefinition(SecurityID.createSecurityID("SEC_ID"));

  private final TestMarketDataDestinationProvider marketDataTargetProvider = new TestMarketDataDestinationProvider();

  private final TestMarketDataWorkflowListener marketDataWorkflowListener = new TestMarketDataWorkflowListener();

  /**
   * Stands in for the downstream service: a non-null sentMessage means the orchestrator passed the
   * message through rather than diverting it.
   */
  private final BaseInvokationService deleguate = new BaseInvokationService() {
    @Override
    public void sendMessage(final Message message) {
      sentMessage = message;
    }
  };
  
  /**
   * Each callback throws the configured exception before recording anything. In the exception
   * tests the recorded fields therefore stay null whatever the orchestrator does, and the
   * meaningful assertions there are on the escaped exception and on sentMessage.
   */
  private class TestMarketDataWorkflowListener implements MarketDataWorkflowListener {
    private RuntimeException exception;

    public TestMarketDataWorkflowListener() {
    }
    
    @Override
    public void onRoutedMarketDataSnapshot(MarketDataSnapshot marketDataSnapshot) {
      if (exception != null) {
        throw exception;
      } else {
        routedMds = marketDataSnapshot;
      }
    }

    @Override
    public void onRoutedMarketDataReport(MarketDataReport marketDataReport) {
      if (exception != null) {
        throw exception;
      } else {
        routedReport = marketDataReport;
      }
    }

    @Override
    public void onOriginMarketDataRequest(MarketDataRequest marketDataRequest) {
      if (exception != null) {
        throw exception;
      } else {
        originMdr = marketDataRequest;
      }
    }

    @Override
    public void onOriginCancelMarketDataRequest(CancelMarketDataRequest cancelMarketDataRequest) {
      if (exception != null) {
        throw exception;
      } else {
        originCancelMdr = cancelMarketDataRequest;
      }
    }
    
    public void setException(RuntimeException e) {
      this.exception = e;
    }
    
    /**
     * Clears the outer test's recorded fields as well as its own exception, since those fields
     * hold what this listener captured.
     */
    public void reset() {
      originMdr = null;
      originCancelMdr = null;
      routedMds = null;
      routedReport = null;
      this.exception = null;
    }
  }
  
  private class TestMarketDataDestinationProvider implements MarketDataDestinationProvider {
    private UserID destination;
    private RuntimeException exception;

    public TestMarketDataDestinationProvider() {
    }
    
    @Override
    public UserID getDestination(Message mdr) {
      // Throws before returning, so the configured destination is ignored while an exception is
      // set.
      if (exception != null) {
        throw exception;
      } else {
        return destination;
      }
    }

    public void setNextDestination(UserID target) {
      this.destination = target;
    }
    
    public void setException(RuntimeException e) {
      this.exception = e;
    }
    
    public void reset() {
      destination = null;
      exception = null;
    }
  }
  
  /**
   * Throttling is switched off before each test. The trailing nulls leave the last two constructor
   * arguments unset, and reset starts each test with no destination, no exceptions and nothing
   * recorded.
   */
  @Override
  public void setUp() {
    marketDataOrchestrator = new MarketDataOrchestrator(
            deleguate, marketDataTargetProvider,
            marketDataWorkflowListener, null, null);
    marketDataOrchestrator.setThrottlingEnabled(false);
    reset();
  }
  
  /**
   * Tests also call this between steps. It clears the destination too, which is why each later
   * step sets it again.
   */
  private void reset() {
    sentMessage = null;
    marketDataWorkflowListener.reset();
    marketDataTargetProvider.reset();
  }
  
  /**
   * No target set.
   */
  public void testMdrNullTarget() {
    // With no destination the request is expected to reach the delegate unchanged, and the
    // listener must not see it.
    marketDataTargetProvider.setNextDestination(null);
    MarketDataRequest mdr = createMdr("A");
    marketDataOrchestrator.sendMessage(mdr);
    assertEquals(mdr, sentMessage);
    assertNull(originMdr);
  }
  
  /**
   * No target set.
   */
  public void testCancelMdrNullTarget() {
    marketDataTargetProvider.setNextDestination(null);
    CancelMarketDataRequest cmdr = createCancelMdr("A");
    marketDataOrchestrator.sendMessage(cmdr);
    assertEquals(cmdr, sentMessage);
    assertNull(originCancelMdr);
    
  }
  
  /**
   * Same target set.
   */
  public void testMdrSameTarget() {
    // A destination equal to the request's own TargetSubID is expected to be handled like no
    // destination: the delegate gets the request and the listener does not.
    marketDataTargetProvider.setNextDestination(mdrTarget);
    MarketDataRequest mdr = createMdr("A");
    marketDataOrchestrator.sendMessage(mdr);
    assertEquals(mdr, sentMessage);
    assertNull(originMdr);
  }
  
  /**
   * Same target set.
   */
  public void testCancelMdrSameTarget() {
    marketDataTargetProvider.setNextDestination(mdrTarget);
    CancelMarketDataRequest cmdr = createCancelMdr("A");
    marketDataOrchestrator.sendMessage(cmdr);
    assertEquals(cmdr, sentMessage);
    assertNull(originCancelMdr);
  }
  
  /**
   * MDR to SOR Target
   */
  public void testTargetMdrToSOR() {
    // Only the orchestrator's workflow user ID as destination diverts the request to the listener,
    // and the delegate must then receive nothing.
    marketDataTargetProvider.setNextDestination(marketDataOrchestrator.getWorkflowUserID());
    MarketDataRequest mdr = createMdr("A");
    marketDataOrchestrator.sendMessage(mdr);
    assertEquals(mdr, originMdr);
    assertNull(sentMessage);
  }
      
  /**
   * Cancel MDR to SOR Target
   */
  public void testTargetCancelMdrToSOR() {
    marketDataTargetProvider.setNextDestination(marketDataOrchestrator.getWorkflowUserID());
    CancelMarketDataRequest cmdr = createCancelMdr("A");
    marketDataOrchestrator.sendMessage(cmdr);
    assertEquals(cmdr, originCancelMdr);
    assertNull(sentMessage);
  }
  
  /**
   * Subscription, modify, and Unsubscriptions.
   */
  public void testTargetFullChainToSOR() {
    // Two requests for the same security under MDReqIDs A and B: only A reaches the listener.
    // Cancelling B while A is still open reaches neither sink, and cancelling A, the last open
    // request, reaches the listener.
    marketDataTargetProvider.setNextDestination(marketDataOrchestrator.getWorkflowUserID());
    
    MarketDataRequest mdr = createMdr("A");
    marketDataOrchestrator.sendMessage(mdr);
    assertEquals(mdr, originMdr);
    assertNull(sentMessage);
    
    reset();
    marketDataTargetProvider.setNextDestination(marketDataOrchestrator.getWorkflowUserID());
    mdr = createMdr("B");
    marketDataOrchestrator.sendMessage(mdr);
    assertNull(originMdr);
    assertNull(sentMessage);
    
    reset();
    marketDataTargetProvider.setNextDestination(marketDataOrchestrator.getWorkflowUserID());
    CancelMarketDataRequest cmdr = createCancelMdr("B");
    marketDataOrchestrator.sendMessage(cmdr);
    assertNull(sentMessage);
    assertNull(originCancelMdr);
    
    reset();
    marketDataTargetProvider.setNextDestination(marketDataOrchestrator.getWorkflowUserID());
    cmdr = createCancelMdr("A");
    marketDataOrchestrator.sendMessage(cmdr);
    assertEquals(cmdr, originCancelMdr);
    assertNull(sentMessage);
  } 
  
  /**
   * Subscription, modify, and Unsubscriptions.
   */
  public void testTargetFullChainToSOR2() {
    // Same chain cancelled in the other order. The cancel of A is swallowed even though A was the
    // request that went through. The cancel of B, now the last open request, reaches the listener,
    // so only the number of open requests decides.
    marketDataTargetProvider.setNextDestination(marketDataOrchestrator.getWorkflowUserID());
    
    MarketDataRequest mdr = createMdr("A");
    marketDataOrchestrator.sendMessage(mdr);
    assertEquals(mdr, originMdr);
    assertNull(sentMessage);
    
    reset();
    marketDataTargetProvider.setNextDestination(marketDataOrchestrator.getWorkflowUserID());
    mdr = createMdr("B");
    marketDataOrchestrator.sendMessage(mdr);
    assertNull(originMdr);
    assertNull(sentMessage);
    
    reset();
    marketDataTargetProvider.setNextDestination(marketDataOrchestrator.getWorkflowUserID());
    CancelMarketDataRequest cmdr = createCancelMdr("A");
    marketDataOrchestrator.sendMessage(cmdr);
    assertNull(sentMessage);
    assertNull(originCancelMdr);
    
    reset();
    marketDataTargetProvider.setNextDestination(marketDataOrchestrator.getWorkflowUserID());
    cmdr = createCancelMdr("B");
    marketDataOrchestrator.sendMessage(cmdr);
    assertEquals(cmdr, originCancelMdr);
    assertNull(sentMessage);
  } 
    
  /**
   * MarketDataSnapshot to SOR. It must be captured by Listener.
   */
  public void testMdsToSOR() {
    // No destination is set. The snapshot is expected to follow its own TargetSubID to the
    // listener.
    MarketDataSnapshot mds = createMDS(); 
    mds.getMessageRouting().setTargetSubID(marketDataOrchestrator.getWorkflowUserID());
      
    marketDataOrchestrator.sendMessage(mds);
    assertEquals(mds, routedMds);
    assertNull(sentMessage);
  } 
  
  /**
   * MarketDataSnapshot not to SOR. It must be sent to the delegate.
   */
  public void testMdsNOTToSOR() {
    // A TargetSubID other than the workflow user ID sends the snapshot to the delegate.
    MarketDataSnapshot mds = createMDS(); 
    mds.getMessageRouting().setTargetSubID(UserID.createUserID("Client"));
      
    marketDataOrchestrator.sendMessage(mds);
    assertEquals(mds, sentMessage);
    assertNull(routedMds);
  } 
    
  /**
   * MarketDataReport to SOR. It must be captured by Listener.
   */
  public void testMarketDataReportToSOR() {
    // Reports are expected to follow the same TargetSubID rule as snapshots.
    MarketDataReport marketDataReport = createMarketDataReport(); 
    marketDataReport.getMessageRouting().setTargetSubID(marketDataOrchestrator.getWorkflowUserID());
      
    marketDataOrchestrator.sendMessage(marketDataReport);
    assertEquals(marketDataReport, routedReport);
    assertNull(sentMessage);
  } 
  
  /**
   * MarketDataReport not to SOR. It must be sent to the delegate.
   */
  public void testMarketDataReportNOTToSOR() {
    MarketDataReport marketDataReport = createMarketDataReport(); 
    marketDataReport.getMessageRouting().setTargetSubID(UserID.createUserID("Client"));
      
    marketDataOrchestrator.sendMessage(marketDataReport);
    assertEquals(marketDataReport, sentMessage);
    assertNull(routedReport);
  } 
  
  /**
   * Subscription Exception in Listener.Ignored.
   */
  public void testMdrWithExceptionInOrchestrationListener() {
    // The orchestrator is expected to swallow the listener's exception and not fall back to the
    // delegate.
    marketDataTargetProvider.setNextDestination(marketDataOrchestrator.getWorkflowUserID());
    MarketDataRequest mdr = createMdr("A");
    
    marketDataWorkflowListener.setException(new RuntimeException("No worry, for test only"));
    
    Exception received = null;
    try {
      marketDataOrchestrator.sendMessage(mdr);
    } catch (Exception e) {
      received = e;
    }
    
    assertNull(received);
    assertNull(originMdr);
    assertNull(sentMessage);
  }
  
  /**
   * Unsubscription Exception in Listener.Ignored.
   */
  public void testCancelMdrWithExceptionInOrchestrationListener() {
    // A cancel must behave the same: nothing escapes sendMessage and nothing goes to the delegate.
    marketDataTargetProvider.setNextDestination(marketDataOrchestrator.getWorkflowUserID());
    CancelMarketDataRequest cmdr = createCancelMdr("A");
    
    marketDataWorkflowListener.setException(new RuntimeException("No worry, for test only"));
    
    Exception received = null;
    try {
      marketDataOrchestrator.sendMessage(cmdr);
    } catch (Exception e) {
      received = e;
    }
    
    assertNull(received);
    assertNull(originCancelMdr);
    assertNull(sentMessage);
  }
  
  /**
   * MDS Exception in Listener.Ignored.
   */
  public void testMdsWithExceptionInOrchestrationListener() {
    MarketDataSnapshot mds = createMDS(); 
    mds.getMessageRouting().setTargetSubID(marketDataOrchestrator.getWorkflowUserID());
      
    // Snapshots routed to the workflow must also contain a listener failure rather than rethrow it
    // or pass the snapshot on.
    marketDataWorkflowListener.setException(new RuntimeException("No worry, for test only"));
    
    Exception received = null;
    try {
      marketDataOrchestrator.sendMessage(mds);
    } catch (Exception e) {
      received = e;
    }
    
    assertNull(received);
    assertNull(routedMds);
    assertNull(sentMessage);
  }   
  
  /**
   * MarketDataReport Exception in Listener. Ignored.
   */
  public void testMarketDataReportWithExceptionInOrchestrationListener() {
    MarketDataReport marketDataReport = createMarketDataReport(); 
    marketDataReport.getMessageRouting().setTargetSubID(marketDataOrchestrator.getWorkflowUserID());
      
    // Same expectation for reports routed to the workflow.
    marketDataWorkflowListener.setException(new RuntimeException("No worry, for test only"));
    
    Exception received = null;
    try {
      marketDataOrchestrator.sendMessage(marketDataReport);
    } catch (Exception e) {
      received = e;
    }
    
    assertNull(received);
    assertNull(routedReport);
    assertNull(sentMessage);
  }
  
  /**
   * Subscription with exception in "getTarget". Ignored.
   */
  public void testMdrWithExceptionInMarketDataTargetProvider() {
    marketDataTargetProvider.setNextDestination(marketDataOrchestrator.getWorkflowUserID());
    // The destination is set but the lookup throws. The request is expected to be dropped: nothing
    // thrown and nothing sent to either sink.
    marketDataTargetProvider.setException(new RuntimeException("No worry, for test only"));
    
    MarketDataRequest mdr = createMdr("A");
    
    Exception received = null;
    try {
      marketDataOrchestrator.sendMessage(mdr);
    } catch (Exception e) {
      received = e;
    }
    
    assertNull(received);
    assertNull(originMdr);
    assertNull(sentMessage);
  }
  
  /**
   * Unsubscription with exception in "getTarget". Ignored.
   */
  public void testCancelMdrWithExceptionInMarketDataTargetProvider() {
    marketDataTargetProvider.setNextDestination(marketDataOrchestrator.getWorkflowUserID());
    // A failing lookup for a cancel is expected to drop it the same way.
    marketDataTargetProvider.setException(new RuntimeException("No worry, for test only"));
    
    CancelMarketDataRequest cmdr = createCancelMdr("A");
    
    Exception received = null;
    try {
      marketDataOrchestrator.sendMessage(cmdr);
    } catch (Exception e) {
      received = e;
    }
    
    assertNull(received);
    assertNull(originCancelMdr);
    assertNull(sentMessage);
  }
  
  private MarketDataReport createMarketDataReport() {
    MarketDataReport res = STMessageFactory.newMarketDataReport(secDef, null);
    // A fresh UID gives each report a distinct MDReqID, so reports never collide with request IDs
    // chosen by the tests.
    MDReqID req = MDReqID.createMDReqID(UID.next());
    res.setMDReqID(req);
    
    return res;
  }
  
  private MarketDataSnapshot createMDS() {
    MarketDataSnapshot res = STMessageFactory.newMarketDataSnapshot(secDef);
    // Snapshots get a unique MDReqID the same way; routing for them rests on TargetSubID, which
    // each test sets itself.
    MDReqID req = MDReqID.createMDReqID(UID.next());
    res.setMDReqID(req);
    
    return res;
  }

  private MarketDataRequest createMdr(String mdReqID) {
    // The MDReqID comes from the argument, so tests choose which requests and cancels pair up,
    // while the security and target stay fixed.
    MarketDataRequest res = STMessageFactory.newMarketDataRequest(secDef);
    res.getMessageRouting().setTargetSubID(mdrTarget);
    res.setMDReqID(MDReqID.createMDReqID(mdReqID));
    return res;
  }
  
  private CancelMarketDataRequest createCancelMdr(String mdReqID) {
    // Cancels carry the same security and target as createMdr, so each one matches the counts
    // built up by earlier requests in the same test.
    CancelMarketDataRequest res = STMessageFactory.newCancelMarketDataRequest(secDef);
    res.getMessageRouting().setTargetSubID(mdrTarget);
    res.setMDReqID(MDReqID.createMDReqID(mdReqID));
    return res;
  }
}
