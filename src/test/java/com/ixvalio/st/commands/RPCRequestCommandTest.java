/*
 * Tests RPCRequestCommand against beans from a Spring XML context. Each test builds an RPCRequest
 * naming a bean, a method and arguments, runs it through sendRequest, then checks the RPCResponse
 * status, reason and return value. Successful calls are also checked against the static lastMethod
 * and lastArguments, which code outside the test instance sets through the static setters.
 * Requests and responses both pass through a marshall/unmarshall round trip, so a field that fails
 * to serialize shows up as a test failure.
 */
package com.ixvalio.st.commands;

import com.ixvalio.ibus.rpc.RPCBeanProvider;
import com.ixvalio.messages.MessageElement;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.RPCRequestID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messages.structures.RPCRequest;
import com.ixvalio.messages.structures.RPCResponse;
import com.ixvalio.st.commands.rpc.RPCRequestCommand;

import java.util.Arrays;

import junit.framework.TestCase;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class RPCRequestCommandTest extends TestCase
{
	/**
	 * These are static because they are written through static setters, not by the test instance.
	 * A value can carry over from an earlier test, so each successful test compares it with its
	 * own method name.
	 */
	private static String lastMethod;
	private static Object [] lastArguments;
	
	RPCRequestCommand tested;
	
	private RPCResponse rpcResponse;
	
	@Override
	protected void setUp() throws Exception 
	{
		super.setUp();

		// The Spring context is loaded from an XML file named after this test class in the same
		// package path, for example com/ixvalio/st/commands/RPCRequestCommandTest.xml.
		ClassPathXmlApplicationContext factory = new ClassPathXmlApplicationContext(new String[] 
       	         {getClass().getPackage().getName().replaceAll("\\.", "/") + "/" + getClass().getSimpleName() + ".xml"});
		
		// Takes the first RPCBeanProvider found; if the context holds several, the one chosen
		// depends on the map's iteration order.
		RPCBeanProvider provider = (RPCBeanProvider)factory.getBeansOfType(RPCBeanProvider.class).values().iterator().next();
		
		// The provider goes into a static field of RPCRequestCommand, so every command created
		// afterwards shares it, including those built in sendRequest.
		RPCRequestCommand.beanProvider = provider;
	}
	
	public void testMissingBeanName()
	{
        // No bean name or method is set, and the expected reason mentions "missing".
        RPCRequest request = STMessageFactory.newRPCRequest(RPCRequestID.createRPCRequestID(getName()));
		
        sendRequest(request);
        
        assertNotNull(rpcResponse);
        // Every response must echo the request's RPCRequestID, and each failure must carry a
        // reason and no return value.
        assertEquals(request.getRPCRequestID(), rpcResponse.getRPCRequestID());
        assertEquals(Status.KO(), rpcResponse.getStatus());
        assertNotNull(rpcResponse.getReason());
        assertNull(rpcResponse.getReturnValue());
        
        // some minimal checks on the reason 
        
        assertTrue(rpcResponse.getReason().contains("missing"));
	}
	
	public void testInvalidBeanName()
	{
        RPCRequest request = STMessageFactory.newRPCRequest(RPCRequestID.createRPCRequestID(getName()));
		
		// With an unknown bean, the reason must contain the bean name, here "bogusBeanName".
		request.setBeanName("bogusBeanName");
        request.setMethod("print");
		
        sendRequest(request);
        
        assertNotNull(rpcResponse);
        assertEquals(request.getRPCRequestID(), rpcResponse.getRPCRequestID());
        assertEquals(Status.KO(), rpcResponse.getStatus());
        assertNotNull(rpcResponse.getReason());
        assertNull(rpcResponse.getReturnValue());
        
        // some minimal checks on the reason 
        
        assertTrue(rpcResponse.getReason().contains(request.getBeanName()));
	}
	
	public void testInvalidMethod()
	{
        RPCRequest request = STMessageFactory.newRPCRequest(RPCRequestID.createRPCRequestID(getName()));
		
		request.setBeanName("dummyBean");
        // The bean exists but has no method of this name, so the reason must name the method and
        // the bean's class and say "does not exist".
        request.setMethod("invalidMethod");
		
        sendRequest(request);
        
        assertNotNull(rpcResponse);
        assertEquals(request.getRPCRequestID(), rpcResponse.getRPCRequestID());
        assertEquals(Status.KO(), rpcResponse.getStatus());
        assertNotNull(rpcResponse.getReason());
        assertNull(rpcResponse.getReturnValue());
        
        // some minimal checks on the reason 
        
        assertTrue(rpcResponse.getReason().contains(request.getMethod()));
        assertTrue(rpcResponse.getReason().contains("does not exist"));
        assertTrue(rpcResponse.getReason().contains(DummyInvocableBean.class.getName()));
	}
	
	public void testInvokeProtectedMethod()
	{
        RPCRequest request = STMessageFactory.newRPCRequest(RPCRequestID.createRPCRequestID(getName()));
		
		request.setBeanName("dummyBean");
        // A protected method is reported as not existing, the same as an unknown name, so only
        // public methods are expected to be callable.
        request.setMethod("getProtectedLong");
		
        sendRequest(request);
        
        assertNotNull(rpcResponse);
        assertEquals(request.getRPCRequestID(), rpcResponse.getRPCRequestID());
        assertEquals(Status.KO(), rpcResponse.getStatus());
        assertNotNull(rpcResponse.getReason());
        assertNull(rpcResponse.getReturnValue());
        
        // some minimal checks on the reason 
        
        assertTrue(rpcResponse.getReason().contains("does not exist"));
        assertTrue(rpcResponse.getReason().contains(DummyInvocableBean.class.getName()));
	}
	
	public void testInvokeMethodDupplicatedName()
	{
        RPCRequest request = STMessageFactory.newRPCRequest(RPCRequestID.createRPCRequestID(getName()));
		
		request.setBeanName("dummyBean");
        // Two public methods share this name, so the call is ambiguous and must fail with a reason
        // that says "2 public methods".
        request.setMethod("duplicateMethodName");
		
        sendRequest(request);
        
        assertNotNull(rpcResponse);
        assertEquals(request.getRPCRequestID(), rpcResponse.getRPCRequestID());
        assertEquals(Status.KO(), rpcResponse.getStatus());
        assertNotNull(rpcResponse.getReason());
        assertNull(rpcResponse.getReturnValue());
        
        

        // some minimal checks on the reason 
        
        assertTrue(rpcResponse.getReason().contains(DummyInvocableBean.class.getName()));
        assertTrue(rpcResponse.getReason().contains(request.getMethod()));
        assertTrue(rpcResponse.getReason().contains("2 public methods"));
	}
	
	public void testInvokeAThrowingMethod()
	{
        RPCRequest request = STMessageFactory.newRPCRequest(RPCRequestID.createRPCRequestID(getName()));
		
		request.setBeanName("dummyBean");
        request.setMethod("throwingMethod");
		
        sendRequest(request);
        
        assertNotNull(rpcResponse);
        assertEquals(request.getRPCRequestID(), rpcResponse.getRPCRequestID());
        assertEquals(Status.KO(), rpcResponse.getStatus());
        assertNotNull(rpcResponse.getReason());
        assertNull(rpcResponse.getReturnValue());
        
        // Calls the same method directly to get its exception message, which must appear inside
        // the RPC reason.
        DummyInvocableBean bean = new DummyInvocableBean();
        
        try
        {
            bean.throwingMethod();
            
            fail("throwingMethod must fail");
        }
        catch(Exception ex)
        {
            String mess = ex.getMessage();
            
            assertTrue(rpcResponse.getReason().contains(mess));
        } 
	}
	
	public void testInvokeVoidMethodNoArg()
	{
        RPCRequest request = STMessageFactory.newRPCRequest(RPCRequestID.createRPCRequestID(getName()));
		
		request.setBeanName("dummyBean");
        request.setMethod("doSomething");
		
        sendRequest(request);
        
        assertNotNull(rpcResponse);
        // The failure message includes the reason, so an unexpected KO shows why it happened.
        assertEquals("Not OK because: "+rpcResponse.getReason(), Status.OK(), rpcResponse.getStatus());
        assertNull(rpcResponse.getReason());
        assertNull(rpcResponse.getReturnValue());

        assertEquals(request.getMethod(), lastMethod);
        // A call with no arguments is still expected to record one argument, a null, so the
        // recorded array has length 1.
        assertEquals(1, lastArguments.length);
        assertNull(lastArguments[0]);
	}
	
	public void testInvokeVoidMethodOneArg()
	{
        RPCRequest request = STMessageFactory.newRPCRequest(RPCRequestID.createRPCRequestID(getName()));
		
		request.setBeanName("dummyBean");
        request.setMethod("print");
        
        // 1970 is a plain int argument; after the round trip, the recorded argument must equal the
        // request's first argument.
        request.addArgument(1970);

        sendRequest(request);
        
        assertNotNull(rpcResponse);
        assertEquals(Status.OK(), rpcResponse.getStatus());
        assertNull(rpcResponse.getReason());
        assertNull(rpcResponse.getReturnValue());

        assertEquals(request.getMethod(), lastMethod);
        assertEquals(1, lastArguments.length);
        assertEquals(request.getArguments().get(0), lastArguments[0]);
	}
	
	public void testInvokerGetter()
	{
        RPCRequest request = STMessageFactory.newRPCRequest(RPCRequestID.createRPCRequestID(getName()));
		
		request.setBeanName("dummyBean");
        request.setMethod("getName");

        sendRequest(request);
        
        assertNotNull(rpcResponse);
        assertEquals(Status.OK(), rpcResponse.getStatus());
        assertNull(rpcResponse.getReason());
        // A getter's return value comes back in the response and must still be a String after
        // unmarshalling.
        assertNotNull(rpcResponse.getReturnValue());
        assertTrue(rpcResponse.getReturnValue() instanceof String);
    
        DummyInvocableBean bean = new DummyInvocableBean();
        // The casts to Object select assertEquals(Object, Object), which compares the returned
        // name with a fresh bean's getName.
        assertEquals((Object)bean.getName(), (Object)rpcResponse.getReturnValue());

        assertEquals(request.getMethod(), lastMethod);
        assertEquals(1, lastArguments.length);
        assertNull(lastArguments[0]);
	}
	
	public void testInvokeGetterReturnCollection()
	{
        RPCRequest request = STMessageFactory.newRPCRequest(RPCRequestID.createRPCRequestID(getName()));
		
		request.setBeanName("dummyBean");
        request.setMethod("getNames");

        sendRequest(request);
        
        assertNotNull(rpcResponse);
        assertEquals(Status.OK(), rpcResponse.getStatus());
        assertNull(rpcResponse.getReason());
        
        assertNotNull(rpcResponse.getReturnValue());
        
        DummyInvocableBean bean = new DummyInvocableBean();
        // The returned collection must survive marshalling and still equal what a fresh bean
        // returns.
        assertEquals(bean.getNames(), rpcResponse.getReturnValue());

        assertEquals(request.getMethod(), lastMethod);
        assertEquals(1, lastArguments.length);
        assertNull(lastArguments[0]);
	}
	
	public void testInvokeVoidMethodArgIsAList()
	{
        RPCRequest request = STMessageFactory.newRPCRequest(RPCRequestID.createRPCRequestID(getName()));
		
		request.setBeanName("dummyBean");
        request.setMethod("printCollection");
        
        // A List argument checks that a collection is marshalled and passed through as a single
        // argument.
        request.addArgument(Arrays.asList("first", "second", "third"));

        sendRequest(request);
        
        assertNotNull(rpcResponse);
        assertEquals(Status.OK(), rpcResponse.getStatus());
        assertNull(rpcResponse.getReason());
        assertNull(rpcResponse.getReturnValue());

        assertEquals(request.getMethod(), lastMethod);
        assertEquals(1, lastArguments.length);
        assertEquals(request.getArguments().get(0), lastArguments[0]);
	}
	
	public void testComplexMethod()
	{
        RPCRequest request = STMessageFactory.newRPCRequest(RPCRequestID.createRPCRequestID(getName()));
		
		request.setBeanName("dummyBean");
        request.setMethod("createNewOrderSingle");
        
        // Three arguments of different kinds, a SecurityDefinition, a ClientOrderID and a String,
        // must arrive in order and be copied into the returned NewOrderSingle.
        request.addArgument(STMessageFactory.newSecurityDefinition(SecurityID.createSecurityID("13.04")));
        request.addArgument(ClientOrderID.createClientOrderID("17.01"));
        request.addArgument("cup of tea, Vicar ?");

        sendRequest(request);
        
        assertNotNull(rpcResponse);
        assertEquals(Status.OK(), rpcResponse.getStatus());
        assertNull(rpcResponse.getReason());
        
        assertNotNull(rpcResponse.getReturnValue());

        assertEquals(request.getMethod(), lastMethod);
        // The recorded array must hold exactly the three request arguments, in request order.
        assertEquals(3, lastArguments.length);
        assertEquals(request.getArguments().get(0), lastArguments[0]);
        assertEquals(request.getArguments().get(1), lastArguments[1]);
        assertEquals(request.getArguments().get(2), lastArguments[2]);
        
        // let's check the nos
        
        assertTrue(rpcResponse.getReturnValue() instanceof NewOrderSingle);
        
        NewOrderSingle nos = (NewOrderSingle)rpcResponse.getReturnValue();
        
        assertEquals(request.getArguments().get(0), nos.getSecurityDefinition());
        assertEquals(request.getArguments().get(1), nos.getClOrdID());
        // The Object casts make the text comparison use equals on whatever type getText returns.
        assertEquals((Object)request.getArguments().get(2), (Object)nos.getText());
	}

	/**
	 * Turns any exception from building or running the command into a KO response. That response
	 * is addressed back to the request's SenderSubID and has ex.toString() as its reason, so every
	 * test gets a response to check.
	 */
	private void sendRequest(RPCRequest request)
	{
		RPCResponse response;
		
		try
		{
			// The request goes through a marshall/unmarshall round trip before the command is
			// built. onRPCRequest is then called directly on the command's message rather than
			// through the command loop.
			tested = new RPCRequestCommand((RPCRequest)unmarshall(marshall(request)));
			
			// fake the execution
			
			response = tested.onRPCRequest(tested.message);
		}
		catch(Exception ex)
		{
			response = STMessageFactory.newRPCResponse(request.getRPCRequestID());
			
	        response.getMessageRouting().setTargetSubID(request.getMessageRouting().getSenderSubID());
	        response.setStatus(Status.KO());
	        response.setReason(ex.toString());
		}
		
		// pass the response through the whole marshalling/unmarshalling process 
		// to catch errors
		
		rpcResponse = (RPCResponse)unmarshall(marshall(response));
	}
	
	/**
	 * Static, so code without a test instance can report which method was invoked.
	 */
	protected static void setLastMethod(String meth)
	{
		lastMethod = meth;
	}
	
	/**
	 * Stores the varargs array itself; the tests read its length and its elements in order.
	 */
	protected static void setLastArguments(Object ... args)
	{
		lastArguments = args;
	}
	
    private String marshall(MessageElement msg)
    {
        return STMessageFactory.marshallElementForCommunication(msg);
    }
    
    private MessageElement unmarshall(String str)
    {
        return STMessageFactory.unmarshallElementForCommunication(str);
    }
}
