/*
 * Stand-in for the app's document server, on 127.0.0.1: CMIS (browser binding at /cmis/browser)
 * handed to Apache Chemistry's InMemory repository, and the REST API at /rest. Usage:
 * StandInServer <port> [data folder, default data]. On start it creates each user's home folder,
 * the projects in /workspace, a linking folder in each home and /favouriteQuery.
 */
package calvastub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.DispatcherType;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.AclPropagation;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.chemistry.opencmis.server.impl.CmisRepositoryContextListener;
import org.apache.chemistry.opencmis.server.impl.browser.CmisBrowserBindingServlet;
import org.apache.chemistry.opencmis.server.shared.BasicAuthCallContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public final class StandInServer {

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        StandIn.dataDir = Paths.get(args.length > 1 ? args[1] : "data");
        StandIn.loadUsers();

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        context.addEventListener(new CmisRepositoryContextListener());
        context.addFilter(AuthFilter.class, "/cmis/*", EnumSet.of(DispatcherType.REQUEST));
        ServletHolder browser = new ServletHolder(new CmisBrowserBindingServlet());
        browser.setInitParameter("callContextHandler", BasicAuthCallContextHandler.class.getName());
        context.addServlet(browser, "/cmis/browser/*");
        context.addServlet(new ServletHolder(new RestServlet()), "/rest/*");
        server.setHandler(context);
        server.start();

        StandIn.cmisUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/cmis/browser";
        seed(StandIn.cmis(StandIn.SYSTEM, StandIn.SYSTEM_PASSWORD));
        System.out.println("Stand-in server ready at http://127.0.0.1:" + connector.getLocalPort());
        server.join();
    }

    private static void seed(Session session) throws Exception {
        Folder root = session.getRootFolder();
        StandIn.favouriteQueryId = folder(root, "favouriteQuery").getId();

        Folder workspace = folder(root, "workspace");
        Folder alpha = folder(workspace, "Project Alpha");
        Folder alphaDocuments = folder(alpha, "Documents");
        folder(alphaDocuments, "Drafts");
        text(alphaDocuments, "specification.txt", "What Project Alpha builds.");
        text(alpha, "plan.txt", "Milestones of Project Alpha.");
        Folder beta = folder(workspace, "Project Beta");
        text(beta, "budget.txt", "Budget of Project Beta.");

        Folder home = folder(root, "home");
        for (StandIn.User user : StandIn.usersByLogin.values()) {
            // a home is the user's own: only the user has access, and the user fills it
            session.applyAcl(folder(home, user.login()),
                    Collections.singletonList(StandInService.ace(user.userId(), "cmis:all")), null,
                    AclPropagation.OBJECTONLY);
            Folder userHome = (Folder) StandIn.cmis(user.login(), user.password()).getObjectByPath("/home/" + user.login());
            text(folder(userHome, "Documents"), "notes.txt", "Notes of " + user.name() + ".");
            image(userHome, "photo.png");
            text(userHome, "report.txt", "A report by " + user.name() + ".");
            Map<String, Object> deleted = properties("cmis:document", "old-report.txt");
            deleted.put(PropertyIds.SECONDARY_OBJECT_TYPE_IDS, Collections.singletonList("dssec:deleted"));
            userHome.createDocument(deleted, content("old-report.txt", "text/plain",
                    "Deleted.".getBytes(StandardCharsets.UTF_8)), VersioningState.NONE);
            Map<String, Object> link = properties(StandInService.LINKING_FOLDER, "Alpha Documents");
            link.put(StandInService.LINK_TARGET, alphaDocuments.getPath());
            userHome.createFolder(link);
        }
    }

    private static Map<String, Object> properties(String type, String name) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(PropertyIds.OBJECT_TYPE_ID, type);
        properties.put(PropertyIds.NAME, name);
        return properties;
    }

    private static Folder folder(Folder parent, String name) {
        return parent.createFolder(properties("cmis:folder", name));
    }

    private static void text(Folder parent, String name, String text) {
        parent.createDocument(properties("cmis:document", name),
                content(name, "text/plain", text.getBytes(StandardCharsets.UTF_8)), VersioningState.NONE);
    }

    private static void image(Folder parent, String name) throws Exception {
        BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x2E86C1));
        graphics.fillRect(0, 0, 200, 150);
        graphics.setColor(new Color(0xF4D03F));
        graphics.fillOval(60, 35, 80, 80);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        parent.createDocument(properties("cmis:document", name), content(name, "image/png", png.toByteArray()),
                VersioningState.NONE);
    }

    private static ContentStreamImpl content(String name, String mimeType, byte[] bytes) {
        return new ContentStreamImpl(name, BigInteger.valueOf(bytes.length), mimeType, new ByteArrayInputStream(bytes));
    }

}
