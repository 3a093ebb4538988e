package com.ixvalio.system.jmx.container;

import java.util.Map;

import javax.management.JMException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.springframework.jmx.export.naming.ObjectNamingStrategy;

/**
 * Builds the administration MBeans of the context beans of given classes. Declared as a bean,
 * it is found by the AutodetectMBeanFactory, which registers what it builds.
 */
public abstract class AbstractMBeanFactory {

    private ObjectNamingStrategy objectNamingStrategy;

    /**
     * Must be set before getObjectName is called, otherwise it throws NullPointerException.
     */
    public void setObjectNamingStrategy(ObjectNamingStrategy objectNamingStrategy) {
        this.objectNamingStrategy = objectNamingStrategy;
    }

    /**
     * Classes of the context beans this factory builds MBeans for.
     */
    public abstract Class<?>[] getAdaptedBeanClasses();

    /**
     * Puts the MBeans of one bean in the map, keyed by their object names.
     */
    public abstract void createMBeans(Map<String, Object> nameToMBeanMap, String beanKey, Object domainObject) throws JMException;

    protected ObjectName getObjectName(String beanKey, Object mbean) throws MalformedObjectNameException {
        return objectNamingStrategy.getObjectName(mbean, beanKey);
    }
}
