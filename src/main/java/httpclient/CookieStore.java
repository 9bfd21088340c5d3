/*
 * Contract for adding c_2 cookies, listing them and checking expiry against a Date.
 */
package httpclient;

import java.util.Date;
import java.util.List;

import ve.c_2;

public interface CookieStore {
    void addCookie(c_2 cookie);

    List getCookies();

    boolean isExpired(Date date);
}
