/*
 * Tests how a command built for a new-order-single message handles locking, transactions and
 * rejection under four factory settings: success, failure, skipped and refused. setUp installs
 * static state on AbstractTransaction and builds a TestCommandFactory. Each test then creates a
 * security definition and an order, gets the command from the factory, and calls process ten
 * times. After each call it waits briefly on a latch, then compares the command's lock and reject
 * counters and the current TestTransaction's begin, commit and rollback counters with the loop
 * index. tearDown clears those counters so one test's counts do not carry into the next.
 */
package com.ixvalio.st.commands;

import static com.ixvalio.messages.STMessageFactory.newNewOrderSingle;
import static com.ixvalio.messages.STMessageFactory.newSecurityDefinition;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.classextension.EasyMock.createMock;
import static org.easymock.classextension.EasyMock.replay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvalio.ibus.IBus;
import com.ixvalio.ibus.InternalIBus;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.st.config.engine.EngineConfiguration;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.kernel.TestTransaction;
import com.ixvalio.st.replication.ReplicationHandler;
import com.ixvalio.st.usermgt.UsersManager;
import com.ixvalio.system.license.LicenseManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.JUnit4;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(JUnit4.class)
public class CommandTest {
	/**
	 * Used only to record an interruption while a test waits on the latch.
	 */
	private static final Logger log = LoggerFactory.getLogger(CommandTest.class);

	private TestCommandFactory commandFactory;
	/**
	 * Created fresh by each test and handed to the factory; the command is expected to count it
	 * down only when it runs to success.
	 */
	private CountDownLatch latch;

	/**
	 * Runs before every test; the AbstractTransaction fields set here are static, so each test
	 * rewrites them instead of relying on an earlier test's values.
	 */
	@Before
	public void setUp() throws Exception {
		AbstractTransaction.engineConfiguration = new EngineConfiguration();

		// A class-extension mock, so ReplicationHandler can be a class rather than only an
		// interface.
		ReplicationHandler replicationHandler = createMock(ReplicationHandler.class);
		AbstractTransaction.replicationHandler = replicationHandler;

		// Recording phase: isActive is stubbed to return true for any number of calls, so code
		// that reads it always sees an active handler and never hits an unexpected-call error.
		replicationHandler.isActive();
		expectLastCall().andReturn(true).anyTimes();
		// replay switches the mock from recording to answering; before this call the stub above
		// does not apply.
		replay(replicationHandler);

		// After this, AbstractTransaction.getCurrent is expected to return a TestTransaction,
		// which every test and tearDown casts it to.
		TestTransaction.init();

		IBus iBus = new IBus();
		InternalIBus internalIBus = new InternalIBus();
		// Only the directory, user compatibility and authentication providers come from the IBus;
		// the remaining collaborators are passed as null.
		UsersManager usersManager = new UsersManager(LicenseManager.getInstance(), iBus.getDirectoryProvider(),
				iBus.getUserCompatibilityProvider(), iBus.getAuthenticationProvider(), null, null, null, null);
		// Rebuilt before every test, so the latch and flag settings made by one test do not reach
		// another.
		commandFactory = new TestCommandFactory(internalIBus, iBus, usersManager, null, null, null, null, null, 0,
				null, null);
	}

	/**
	 * The counters add up across calls, and the assertions compare them with the loop index.
	 * Without these resets, a test that runs after another would start from non-zero values and
	 * fail its first checks.
	 */
	@After
	public void tearDown() throws Exception {
		TestNewOrderSingleCommand.resetLockCounters();

		TestTransaction transaction = (TestTransaction) AbstractTransaction.getCurrent();
		transaction.resetCounters();
	}

	/**
	 * Confirms that setUp left a current transaction in place, which the other tests rely on when
	 * they cast it.
	 */
	@Test
	public void testTransactionInit() {
		assertNotNull(AbstractTransaction.getCurrent());
	}

	@Test
	public void testNosProcessing() {
		SecurityDefinition secDef = newSecurityDefinition(SecurityID.createSecurityID("MySecurity"));
		NewOrderSingle nos = newNewOrderSingle(secDef);

		// A count of one: a single countDown opens it, and it stays open afterwards.
		latch = new CountDownLatch(1);
		commandFactory.setLatch(latch);

		// The first argument is null; for a NewOrderSingle the factory must return the test
		// command type, or the cast below would fail.
		Command cmd = commandFactory.getCommand(null, nos);
		assertTrue(cmd instanceof TestNewOrderSingleCommand);

		TestTransaction transaction = (TestTransaction) AbstractTransaction.getCurrent();
		TestNewOrderSingleCommand nosCommand = (TestNewOrderSingleCommand) cmd;

		// Every counter must be zero before the first process call.
		assertEquals("Lock may not have been acquired yet", 0, nosCommand.getAcquiredLockCount().get());
		assertEquals("Lock may not have been released yet", 0, nosCommand.getAcquiredLockCount().get());
		assertEquals("Transaction should not have start", 0, transaction.getBeginTransactionCounter().get());
		assertEquals("Transaction should not have start", 0, transaction.getCommitTransactionCounter().get());
		assertEquals("Transaction should not have start", 0, transaction.getRollbackTransactionCounter().get());

		// The same command object runs ten times, and each counter grows by one per run. For
		// example, after run 4, begin and commit both read 4 and rollback reads 0.
		for (int i = 1; i <= 10; i++) {
			nosCommand.process();
			try {
				// await returns false when the 10 ms timeout passes. Because the latch is never
				// replaced, once it reaches zero every later await returns true at once.
				if (!latch.await(10, TimeUnit.MILLISECONDS)) {
					fail("Command was not sucessfully executed");
				}
			} catch (InterruptedException e) {
				log.error("", e);
				fail(e.getMessage());
			}
			assertEquals("Lock may have been acquired", i, nosCommand.getAcquiredLockCount().get());
			assertEquals("Lock may have been released", i, nosCommand.getAcquiredLockCount().get());
			assertEquals("Reject should not have been reached", 0, nosCommand.getRejectedCount().get());
			// The transaction is shared by all runs, so its counters track the command's lock
			// count run for run.
			assertEquals("Transaction should have begun", i, transaction.getBeginTransactionCounter().get());
			assertEquals("Transaction should have commited", i, transaction.getCommitTransactionCounter().get());
			assertEquals("Transaction should not have rollbacked", 0, transaction.getRollbackTransactionCounter()
					.get());
		}
	}

	/**
	 * The same flow with success turned off: each run still takes the lock and begins a
	 * transaction, but it rejects and rolls back instead of committing.
	 */
	@Test
	public void testNosProcessingError() {
		SecurityDefinition secDef = newSecurityDefinition(SecurityID.createSecurityID("MySecurity"));
		NewOrderSingle nos = newNewOrderSingle(secDef);

		latch = new CountDownLatch(1);
		commandFactory.setLatch(latch);
		// The flag is set on the factory before the command is built.
		commandFactory.setSuccess(false);

		Command cmd = commandFactory.getCommand(null, nos);
		assertTrue(cmd instanceof TestNewOrderSingleCommand);

		TestTransaction transaction = (TestTransaction) AbstractTransaction.getCurrent();
		TestNewOrderSingleCommand nosCommand = (TestNewOrderSingleCommand) cmd;

		assertEquals("Lock may not have been acquired yet", 0, nosCommand.getAcquiredLockCount().get());
		assertEquals("Lock may not have been released yet", 0, nosCommand.getAcquiredLockCount().get());
		assertEquals("Transaction should not have start", 0, transaction.getBeginTransactionCounter().get());
		assertEquals("Transaction should not have start", 0, transaction.getCommitTransactionCounter().get());
		assertEquals("Transaction should not have start", 0, transaction.getRollbackTransactionCounter().get());

		for (int i = 1; i <= 10; i++) {
			nosCommand.process();
			try {
				// The check is inverted: the latch must stay closed, so each await waits the full
				// 10 ms and returns false. Ten runs therefore take at least about 100 ms.
				if (latch.await(10, TimeUnit.MILLISECONDS)) {
					fail("Command was sucessfully executed");
				}
			} catch (InterruptedException e) {
				log.error("", e);
				fail(e.getMessage());
			}
			assertEquals("Lock may have been acquired", i, nosCommand.getAcquiredLockCount().get());
			assertEquals("Lock may have been released", i, nosCommand.getAcquiredLockCount().get());
			// Worked example: after run 3, rejected is 3, begin is 3, commit is 0 and rollback is
			// 3.
			assertEquals("Reject should have been reached", i, nosCommand.getRejectedCount().get());
			assertEquals("Transaction should have begun", i, transaction.getBeginTransactionCounter().get());
			assertEquals("Transaction should have not have commited", 0, transaction.getCommitTransactionCounter()
					.get());
			assertEquals("Transaction should not have rollbacked", i, transaction.getRollbackTransactionCounter()
					.get());
		}
	}

	/**
	 * With skipping turned on, processing must leave no trace in any counter.
	 */
	@Test
	public void testNosProcessingSkipped() {
		SecurityDefinition secDef = newSecurityDefinition(SecurityID.createSecurityID("MySecurity"));
		NewOrderSingle nos = newNewOrderSingle(secDef);

		latch = new CountDownLatch(1);
		commandFactory.setLatch(latch);
		commandFactory.setSkipped(true);

		Command cmd = commandFactory.getCommand(null, nos);
		assertTrue(cmd instanceof TestNewOrderSingleCommand);

		TestNewOrderSingleCommand nosCommand = (TestNewOrderSingleCommand) cmd;
		TestTransaction transaction = (TestTransaction) AbstractTransaction.getCurrent();

		assertEquals("Lock may not have been acquired yet", 0, nosCommand.getAcquiredLockCount().get());
		assertEquals("Lock may not have been released yet", 0, nosCommand.getAcquiredLockCount().get());
		assertEquals("Transaction should not have start", 0, transaction.getBeginTransactionCounter().get());
		assertEquals("Transaction should not have start", 0, transaction.getCommitTransactionCounter().get());
		assertEquals("Transaction should not have start", 0, transaction.getRollbackTransactionCounter().get());

		for (int i = 1; i <= 10; i++) {
			nosCommand.process();
			try {
				// A skipped run must not open the latch either.
				if (latch.await(10, TimeUnit.MILLISECONDS)) {
					fail("Command was sucessfully executed");
				}
			} catch (InterruptedException e) {
				log.error("", e);
				fail(e.getMessage());
			}
			// Every counter stays at zero through all ten runs, so a skipped command takes no
			// lock, starts no transaction and does not reject.
			assertEquals("Lock may not have been acquired", 0, nosCommand.getAcquiredLockCount().get());
			assertEquals("Lock may not have been released", 0, nosCommand.getAcquiredLockCount().get());
			assertEquals("Reject should not have been reached", 0, nosCommand.getRejectedCount().get());
			assertEquals("Transaction should not have start", 0, transaction.getBeginTransactionCounter().get());
			assertEquals("Transaction should not have start", 0, transaction.getCommitTransactionCounter().get());
			assertEquals("Transaction should not have start", 0, transaction.getRollbackTransactionCounter().get());
		}
	}

	/**
	 * A refused command rejects without taking the lock or starting a transaction.
	 */
	@Test
	public void testNosProcessingRefused() {
		SecurityDefinition secDef = newSecurityDefinition(SecurityID.createSecurityID("MySecurity"));
		NewOrderSingle nos = newNewOrderSingle(secDef);

		latch = new CountDownLatch(1);
		commandFactory.setLatch(latch);
		// Only refusal is turned on; success and skipping keep the factory's defaults.
		commandFactory.setRefused(true);

		Command cmd = commandFactory.getCommand(null, nos);
		assertTrue(cmd instanceof TestNewOrderSingleCommand);

		TestNewOrderSingleCommand nosCommand = (TestNewOrderSingleCommand) cmd;
		TestTransaction transaction = (TestTransaction) AbstractTransaction.getCurrent();

		assertEquals("Lock may not have been acquired yet", 0, nosCommand.getAcquiredLockCount().get());
		assertEquals("Lock may not have been released yet", 0, nosCommand.getAcquiredLockCount().get());
		assertEquals("Transaction should not have start", 0, transaction.getBeginTransactionCounter().get());
		assertEquals("Transaction should not have start", 0, transaction.getCommitTransactionCounter().get());
		assertEquals("Transaction should not have start", 0, transaction.getRollbackTransactionCounter().get());

		for (int i = 1; i <= 10; i++) {
			nosCommand.process();
			try {
				if (latch.await(10, TimeUnit.MILLISECONDS)) {
					fail("Command was sucessfully executed");
				}
			} catch (InterruptedException e) {
				log.error("", e);
				fail(e.getMessage());
			}
			assertEquals("Lock may not have been acquired", 0, nosCommand.getAcquiredLockCount().get());
			assertEquals("Lock may not have been released", 0, nosCommand.getAcquiredLockCount().get());
			// The rejected count rises by one per run, reaching 3 after run 3, while the lock and
			// transaction counters stay at zero. This shows the refusal happens before any lock or
			// transaction.
			assertEquals("Reject should have been reached", i, nosCommand.getRejectedCount().get());
			assertEquals("Transaction should not have start", 0, transaction.getBeginTransactionCounter().get());
			assertEquals("Transaction should not have start", 0, transaction.getCommitTransactionCounter().get());
			assertEquals("Transaction should not have start", 0, transaction.getRollbackTransactionCounter().get());
		}
	}

}
