/*
 * Contract for objects that hand back their parameters as a raw Map.
 */
package app.bridge;

import java.util.Map;

public interface ParamSource {
  public Map getParams();
}
