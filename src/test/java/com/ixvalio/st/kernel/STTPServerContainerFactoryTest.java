package com.ixvalio.st.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvalio.crosser.STTPServer;
import com.ixvalio.system.license.LicenseManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The start job: the container factory loads its Spring files and starts the server, which stops
 * at the licence check with the licence service's refusal.
 */
public class STTPServerContainerFactoryTest {

	@Test
	public void startEndsAtTheLicenceRefusal() throws Exception {
		final List<String> files = new ArrayList<String>();
		new STTPServerContainerFactory().customizeConfiguration(files);
		// The default database include comes first; ServerHarness loads this same list.
		assertEquals("default.db.sttp.container.inc.xml", files.get(0));

		// The files load into one context holding the server.
		final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(files.toArray(new String[0]));
		try {
			// The context is closed in finally, so a failed assertion does not leave its beans
			// running.
			assertTrue(context.getBean(AbstractSTTPServer.class) instanceof STTPServer);
		} finally {
			context.close();
		}

		try {
			// start() includes the licence check, which throws here and leaves the licence
			// invalid.
			new STTPServerContainerFactory().start();
			fail("the start must stop at the licence check");
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("No valid licence"));
		}
		assertTrue(!LicenseManager.getInstance().isValidLicence());
	}
}
