/*
 * Contract keyed by an l_2 value, where store puts a c_2 under the key, get looks one up and
 * remove drops it.
 */
package httpclient;

import fe.l_2;
import ge.c_2;

public interface AuthCache {
    c_2 get(l_2 httpHost);

    void remove(l_2 httpHost);

    void store(l_2 httpHost, c_2 authScheme);
}
