package com.ixvalio.ibus.rpc;

/**
 * Gives the beans remote procedure calls may be made on, by name.
 */
public interface RPCBeanProvider {

    /**
     * Returns Object, so the caller must cast the bean or invoke it reflectively.
     */
    Object getBean(String beanName);
}
