/*
 * Stand-in for the obfuscated name of Spring for Android's Jackson 2 message converter, which
 * reads and writes the API's JSON models.
 */
package unnamed;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

public class bg extends MappingJackson2HttpMessageConverter {
}
