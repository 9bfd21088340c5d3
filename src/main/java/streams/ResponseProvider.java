/*
 * Supplies an HttpResponse, and fails with IOException or the Apache ProtocolException when it
 * cannot produce one.
 */
package streams;

import message.HttpResponse;

import java.io.IOException;

import org.apache.http.ProtocolException;

public abstract interface ResponseProvider
{
  public abstract HttpResponse getResponse()
    throws IOException, ProtocolException;
}
