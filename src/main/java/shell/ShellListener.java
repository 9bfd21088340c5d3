/*
 * Callback that RootShellManager.notifyListeners invokes on registered listeners.
 */
package shell;

public interface ShellListener {
  public void onShellError();
}
