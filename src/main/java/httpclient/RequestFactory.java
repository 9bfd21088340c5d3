/*
 * Single-method contract producing an l_2 for the given g argument.
 */
package httpclient;

import ge.g;
import ge.l_2;

public interface RequestFactory {
    l_2 createConnection(g httpRoute);
}
