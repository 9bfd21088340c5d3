/*
 * Holds the data of one captured log call: level, markers, logger and its name, thread name,
 * timestamp, message, arguments and throwable. The fields are package-private and filled through
 * setters, and only level and logger have getters here.
 */
package app.log.queue;

import java.util.ArrayList;
import java.util.List;

import marker.LogMarker;

import org.slf4j.helpers.j_2;

public class LogEvent implements EventRecord {

  LogLevel level;
  List markers;

  j_2  logger;
  long timeStamp;

  String loggerName;
  String threadName;

  String message;
  Object[] argumentArray;

  Throwable throwable;

  /**
   * A null marker is ignored, and the list is created only on the first marker, with initial
   * capacity 2.
   */
  public void addMarker(LogMarker marker)
  {
    if( marker == null )
      return;

    if( markers == null )
      markers = new ArrayList(2);

    markers.add(marker);
  }

  public LogLevel getLevel() {
    return level;
  }

  public j_2 getLogger() {
    return logger;
  }


  public void setArgumentArray(Object[] argumentArray) {
    this.argumentArray = argumentArray;
  }

  public void setLevel(LogLevel level) {
    this.level = level;
  }

  public void setLogger(j_2 logger) {
    this.logger = logger;
  }

  public void setLoggerName(String loggerName) {
    this.loggerName = loggerName;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setThreadName(String threadName) {
    this.threadName = threadName;
  }

  public void setThrowable(Throwable throwable) {
    this.throwable = throwable;
  }

  public void setTimeStamp(long timeStamp) {
    this.timeStamp = timeStamp;
  }
}
