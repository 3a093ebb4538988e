package com.ixvalio.st.kernel;

import com.ixvalio.crosser.STTPServer;
import com.ixvalio.ibus.store.TransactionalStore;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messaging.peer2peer.Peer;
import com.ixvalio.st.server.STTPInvoker;
import com.ixvalio.stubs.InMemoryPeerManager;
import com.ixvalio.system.jmx.container.AutodetectMBeanFactory;
import com.ixvalio.system.license.LicenseManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Brings the server of the real Spring files up behind the licence check: runs, in their order,
 * the steps of initialize() and start() except initializeLicense() (reflection for the private and
 * crosser-overridden ones). Tests connect their users as
 * static peers and read what the server sent to them.
 */
public class ServerHarness {

	private final ClassPathXmlApplicationContext context;
	private final STTPServer server;
	/**
	 * Per-peer buffer of messages already taken from the peer manager. Tests read from it and
	 * remove from it.
	 */
	private final Map<Peer, List<Message>> received = new ConcurrentHashMap<Peer, List<Message>>();

	private ServerHarness(ClassPathXmlApplicationContext context) {
		this.context = context;
		this.server = context.getBean(STTPServer.class);
	}

	public static ServerHarness start() throws Exception {
		return start(null);
	}

	/**
	 * Brings the server up on the given transactional store (null: the one of the Spring files), as
	 * a node taking over the store of a stopped one.
	 */
	public static ServerHarness start(TransactionalStore store) throws Exception {
		final List<String> files = new ArrayList<String>();
		new STTPServerContainerFactory().customizeConfiguration(files);
		// The same Spring files as the real start job.
		final ServerHarness harness = new ServerHarness(new ClassPathXmlApplicationContext(files.toArray(new String[0])));
		try {
			// The store is replaced before bringUp, so the IBus starts on it.
			if (store != null) {
				harness.server.getInternalIBus().setTransactionalStore(store);
			}
			harness.bringUp();
		} catch (Exception e) {
			harness.context.close();
			throw e;
		}
		return harness;
	}

	/**
	 * The order of steps matches initialize() and then start(). Only initializeLicense() is left
	 * out, with the licence manager started directly in its place.
	 */
	private void bringUp() throws Exception {
		// initialize(), without initializeLicense()
		set("instance", server);
		call("initializeRemoting");
		call("initializeEngineAndClustering");
		call("injectSTMatchingProvider");
		LicenseManager.getInstance().start();
		call("injectIBusRegistry");
		call("injectInternalIBusRegistry");
		call("injectSTTPIn");
		call("injectConfigurations");
		server.startIBus();
		call("checkIBusComponents");
		server.startTimeManager();
		call("startEngineAndClustering");
		call("enableGuardedComponents");
		call("initRemoting");
		call("notifyAfterRegistryStarted");
		// Loaded after the registry has started; the JMX tests read these beans from the platform
		// MBean server.
		server.autodetectMBeanFactory = new AutodetectMBeanFactory(context);
		server.autodetectMBeanFactory.loadMBeans();
		set("initialized", true);
		// start()
		call("startFailOver");
		call("notifyAfterEngineStarted");
		// Remoting is enabled only when the configuration asks for it.
		if (server.getEngineConfiguration().isRemotingEnabled()) {
			server.getIBus().getRemotingController().enableRemoting();
		}
		call("dumpIBusClassesNames");
		call("dumpConfigurableComponents");
		// Set last, once every step has run.
		server.started = true;
	}

	private void call(String step) throws Exception {
		// Only methods declared on AbstractSTTPServer are found. Method.invoke still dispatches to
		// an override in STTPServer, which covers the crosser-overridden steps.
		final Method method = AbstractSTTPServer.class.getDeclaredMethod(step);
		// Needed for the private steps.
		method.setAccessible(true);
		try {
			method.invoke(server);
		} catch (java.lang.reflect.InvocationTargetException e) {
			// The server's own exception is rethrown so tests see it directly; an Error stays
			// wrapped.
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw e;
		}
	}

	private void set(String name, Object value) throws Exception {
		final Field field = AbstractSTTPServer.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(server, value);
	}

	public STTPServer getServer() {
		return server;
	}

	public STTPInvoker getInvoker() {
		return server.getSttpInvoker();
	}

	public InMemoryPeerManager getPeerManager() {
		// The cast holds only while the Spring files configure an InMemoryPeerManager; otherwise
		// it throws ClassCastException.
		return (InMemoryPeerManager) server.getPeerManager();
	}

	public <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}

	/**
	 * Connects the users as one static peer; the users manager hears of each bound user and of the
	 * connected peer.
	 */
	public Peer connect(String... userIDs) {
		final UserID[] ids = new UserID[userIDs.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = UserID.createUserID(userIDs[i]);
		}
		// The peer ID joins the users. For example, connect("a", "b") gives "static:a,b".
		return getPeerManager().connectStaticPeer("static:" + String.join(",", userIDs), ids);
	}

	/**
	 * Sends a message as a client does: into the invoker, on behalf of the user.
	 */
	public void send(String userID, Message message) {
		// Overwrites any sender already set on the message.
		message.getMessageRouting().setSenderSubID(UserID.createUserID(userID));
		getInvoker().sendMessage(message);
	}

	/**
	 * Every message the peer received so far, oldest first.
	 */
	public List<Message> received(Peer peer) {
		// Returns the live buffer rather than a copy, so clearing or removing from it drops those
		// messages for later calls.
		final List<Message> messages = received.computeIfAbsent(peer, p -> new ArrayList<Message>());
		messages.addAll(getPeerManager().takeMessages(peer.getPeerID()));
		return messages;
	}

	/**
	 * Waits for the peer's first message of the type not yet awaited, and takes it.
	 */
	public <T extends Message> T await(Peer peer, Class<T> type, long timeoutMillis) throws InterruptedException {
		// Polls every 10 ms. The do-while makes at least one pass, even with a zero timeout.
		final long end = System.currentTimeMillis() + timeoutMillis;
		do {
			for (Iterator<Message> it = received(peer).iterator(); it.hasNext();) {
				final Message message = it.next();
				if (type.isInstance(message)) {
					// Only the first matching message is taken. Others stay in place and keep
					// their order for the next await.
					it.remove();
					return type.cast(message);
				}
			}
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		// The failure lists everything still buffered, to show what arrived instead.
		throw new AssertionError("No " + type.getSimpleName() + " for " + peer + " within " + timeoutMillis + " ms; received " + received(peer));
	}

	/**
	 * A GTC limit order with no execution conditions; a null price leaves the price unset. Tests set
	 * whatever else differs on the returned message.
	 */
	public static NewOrderSingle order(String security, String clOrdID, Side side, String qty, String price) {
		final NewOrderSingle nos = STMessageFactory.newNewOrderSingle(
				STMessageFactory.newSecurityDefinition(SecurityID.createSecurityID(security)));
		nos.setClOrdID(ClientOrderID.createClientOrderID(clOrdID));
		nos.setSide(side);
		nos.setOrdType(OrdType.Limit());
		nos.setTimeInForce(TimeInForce.GTC());
		nos.setOrderQty(Quantity.createQuantity(qty));
		if (price != null) {
			nos.setPrice(Price.createPrice(price));
		}
		// An empty list rather than null.
		nos.setExecutionConditions(new ArrayList<ExecutionCondition>());
		return nos;
	}

	public void stop() throws Exception {
		// The context is closed even if stopping the server or invoker throws.
		try {
			server.stop();
			getInvoker().stop();
		} finally {
			context.close();
		}
	}
}
