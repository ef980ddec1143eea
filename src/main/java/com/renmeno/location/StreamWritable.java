/*
 * A contract for objects that report a size and write themselves to an OutputStream, failing with
 * ApiException.
 */
package com.renmeno.location;

import java.io.OutputStream;

import com.renmeno.error.ApiException;

public interface StreamWritable {
    int size();
    void writeTo(final OutputStream out) throws ApiException;
}
