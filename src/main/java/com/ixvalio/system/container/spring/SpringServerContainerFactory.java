package com.ixvalio.system.container.spring;

import com.ixvalio.st.kernel.AbstractSTTPServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the server: loads the configuration files named by the subclass into one Spring context,
 * takes the server bean from it and starts it; the server is stopped and the context closed when
 * the JVM shuts down.
 * <p>
 * {@code java <factory class> } or {@code java SpringServerContainerFactory <factory class>} runs
 * it; a failed start is logged and ends the JVM with exit code 1.
 */
public abstract class SpringServerContainerFactory {

    private static final Logger log = LoggerFactory.getLogger(SpringServerContainerFactory.class);

    private ClassPathXmlApplicationContext context;
    private AbstractSTTPServer server;
    private final CountDownLatch stopped = new CountDownLatch(1);

    /**
     * Adds the class path names of the configuration files to load, in loading order.
     */
    protected abstract void customizeConfiguration(List<String> configurationFiles);

    /**
     * Loads the context and starts its server. On failure the context is closed and the failure
     * is thrown.
     */
    public synchronized AbstractSTTPServer start() throws Exception {
        final List<String> files = new ArrayList<String>();
        customizeConfiguration(files);
        log.info("Loading configuration {}", files);
        // The context is created outside the try. If loading fails there is nothing to close.
        context = new ClassPathXmlApplicationContext(files.toArray(new String[0]));
        try {
            server = context.getBean(AbstractSTTPServer.class);
            server.start();
        } catch (Exception e) {
            context.close();
            throw e;
        }
        log.info("Server started: {}", server.getClass().getName());
        return server;
    }

    /**
     * Stops the server, if it started, and closes the context.
     */
    public synchronized void stop() {
        // A second stop, or a stop after a failed start, does nothing.
        if (context == null) {
            return;
        }
        try {
            if (server != null && server.isStarted()) {
                server.stop();
            }
        } catch (Exception e) {
            log.error("Error while stopping the server", e);
        } finally {
            context.close();
            context = null;
            stopped.countDown();
        }
    }

    public static void main(String[] args) {
        // Without an argument, the first token of the launch command is the class whose inherited
        // main was run. If that property is absent, Class.forName("") fails and the JVM exits with
        // 1.
        final String factoryClass = args.length > 0 ? args[0]
                : System.getProperty("sun.java.command", "").split(" ")[0];
        try {
            // A class that is not a SpringServerContainerFactory fails the cast here and ends the
            // same way.
            final SpringServerContainerFactory factory = (SpringServerContainerFactory) Class.forName(factoryClass)
                    .getDeclaredConstructor().newInstance();
            factory.start();
            // The hook is added only after a successful start. The latch then keeps main alive
            // until stop runs.
            Runtime.getRuntime().addShutdownHook(new Thread(factory::stop, "server-shutdown"));
            factory.stopped.await();
        } catch (Throwable e) {
            log.error("Server start failed: {}", e.toString(), e);
            System.exit(1);
        }
    }
}
