/*
 * Builds the JMX MBeans for an STTPServer: after the base factory adds its own beans, it registers
 * a users admin and an order book admin, each under an object name computed from the bean key by
 * the naming strategy set in the constructor.
 */
package com.ixvalio.crosser.jmx.mbean;

import com.ixvalio.crosser.STTPServer;
import com.ixvalio.st.jmx.container.STTPObjectNamingStrategy;
import com.ixvalio.st.jmx.mbean.AbstractSTTPServerMBeanFactory;
import com.ixvalio.st.jmx.mbean.UsersManagerAdmin;

import java.util.Map;

import javax.management.JMException;

public class STTPServerMBeanFactory extends AbstractSTTPServerMBeanFactory {

	public STTPServerMBeanFactory() {
		setObjectNamingStrategy(new STTPObjectNamingStrategy());
	}

	@Override
	public void createMBeans(Map<String, Object> nameToMBeanMap, String beanKey, Object domainObject) throws JMException {
		super.createMBeans(nameToMBeanMap, beanKey, domainObject);

		// The cast expects the domain object to be an STTPServer; any other type fails here with a
		// ClassCastException.
		STTPServer sttpServer = (STTPServer) domainObject;

		Object usersMBean = new UsersManagerAdmin(sttpServer); 
		nameToMBeanMap.put(getObjectName(beanKey, usersMBean).toString(), usersMBean);
		
		Object orderBookMBean = new OrderBookAdmin(sttpServer); 
		nameToMBeanMap.put(getObjectName(beanKey, orderBookMBean).toString(), orderBookMBean);
		
	}
	
}
