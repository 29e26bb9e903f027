/*
 * Stand-in for the obfuscated name of Spring for Android's HttpEntity.
 */
package unnamed;

import org.springframework.http.HttpEntity;
import org.springframework.util.MultiValueMap;

public class q<T> extends HttpEntity<T> {

    public q(MultiValueMap<String, String> headers) {
        super(headers);
    }

    public q(T body, MultiValueMap<String, String> headers) {
        super(body, headers);
    }
}
