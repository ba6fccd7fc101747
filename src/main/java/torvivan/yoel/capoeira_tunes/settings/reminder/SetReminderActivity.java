/*
 * Lets the user switch the learning reminder on or off, choose daily, weekly or monthly
 * repetition, and tick the filters whose songs it draws from. onCreate fills the screen from
 * ReminderManager on a fresh start, or from saved instance state after recreation. The switch's
 * listener enables or disables the list and the spinner together. Nothing is stored while the
 * screen is open: onDestroy writes all three settings back through ReminderManager, unless the
 * activity is being destroyed for a configuration change, which
 * onRetainCustomNonConfigurationInstance flags.
 */
package torvivan.yoel.capoeira_tunes.settings.reminder;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.Toast;

import java.util.Set;

import torvivan.yoel.capoeira_tunes.ExpandableCategoriesListView;
import torvivan.yoel.capoeira_tunes.R;
import torvivan.yoel.capoeira_tunes.data.Filter;
import torvivan.yoel.capoeira_tunes.home_activity.AllSongsActivity;

public class SetReminderActivity extends FragmentActivity {

    private static final String KEY_REMINDER_BASIS_SELECTED_POSITION =
            "KEY_REMINDER_BASIS_SELECTED_POSITION";

    private Switch mReminderSwitch;
    private ExpandableCategoriesListView mCategoriesList;
    private Spinner mSetReminderBasisSpinner;
    /**
     * Set only by onRetainCustomNonConfigurationInstance, which runs when the activity is torn
     * down for a configuration change; onDestroy skips saving when it is true.
     */
    private boolean mConfigurationChanging;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the process was killed this screen may be the first to start, so the data
        // provider is set up here too.
        AllSongsActivity.getInitializedDataProvider(getApplicationContext());
        mConfigurationChanging = false;

        setContentView(R.layout.activity_set_reminder);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        LayoutInflater inflater =
                (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        // The header holds the repetition spinner and scrolls with the list, so the spinner is
        // looked up in the header view, not in the activity layout.
        View headerView = inflater.inflate(R.layout.activity_set_reminder_header, null);

        mCategoriesList = (ExpandableCategoriesListView)findViewById(R.id.categories_list);
        mCategoriesList.addHeaderView(headerView);

        initReminderSwitch((Switch)findViewById(R.id.set_reminder_switch));
        initReminderBasisSpinner((Spinner)headerView.findViewById(R.id.set_reminder_basis));

        if (savedInstanceState == null) {
            mCategoriesList.setCheckedFilters(ReminderManager.getFiltersToLearn(this));
            long repetitionInterval = ReminderManager.getRepetitionInterval(this);
            String reminderForView = null;
            // Maps the stored interval to its spinner label; an interval matching none of the
            // three leaves the label null, no item equals it, and position 0 (daily) is selected.
            if (repetitionInterval == ReminderManager.REPETITION_INTERVAL_DAILY) {
                reminderForView = getResources().getString(R.string.set_reminder_basis_daily);
            }
            if (repetitionInterval == ReminderManager.REPETITION_INTERVAL_WEEKLY) {
                reminderForView = getResources().getString(R.string.set_reminder_basis_weekly);
            }
            if (repetitionInterval == ReminderManager.REPETITION_INTERVAL_MONTHLY) {
                reminderForView = getResources().getString(R.string.set_reminder_basis_monthly);
            }
            int selectedPos = 0;
            for (int i = 0; i < mSetReminderBasisSpinner.getAdapter().getCount(); ++i) {
                if (mSetReminderBasisSpinner.getAdapter().getItem(i).equals(reminderForView)) {
                    selectedPos = i;
                    break;
                }
            }
            mSetReminderBasisSpinner.setSelection(selectedPos);

            // Do it twice to initialize 'enabled' for the category list and repetition spinner.
            boolean checked = ReminderManager.getReminderEnabled(this);
            // setChecked calls the listener only on a real change, so flipping to the opposite
            // value first makes it run once more with the stored value.
            mReminderSwitch.setChecked(!checked);
            mReminderSwitch.setChecked(checked);
        } else {
            mSetReminderBasisSpinner.setSelection(
                    savedInstanceState.getInt(KEY_REMINDER_BASIS_SELECTED_POSITION));
            // The switch's own restore, which comes later, runs the listener only when it changes
            // the state, so the switch starts on and a restored off state disables the rest.
            mReminderSwitch.setChecked(true);
        }
    }

    private void initReminderSwitch(Switch reminderSwitch) {
        mReminderSwitch = reminderSwitch;
        mReminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                // The list and spinner follow the switch, so they cannot be edited while the
                // reminder is off.
                mCategoriesList.setEnabled(isChecked);
                mSetReminderBasisSpinner.setEnabled(isChecked);
            }
        });
    }

    private void initReminderBasisSpinner(Spinner reminderBasisSpinner) {
        mSetReminderBasisSpinner = reminderBasisSpinner;
        // These labels are the same strings that onCreate and onDestroy compare against to convert
        // between labels and intervals.
        SpinnerAdapter adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[] {
                        getResources().getString(R.string.set_reminder_basis_daily),
                        getResources().getString(R.string.set_reminder_basis_weekly),
                        getResources().getString(R.string.set_reminder_basis_monthly)
                });
        mSetReminderBasisSpinner.setAdapter(adapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the spinner position is saved here; onCreate relies on the switch restoring its own
        // view state.
        outState.putInt(KEY_REMINDER_BASIS_SELECTED_POSITION,
                mSetReminderBasisSpinner.getSelectedItemPosition());
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mConfigurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy(){
	    super.onDestroy();
        if (!mConfigurationChanging) {
            // Each ReminderManager setter commits, backs up and re-arms the alarm by itself, so
            // the alarm is rescheduled once per setter call in this block.
            ReminderManager.setReminderEnabled(this, mReminderSwitch.isChecked());
            long repetitionInterval;
            Object selected = mSetReminderBasisSpinner.getSelectedItem();
            // Converts the selected label back to an interval; e.g. the weekly label gives
            // REPETITION_INTERVAL_WEEKLY, seven days in milliseconds.
            if (selected.equals(getResources().getString(R.string.set_reminder_basis_daily))) {
                repetitionInterval = ReminderManager.REPETITION_INTERVAL_DAILY;
            }
            else if (selected.equals(getResources().getString(R.string.set_reminder_basis_weekly))) {
                repetitionInterval = ReminderManager.REPETITION_INTERVAL_WEEKLY;
            }
            else if (selected.equals(getResources().getString(R.string.set_reminder_basis_monthly))) {
                repetitionInterval = ReminderManager.REPETITION_INTERVAL_MONTHLY;
            }
            else {
                throw new IllegalArgumentException(
                        "An error has occurred. Consult the developer for more help");
            }

            ReminderManager.setRepetitionInterval(this, repetitionInterval);
            // Null while the list has not loaded, when no filter can have been changed, so the
            // stored ones are kept.
            Set<Filter> checkedFilters = mCategoriesList.getCheckedFilters();
            if (checkedFilters != null) {
                ReminderManager.setFiltersToLearn(this, checkedFilters);
            }
            // The toast reports the state just saved, so it appears on leaving the screen but not
            // on a configuration change.
            int reminderState = mReminderSwitch.isChecked() ?
                    R.string.reminder_is_enabled : R.string.reminder_is_disabled;
            Toast.makeText(this, getResources().getString(reminderState),
                           Toast.LENGTH_LONG /* Duration */).show();
        }
    }
}
