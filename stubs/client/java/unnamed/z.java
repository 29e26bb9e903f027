/*
 * Stand-in for the obfuscated name of Spring for Android's ResponseEntity.
 */
package unnamed;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;

public class z<T> extends ResponseEntity<T> {

    public z(T body, MultiValueMap<String, String> headers, HttpStatus statusCode) {
        super(body, headers, statusCode);
    }

    /** The body, as getBody(). */
    public T b() {
        return getBody();
    }
}
