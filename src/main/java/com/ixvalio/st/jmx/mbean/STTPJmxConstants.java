/*
 * Holds the JMX domain under which object names for this server's MBeans are built.
 */
package com.ixvalio.st.jmx.mbean;

public interface STTPJmxConstants
{
    String DOMAIN = "com.ixvalio.sttp";
}
