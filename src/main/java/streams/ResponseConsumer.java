/*
 * Takes an HttpResponse and processes it, and may fail with IOException.
 */
package streams;

import message.HttpResponse;

import java.io.IOException;

public abstract interface ResponseConsumer
{
  public abstract void consume(HttpResponse response)
    throws IOException;
}
