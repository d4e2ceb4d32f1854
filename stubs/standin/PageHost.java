/*
 * STAND-IN for the central support server's hosting of a remote screen in a browser. The real
 * central server is not rebuilt; this only does the host's part, with the project's own classes:
 *  - /mobile (view and control) and /demo (view only) answered by LightweightClientUserInterface
 *    .handleQuery, its Controller connected to a remote desktop server (SDesktopServerController);
 *  - the pages' web files (/lightweightfiles/...) from WebDownloadServer;
 *  - a form that hands a machine password to the session's setMachinePassword when it asks for one.
 * Each (page, name) is one session, started on its first request; once it has ended it answers
 * with SDemoHtml.NOT_FOUND_MARKER.
 */
package standin;

import com.syrorio.sdemo.LightweightClientUserInterface;
import com.syrorio.sdemo.SDemoHtml;
import com.syrorio.sdesktop.client.controller.Controller;
import com.syrorio.shelp.proxy.HttpResponse;
import com.syrorio.shelp.proxy.MimeTypes;
import com.syrorio.shelp.proxy.WebDownloadServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class PageHost
{
	final String desktopHost;
	final int desktopPort;
	final HashMap<String, Session> sessions = new HashMap<String, Session>();

	class Session
	{
		final Controller con = new Controller();
		final LightweightClientUserInterface ui;
		final Thread connecting;

		Session(String name, boolean demo)
		{
			ui = new LightweightClientUserInterface(con, name, demo);
			connecting = new Thread("PageHost connect")
			{
				public void run()
				{
					try
					{
						con.connect(ui, desktopHost, desktopPort);
					}
					catch (Exception x)
					{
						System.out.println("Can't connect to " + desktopHost + ":" + desktopPort + ": " + x);
					}
				}
			};
			connecting.setDaemon(true);
			connecting.start();
		}

		boolean ended()
		{
			return !connecting.isAlive() && !con.isConnected();
		}
	}

	/**
	 * Adds the pages to the server, for sessions with the remote desktop server at host:port.
	 */
	public PageHost(HttpServer server, String desktopHost, int desktopPort)
	{
		this.desktopHost = desktopHost;
		this.desktopPort = desktopPort;
		server.createContext("/mobile", this::handle);
		server.createContext("/demo", this::handle);
		server.createContext("/lightweightfiles/", this::handle);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			HashMap<String, String> params = parse(ex.getRequestURI().getRawQuery());
			if (path.startsWith("/lightweightfiles/"))
			{
				send(ex, new HttpResponse(WebDownloadServer.getFile(path.substring(1)), MimeTypes.getMimeTypeFor(path)));
			}
			else if (params.containsKey("machinepassword"))
			{
				// the password goes to the session, the browser back to the page without it
				session(path.substring(1), params.get("name")).ui.setMachinePassword(params.get("machinepassword"));
				ex.getResponseHeaders().set("Location", path + "?name=" + URLEncoder.encode(params.get("name"), "UTF-8"));
				ex.sendResponseHeaders(303, -1);
			}
			else
			{
				send(ex, answer(path.substring(1), params));
			}
		}
		catch (Exception x)
		{
			System.out.println(ex.getRequestURI() + ": " + x);
			ex.sendResponseHeaders(404, -1);
		}
		finally
		{
			ex.close();
		}
	}

	private Session session(String page, String name)
	{
		synchronized (sessions)
		{
			Session s = sessions.get(page + "/" + name);
			if (s == null)
			{
				s = new Session(name, page.equals("demo"));
				sessions.put(page + "/" + name, s);
			}
			return s;
		}
	}

	private HttpResponse answer(String page, HashMap<String, String> params) throws InterruptedException
	{
		String name = params.get("name");
		Session s = session(page, name);
		// a new session gets a moment to connect, or to ask for its password
		for (int i = 0; i < 30 && s.connecting.isAlive() && !s.ui.machinePasswordRequired(); i++) Thread.sleep(100);
		if (s.ended())
		{
			return new HttpResponse("<html><body>The session has ended. " + SDemoHtml.NOT_FOUND_MARKER + "</body></html>", "text/html");
		}
		if (s.ui.machinePasswordRequired())
		{
			// a page still polling for tiles is told the screen changed, so it reloads into the form
			if (params.containsKey("t")) return new HttpResponse("([0,0,0,0,-1]);", "text/plain");
			return new HttpResponse("<html><body><form action='/" + page + "' method='get'>"
				+ "<input type='hidden' name='name' value='" + name.replace("&", "&amp;").replace("'", "&#39;") + "'>"
				+ "Machine password: <input id='machinepassword' type='password' name='machinepassword'>"
				+ " <input type='submit' value='OK'></form></body></html>", "text/html");
		}
		return s.ui.handleQuery(params);
	}

	private static HashMap<String, String> parse(String query)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", "");
		String[] pairs = query == null ? new String[0] : query.split("&");
		for (String pair : pairs)
		{
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try
			{
				// a form value has a space as '+'; the typing box's text (escape()) keeps '+' as it is
				value = URLDecoder.decode(key.equals("inputtext") ? value.replace("+", "%2B") : value, "UTF-8");
			}
			catch (UnsupportedEncodingException x)
			{
				// UTF-8 is always supported
			}
			params.put(key, value);
		}
		return params;
	}

	private static void send(HttpExchange ex, HttpResponse resp) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", resp.mime);
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		if (resp.contentDisposition != null) ex.getResponseHeaders().set("Content-Disposition", resp.contentDisposition);
		long len = resp.printer != null ? resp.printer.getLength() : resp.data.length;
		// 0 means chunked, -1 no body
		ex.sendResponseHeaders(200, len > 0 ? len : len == 0 ? -1 : 0);
		OutputStream out = ex.getResponseBody();
		if (resp.printer != null) resp.printer.writeData(out);
		else out.write(resp.data);
		out.flush();
	}
}
