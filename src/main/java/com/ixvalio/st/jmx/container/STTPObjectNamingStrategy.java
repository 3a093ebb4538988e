package com.ixvalio.st.jmx.container;

import com.ixvalio.st.jmx.mbean.STTPJmxConstants;

import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.springframework.jmx.export.naming.ObjectNamingStrategy;

/**
 * Exposes ST Engine component's MBean Admin in JMX container.
 */
public class STTPObjectNamingStrategy implements ObjectNamingStrategy
{
    /**
     * Null means the type is derived from each MBean's class name.
     */
    private final String objectType;

    /**
     * Create a new STTPObjectNamingStrategy deriving the object type from the MBean class name.
     */
    public STTPObjectNamingStrategy()
    {
        this(null);
    }

    /**
     * Create a new STTPObjectNamingStrategy
     */
    public STTPObjectNamingStrategy(String objectType)
    {
        this.objectType = objectType;
    }

    //---------------------------------------------------------------------
    // Implementation of ObjectNamingStrategy interface
    //---------------------------------------------------------------------

    /**
     * Pull the standard STTP properties out of the bean and call the 'customizeNameProperties'
     * method to allow the subclass customize the resulting names.
     * <p/>
     * This method calls the 'addStandardSTTPAttributes' to insert the standard properties
     * .
     */
    public ObjectName getObjectName(Object mbean, String beanKey) throws MalformedObjectNameException
    {
        // Add in standard properties that the subclass may need
        TreeMap<String, String> nameProperties = new TreeMap<String, String>();
        // Attributes are added before customizeNameProperties, so a subclass can overwrite "type".
        addStandardSTTPAttributes(mbean, beanKey, nameProperties);

        // Now add in bean name properties -- these will override beans properties with the same name:
        customizeNameProperties(beanKey, mbean, nameProperties);

        try
        {
            // The name is built from the fixed STTP domain plus the property map. The checked
            // exception is rethrown unchecked.
            return ObjectName.getInstance(STTPJmxConstants.DOMAIN, new Hashtable<String, String>(nameProperties));
        }
        catch (MalformedObjectNameException e)
        {
            throw new RuntimeException(e);
        }
    }

    private void addStandardSTTPAttributes(Object mbean, String beanKey, Map<String, String> nameProperties)
    {

        nameProperties.put("type", getObjectType(mbean));

    }

    protected String getObjectType(Object mbean)
    {
        String type = objectType;

        if (type == null)
        {
            // Keeps only the simple class name and drops a trailing "Admin". For example,
            // com.x.OrderControllerAdmin becomes OrderController and com.x.Foo stays Foo.
            type = mbean.getClass().getName().replaceFirst(".*\\.(.*?)(|Admin)$", "$1");
        }

        return type;
    }

    /**
     * Template method to allow subclasses to customize bean names. The default
     * implementation does nothing.
     */
    protected void customizeNameProperties(String beanKey, Object mbean, Map<String, String> nameProperties)
    {
    }
}
