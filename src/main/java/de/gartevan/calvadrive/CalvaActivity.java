/*
 * Main screen: a navigation drawer plus one content container whose fragment displayView swaps.
 * Settings and Info open as separate activities instead. onCreate builds the toolbar and drawer
 * and locks the drawer open on wide layouts. It picks the first screen only after the
 * CalvaUtils.executeWithSessionId callback runs. currentPos records the screen shown; RefreshTask
 * and onBackPressed both branch on it. Refreshes block touches on the window, and onPause/onResume
 * together send the user to CheckPinActivity after too long in the background.
 */
package de.gartevan.calvadrive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.gartevan.calvadrive.authentication.AccountUtils;
import de.gartevan.calvadrive.custom.Customizer;
import de.gartevan.calvadrive.fragment.DownloadedFilesFragment;
import de.gartevan.calvadrive.fragment.FavouriteFragment;
import de.gartevan.calvadrive.fragment.MaintenanceFragment;
import de.gartevan.calvadrive.fragment.MyFilesFragment;
import de.gartevan.calvadrive.fragment.SearchFragment;
import de.gartevan.calvadrive.fragment.SharedFilesFragment;
import de.gartevan.calvadrive.tasks.RefreshTask;
import de.gartevan.calvadrive.utils.CalvaUtils;
import de.gartevan.calvadrive.utils.Consumer;

public class CalvaActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Screen numbers passed to displayView and stored in currentPos. Values 4 and 6 are not used
     * in this class. A number that matches no case still becomes currentPos, but no screen is
     * shown.
     */
    public static final int FRAGMENT_NUMBER_MYFILES = 0;
    public static final int FRAGMENT_NUMBER_SHAREDFILES = 1;
    public static final int FRAGMENT_NUMBER_DOWNLOADEDFILES = 2;
    public static final int FRAGMENT_NUMBER_SETTINGS = 3;
    public static final int FRAGMENT_NUMBER_INFO = 5;
    public static final int FRAGMENT_NUMBER_FAVOURITE = 7;
    public static final int FRAGMENT_NUMBER_SEARCH = 8;
    public static final int FRAGMENT_NUMBER_MAINTENANCE = 9;

    /**
     * Menu kept from onCreateOptionsMenu and public so other code can reach the toolbar items; it
     * is null until the menu has been created.
     */
    public Menu optionsMenu;

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private Context context;
    /**
     * Time in milliseconds of the last back press that showed the "touch again" toast; goBack
     * quits only if the next press comes within 2000 ms of it.
     */
    private long quitTimeCounter = 0;
    /**
     * Number of the screen last passed to displayView; it is handed to every RefreshTask and
     * decides what onBackPressed does.
     */
    private int currentPos;
    private TextView txtUser;
    private NavigationView drawerContent;
    private Toolbar mToolbar;
    private SharedPreferences privatePref;
    /**
     * True when the layout keeps the drawer permanently open. The burger indicator is then
     * disabled, and the drawer is never closed or locked closed by this class.
     */
    private boolean isDrawerLocked = false;
    /**
     * Search query, only read and written through the getter and setter at the end of this class.
     */
    private String currentSearchString;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView so it already applies when the layout's
        // views are inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calva);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        context = getApplicationContext();
        // Private preferences file named after the package. CheckPinActivity reads its PIN
        // settings from the same file.
        privatePref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // init Connection Permissions
        CalvaUtils.initConnectionPermission();
        drawerContent = (NavigationView) findViewById(R.id.nav_view);
        drawerContent.setNavigationItemSelectedListener(this);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        FrameLayout calvaLayout = (FrameLayout) findViewById(R.id.content_frame);
        final CalvaActivity activity = this;
        // Menu item visibility is updated once CalvaUtils calls back with the menu status; the
        // string passed to the callback is not used.
        CalvaUtils.executeWithMenuStatus(new Consumer<String>() {
            @Override
            public void accept(String s) {
                CalvaUtils.setMenuItemVisibility(activity);
            }
        });
        if (calvaLayout != null) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) calvaLayout.getLayoutParams();
            // The drawer counts as permanently open only when the content frame's left margin
            // equals the drawer_content_padding dimension, meaning the layout leaves room beside
            // the content for it. Elevation 0 lets it sit flat next to the content.
            if (p.leftMargin == (int) getResources().getDimension(R.dimen.drawer_content_padding)) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, drawerContent);
                mDrawerLayout.setDrawerElevation(0);
                isDrawerLocked = true;
            }
        }

        // Must come after the lock check, because setUpDrawerToggle hides the indicator only if
        // isDrawerLocked is already true.
        setUpDrawerToggle(mDrawerLayout, mToolbar);

        // The content container stays empty until CalvaUtils supplies a session id and runs this
        // callback. The maintenance flag is cleared just before chooseFragmentToDisplay reads it.
        CalvaUtils.executeWithSessionId(new Consumer<String>() {
            @Override
            public void accept(String s) {
                CalvaUtils.setMaintenanceActiveStatus(false, context);
                chooseFragmentToDisplay(savedInstanceState);
            }
        });
    }

    /**
     * Maintenance takes precedence. Otherwise a fresh start while online opens shared files or My
     * Files, depending on the projects_view_default boolean resource. A restored state or an
     * offline device opens downloaded files. For example, a rotation while online has a non-null
     * savedInstanceState and so lands on downloaded files. displayView also writes currentPos.
     */
    public void chooseFragmentToDisplay(Bundle savedInstanceState) {
        if (CalvaUtils.isMaintenanceActive()) {
            displayView(FRAGMENT_NUMBER_MAINTENANCE, null);
            currentPos = FRAGMENT_NUMBER_MAINTENANCE;
        } else {
            if (savedInstanceState == null
                    && CalvaUtils.isOnline(context)) {
                // default view is "projects" or "myfiles", depending on configuration
                if (getResources().getBoolean(R.bool.projects_view_default)) {
                    displayView(FRAGMENT_NUMBER_SHAREDFILES, null);
                    currentPos = FRAGMENT_NUMBER_SHAREDFILES;
                } else {
                    displayView(FRAGMENT_NUMBER_MYFILES, null);
                    currentPos = FRAGMENT_NUMBER_MYFILES;
                }
            } else {
                // default view is "downloaded files"
                displayView(FRAGMENT_NUMBER_DOWNLOADEDFILES, null);
                currentPos = FRAGMENT_NUMBER_DOWNLOADEDFILES;
            }
        }
    }

    /**
     * The toggle ties the drawer to the toolbar's burger icon. Posting syncState defers it until
     * the drawer has restored its open or closed state, so the icon matches it.
     */
    private void setUpDrawerToggle(DrawerLayout drawerLayout, final Toolbar toolbar) {
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open,
                R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // opacity of toolbar on drawer opening
                toolbar.setAlpha(1 - slideOffset / 2);
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        // With the drawer locked open, the indicator is turned off because tapping it could not
        // close the drawer.
        if (isDrawerLocked) {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
        }
    }

    public void clickOnMenu(final MenuItem menuItem) {
        onNavigationItemSelected(menuItem);
    }

    /**
     * Swipe-to-refresh entry point. Online, it blocks touches on the window and starts RefreshTask
     * with currentPos, the drawer and the preferences. Offline, it switches the browser view
     * through toggleCalvaBrowserGUI with all flags false and shows a no-connection toast. Unlike
     * the toolbar refresh in onOptionsItemSelected, it does not lock the drawer closed.
     */
    @Override
    public void onRefresh() {
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_browser_listview);
        if (CalvaUtils.isOnline(context)) {
            // disable user action (touch, click) while refreshing
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // FLAG_NOT_TOUCHABLE is not cleared anywhere in this class, so input stays blocked
            // after this call returns.
            new RefreshTask(context, currentPos, this, swipeRefreshLayout, mDrawerLayout, isDrawerLocked, privatePref).execute();
        } else {
            CalvaUtils.toggleCalvaBrowserGUI(getWindow().getDecorView(), false, false, false
                    , privatePref);
            Toast.makeText(context, context.getResources().getString(R.string.no_internetconnection),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs each time the menu is about to be shown, so the drawer header's user name and profile
     * are refreshed then. The burger icon color is also reset: the current arrow color goes into
     * Customizer.getBurgerIconColor, and its result is applied.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setCurrentUserTextView();
        Customizer.setUserProfile((LinearLayout) findViewById(R.id.navi_left));
        int color = mDrawerToggle.getDrawerArrowDrawable().getColor();
        mDrawerToggle.getDrawerArrowDrawable().setColor(Customizer.getBurgerIconColor(color));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        optionsMenu = menu;
        // In maintenance mode every toolbar item is hidden, walking the menu by index.
        if (CalvaUtils.isMaintenanceActive()) {
            for (int singleMenuItem = 0; singleMenuItem < menu.size(); singleMenuItem++) {
                menu.getItem(singleMenuItem).setVisible(false);
            }
        }
        CalvaUtils.traverseMenuItemVisibilityList();
        CalvaUtils.traversePluginStatusList();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle click events of the toolbar menu
        int id = item.getItemId();

        if (id == R.id.refresh) {
            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_browser_listview);
            // The spinner starts before the online check so the user sees the refresh begin; the
            // offline branch stops it again at once.
            swipeRefreshLayout.setRefreshing(true);
            if (CalvaUtils.isOnline(context)) {
                // The drawer is locked closed for the duration of the refresh while touches are
                // blocked; a permanently open drawer is left as it is.
                if (!isDrawerLocked) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
                // disable user action (touch, click) while refreshing
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                new RefreshTask(context, currentPos, this, swipeRefreshLayout, mDrawerLayout, isDrawerLocked, privatePref).execute();
            } else {
                swipeRefreshLayout.setRefreshing(false);
                CalvaUtils.toggleCalvaBrowserGUI(getWindow().getDecorView(), false, false, false, privatePref);
                Toast.makeText(context,
                        context.getResources().getString(R.string.no_internetconnection),
                        Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        if (id == R.id.info) {
            // This opens InfoActivity, not a fragment.
            displayView(FRAGMENT_NUMBER_INFO, null);
            return true;
        }
        if (id == R.id.evaluate_app) {
            goToMyApp();
            return true;
        }

        // Any other id, including the home or burger item, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    // The fragments ask for permissions through this activity; the fragment shown takes the answer.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // container_body holds the fragment displayView last committed. Nothing is forwarded if
        // none is shown yet, for example before the session callback has run.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container_body);
        if (shown != null) {
            shown.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Opens this app's store listing, first through a market: URI. If no app handles that, it
     * tries the store's web page. If neither can be opened, a toast says no app can open the link.
     * Both addresses are built from getPackageName.
     */
    public void goToMyApp() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this
                    .getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play" +
                        ".google.com/store/apps/details?id=" + this.getPackageName())));
            } catch (ActivityNotFoundException anfe2) {
                Toast.makeText(this, getString(R.string.calvaactivity_no_app_to_open_link), Toast
                        .LENGTH_SHORT).show();
            }
        }
    }

    // show the name of the logged in user
    public void setCurrentUserTextView() {
        AccountManager am = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        // Accounts are looked up with the package name as the account type.
        Account[] accounts = am.getAccountsByType(context.getPackageName());
        Account currentAccount = AccountUtils.getCurrentAccount(context);
        // Nothing changes unless AccountUtils reports a current account. The name shown is then
        // the first account of this type, which is not necessarily currentAccount.
        if (currentAccount != null) {
            this.txtUser = (TextView) findViewById(R.id.calvaUser);

            if (txtUser != null) {
                // A current account with no accounts of this type sends the user back to the login
                // screen.
                if (accounts.length > 0) {
                    txtUser.setText(accounts[0].name);
                } else {
                    goBackToLoginScreen(this, context);
                }
            }
        }
    }

    /**
     * Static so any activity can be sent back to MainActivity. The context only builds the intent,
     * and nothing happens when activity is null. finish removes the calling activity so back does
     * not return to it.
     */
    public static void goBackToLoginScreen(Activity activity, Context context) {
        Intent i = new Intent(context, MainActivity.class);

        if (activity != null) {
            activity.startActivity(i);
            activity.finish();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuitem) {
        // handle navigation view clicks
        int id = menuitem.getItemId();
        if (id == R.id.nav_myfiles) {
            // Clears the saved pref_current_path before showing My Files. The shared-files path is
            // cleared inside displayView instead, so it is reset however that screen is reached.
            privatePref.edit().remove("pref_current_path").apply();
            displayView(FRAGMENT_NUMBER_MYFILES, null);
        } else if (id == R.id.nav_sharedfiles) {
            displayView(FRAGMENT_NUMBER_SHAREDFILES, null);
        } else if (id == R.id.nav_downloadedfiles) {
            displayView(FRAGMENT_NUMBER_DOWNLOADEDFILES, null);
        } else if (id == R.id.nav_settings) {
            displayView(FRAGMENT_NUMBER_SETTINGS, null);
        } else if (id == R.id.nav_favoritefiles) {
            displayView(FRAGMENT_NUMBER_FAVOURITE, null);
        }
        // The drawer closes after every selection, even for ids not matched above, unless it is
        // locked open.
        if (!isDrawerLocked) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        // Returning true marks the tapped item as selected.
        return true;
    }

    /**
     * Diplaying fragment view for selected nav drawer list item
     *
     **/
    public void displayView(int position, String searchString) {
        // Fragment screens replace container_body under the tag "fragment_" plus a name;
        // onBackPressed uses these tags to find My Files and shared files again. Settings and Info
        // only start their activities, yet currentPos is set first for them too. searchString is
        // used only as the My Files title.
        this.currentPos = position;
        Fragment fragment = null;
        String fragmentName = null;
        String title = getString(R.string.app_name);
        switch (position) {
            case FRAGMENT_NUMBER_MYFILES:
                fragment = new MyFilesFragment();
                // displayView(FRAGMENT_NUMBER_MYFILES, "Docs") titles the toolbar "Docs"; with
                // null the title falls back to title_home.
                searchString = (searchString == null ? getString(R.string.title_home) : searchString);
                title = searchString;
                fragmentName = "myfiles";
                break;
            case FRAGMENT_NUMBER_SHAREDFILES:
                // Removed on every entry to shared files, whether from the drawer or at start-up.
                privatePref.edit().remove("pref_current_path_share").apply();
                fragment = new SharedFilesFragment();
                title = getString(R.string.title_project);
                fragmentName = "sharedfiles";
                break;
            case FRAGMENT_NUMBER_DOWNLOADEDFILES:
                fragment = new DownloadedFilesFragment();
                title = getString(R.string.title_downloads);
                fragmentName = "downloadedfiles";
                break;
            case FRAGMENT_NUMBER_SETTINGS:
                title = getString(R.string.title_settings);
                Intent i = new Intent(context, SettingsActivity.class);
                startActivity(i);
                break;
            case FRAGMENT_NUMBER_INFO:
                title = getString(R.string.title_info);
                Intent infoIntent = new Intent(context, InfoActivity.class);
                startActivity(infoIntent);
                break;
            case FRAGMENT_NUMBER_FAVOURITE:
                fragment = new FavouriteFragment();
                title = getString(R.string.title_favorites);
                fragmentName = "favoritefiles";
                break;
            case FRAGMENT_NUMBER_SEARCH:
                fragment = new SearchFragment();
                title = getString(R.string.title_search);
                fragmentName = "searchedfiles";
                break;
            case FRAGMENT_NUMBER_MAINTENANCE:
                fragment = new MaintenanceFragment();
                title = getString(R.string.title_maintenance);
                fragmentName = "maintenance";
                break;
            default:
                break;
        }

        // update the main content by replacing fragments
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Enter and exit animations only; no pop animations are set because the transaction is
            // not added to the back stack.
            ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
            ft.replace(R.id.container_body, fragment, "fragment_" + fragmentName);
            ft.commit();
            // update title
            if (!(fragment instanceof MaintenanceFragment)) {
                fragmentManager.executePendingTransactions();
                getSupportActionBar().setTitle(title);
            }
        } else {
            // error in creating fragment
            Log.e(CalvaActivity.class.getSimpleName(), "Error in creating fragment");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        // Records when the screen leaves the foreground; onResume compares the seconds since then
        // with the allowed time.
        CalvaUtils.noteBackgroundTimeForPIN();
        super.onPause();
    }

    @Override
    public void onResume() {
        // If a PIN is set and the seconds in the background exceed the allowed time,
        // CheckPinActivity replaces this activity. With an allowed time of 60, being away 61
        // seconds forces the check, while exactly 60 does not because the test is strictly
        // greater. super.onResume still runs after finish, as the framework requires.
        if (CalvaUtils.isPinActivated(context)
                && CalvaUtils.getSecondsInBackground() > CalvaUtils.getAllowedTimeInBackground(context)) {
            Intent checkPinIntent = new Intent(context, CheckPinActivity.class);
            startActivity(checkPinIntent);
            finish();
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // go back to last visited folder or quit if on start folder
        View view = this.getWindow().getDecorView();
        // In My Files and shared files while online, the fragment moves up a folder through its
        // goBack. Offline, those screens fall back to the double-press quit. Downloads and
        // Settings quit through goBack directly, and any other screen ignores back.
        switch (currentPos) {
            case FRAGMENT_NUMBER_MYFILES:
                MyFilesFragment fragment = (MyFilesFragment) getSupportFragmentManager().findFragmentByTag("fragment_myfiles");
                if (CalvaUtils.isOnline(context)) {
                    TextView offline = (TextView) view.findViewById(R.id.offline);
                    // If the device is online again while the offline notice is visible, the view
                    // is switched back to the online state and a refresh starts before moving up.
                    if (offline != null && offline.getVisibility() == View.VISIBLE) {
                        CalvaUtils.toggleCalvaBrowserGUI(view, true, true, false, privatePref);
                        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_browser_listview);
                        new RefreshTask(context, currentPos, this, swipeRefreshLayout, mDrawerLayout, isDrawerLocked, privatePref).execute();
                    }
                    fragment.goBack();
                } else {
                    CalvaUtils.toggleCalvaBrowserGUI(view, false, false, false, privatePref);
                    goBack(context);
                }

                break;
            case FRAGMENT_NUMBER_SHAREDFILES:
                SharedFilesFragment sharedFilesFragment = (SharedFilesFragment) getSupportFragmentManager().findFragmentByTag("fragment_sharedfiles");
                if (CalvaUtils.isOnline(context)) {
                    sharedFilesFragment.goBack();
                } else {
                    CalvaUtils.toggleCalvaBrowserGUI(view, false, false, false, privatePref);
                    goBack(context);
                }
                break;
            case FRAGMENT_NUMBER_DOWNLOADEDFILES:
                goBack(context);
                break;
            case FRAGMENT_NUMBER_SETTINGS:
                goBack(context);
                break;
            default:
                break;
        }
    }

    /**
     * Two presses within 2000 ms quit. For example, presses at t=1000 and t=2500 quit, while
     * t=1000 and t=3500 only show the toast again and restart the window. The first press ever
     * always shows the toast because quitTimeCounter starts at 0. Quitting removes temporary
     * files, finishes the activity and ends the process.
     */
    public void goBack(Context context) {
        if (System.currentTimeMillis() > quitTimeCounter + 2000) {
            Toast.makeText(context, context.getResources().getString(R.string.touch_again),
                    Toast.LENGTH_SHORT).show();
            quitTimeCounter = System.currentTimeMillis();
        } else {
            CalvaUtils.cleanUpTmp(null);
            finish();
            System.exit(0);
        }
    }

    public String getCurrentSearchString() {
        return currentSearchString;
    }

    public void setCurrentSearchString(String currentSearchString) {
        this.currentSearchString = currentSearchString;
    }
}
