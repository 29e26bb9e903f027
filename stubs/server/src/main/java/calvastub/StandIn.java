/*
 * Stand-in server for the app's document server: the state that the CMIS side and the REST side
 * share (users, REST sessions, favourites) and the settings.
 */
package calvastub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;

final class StandIn {

    static final ObjectMapper JSON = new ObjectMapper();
    static final String SYSTEM = "system";
    /** The system login's password, made anew at each start; it seeds the repository. */
    static final String SYSTEM_PASSWORD = UUID.randomUUID().toString();

    record User(String login, String password, String userId, String name) {
    }

    static Path dataDir;
    static String cmisUrl;
    static final Map<String, User> usersByLogin = new LinkedHashMap<>();
    static final Map<String, User> restSessions = new ConcurrentHashMap<>();
    /** Object ids each user (by user id) marked as favourite, in marking order. */
    static final Map<String, Set<String>> favourites = new ConcurrentHashMap<>();
    /** Settings switched while the server runs (PUT /rest/settings); they win over the file. */
    static final ObjectNode overrides = JSON.createObjectNode();
    static volatile String favouriteQueryId;
    private static final Map<String, Session> cmisSessions = new HashMap<>();

    private StandIn() {
    }

    static void loadUsers() throws IOException {
        for (String line : Files.readAllLines(dataDir.resolve("users.txt"), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] f = line.split("\t");
                usersByLogin.put(f[0], new User(f[0], f[1], f[2], f[3]));
            }
        }
    }

    /** The user with this login and password, or null. */
    static User authenticate(String login, String password) {
        User user = usersByLogin.get(login);
        return user != null && user.password().equals(password) ? user : null;
    }

    static List<User> findUsers(String text) {
        String needle = text.toLowerCase();
        List<User> found = new ArrayList<>();
        for (User user : usersByLogin.values()) {
            if (user.login().toLowerCase().contains(needle) || user.name().toLowerCase().contains(needle)) {
                found.add(user);
            }
        }
        return found;
    }

    /** Read at every request, so that it may be edited while the server runs. */
    static JsonNode settings() throws IOException {
        ObjectNode settings = (ObjectNode) JSON.readTree(dataDir.resolve("settings.json").toFile());
        synchronized (overrides) {
            settings.setAll(overrides.deepCopy());
        }
        return settings;
    }

    static Set<String> favouritesOf(String userId) {
        return favourites.computeIfAbsent(userId, id -> new LinkedHashSet<>());
    }

    /** A CMIS client session on this server, for the login; made once. */
    static synchronized Session cmis(String login, String password) {
        return cmisSessions.computeIfAbsent(login, l -> {
            Map<String, String> parameters = new HashMap<>();
            parameters.put(SessionParameter.USER, login);
            parameters.put(SessionParameter.PASSWORD, password);
            parameters.put(SessionParameter.BINDING_TYPE, BindingType.BROWSER.value());
            parameters.put(SessionParameter.BROWSER_URL, cmisUrl);
            return SessionFactoryImpl.newInstance().getRepositories(parameters).get(0).createSession();
        });
    }
}
