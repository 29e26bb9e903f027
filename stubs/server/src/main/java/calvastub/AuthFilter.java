/*
 * Stand-in server: checks the Basic login of every CMIS request against the users file (403 when
 * it is wrong, as the real server answers) and hands the request on under the user's id, so that
 * the InMemory repository's creator and ACL principals are user ids.
 */
package calvastub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class AuthFilter implements Filter {

    /** [login, password] from a Basic Authorization header, or null. */
    static String[] basicLogin(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String[] login = basicLogin(request);
        String principal = null;
        if (login != null && StandIn.SYSTEM.equals(login[0]) && StandIn.SYSTEM_PASSWORD.equals(login[1])) {
            principal = StandIn.SYSTEM;
        } else if (login != null) {
            StandIn.User user = StandIn.authenticate(login[0], login[1]);
            principal = user == null ? null : user.userId();
        }
        if (principal == null) {
            ((HttpServletResponse) resp).sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid login");
            return;
        }
        final String authorization = "Basic " + Base64.getEncoder()
                .encodeToString((principal + ":" + login[1]).getBytes(StandardCharsets.UTF_8));
        chain.doFilter(new HttpServletRequestWrapper(request) {
            @Override
            public String getHeader(String name) {
                return "Authorization".equalsIgnoreCase(name) ? authorization : super.getHeader(name);
            }
        }, resp);
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
