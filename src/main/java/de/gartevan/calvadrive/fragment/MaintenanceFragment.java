package de.gartevan.calvadrive.fragment;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.gartevan.calvadrive.CalvaActivity;
import de.gartevan.calvadrive.R;
import de.gartevan.calvadrive.utils.CalvaUtils;

/**
 * Maintenance View, which is only shown if the maintenance mode is active.
 */

public class MaintenanceFragment extends Fragment {

    private static final String TAG = MaintenanceFragment.class.getName();

    private View rootView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // get CalvaActivity and nav menu pointer
        final CalvaActivity activity = (CalvaActivity) getActivity();
        // Assumes the host is a CalvaActivity whose layout holds nav_view; the cast or lookup
        // fails otherwise.
        NavigationView nav = activity.findViewById(R.id.nav_view);
        final Menu menu = nav.getMenu();
        // disable all menu entries
        for (int i = 0; i < menu.size(); i++) {
            // Navigation stays disabled while this screen is shown; handleButtonClick enables it
            // again once maintenance has ended.
            MenuItem entry = menu.getItem(i);
            entry.setEnabled(false);
        }

        // Create the view out of the layout file 'fragment_maintenance.xml'
        rootView = inflater.inflate(R.layout.fragment_maintenance, container, false);

        Button buttonTryAgain = (Button) rootView.findViewById(R.id.maintenance_button_try_again);

        buttonTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The savedInstanceState from onCreateView is passed on so the activity can choose
                // its fragment again with it.
                handleButtonClick(activity, savedInstanceState, menu);
            }
        });

        String maintenanceMessage = getResources().getString(R.string.maintenance_activated);

        TextView maintenanceView = (TextView) rootView.findViewById(R.id.maintenance_view);
        maintenanceView.setText(maintenanceMessage);

        return rootView;
    }

    /**
     * Handles onClick event of button.
     *
     * @param activity           of CalvaDriveApp
     * @param savedInstanceState saved app state
     * @param menu               entries of side nav bar
     */
    private void handleButtonClick(CalvaActivity activity, Bundle savedInstanceState, Menu menu) {

        // get new maintenance status
        CalvaUtils.setMaintenanceActiveStatus(true, getContext());

        // eval if maintenance is done
        boolean maintenance_still_active = CalvaUtils.isMaintenanceActive();
        // Menu entries are enabled again only when maintenance is over, before the activity swaps
        // in the normal fragment.
        if (!maintenance_still_active) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem entry = menu.getItem(i);
                entry.setEnabled(true);
            }

            // if so, reload fragment
            activity.chooseFragmentToDisplay(savedInstanceState);
        } else {
            // notify user that it is still not finished
            Toast.makeText(getContext(), R.string.still_not_available, Toast.LENGTH_SHORT).show();
        }
    }

}
