/*
 * Makes one blocking form POST per read call, optionally served from or stored to a file cache,
 * and reports through exactly one listener callback. The setters only store settings and return
 * this for chaining, so all of them must be called before read. read builds the body, checks the
 * cache, opens the connection and then writes the cache. It has no shared state beyond its own
 * fields.
 */
package org.telegram.ui.MrServices;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.telegram.messenger.R;

/**
 * Client of the update server: POSTs the input arguments form-encoded to the server's base address
 * plus the method name, on the caller's thread, and hands the answer to the listener.
 */
public class ModuleWebservice {

	public interface Listener {
		void onDataReceive(String data);
		void onFail(int statusCode);
	}

	/**
	 * This value is negative, so onFail can tell a failure without a response apart from any real
	 * HTTP status.
	 */
	public static final int CONNECTION_FAILED = -1;

	private final Context context;
	private String methodName;
	private Listener listener;
	private List<NameValuePair> inputArguments;
	private File cacheDir;
	private boolean enableCache;
	private long cacheExpireTime;
	/**
	 * A timeout left at 0 means HttpURLConnection waits without limit.
	 */
	private int connectionTimeout;
	private int socketTimeout;

	public ModuleWebservice(Context context) {
		this.context = context;
	}

	public ModuleWebservice methodName(String value) {
		methodName = value;
		return this;
	}

	public ModuleWebservice listener(Listener value) {
		listener = value;
		return this;
	}

	public ModuleWebservice inputArguments(List<NameValuePair> value) {
		inputArguments = value;
		return this;
	}

	public ModuleWebservice cacheDir(File value) {
		cacheDir = value;
		return this;
	}

	public ModuleWebservice enableCache(boolean value) {
		enableCache = value;
		return this;
	}

	public ModuleWebservice cacheExpireTime(long value) {
		cacheExpireTime = value;
		return this;
	}

	public ModuleWebservice connectionTimeout(int value) {
		connectionTimeout = value;
		return this;
	}

	public ModuleWebservice socketTimeout(int value) {
		socketTimeout = value;
		return this;
	}

	/**
	 * Runs on the calling thread and blocks until the answer or failure arrives, so it must not be
	 * called on the main thread. Either onDataReceive or onFail is called once per read.
	 */
	public void read() {
		String body = formEncoded();
		// The cache name joins the method name and the hex hash of the encoded body, so the same
		// call with other arguments uses another file; for example, method "m" with an empty body
		// gives "m_0.cache".
		File cacheFile = new File(cacheDir, methodName + "_" + Integer.toHexString(body.hashCode()) + ".cache");
		// A cached file is used only while it is younger than cacheExpireTime milliseconds, so a
		// cacheExpireTime left at 0 never serves from the cache.
		if (enableCache && cacheFile.exists() && System.currentTimeMillis() - cacheFile.lastModified() < cacheExpireTime) {
			try {
				listener.onDataReceive(new String(readAll(new FileInputStream(cacheFile)), "UTF-8"));
				return;
			} catch (IOException e) {
				// the cached answer is unreadable: ask the server again
			}
		}
		String data;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.webservice_base_url) + methodName).openConnection();
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(socketTimeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Any status other than 200 is passed to onFail as it is, without reading the body and
			// without touching the cache.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				listener.onFail(status);
				return;
			}
			data = new String(readAll(connection.getInputStream()), "UTF-8");
			connection.disconnect();
		} catch (IOException e) {
			// A connect or read timeout, an unreachable host or a failed body write all end here
			// as CONNECTION_FAILED.
			listener.onFail(CONNECTION_FAILED);
			return;
		}
		// Only a successful answer is cached, and it replaces any older file of the same name.
		if (enableCache) {
			try {
				FileOutputStream cache = new FileOutputStream(cacheFile);
				cache.write(data.getBytes("UTF-8"));
				cache.close();
			} catch (IOException e) {
				// the answer is still handed on, only not kept
			}
		}
		listener.onDataReceive(data);
	}

	/**
	 * Produces application/x-www-form-urlencoded text in list order. A null list gives an empty
	 * body and a null value gives "name=". For example, ("a","x y") and ("b",null) become
	 * "a=x+y&b=".
	 */
	private String formEncoded() {
		StringBuilder body = new StringBuilder();
		try {
			if (inputArguments != null)
				for (NameValuePair pair : inputArguments) {
					if (body.length() > 0)
						body.append('&');
					body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
				}
		} catch (IOException e) {
			// UTF-8 is always there
		}
		return body.toString();
	}

	/**
	 * Reads in 8 KB chunks until end of stream and always closes the stream, even when a read
	 * throws.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				bytes.write(buffer, 0, count);
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
