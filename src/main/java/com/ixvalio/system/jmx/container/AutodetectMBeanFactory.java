/*
 * Registers MBeans on the platform MBean server in two passes when loadMBeans is called. The first
 * pass hands the context's annotated beans to Spring's AnnotationMBeanExporter. The second asks
 * each AbstractMBeanFactory bean to build admin MBeans for every context bean of its adapted
 * classes, then exports them with an interface-based assembler.
 */
package com.ixvalio.system.jmx.container;

import com.ixvalio.st.jmx.container.STTPObjectNamingStrategy;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.JMException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.jmx.export.MBeanExporter;
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;
import org.springframework.jmx.export.assembler.InterfaceBasedMBeanInfoAssembler;
import org.springframework.jmx.support.RegistrationPolicy;

/**
 * Registers on the platform MBean server the context's @ManagedResource beans and the
 * administration MBeans built by the context's MBean factories. Names already registered are
 * replaced.
 */
public class AutodetectMBeanFactory {

    private static final Logger log = LoggerFactory.getLogger(AutodetectMBeanFactory.class);

    private final ApplicationContext applicationContext;

    public AutodetectMBeanFactory(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void loadMBeans() throws JMException {
        final AnnotationMBeanExporter annotated = new AnnotationMBeanExporter();
        annotated.setServer(ManagementFactory.getPlatformMBeanServer());
        annotated.setNamingStrategy(new STTPObjectNamingStrategy());
        annotated.setRegistrationPolicy(RegistrationPolicy.REPLACE_EXISTING);
        annotated.setBeanFactory(applicationContext);
        // These exporters are created here rather than managed by the context, so calling
        // afterSingletonsInstantiated is what triggers their registration.
        annotated.afterSingletonsInstantiated();

        // LinkedHashMap keeps the order in which factories added their MBeans, so registration and
        // the logged names follow it; a factory reusing a name overwrites the earlier entry.
        final Map<String, Object> admins = new LinkedHashMap<String, Object>();
        for (AbstractMBeanFactory factory : applicationContext.getBeansOfType(AbstractMBeanFactory.class).values()) {
            for (Class<?> adapted : factory.getAdaptedBeanClasses()) {
                for (Map.Entry<String, ?> bean : applicationContext.getBeansOfType(adapted).entrySet()) {
                    // Each bean is passed with its context name as beanKey, which getObjectName
                    // hands to the factory's naming strategy.
                    factory.createMBeans(admins, bean.getKey(), bean.getValue());
                }
            }
        }
        // The map keys are the object names; each admin bean exposes the methods of its interfaces.
        final MBeanExporter exporter = new MBeanExporter();
        exporter.setServer(ManagementFactory.getPlatformMBeanServer());
        exporter.setAssembler(new InterfaceBasedMBeanInfoAssembler());
        exporter.setRegistrationPolicy(RegistrationPolicy.REPLACE_EXISTING);
        exporter.setBeans(admins);
        exporter.afterSingletonsInstantiated();
        log.info("Admin MBeans registered: {}", admins.keySet());
    }
}
