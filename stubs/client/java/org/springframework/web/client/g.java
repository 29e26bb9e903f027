/*
 * Stand-in for the obfuscated name that the app's REST tasks use for Spring for Android's
 * RestTemplate. It hands every call on to the served RestTemplate.
 */
package org.springframework.web.client;

import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;

import unnamed.u;
import unnamed.z;

public class g extends RestTemplate {

    /** The message converters, as getMessageConverters(). */
    public List<HttpMessageConverter<?>> c() {
        return getMessageConverters();
    }

    /** exchange(): sends the entity with the given method and wraps the answer. */
    public <T> z<T> a(String url, u method, HttpEntity<?> requestEntity, Class<T> responseType, Object[] uriVariables) {
        ResponseEntity<T> response = exchange(url, HttpMethod.valueOf(method.name()), requestEntity, responseType,
                uriVariables);
        return new z<T>(response.getBody(), response.getHeaders(), response.getStatusCode());
    }

    /**
     * postForObject(): posts the request and returns the body read as responseType; without a
     * responseType the answer's body is not read and null is returned.
     */
    public <T> T b(String url, Object request, Class<T> responseType, Object[] uriVariables) {
        if (responseType == null) {
            postForLocation(url, request, uriVariables);
            return null;
        }
        return postForObject(url, request, responseType, uriVariables);
    }
}
