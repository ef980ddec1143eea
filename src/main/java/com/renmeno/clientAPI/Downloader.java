package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;
import com.renmeno.location.StreamWritable;

/**
 * HTTP access: sends an optional request body to a URL and returns the reply as text or writes it
 * to a Stream.
 */
public interface Downloader {

	String requestToString(String url, StreamWritable request) throws ApiException;

	void fetchTo(String url, Stream reply) throws ApiException;

	void downloadTo(String url, StreamWritable request, Stream reply) throws ApiException;

	String requestText(String paramName, String paramValue) throws ApiException;

}
