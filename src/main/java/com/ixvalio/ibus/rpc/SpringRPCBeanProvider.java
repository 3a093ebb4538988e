package com.ixvalio.ibus.rpc;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Gives RPC calls the beans of the Spring context it is declared in, by their bean name.
 */
public class SpringRPCBeanProvider implements RPCBeanProvider, ApplicationContextAware {

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Spring sets this when the bean is created; getBean before that throws
        // NullPointerException.
        this.applicationContext = applicationContext;
    }

    @Override
    public Object getBean(String beanName) {
        // An unknown name throws NoSuchBeanDefinitionException, a BeansException.
        return applicationContext.getBean(beanName);
    }
}
