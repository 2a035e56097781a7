package selmezo.webserver;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The dashboard's shared token. With an empty token nothing is required; otherwise a request
 * carries it as "Authorization: Bearer <token>", or as ?token= on a URL the browser opens itself,
 * such as the event stream.
 */
public class DashboardAuth {

    private final String token;

    public DashboardAuth(String token) {
        this.token = token != null ? token : "";
    }

    public boolean required() {
        return !token.isEmpty();
    }

    public boolean check(HttpExchange x) {
        String header = x.getRequestHeaders().getFirst("Authorization");
        // The scheme match is case-sensitive. A header that fails still lets the query parameters
        // be tried.
        if (header != null && header.startsWith("Bearer ") && matches(header.substring(7))) return true;
        String query = x.getRequestURI().getRawQuery();
        if (query == null) return false;
        for (String param : query.split("&")) {
            // The value is URL-decoded before comparing, and any one token= parameter that matches
            // is enough.
            if (param.startsWith("token=")
                    && matches(URLDecoder.decode(param.substring(6), StandardCharsets.UTF_8))) return true;
        }
        return false;
    }

    private boolean matches(String given) {
        // MessageDigest.isEqual takes time that does not depend on where the bytes first differ.
        return MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
    }
}
