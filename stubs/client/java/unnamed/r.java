/*
 * Stand-in for the obfuscated name of Spring for Android's HttpHeaders.
 */
package unnamed;

import org.springframework.http.HttpHeaders;

public class r extends HttpHeaders {

    /** Sets the header to this single value, as set(). */
    public void b(String headerName, String headerValue) {
        set(headerName, headerValue);
    }

    /** Adds a value to the header, as add(). */
    public void c(String headerName, String headerValue) {
        add(headerName, headerValue);
    }
}
