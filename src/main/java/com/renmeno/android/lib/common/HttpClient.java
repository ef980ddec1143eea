/*
 * Sends HTTP requests for the Downloader interface. All three public entry points go through
 * sendRequest, which turns the URL's query into a form-encoded body when the request body is
 * empty, and then doRequest does the exchange. doRequest either streams a successful reply into
 * the given Stream or returns it as bytes. It reissues the request on the new URL when the
 * connection ended on a different scheme, and it turns failing status codes into
 * HttpErrorException and other failures into ApiException.
 */
package com.renmeno.android.lib.common;

import com.renmeno.clientAPI.Downloader;
import com.renmeno.clientAPI.HttpErrorException;
import com.renmeno.clientAPI.Stream;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;
import com.renmeno.location.StreamWritable;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

public final class HttpClient implements Downloader {
	private final static String contentTypeHeader = "content-type";
	private final static String xmlType = "text/xml";
	private final static String octetStreamType = "application/octet-stream";
	private final static String apkType = "application/vnd.android.package-archive";
	private final static String plainTextType = "text/plain";
	private final static String xmlUtf8Type = "application/xml; charset=utf-8";
	private final static String xmlUtf8SpacedType = "application/xml;charset=UTF-8";
	private String contentTypeOverride = null;
	
	@Override
	public String requestToString(String url, StreamWritable request) throws ApiException {
		byte[] buffer = null;
		try {
			buffer = sendRequest(url, request, null);
			
			if (buffer != null) {
				return new String(buffer, "UTF8");
			}
		} catch (UnsupportedEncodingException e) {				
			throw new ApiException(e);
		}
		
		return null;
	}

	@Override
	public void fetchTo(String url, Stream reply) throws ApiException {
		// With no request body, no output is opened, so the connection sends a plain request with
		// the query left in the URL.
		sendRequest(url, null, reply);		
	}
	
	@Override
	public void downloadTo(String url, StreamWritable request, Stream reply) throws ApiException {
		sendRequest(url, request, reply);		
	}

	private byte[] sendRequest(String url, StreamWritable request, Stream reply) throws ApiException {
		try {
			byte[] requestText = null;
			if (request != null && request.size()==0) {
				int idx = url.indexOf('?');
				if (idx != -1) {
					String query = url.substring(idx+1, url.length());
					url = url.substring(0, idx);
					try {
						requestText = query.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						//ignore, will not occur
					}
				}
			}
			return doRequest(new URL(url), request, requestText, reply, null, null);
		}catch (MalformedURLException e) {
			Logger.warning("connect", e);
			throw new ApiException(e);
		}
	}
	
	@Override
	public String requestText(String paramName, String paramValue) throws ApiException {
		try {
			// URLEncoder uses form encoding, so the name "q" and the value "a b&c" give
			// "q=a+b%26c".
			return paramName+"="+URLEncoder.encode(paramValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ApiException(e.toString());
		}
	}
	
	/**
	 * expectedReplyContentType and headers are always null when called from sendRequest; headers,
	 * when given, maps String names to String values.
	 */
	private byte[] doRequest(URL u, StreamWritable request, byte[] requestText,Stream reply, String expectedReplyContentType, HashMap headers) throws ApiException {
		HttpURLConnection urlConn = null;
		OutputStream out = null;
		
		try {
			urlConn = (HttpURLConnection) u.openConnection();
			urlConn.setUseCaches(false);
			urlConn.setRequestProperty("accept", "*/*");
			urlConn.setRequestProperty("user-agent", "Renmeno Android Device Client");
			// Redirects are followed by the connection itself; the protocolChanged checks below
			// handle the case where the final URL has a different scheme from u.
			urlConn.setInstanceFollowRedirects(true);
			urlConn.setConnectTimeout(20000); // 20 second connection timeout

			if (headers != null) {
				for (String k : (Set<String>) headers.keySet()) {
					urlConn.setRequestProperty(k, (String) headers.get(k));
				}
			}
			
			// The content type is chosen from the body kind: XML when the request carries its own
			// bytes (requestText is null), form-encoded when the body is the moved query string.
			if (request != null) {
				urlConn.setDoOutput(true);
				if (contentTypeOverride != null) {
					urlConn.setRequestProperty ("Content-Type", contentTypeOverride);
				} else if (requestText==null) {
					urlConn.setRequestProperty ("Content-Type", "application/xml; charset=UTF-8");
				} else {
					urlConn.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				}
				// Getting the output stream connects, so urlConn.getURL() is meaningful for the
				// scheme check that follows.
				out = urlConn.getOutputStream();

				// Retrying returns from inside the try, so the finally block still closes out and
				// disconnects this connection.
				if (this.protocolChanged(u, urlConn)) {
					return doRequest(urlConn.getURL(), request, requestText, reply, expectedReplyContentType, headers);			
				}	

				// The request's own bytes take priority, and requestText is written only when the
				// request is empty.
				if (request.size() > 0) {
					request.writeTo(out);
					out.flush();
				} else if (requestText != null) {
					out.write(requestText);
					out.flush();
				}
				out.close();
				// Clearing out keeps the finally block from closing the stream a second time.
				out = null;
			}
			
			
			// For requests without a body, this call is what sends the request and waits for the
			// status.
			int responseCode = urlConn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
				String contentType = urlConn.getHeaderField(contentTypeHeader);
				// The check runs only when the caller wants bytes back, and a streamed reply
				// accepts any type. Matching is by substring, so "text/xml; charset=ISO-8859-1"
				// passes, while "text/html" fails every test and its body is put into the
				// exception.
				if (reply == null && contentType != null 
					&& contentType.indexOf(xmlType) == -1
					&& contentType.indexOf(octetStreamType) == -1
					&& contentType.indexOf(apkType) == -1
					&& contentType.indexOf(plainTextType) == -1
					&& contentType.indexOf(xmlUtf8Type) == -1
					&& contentType.indexOf(xmlUtf8SpacedType) == -1
					&& (expectedReplyContentType == null || contentType.indexOf(expectedReplyContentType) == -1)) {
					// unexpected content type: report the reply body
					BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
					StringBuilder b = new StringBuilder(100);
					for (String line = reader.readLine(); line != null; line = reader.readLine())
						b.append(line);
					reader.close();
					throw new ApiException("invalid content type: "+contentType+" HTML reply: "+b.toString());
				}
				
				if (this.protocolChanged(u, urlConn)) {
					return doRequest(urlConn.getURL(), request, requestText, reply, expectedReplyContentType, headers);			
				}

				if (reply != null) {
					// The reply is copied in 1 KB chunks, and the caller's Stream is flushed and
					// closed here on success.
					byte[] buffer = new byte[1024];
					for (int read = -1; (read = urlConn.getInputStream().read(buffer)) != -1;)
						reply.write(buffer, read);
					reply.flush();
					reply.close();
				} else {
					// The whole body is buffered in memory and returned to sendRequest.
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[16384];
					for (int read = -1; (read = urlConn.getInputStream().read(buffer)) != -1;)
						bytes.write(buffer, 0, read);
					bytes.flush();
					return bytes.toByteArray();
				}
			} else {
				if (this.protocolChanged(u, urlConn)) {
					return doRequest(urlConn.getURL(), request, requestText, reply, expectedReplyContentType, headers);			
				}
				
				// The error body is read only so it can be logged, and then the status code is
				// thrown.
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				byte[] buffer = new byte[256];
				// an error reply without a body has no error stream
				InputStream error = urlConn.getErrorStream();
				for (int read = -1; error != null && (read = error.read(buffer)) != -1;)
					b.write(buffer, 0, read);
				b.flush();
				Logger.warning("invalid http connection reply "+responseCode+" "+((b.size() > 0)? new String(b.toByteArray(), "UTF8"): ""));
				throw new HttpErrorException(responseCode);
			} 
		}catch (HttpErrorException e) {
			// This is rethrown unchanged so the general catch below does not wrap it into an
			// ApiException.
			throw e;
		} catch (Exception e) { 
			// These two exception messages are matched as text and reported as a 401
			// HttpErrorException, and every other failure becomes an ApiException carrying the
			// exception's text.
			if (e.getMessage() != null && (e.getMessage().equals("No authentication challenges found") || e.getMessage().contains("Received authentication challenge"))) { 
				throw new HttpErrorException(HttpURLConnection.HTTP_UNAUTHORIZED); 
			} 
			throw new ApiException(e.toString());
		}finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (urlConn != null) {
				// Every call disconnects its own connection, including the outer call after a
				// scheme-change retry returns.
				urlConn.disconnect();
			}
		}
		
		// Reached only after a successful reply was streamed into reply.
		return null;
	}
	
	/**
	 * Compares only the schemes, for example "http" against "https", and ignores host or path
	 * changes.
	 */
	private boolean protocolChanged(URL u, HttpURLConnection urlConn) {
		return !u.getProtocol().equals(urlConn.getURL().getProtocol());
	}
}
