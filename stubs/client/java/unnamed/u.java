/*
 * Stand-in for the obfuscated name of Spring for Android's HttpMethod, as the app's REST tasks
 * pass it to org.springframework.web.client.g.
 */
package unnamed;

public enum u {
    GET
}
