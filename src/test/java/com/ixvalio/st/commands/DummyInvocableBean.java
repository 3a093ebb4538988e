/*
 * A test bean whose methods record their own name and arguments in static setters on
 * RPCRequestCommandTest, so a test can check which method a remote call reached and with what
 * arguments. Methods taking no arguments record a one-element array holding null. It also holds
 * cases for invocation edge paths: a protected method, two overloads sharing a name, a method that
 * throws, and a node-name method whose delay orders replies from two nodes.
 */
package com.ixvalio.st.commands;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messages.structures.SecurityDefinition;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class DummyInvocableBean {

	private String nodeName;

	public void doSomething() 
	{
		RPCRequestCommandTest.setLastMethod("doSomething");
		// Passes new Object[] {null} explicitly so the recorded arguments are one null element
		// rather than an empty varargs array.
		RPCRequestCommandTest.setLastArguments(new Object[] {null});
	}

	public void print(int i)
	{
		RPCRequestCommandTest.setLastMethod("print");
		RPCRequestCommandTest.setLastArguments(i);
	}
	
	public void printCollection(Collection<String> coll)
	{
		RPCRequestCommandTest.setLastMethod("printCollection");
		RPCRequestCommandTest.setLastArguments(coll);
	}
	
	public String getName()
	{
		RPCRequestCommandTest.setLastMethod("getName");
		RPCRequestCommandTest.setLastArguments(new Object[] {null});
		// Returns the runtime class's simple name, "DummyInvocableBean" for this class.
		return getClass().getSimpleName();
	}

	public List<String> getNames()
	{
		RPCRequestCommandTest.setLastMethod("getNames");
		RPCRequestCommandTest.setLastArguments(new Object[] {null});
		return Arrays.asList("name1", "name2",  "name3");
	}
	
	public NewOrderSingle createNewOrderSingle(SecurityDefinition secDef, ClientOrderID id, String text)
	{
		RPCRequestCommandTest.setLastMethod("createNewOrderSingle");
		RPCRequestCommandTest.setLastArguments(secDef, id, text);
		NewOrderSingle nos = STMessageFactory.newNewOrderSingle(secDef);
		nos.setText(text);
		nos.setClOrdID(id);
		return nos;
	}
	
	/**
	 * Protected and records nothing, so a call reaching it leaves the recorded method unchanged.
	 */
	protected long getProtectedLong()
	{
		return System.currentTimeMillis();
	}
	
	/**
	 * Overloaded with the String version below; a caller must choose between them by argument
	 * type, and neither records a call.
	 */
	public void duplicateMethodName(int value)
	{
		System.out.println(value + " is the parameter");
	}

	public void duplicateMethodName(String value)
	{
		System.out.println(value + " is the parameter");
	}
	
	public void throwingMethod()
	{
		throw new RuntimeException("I'm throwing an exception");
	}
	
	public String getPrefixedNodeName(long prefix) throws InterruptedException
	{
		// nodeName must be set first or endsWith throws NullPointerException. A name ending in "2"
		// waits 100 ms before replying. Example: prefix 7 with nodeName "node1" returns "7_node1"
		// at once.
		if (nodeName.endsWith("2"))
		{
			// make sure node1 is called first
			Thread.sleep(100);
		}
		return prefix + "_" + nodeName;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	
}
