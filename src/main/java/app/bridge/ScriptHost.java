/*
 * Contract for a named script host: it holds a session, takes a tag and listeners, and runs
 * scripts given a context plus parameter maps.
 */
package app.bridge;

import java.util.HashMap;
import app.script.ScriptOptions;
import app.script.ScriptResult;
import app.script.ScriptSession;
import app.listener.ScriptListener;

public interface ScriptHost {

  String getName();
  
  ScriptSession getSession();
  
  void setTag(String tag);
  
  Object execute(ScriptContext context, HashMap params, Class cls);
  
  void register(ScriptListener listener);
 
  ScriptResult process(ScriptContext context, HashMap local, ScriptOptions options);
}
