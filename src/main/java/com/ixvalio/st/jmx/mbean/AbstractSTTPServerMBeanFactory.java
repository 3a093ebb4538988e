package com.ixvalio.st.jmx.mbean;

import com.ixvalio.st.jmx.container.STTPObjectNamingStrategy;
import com.ixvalio.st.kernel.AbstractSTTPServer;
import com.ixvalio.system.jmx.container.AbstractMBeanFactory;

import java.util.Map;

import javax.management.JMException;

/**
 * Exposes ST Engine component's MBean Admin in JMX container.
 *
 */
public abstract class AbstractSTTPServerMBeanFactory extends AbstractMBeanFactory
{
    /**
     * Default constructor
     */
    public AbstractSTTPServerMBeanFactory()
    {
        // Without a fixed object type, each MBean's JMX type comes from its class name.
        setObjectNamingStrategy(new STTPObjectNamingStrategy());
    }

    /**
     * Get AbstractSTTPServer class.
     * @return AbstractSTTPServer class.
     */
    public Class<?>[] getAdaptedBeanClasses()
    {
        // createMBeans casts its domain object to AbstractSTTPServer, so only beans of this class
        // may be adapted.
        return new Class[]{AbstractSTTPServer.class};
    }

    /**
     * Registers MBeans in JMX container.
     * @param nameToMBeanMap map to store component objects and MBeans Admin
     * @param beanKey name to identify MBeans corresponding to this component.
     * @param domainObject domain object to be stored in JMX.
     * @throws JMException if not added to container or instantiated
     */
    public void createMBeans(Map<String, Object> nameToMBeanMap, String beanKey, Object domainObject) throws JMException
    {
        // One server yields six admin MBeans. Map keys are their ObjectName strings, whose "type"
        // differs per admin class so the entries don't collide.
        AbstractSTTPServer sttpServer = (AbstractSTTPServer) domainObject;

        Object stpNotifierMBean = new StpNotifierAdmin(sttpServer);
        nameToMBeanMap.put(getObjectName(beanKey, stpNotifierMBean).toString(), stpNotifierMBean);

        Object negotiationControllerMBean = new NegotiationControllerAdmin(sttpServer);
        nameToMBeanMap.put(getObjectName(beanKey, negotiationControllerMBean).toString(), negotiationControllerMBean);

        Object instrumentStatsControllerMBean = new InstrumentStatsControllerAdmin(sttpServer);
        nameToMBeanMap.put(getObjectName(beanKey, instrumentStatsControllerMBean).toString(), instrumentStatsControllerMBean);

        Object replicationControllerMBean = new ReplicationControllerAdmin(sttpServer);
        nameToMBeanMap.put(getObjectName(beanKey, replicationControllerMBean).toString(), replicationControllerMBean);

        Object orderControllerMBean = new OrderControllerAdmin(sttpServer);
        nameToMBeanMap.put(getObjectName(beanKey, orderControllerMBean).toString(), orderControllerMBean);

        Object stpControllerMBean = new StpControllerAdmin(sttpServer);
        nameToMBeanMap.put(getObjectName(beanKey, stpControllerMBean).toString(), stpControllerMBean);
    }
}
