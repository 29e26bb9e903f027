/*
 * Process-wide static state lives here: the CMIS session, the REST session, the menu and plugin
 * states, the maintenance flag, the PIN timer and a remembered linking folder. CMIS work goes
 * through OpenCMIS's browser binding. REST calls go through request, carrying the CALVASESSIONID
 * header once getRestSession has stored a session. getUrl reads the URL through MainActivity's
 * static context, so MainActivity must have been created before any of these calls. Menu status
 * flows from executeWithMenuStatus into two JSON arrays, then through the traverse methods into a
 * map and a flag, which setMenuItemVisibility and isFavouritePluginActivated read. Local files
 * live in the two external-storage folders of CalvaDriveConstant.
 */
package de.gartevan.calvadrive.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.gartevan.calvadrive.CalvaActivity;
import de.gartevan.calvadrive.MainActivity;
import de.gartevan.calvadrive.R;
import de.gartevan.calvadrive.api.model.SessionResponse;
import de.gartevan.calvadrive.api.model.User;
import de.gartevan.calvadrive.authentication.AccountUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.login.LoginException;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.AclPropagation;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's shared helpers: the CMIS session and the REST calls to the server, the browser views'
 * states, the PIN timer, files and formats.
 */
public final class CalvaUtils {

    private static final String TAG = CalvaUtils.class.getSimpleName();
    /**
     * Request header that carries the REST session id on each call after login.
     */
    private static final String SESSION_HEADER = "CALVASESSIONID";
    /**
     * Multi-valued property listing the user ids that marked a document; isMarkedFavourite
     * compares it with the REST session's user id.
     */
    private static final String FAVOURITE_PROPERTY = "dssec:favouriteUsers";
    /**
     * Used for both the connect and read timeouts, of CMIS and REST alike: 10000 ms, that is 10 s.
     */
    private static final int TIMEOUT_MS = 10000;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Shared by every screen; replaced by each createSession, including the one LoginTask makes.
     */
    private static Session currentSession;
    private static SessionResponse restSession;
    /** On the uptime clock; none noted yet counts as long ago. */
    private static long backgroundSince = Long.MIN_VALUE / 2;
    private static boolean maintenanceActive;
    private static boolean favouritePluginActivated;
    /**
     * Replaced only by executeWithMenuStatus when both answers parse, and read by the traverse
     * methods on the main thread.
     */
    private static JSONArray menuStatusList = new JSONArray();
    private static JSONArray pluginStatusList = new JSONArray();
    /**
     * Entries stay from earlier runs, so an item missing from a later menu status keeps its last
     * visibility.
     */
    private static final Map<String, Boolean> menuItemVisibility = new HashMap<>();
    private static Folder parentLinkingFolder;

    private CalvaUtils() {
    }

    /**
     * Opens a CMIS session (browser binding at url/cmis/browser) on the server's first repository.
     * A wrong login throws CmisPermissionDeniedException, an unreachable server
     * CmisConnectionException.
     */
    public static Session createSession(String url, String user, String password) {
        // OpenCMIS takes all session settings as strings, so the timeouts are passed as text.
        Map<String, String> parameters = new HashMap<>();
        parameters.put(SessionParameter.USER, user);
        parameters.put(SessionParameter.PASSWORD, password);
        parameters.put(SessionParameter.BINDING_TYPE, BindingType.BROWSER.value());
        parameters.put(SessionParameter.BROWSER_URL, url + "/cmis/browser");
        parameters.put(SessionParameter.CONNECT_TIMEOUT, String.valueOf(TIMEOUT_MS));
        parameters.put(SessionParameter.READ_TIMEOUT, String.valueOf(TIMEOUT_MS));
        SessionFactory factory = SessionFactoryImpl.newInstance();
        // Only the first repository the server lists is used. The new session becomes
        // currentSession, which getCurrentSession and isSharedFolder rely on.
        currentSession = factory.getRepositories(parameters).get(0).createSession();
        return currentSession;
    }

    /**
     * The session of the app's account, opened once with its stored password and URL.
     */
    public static Session getCurrentSession(Context context, Activity activity) throws LoginException {
        Account account = AccountUtils.getCurrentAccount(context);
        if (account == null) {
            throw new LoginException("No account");
        }
        // The session is reopened when none exists yet, or when its USER parameter differs from
        // the current account, for instance after the account changed.
        if (currentSession == null
                || !account.name.equals(currentSession.getSessionParameters().get(SessionParameter.USER))) {
            // Uses the URL stored at login and the password kept with the account.
            createSession(getUrl(), account.name, AccountManager.get(context).getPassword(account));
        }
        return currentSession;
    }

    public static OperationContext getDefaultOperationContext() {
        // "cmis:none" asks for no renditions, which keeps plain listings small; the search context
        // is built the same way.
        return operationContext("cmis:none");
    }

    /** Asks for thumbnail renditions as well, for the tile view. */
    public static OperationContext getTileViewOperationContext() {
        return operationContext("cmis:thumbnail");
    }

    public static OperationContext getSearchOperationContext() {
        return operationContext("cmis:none");
    }

    /**
     * "*" fetches all properties, among them the favourite list. ACLs feed isSharedFolder and
     * allowable actions feed the upload button. With caching off, each fetch asks the server
     * again. Up to 1000 children come back per page.
     */
    private static OperationContext operationContext(String renditionFilter) {
        OperationContextImpl operationContext = new OperationContextImpl();
        operationContext.setFilterString("*");
        operationContext.setIncludeAcls(true);
        operationContext.setIncludeAllowableActions(true);
        operationContext.setRenditionFilterString(renditionFilter);
        operationContext.setCacheEnabled(false);
        operationContext.setMaxItemsPerPage(1000);
        return operationContext;
    }

    /**
     * Grants the user the permission (cmis:read or cmis:write) on the object.
     */
    public static void addAcl(CmisObject object, String userId, String permission, Session session, Activity activity)
            throws LoginException {
        // Without a session one is fetched or opened, which throws LoginException when no account
        // exists.
        if (session == null) {
            session = getCurrentSession(activity.getApplicationContext(), activity);
        }
        Ace ace = session.getObjectFactory().createAce(userId, Collections.singletonList(permission));
        // Only adds: the list of ACEs to remove is null, and the repository decides how the change
        // reaches children.
        session.applyAcl(object, Collections.singletonList(ace), null, AclPropagation.REPOSITORYDETERMINED);
    }

    /**
     * How many other principals than the creator (and everyone) the object's ACL names.
     */
    public static int isSharedFolder(CmisObject object) {
        Acl acl = object.getAcl();
        if (acl == null || acl.getAces() == null || currentSession == null) {
            return 0;
        }
        String anyone = currentSession.getRepositoryInfo().getPrincipalIdAnyone();
        int count = 0;
        for (Ace ace : acl.getAces()) {
            String principal = ace.getPrincipalId();
            // Only direct entries count, so rights inherited from a parent don't. For an ACL with
            // the creator, "anyone" and two other users set directly, the result is 2.
            if (ace.isDirect() && !principal.equals(object.getCreatedBy()) && !principal.equals(anyone)) {
                count++;
            }
        }
        return count;
    }

    /** True when the logged-in user marked the document as favourite. */
    public static boolean isMarkedFavourite(CmisObject object) {
        List<Object> users = object.getPropertyValue(FAVOURITE_PROPERTY);
        // False until a REST session exists, since the user id comes only from it.
        return users != null && restSession != null && users.contains(restSession.getUserID());
    }

    public static void setUploadButtonVisibiltity(CmisObject folder, ImageButton button) {
        boolean allowed = folder != null && !"ds:linkingFolder".equals(folder.getType().getId())
                && folder.getAllowableActions() != null
                && folder.getAllowableActions().getAllowableActions().contains(Action.CAN_CREATE_DOCUMENT);
        button.setEnabled(allowed);
        // Alpha 0 hides the icon but keeps its space in the layout; setEnabled(false) stops
        // clicks. A linking folder never allows uploads, whatever its actions say.
        button.setImageAlpha(allowed ? 255 : 0);
    }

    public static void setParentLinkingFolder(Folder folder) {
        parentLinkingFolder = folder;
    }

    public static Folder getParentLinkingFolder() {
        return parentLinkingFolder;
    }

    /** The server URL stored at login. */
    public static String getUrl() {
        // "" when no URL was stored; reading it needs MainActivity.onCreate to have run.
        return preferences(MainActivity.getAppContext()).getString("pref_key_url", "");
    }

    /** The id of the last REST session, null before one was opened. */
    public static String getSessionId() {
        return restSession == null ? null : restSession.getSessionID();
    }

    /**
     * Opens a REST session with the account's login; null when the server can't be asked.
     */
    public static SessionResponse getRestSession(String url, Context context) {
        Account account = AccountUtils.getCurrentAccount(context);
        if (account == null) {
            return null;
        }
        String login = account.name + ":" + AccountManager.get(context).getPassword(account);
        // NO_WRAP keeps the Base64 on one line, as a header value requires.
        String authorization = "Basic " + Base64.encodeToString(login.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        try {
            String answer = request("GET", url + "/rest/session", "Authorization", authorization);
            // Jackson's parse errors are IOExceptions too. On any failure the previous restSession
            // stays, even though this call returns null.
            restSession = MAPPER.readValue(answer, SessionResponse.class);
        } catch (IOException e) {
            Log.e(TAG, "Can't open a REST session", e);
            return null;
        }
        return restSession;
    }

    /**
     * The ids of the users whose name or login contains the text; null when the lookup fails.
     */
    public static String[] getUserList(String url, SessionResponse response, String text) {
        if (response == null) {
            return null;
        }
        try {
            // The search text is URL-encoded, so "a b" is sent as "a+b". With no match the result
            // is an empty array rather than null.
            String answer = request("GET", url + "/rest/users?search=" + URLEncoder.encode(text, "UTF-8"),
                    SESSION_HEADER, response.getSessionID());
            User[] users = MAPPER.readValue(answer, User[].class);
            String[] ids = new String[users.length];
            for (int i = 0; i < users.length; i++) {
                ids[i] = users[i].getUserId();
            }
            return ids;
        } catch (IOException e) {
            Log.e(TAG, "Can't look up users", e);
            return null;
        }
    }

    /**
     * Opens a REST session in the background, then hands its id (null without one) to the
     * consumer on the main thread.
     */
    public static void executeWithSessionId(final Consumer<String> consumer) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // A new REST session is opened on every call, even when one already exists.
                SessionResponse response = getRestSession(getUrl(), MainActivity.getAppContext());
                return response == null ? null : response.getSessionID();
            }

            @Override
            protected void onPostExecute(String sessionId) {
                consumer.accept(sessionId);
            }
        }.execute();
    }

    /**
     * Fetches the server's menu status and plugin status in the background, takes them over and
     * hands the menu status to the consumer on the main thread; nothing happens when it fails.
     */
    public static void executeWithMenuStatus(final Consumer<String> consumer) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // A session is opened only when none exists yet. If that fails, the requests
                    // still go out, just without the session header.
                    if (getSessionId() == null) {
                        getRestSession(getUrl(), MainActivity.getAppContext());
                    }
                    String menuStatus = request("GET", getUrl() + "/rest/menustatus", SESSION_HEADER, getSessionId());
                    String pluginStatus = request("GET", getUrl() + "/rest/pluginstatus", SESSION_HEADER, getSessionId());
                    // Both requests finish before either array is replaced. If the plugin answer
                    // does not parse, the menu array has already changed, but the null result
                    // skips the traversal.
                    menuStatusList = new JSONArray(menuStatus);
                    pluginStatusList = new JSONArray(pluginStatus);
                    return menuStatus;
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "Can't get the menu status", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String menuStatus) {
                // The traversals run on the main thread, before the consumer, so the consumer
                // already sees the new visibility map and favourite flag.
                if (menuStatus != null) {
                    traverseMenuItemVisibilityList();
                    traversePluginStatusList();
                    consumer.accept(menuStatus);
                }
            }
        }.execute();
    }

    /** Takes the visibility of each navigation item from the menu status. */
    public static void traverseMenuItemVisibilityList() {
        for (int i = 0; i < menuStatusList.length(); i++) {
            JSONObject item = menuStatusList.optJSONObject(i);
            if (item != null) {
                // An item without "visible" counts as visible, and one without "name" is stored
                // under "".
                menuItemVisibility.put(item.optString("name"), item.optBoolean("visible", true));
            }
        }
    }

    /** Takes the favourite plugin's state from the plugin status. */
    public static void traversePluginStatusList() {
        for (int i = 0; i < pluginStatusList.length(); i++) {
            JSONObject plugin = pluginStatusList.optJSONObject(i);
            // Without a "favourite" entry the flag keeps its last value; a missing "active" reads
            // as false. If there are several entries, the last one wins.
            if (plugin != null && "favourite".equals(plugin.optString("name"))) {
                favouritePluginActivated = plugin.optBoolean("active");
            }
        }
    }

    /** Shows or hides the navigation items nav_&lt;name&gt; as the menu status says. */
    public static void setMenuItemVisibility(CalvaActivity activity) {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        for (Map.Entry<String, Boolean> entry : menuItemVisibility.entrySet()) {
            // getIdentifier gives 0 when no such id exists, so names without a matching nav_ item
            // are skipped. The name "trash" maps to R.id.nav_trash.
            int id = activity.getResources().getIdentifier("nav_" + entry.getKey(), "id", activity.getPackageName());
            MenuItem item = id == 0 ? null : navigationView.getMenu().findItem(id);
            if (item != null) {
                item.setVisible(entry.getValue());
            }
        }
    }

    public static boolean isFavouritePluginActivated() {
        return favouritePluginActivated;
    }

    /**
     * Asks the server whether it is in maintenance; when it can't be asked, the given status is
     * taken.
     */
    public static void setMaintenanceActiveStatus(boolean statusIfUnknown, Context context) {
        try {
            // The request runs on the calling thread, and so does the JSON parse of "active"; a
            // missing key throws JSONException and falls back as well.
            String answer = request("GET", getUrl() + "/rest/maintenance", SESSION_HEADER, getSessionId());
            maintenanceActive = new JSONObject(answer).getBoolean("active");
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Can't get the maintenance status", e);
            maintenanceActive = statusIfUnknown;
        }
    }

    public static boolean isMaintenanceActive() {
        return maintenanceActive;
    }

    private static String request(String method, String url, String headerName, String headerValue) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        // The header is only set when there is a value, so before any REST session the request
        // goes out without CALVASESSIONID.
        if (headerValue != null) {
            connection.setRequestProperty(headerName, headerValue);
        }
        // getInputStream throws IOException for an error status, so callers handle server errors
        // in the same catch as network failures. The body is read as UTF-8, and the connection is
        // closed even when reading fails.
        try (InputStream in = connection.getInputStream()) {
            return new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** Lets the app reach the server from the main thread and hand file uris to other apps. */
    public static void initConnectionPermission() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null with no network at all, which counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * Puts the browser into its state: the spinner while loading, the offline notice instead of
     * the list when offline, the empty notice for an empty folder.
     */
    public static void toggleCalvaBrowserGUI(View rootView, boolean loading, boolean online, boolean empty,
                                             SharedPreferences privatePref) {
        toggleCalvaBrowserGUIShared(rootView, loading, online, empty);
    }

    /**
     * Each view is looked up and is optional, so layouts that lack some of them still work.
     */
    public static void toggleCalvaBrowserGUIShared(View rootView, boolean loading, boolean online, boolean empty) {
        View offline = rootView.findViewById(R.id.offline);
        if (offline != null) {
            offline.setVisibility(online ? View.GONE : View.VISIBLE);
        }
        SwipeRefreshLayout swipe = rootView.findViewById(R.id.swipe_refresh_browser_listview);
        if (swipe != null) {
            swipe.setRefreshing(loading);
        }
        for (int id : new int[]{R.id.browser_listview, R.id.browser_gridview}) {
            View browser = rootView.findViewById(id);
            if (browser != null) {
                // INVISIBLE rather than GONE keeps the list's space while the offline notice
                // shows.
                browser.setVisibility(online ? View.VISIBLE : View.INVISIBLE);
            }
        }
        View emptyFolder = rootView.findViewById(R.id.emptyFolder);
        if (emptyFolder != null) {
            // The empty notice shows only when online and empty. With loading on, offline and
            // empty, the result is: spinner on, offline notice visible, lists invisible, empty
            // notice gone.
            emptyFolder.setVisibility(online && empty ? View.VISIBLE : View.GONE);
        }
    }

    /** The icon of the file's type, chosen by the family of its MIME type. */
    public static int selectItemIcon(String name) {
        // The type comes from the name's extension; a name without a known extension yields
        // application/octet-stream and thus ic_document.
        String type = getMimeType(name);
        if (type.startsWith("image/")) {
            return R.drawable.ic_image;
        } else if (type.startsWith("text/")) {
            return R.drawable.ic_text;
        } else if (type.equals("application/pdf")) {
            return R.drawable.ic_pdf;
        } else if (type.startsWith("audio/") || type.startsWith("video/")) {
            return R.drawable.ic_media;
        }
        return R.drawable.ic_document;
    }

    public static String getMimeType(String path) {
        String type = URLConnection.guessContentTypeFromName(path);
        return type != null ? type : "application/octet-stream";
    }

    public static String convertDateToString(GregorianCalendar calendar) {
        if (calendar == null) {
            return "";
        }
        // Day.month.year and 24-hour time, formatted in the device's default time zone; a null
        // calendar gives "".
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(calendar.getTime());
    }

    /** "date, size" for the second line of a row. */
    public static String formatToInfoList(GregorianCalendar calendar, long size, Context context) {
        // A null calendar gives a line that starts with ", ". The size is rounded to a short unit
        // by the platform formatter.
        return convertDateToString(calendar) + ", " + Formatter.formatShortFileSize(context, size);
    }

    public static void noteBackgroundTimeForPIN() {
        backgroundSince = SystemClock.elapsedRealtime();
    }

    public static long getSecondsInBackground() {
        // Integer division drops the remainder, so 59999 ms in the background count as 59 seconds.
        return (SystemClock.elapsedRealtime() - backgroundSince) / 1000;
    }

    public static boolean isPinActivated(Context context) {
        return preferences(context).getBoolean("pref_key_pin_active", false);
    }

    public static long getAllowedTimeInBackground(Context context) {
        // 60 when nothing was stored.
        return preferences(context).getLong("pref_key_pin_time", 60L);
    }

    /** Encrypts the text with the app's key; the same text always gives the same result. */
    public static String encryptString(String text) {
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
            // One way to size the output: 4 bytes of text pad to one 16-byte block, which encodes
            // to 24 Base64 characters.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Can't encrypt", e);
            // "" on failure, the same value decryptString returns for input it can't read.
            return "";
        }
    }

    /** Reverses encryptString; "" for anything it did not make. */
    public static String decryptString(String text) {
        try {
            byte[] decrypted = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "Can't decrypt", e);
            return "";
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        // The key is rebuilt on every call from the first 16 bytes of a SHA-256 digest, so the AES
        // key is 128 bits.
        byte[] key = MessageDigest.getInstance("SHA-256").digest("de.gartevan.calvadrive".getBytes(StandardCharsets.UTF_8));
        // ECB uses no IV, which is why equal texts give equal results.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
        return cipher;
    }

    private static SharedPreferences preferences(Context context) {
        // Same file MainActivity writes, so the login URL and the PIN settings share one store.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Creates the download folder (with its .nomedia) and the temporary folder. */
    public static void checkCalvaFileSystem() {
        // mkdirs does nothing when the folders already exist, so this is called freely before
        // every file write.
        new File(CalvaDriveConstant.CALVA_DATA_TMP).mkdirs();
        File download = new File(CalvaDriveConstant.CALVA_DATA_DOWNLOAD);
        download.mkdirs();
        try {
            // .nomedia keeps the media scanner from listing downloaded files in gallery apps;
            // createNewFile returns false when it already exists.
            new File(download, ".nomedia").createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "Can't create .nomedia", e);
        }
    }

    /** Deletes the temporary files, but those whose names start with keepPrefix (if given). */
    public static void cleanUpTmp(String keepPrefix) {
        // listFiles is null when the folder does not exist or can't be read, and then nothing is
        // deleted.
        File[] files = new File(CalvaDriveConstant.CALVA_DATA_TMP).listFiles();
        if (files != null) {
            for (File file : files) {
                if (keepPrefix == null || !file.getName().startsWith(keepPrefix)) {
                    // deleteQuietly also removes subfolders and ignores any failure.
                    FileUtils.deleteQuietly(file);
                }
            }
        }
    }

    public static void deleteFolder(String path) {
        FileUtils.deleteQuietly(new File(path));
    }

    public static byte[] readContentIntoByteArray(File file) {
        try {
            return FileUtils.readFileToByteArray(file);
        } catch (IOException e) {
            Log.e(TAG, "Can't read " + file, e);
            // An empty array is returned on failure, so the caller cannot tell a failed read from
            // an empty file.
            return new byte[0];
        }
    }

    /** Writes the document into the temporary folder and opens it in its app. */
    public static boolean openFile(InputStream in, Activity activity, Document document) throws IOException {
        checkCalvaFileSystem();
        // The document's name is used as is, so a temporary file with the same name is
        // overwritten.
        File file = new File(CalvaDriveConstant.CALVA_DATA_TMP, document.getName());
        try (OutputStream out = new FileOutputStream(file)) {
            IOUtils.copy(in, out);
        } finally {
            // The input stream is closed even when copying fails; an IOException from the copy
            // reaches the caller.
            in.close();
        }
        return openFileInAssociatedApp(activity, file, getMimeType(document.getName()));
    }

    /** Opens the file in the app registered for its type; false when there is none. */
    public static boolean openFileInAssociatedApp(Activity activity, File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A plain file uri is handed over, which the VmPolicy set in initConnectionPermission
        // permits.
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Without a matching app, nothing is started and the caller gets false to report.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    /**
     * Asks the camera app for a photo written to a new file in the temporary folder (request
     * code 2) and returns its path; null when there is no camera app.
     */
    public static String dispatchTakePictureIntent(SwipeRefreshLayout swipeRefreshLayout, Activity activity, Fragment fragment) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Toast.makeText(swipeRefreshLayout.getContext(), R.string.no_application, Toast.LENGTH_SHORT).show();
            return null;
        }
        checkCalvaFileSystem();
        // The millisecond timestamp gives each photo its own name. The path is returned because
        // the camera writes to EXTRA_OUTPUT, and the caller needs the path to find the photo when
        // the result comes back.
        File photo = new File(CalvaDriveConstant.CALVA_DATA_TMP, "foto_" + System.currentTimeMillis() + ".jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        // Started through the fragment, so the result arrives in the fragment's onActivityResult.
        fragment.startActivityForResult(intent, 2);
        return photo.getAbsolutePath();
    }
}
