/*
 * The start of the i-Jetty stand-in: run under Robolectric by
 *   mvn test -Dtest=IJettyMain [-Dhost.port=8080] [-Dhost.contacts=contacts.csv]
 * it serves the web app on the port until stopped (Ctrl+C).
 */
package org.mortbay.ijetty;

import cn.quavilix.messages.BaseServlet;

import org.eclipse.jetty.server.Server;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IJettyMain {

	@Test
	public void serve() throws Exception {
		Server server = IJettyHost.start(Integer.getInteger("host.port", 8080));
		System.out.println("i-Jetty stand-in serving on port " + IJettyHost.port(server)
				+ "; exports and imports in " + BaseServlet.messageDir);
		server.join();
	}
}
