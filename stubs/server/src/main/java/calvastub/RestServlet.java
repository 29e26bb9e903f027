/*
 * Stand-in server: the server's REST API under /rest. Every answer is computed from the request,
 * the users file, the settings file and the server's state.
 */
package calvastub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;

public class RestServlet extends HttpServlet {

    static final String SESSION_HEADER = "CALVASESSIONID";
    static final String FAVOURITE_TYPE = "dssec:favourite";
    static final String FAVOURITE_USERS = "dssec:favouriteUsers";

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        String method = request.getMethod();
        if ("GET".equals(method) && "/session".equals(path)) {
            String[] login = AuthFilter.basicLogin(request);
            StandIn.User user = login == null ? null : StandIn.authenticate(login[0], login[1]);
            if (user == null) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid login");
                return;
            }
            String sessionId = UUID.randomUUID().toString();
            StandIn.restSessions.put(sessionId, user);
            ObjectNode answer = StandIn.JSON.createObjectNode();
            answer.put("sessionID", sessionId);
            answer.put("userID", user.userId());
            json(response, answer);
            return;
        }
        if ("GET".equals(method) && "/backgroundimage".equals(path)) {
            response.setContentType("image/png");
            response.getOutputStream().write(Files.readAllBytes(StandIn.dataDir.resolve("background.png")));
            return;
        }
        if ("PUT".equals(method) && "/settings".equals(path)) {
            JsonNode switched = StandIn.JSON.readTree(request.getInputStream());
            synchronized (StandIn.overrides) {
                StandIn.overrides.setAll((ObjectNode) switched);
            }
            json(response, StandIn.settings());
            return;
        }
        String sessionId = request.getHeader(SESSION_HEADER);
        StandIn.User user = sessionId == null ? null : StandIn.restSessions.get(sessionId);
        if (user == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "No session");
            return;
        }
        if ("GET".equals(method) && "/v19.4/settings/color".equals(path)) {
            json(response, StandIn.settings().path("color"));
        } else if ("GET".equals(method) && "/menustatus".equals(path)) {
            json(response, StandIn.settings().path("menuStatus"));
        } else if ("GET".equals(method) && "/pluginstatus".equals(path)) {
            json(response, StandIn.settings().path("pluginStatus"));
        } else if ("GET".equals(method) && "/maintenance".equals(path)) {
            json(response, StandIn.JSON.createObjectNode().put("active", StandIn.settings().path("maintenance").asBoolean()));
        } else if ("GET".equals(method) && "/users".equals(path)) {
            ArrayNode users = StandIn.JSON.createArrayNode();
            String search = request.getParameter("search");
            for (StandIn.User found : StandIn.findUsers(search == null ? "" : search)) {
                users.addObject().put("userId", found.userId());
            }
            json(response, users);
        } else if ("POST".equals(method) && "/v2.0/notifications".equals(path)) {
            JsonNode mail = StandIn.JSON.readTree(request.getInputStream());
            ObjectNode entry = StandIn.JSON.createObjectNode();
            entry.put("from", user.userId());
            entry.set("mail", mail);
            recordNotification(entry.toString());
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else if ("PUT".equals(method) && path.startsWith("/v1.0/favourite/")) {
            boolean mark = StandIn.JSON.readTree(request.getInputStream()).path("markAsFavourite").asBoolean();
            try {
                markFavourite(user, path.substring("/v1.0/favourite/".length()), mark);
            } catch (CmisBaseException e) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
                return;
            }
            json(response, StandIn.JSON.createObjectNode());
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /** Appends the mail to the notifications file (-Dnotifications, target/notifications.log). */
    private static synchronized void recordNotification(String line) throws IOException {
        Path file = Paths.get(System.getProperty("notifications", "target/notifications.log"));
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.write(file, Collections.singletonList(line), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
    }

    /**
     * Marks or unmarks the object for the user: the user's id in the object's favourite property,
     * and the object among the user's children of /favouriteQuery.
     */
    private static void markFavourite(StandIn.User user, String objectId, boolean mark) {
        Session session = StandIn.cmis(user.login(), user.password());
        CmisObject object = session.getObject(objectId);
        List<Object> types = new ArrayList<>();
        if (object.getSecondaryTypes() != null) {
            object.getSecondaryTypes().forEach(type -> types.add(type.getId()));
        }
        if (!types.contains(FAVOURITE_TYPE)) {
            types.add(FAVOURITE_TYPE);
        }
        List<String> users = new ArrayList<>();
        List<String> current = object.getPropertyValue(FAVOURITE_USERS);
        if (current != null) {
            users.addAll(current);
        }
        users.remove(user.userId());
        if (mark) {
            users.add(user.userId());
            StandIn.favouritesOf(user.userId()).add(objectId);
        } else {
            StandIn.favouritesOf(user.userId()).remove(objectId);
        }
        Map<String, Object> properties = new HashMap<>();
        properties.put(PropertyIds.SECONDARY_OBJECT_TYPE_IDS, types);
        properties.put(FAVOURITE_USERS, users);
        object.updateProperties(properties);
    }

    private static void json(HttpServletResponse response, JsonNode body) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        try (Writer writer = response.getWriter()) {
            writer.write(StandIn.JSON.writeValueAsString(body));
        }
    }
}
