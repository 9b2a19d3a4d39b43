/*
 * Stand-in for i-Jetty, the Android app that hosts this web app on the phone: under Robolectric it
 * registers the phone's SMS and contacts providers (stand-ins beside this file), deploys
 * src/main/webapp with Jetty's WebAppContext, parent loader first, and hands the servlets the
 * application's ContentResolver and Context as i-Jetty does; stopping the server shuts the
 * providers down. Setting host.contacts names a file of contacts, one "number,name" a line, loaded
 * at start.
 */
package org.mortbay.ijetty;

import android.app.Application;
import android.content.ContentValues;
import android.provider.ContactsContract;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class IJettyHost {

	/** Starts the host on port (0: a free one); the caller stops the server. */
	public static Server start(int port) throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		SmsProvider sms = Robolectric.setupContentProvider(SmsProvider.class, "sms");
		ContactsProvider phoneContacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		String contacts = System.getProperty("host.contacts");
		if (contacts != null && !contacts.isEmpty()) {
			loadContacts(application, contacts);
		}
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setParentLoaderPriority(true);
		webapp.setClassLoader(new WebAppClassLoader(IJettyHost.class.getClassLoader(), webapp));
		webapp.setAttribute("org.mortbay.ijetty.contentResolver", application.getContentResolver());
		webapp.setAttribute("org.mortbay.ijetty.context", application);
		Server server = new Server(port);
		server.setHandler(webapp);
		server.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
			@Override
			public void lifeCycleStopped(LifeCycle event) {
				sms.shutdown();
				phoneContacts.shutdown();
			}
		});
		server.start();
		return server;
	}

	public static int port(Server server) {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	private static void loadContacts(Application application, String file) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			String[] fields = line.split(",", 2);
			if (fields.length == 2) {
				ContentValues values = new ContentValues();
				values.put(ContactsContract.PhoneLookup.NUMBER, fields[0].trim());
				values.put(ContactsContract.PhoneLookup.DISPLAY_NAME, fields[1].trim());
				application.getContentResolver().insert(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, values);
			}
		}
	}
}
