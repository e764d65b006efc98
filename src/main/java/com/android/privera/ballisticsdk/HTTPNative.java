/*
 * Runs one HTTP request per call on its own background thread and streams the result back to
 * native code through three callbacks that all carry the caller's req handle. The worker builds
 * the URL, applies the caller's headers, writes any body (raw bytes for PUT, multipart for POST
 * with boundaries, raw otherwise), reads the status, follows one redirect for GET, unwraps gzip
 * and reports each header with onHeader. It then passes the body to onData in 8192-byte chunks and
 * ends with onComplete. onComplete is skipped only when onData returns false.
 */
package com.android.privera.ballisticsdk;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HTTPNative {
	
	/**
	 * Returns at once, and all network work runs on the thread started at the end. Each header
	 * entry must read "Key: Value": for "Accept: text/html" the colon is at 6, so the key is
	 * "Accept" and the value starts two characters later, giving "text/html"; entries with no
	 * colon, or one at index 0, are skipped.
	 */
	public static void issueRequest(final long req, final String baseURL, final String location, final String method, final byte[] data, final Integer[] boundaries, final String[] boundaryNames, final String[] header) {
		
		Runnable r = new Runnable() {
			final private String HEADER_FORMAT = "%s: %s";
			@Override
			public void run() {
				// reported as true after a timeout, any other error or a failed close; false otherwise
				boolean failed = false;
				
				HttpURLConnection conn = null;
				OutputStream os = null;
				InputStream is = null;
				
				// Stays 0 if the exception comes before a status is read, for example a malformed
				// URL.
				int responseCode = 0;
				
				try {
					Log.d("NativeHTTP", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> CONNECTING TO [" + baseURL + "] [" + location + "]");
					// Base and location are joined with exactly one added slash, so a location
					// already starting with "/" produces "//".
					URL url = new URL(baseURL + "/" + location);
					
					conn = (HttpURLConnection)url.openConnection();
					conn.setDoInput(true);
					// Both limits are five minutes.
					conn.setReadTimeout(300000 /* milliseconds */);
					conn.setConnectTimeout(300000 /* milliseconds */);
					conn.setUseCaches(false);
					
					int count = header.length;
					for (int i = 0; i < count; i++) {
						String h = header[i];
						int colon = h.indexOf(":");
						
						if (colon > 0) {
							String key = h.substring(0, colon);
							String value = h.substring(colon+2);
							conn.setRequestProperty(key, value);
						}
					}
					
					// Any method other than POST or PUT is never set on the connection, so it goes
					// out as HttpURLConnection's default GET.
					if (method.equals("POST") || method.equals("PUT")) {
						conn.setDoOutput(true);
						if (method.equals("PUT")) {
							conn.setRequestMethod("PUT");
							os = conn.getOutputStream();
							os.write(data);
						} else {
							if (boundaries.length > 0) {
								conn.setRequestMethod("POST");
								conn.setRequestProperty("Connection", "Keep-Alive");
								conn.setRequestProperty("Cache-Control", "no-cache");
								conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "*H*O*T*H*E*A*D*");
								
								os = conn.getOutputStream();
								
								DataOutputStream dos = new DataOutputStream(os);
								
								int bytesSent = 0;
								
								// boundaries[i] is the offset in data where part i starts
								int max = boundaries.length;
								// Part i runs from bytesSent up to the next boundary, or to the
								// end of data for the last part. With data.length 10 and
								// boundaries {0, 4}, part 0 sends bytes 0 to 3 and part 1 sends
								// bytes 4 to 9. boundaryNames needs at least as many entries as
								// boundaries.
								for (int i = 0; i < max; i++) {
									String filename = boundaryNames[i];
									
									int offset = i+1 < max ? boundaries[i+1] : data.length;
									int chunkSize = offset - bytesSent;
									
									// The content type is guessed only from the filename's
									// extension.
									String mimeType = URLConnection.guessContentTypeFromName(filename);
									
									dos.writeBytes("--" + "*H*O*T*H*E*A*D*" + "\r\n");
									dos.writeBytes("Content-Disposition: form-data;");
									dos.writeBytes("name=\"file\";");
									dos.writeBytes("filename=\"" + filename + "\"" + "\r\n");
									dos.writeBytes("Content-Type: " + mimeType + "\r\n");
									dos.writeBytes("Content-Transfer-Encoding: binary" + "\r\n");
									dos.writeBytes("\r\n");
									
									dos.write(data, bytesSent, chunkSize);
									
									dos.writeBytes("\r\n");
									
									bytesSent += chunkSize;
								}					
								
								// The trailing "--" marks the last part for the server.
								dos.writeBytes("--" + "*H*O*T*H*E*A*D*" + "--" + "\r\n");
								
								dos.flush();
								// Closing dos also closes os, which the cleanup block closes again
								// later.
								dos.close();
							} else {
								os = conn.getOutputStream();
								os.write(data);
							}					
						}
					}
					
					conn.connect();
					
					responseCode = conn.getResponseCode();
					
					// Only GET follows a 301 or 302, and only once. responseCode becomes the
					// status of the new connection.
					if (method.equals("GET") && (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
						// The new connection is opened fresh, without the caller's headers or the
						// timeouts set above.
						String redirectUrl = conn.getHeaderField("Location");
						conn.disconnect();
						conn = (HttpURLConnection) new URL(redirectUrl).openConnection();
						responseCode = conn.getResponseCode();
					}
					
					// getErrorStream can give null, which the read loop below checks for.
					if (responseCode >= 400) {
						is = conn.getErrorStream();
					} else {
						is = conn.getInputStream();
					}
					
					String encoding = conn.getContentEncoding();
					if (encoding != null) {
						// Only gzip is unwrapped, and any other encoding reaches onData as
						// received.
						if (encoding.equals("gzip")) {
							is = new GZIPInputStream(new BufferedInputStream(is));
						}
					}
				
					for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
					    String key = entry.getKey();
					    // The null key holds the status line, so it is not reported as a header.
					    if (key == null || key.length() == 0) { continue; }
					    
					    // Repeated values are joined, so Set-Cookie with "a" and "b" becomes
					    // "Set-Cookie: a, b".
					    String values = TextUtils.join(", ", entry.getValue());
					    String header = String.format(HEADER_FORMAT, key, values);
					    System.out.println(header);
					    byte[] headerBytes = header.getBytes();
					    onHeader(req, headerBytes, headerBytes.length);
					}
					
					byte[] buffer = new byte[8192];
					int read = 0;
					
					// The loop ends when read returns -1 at end of stream.
					while (is != null && (read = is.read(buffer)) > 0) {
						if (onData(req, buffer, read) == false) {
							// native side stopped the transfer: close and return without reporting completion
							conn.disconnect();
							if (is != null) {
								is.close();
							}
							
							if (os != null) {
								os.close();
							}
							return;
						}
					}
					
				} catch (MalformedURLException mue) {
					// failed stays false here, so native code receives false with code 0.
					Log.e("NativeHTTP", "***ERROR: Malformed URL sent to HTTPSendJSONRequest  :  " + baseURL + "\n" + (mue.getMessage() != null ? mue.getMessage() : "NULL EXCEPTION"));
					mue.printStackTrace();
				} catch (SocketTimeoutException ste) {
					failed = true;
					// A timeout is reported as code 703 rather than as a server status.
					responseCode = 703;
					
					Log.e("NativeHTTP", "HTTPSendJSONRequest ERROR: " + (ste.getMessage() != null ? ste.getMessage() : "NULL EXCEPTION"));
					ste.printStackTrace();
				} catch (Exception e) {
					failed = true;
					
					Log.e("NativeHTTP", "HTTPSendJSONRequest ERROR: " + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
					e.printStackTrace();
				}
				
				// Runs after both success and caught errors, before the single onComplete call.
				try {
					if (conn != null) {
						conn.disconnect();
					} 
					
					if (is != null) {
						is.close();
					}
					
					if (os != null) {
						os.close();
					}
				} catch (Exception e) {
					failed = true;
					Log.e("NativeHTTP", "Connection Close ERROR: " + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
					e.printStackTrace();
				}
				
				Log.d("NativeHTTP", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> RESULTS: " + failed + ", " + responseCode);
				onComplete(req, failed, responseCode);
			}			
		};
		
		// Each request gets a new thread, so several can run at once.
		new Thread(r).start();
	}
	
	/**
	 * onData returns true to keep reading, while false stops the transfer without onComplete.
	 */
	public static native void onComplete(long req, boolean failed, int responseCode);
	public static native boolean onData(long req, byte[] buffer, int length);
	public static native void onHeader(long req, byte[] data, int length);
}
