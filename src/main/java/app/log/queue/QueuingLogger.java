/*
 * Turns each log call into a LogEvent and adds it to the given queue instead of writing it out,
 * stamping the current time and the calling thread's name. The name is copied from the wrapped
 * logger once, in the constructor.
 */
package app.log.queue;

import java.util.Queue;

import marker.LogMarker;

import org.slf4j.helpers.d_2;
import org.slf4j.helpers.j_2;

public class QueuingLogger extends d_2
{
  String    name;
  Queue     queue;

  j_2 logger;

  public QueuingLogger(j_2 logger, Queue queue) {
    this.logger = logger;
    this.name = logger.getName();
    this.queue = queue;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean isDebugEnabled() {
    // All five level checks return true, so this class filters out no level.
    return true;
  }

  @Override
  public boolean isErrorEnabled() {
    return true;
  }

  @Override
  public boolean isInfoEnabled() {
    return true;
  }

  @Override
  public boolean isTraceEnabled() {
    return true;
  }

  @Override
  public boolean isWarnEnabled() {
    return true;
  }

  @Override
  protected void r(LogLevel level, LogMarker marker, String msg, Object[] argArray, Throwable throwable)
  {
    LogEvent event = new LogEvent();
    event.setTimeStamp(System.currentTimeMillis());
    event.setLevel(level);
    event.setLogger(logger);
    event.setLoggerName(name);
    if( marker != null )
      event.addMarker(marker);
    event.setMessage(msg);
    event.setThreadName(Thread.currentThread().getName());
    event.setArgumentArray(argArray);
    event.setThrowable(throwable);

    // Queue.add throws IllegalStateException when a capacity-restricted queue is full.
    queue.add(event);
  }

}
