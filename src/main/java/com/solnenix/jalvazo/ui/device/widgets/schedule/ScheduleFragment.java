/*
 * Shows a device's weekly schedule as a seven-page pager, one page per day, with a day selector
 * and the schedule's alarm sound. Each time the fragment starts or the account or device changes,
 * a background task reloads the schedule, links each entry to its widget info and refreshes the
 * views. Choosing a new sound hands the change to ScheduleModeService, and a local broadcast
 * reporting completion triggers the refresh. A system time-tick receiver refreshes the views once
 * a minute, and both receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.solnenix.jalvazo.ui.device.widgets.schedule;

import util.Logger;
import app.util.TimeUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference.DialogPreference2;
import com.solnenix.jalvazo.pelraro.config.preference.SoundPreference;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.device.Schedule;
import com.solnenix.jalvazo.model.device.ScheduleEntry;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.model.schedule.ScheduleEntryEditable;
import com.solnenix.jalvazo.services.ScheduleModeService;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.device.widgets.ScheduleEntryInfo;

import scheduling.ScheduleEntries;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

public class ScheduleFragment extends BaseScheduleFragment implements
		WeekDaySelectionView.OnDaySelectedListener,
		View.OnClickListener,
		DialogPreference2.EditorListener {

	/**
	 * Holds the entries of the last loaded schedule. A load replaces this reference with a new
	 * list, so the pager adapter keeps its own list and receives copies through updateEntries.
	 */
	private ArrayList entries = new ArrayList<>();

	private TextView soundNameView;
	private ViewPager viewPager;
	private WeekDaySelectionView weekDaySelection;

	private final ScheduleSoundReceiver soundReceiver = new ScheduleSoundReceiver();
	private final TimeTickReceiver timeTickReceiver = new TimeTickReceiver();

	private Schedule.ScheduleSound scheduleSound;
	private ScheduleEntryPagerAdapter pagerAdapter;

	/**
	 * Day value of the current page, taken from TimeUtils.getDayOrder() rather than the page
	 * position; it is passed to the entry editor.
	 */
	private int selectedDay;

	/**
	 * Kept so a load still running can be cancelled before a new one starts or when the fragment
	 * is destroyed.
	 */
	private ScheduleLoadTask loadTask;

	private LocalBroadcastManager broadcastManager;

	@Override
	protected void addContentView(final LayoutInflater inflater, final ViewGroup container,	final View view) {
		View layout = inflater.inflate(R.layout.fragment_schedule_content, null, false);
		weekDaySelection = (WeekDaySelectionView) layout.findViewById(R.id.view_week_day_selection);
		viewPager = (ViewPager) layout.findViewById(R.id.view_pager);
		// The adapter is given the fragment's current entries list; after a reload the two lists
		// are separate objects and stay in step only through updateEntries.
		pagerAdapter = new ScheduleEntryPagerAdapter(getBaseActivity().getSupportFragmentManager(), entries);
		soundNameView = (TextView) layout.findViewById(R.id.schedule_sound_name);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(pageChangeListener);
		// Opens on the page for today's day index.
		viewPager.setCurrentItem(TimeUtils.getCurrentDayIndex());
		layout.findViewById(R.id.schedule_sound_layout).setOnClickListener(this);
		FloatingActionButton child = (FloatingActionButton) layout.findViewById(R.id.fab_add_entry);
		child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.sendEvent(AnalyticsUtils.getTracker(getBaseActivity()), "Schedule", "New Entry Tapped");
                // A new entry starts from the clock widget entry if one exists (otherwise null)
                // and from the time of today's last entry.
                openEntryEditor(findClockEntry(), getLastEntryTime());
            }
        });
		weekDaySelection.setListener(this);
		container.addView(layout);
	}

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the entries and sound saved in onSaveInstanceState under the same keys, so
            // the content is there before the next load finishes.
            entries = savedInstanceState.getParcelableArrayList("com.solnenix.jalvazo.ui.device.widgets.schedule.ScheduleFragment.EXTRA_SCHEDULE_ENTRY");
            scheduleSound = (Schedule.ScheduleSound) savedInstanceState.getParcelable("com.solnenix.jalvazo.ui.device.widgets.schedule.ScheduleFragment.EXTRA_SCHEDULE_SOUND");
        }

        // In-app broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.registerReceiver(soundReceiver, soundReceiver.intentFilter);

        // System broadcasts
        if (getBaseActivity() != null) {
            // Registered on the activity because ACTION_TIME_TICK is a system broadcast that the
            // local broadcast manager never delivers.
            getBaseActivity().registerReceiver(timeTickReceiver, timeTickReceiver.intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling here keeps a late result from touching the views of a destroyed fragment.
        cancelLoadTask();

        // In-app broadcasts
        broadcastManager.unregisterReceiver(soundReceiver);

        // System broadcasts
        if (getBaseActivity() != null) {
            getBaseActivity().unregisterReceiver(timeTickReceiver);
        }
    }

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("com.solnenix.jalvazo.ui.device.widgets.schedule.ScheduleFragment.EXTRA_SCHEDULE_ENTRY", entries);
		outState.putParcelable("com.solnenix.jalvazo.ui.device.widgets.schedule.ScheduleFragment.EXTRA_SCHEDULE_SOUND", scheduleSound);
	}

	@Override
	public void onStart() {
		super.onStart();
		AccountVO account = getAccount();
		DeviceVO device = getDevice();
		BaseActivity activity = getBaseActivity();
		// All three values are needed by the request; if any is missing, no load starts and the
		// current content stays.
		if (activity != null && device != null && account != null) {
			// A cancelled AsyncTask skips onPostExecute, so only the newest load's result reaches
			// handleResult.
			cancelLoadTask();
			loadSchedule(activity, account, device);
		}
	}

	@Override
	public void onAccountChanged(final AccountVO account) {
		super.onAccountChanged(account);
		DeviceVO device = getDevice();
		BaseActivity activity = getBaseActivity();
		if (activity != null && device != null && account != null) {
			cancelLoadTask();
			loadSchedule(activity, account, device);
		}
	}

	@Override
	public void onDeviceChanged(final DeviceVO device) {
		super.onDeviceChanged(device);
		AccountVO account = getAccount();
		BaseActivity activity = getBaseActivity();
		if (activity != null && device != null && account != null) {
			cancelLoadTask();
			loadSchedule(activity, account, device);
		}
	}

	@Override
    public void onClick(final View v) {
		if (v.getId() == R.id.schedule_sound_layout) {
			AccountVO account = getAccount();
			DeviceVO device = getDevice();
			BaseActivity activity = getBaseActivity();
			// The dialog opens with the current sound id selected, so it waits until a schedule
			// with a sound has loaded.
			if (activity != null && device != null && account != null && scheduleSound != null) {
                AnalyticsUtils.sendEvent(AnalyticsUtils.getTracker(getBaseActivity()), "Schedule", "Sound Tapped");
				SoundPreference.create(activity, account, device.id, "notifications", this,
						getResources().getString(R.string.str_alarm_title), scheduleSound.getId());
			}
		}
	}

	@Override
	public void onPositive(final DialogPreference2 preference, final Object newValue) {
		onSoundSelected(preference, (String) newValue);
	}

	public void onSoundCleared(final DialogPreference2 preference, final String defaultValue) {
	}

    public void onSoundDismissed(DialogPreference2 preference, String defaultValue) {

    }

	public void onSoundDeleted(final DialogPreference2 preference, final String defaultValue) {
	}

	public void onSoundSelected(final DialogPreference2 preference, final String newValue) {
		// A null selection means no sound, so the sound is turned off and its id cleared; any
		// other value turns it on with that id.
		boolean on = (newValue != null);
		scheduleSound.setIsOn(on);
		scheduleSound.setId(newValue);
		AccountVO account = getAccount();
		DeviceVO device = getDevice();
		BaseActivity activity = getBaseActivity();
		if (activity != null && device != null && account != null && scheduleSound != null) {
			// The placeholder stays until ScheduleSoundReceiver gets the finished broadcast and
			// calls updateViews, which shows the content again.
			showPlaceholder();
			ScheduleModeService.setScheduleSound(activity, account, device, scheduleSound);
		}
	}

	@Override
	public void onDaySelected(final int position, final int day) {
        AnalyticsUtils.sendEvent(AnalyticsUtils.getTracker(getBaseActivity()), "Schedule", "Day Tapped");
        Logger.d("ScheduleFragment", "On week day click "+ position );
		viewPager.setCurrentItem(position, true);
		// Set directly because a page change made from code may not have reached onPageSelected
		// yet.
		selectedDay = day;

		// Waiting update ViewPager to show correct day
        Handler handler = new Handler();
        // After 300 ms the pager has moved, and notifyDataSetChanged rebuilds every page because
        // getItemPosition returns POSITION_NONE.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (viewPager.getAdapter() != null) {
                    viewPager.getAdapter().notifyDataSetChanged();
                }
            }
        }, 300L);
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
        public void onPageSelected(final int position) {
			weekDaySelection.setSelectedDay(position);
			// Page positions follow TimeUtils.getDayOrder(), so the position is mapped to a day
			// value instead of being used as one.
			selectedDay = TimeUtils.getDayOrder().get(position);
		}

		@Override
		public void onPageScrolled(final int position, final float positionOffset,
				final int positionOffsetPixels) {

		}

		@Override
        public void onPageScrollStateChanged(final int state) {

		}
	};

    public void onEntryClick(@NonNull final ScheduleEntry scheduleEntry) {
        Logger.d("ScheduleFragment", "On entry click " +scheduleEntry);
        // Editing an existing entry passes an empty time, unlike a new entry, which gets today's
        // last entry time.
        openEntryEditor(new ScheduleEntryEditable(scheduleEntry), "");
    }

    @Override
    public void onNegative(DialogPreference2 preference, Object defaultValue) {
        onSoundDismissed(preference, (String)defaultValue);
    }

    @Override
    public void onNeutral(DialogPreference2 preference, Object defaultValue) {
        onSoundDeleted(preference, (String)defaultValue);
    }

    @Override
    public void onCancel2(DialogPreference2 preference, Object defaultValue) {
        onSoundCleared(preference, (String)defaultValue);
    }

    private void updateViews() {
		// Also ends the placeholder shown by loadSchedule or onSoundSelected.
		showContent();
		if (scheduleSound != null) {
			String id = scheduleSound.getId();
			// A missing or empty sound id shows the alarm-off text instead of a blank label.
			if (id == null || id.isEmpty()) {
				id = getResources().getString(R.string.str_alarm_off);
			}
			soundNameView.setText(id);
		}
		// Pushing the entries rebuilds every day page, so each page also recomputes whether it is
		// today.
		pagerAdapter.updateEntries(entries);
	}

	private void cancelLoadTask() {
		// A finished task is not cancelled again; cancel(true) also interrupts the request thread
		// if it is blocked.
		if (this.loadTask != null && this.loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			this.loadTask.cancel(true);
		}
	}

	private final class ScheduleSoundReceiver extends BroadcastReceiver {
		private final String tag = "UpdateScheduleSoundReceiver";
		final IntentFilter intentFilter;

		ScheduleSoundReceiver() {
			this.intentFilter = new IntentFilter();
			this.intentFilter.addAction("com.solnenix.jalvazo.services.ACTION_SET_SCHEDULE_SOUND_FINISHED");
		}

		@Override
        public void onReceive(final Context context, final Intent intent) {
			// An exception sent by the service is shown first, and the views are still refreshed
			// below for the finished action.
			Exception error = (Exception) intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");
			if (error != null) {
				showError(error);
			}
			if (intent.getAction() == null) {
				return;
			}
			String action = intent.getAction();
            switch (action) {
                // The only action in this receiver's filter; any other reaching onReceive is only
                // logged.
                case "com.solnenix.jalvazo.services.ACTION_SET_SCHEDULE_SOUND_FINISHED": {
                    Logger.d(tag, intent.getAction());
                    updateViews();
                    break;
                }
                default: {
                    Logger.w(tag, "onReceive() unhandled action: " + intent.getAction());
                    break;
                }
            }
		}
	}

    private final class TimeTickReceiver extends BroadcastReceiver {
        private final String tag = "UpdateScheduleSoundReceiver";
        final IntentFilter intentFilter;

        TimeTickReceiver() {
            this.intentFilter = new IntentFilter();
            this.intentFilter.addAction(Intent.ACTION_TIME_TICK);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.d(tag, intent.getAction());

            if (intent.getAction() == null) {
                return;
            }

            // Time ticks arrive once a minute, so the day pages are rebuilt and can move the today
            // marker when the date changes.
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_TIME_TICK)) {
                updateViews();
            }
        }
    }

    private void openEntryEditor(final ScheduleEntryEditable entryToEdit, final String time) {
		DeviceVO device = getDevice();
		if (device != null) {
			// The editor also gets the widget infos from getEntries() and the selected day;
			// without a device nothing opens.
			AddScheduleEntryActivity.start(getBaseActivity(), device.id, getEntries(), selectedDay, time, entryToEdit);
		}
	}

	/**
	 * Runs the schedule request off the main thread and applies the result on it through
	 * onPostExecute.
	 */
	private final class ScheduleLoadTask extends AsyncTask<Void, Void, RequestResult<Schedule>> {

		private final BaseActivity context;
		private final AccountVO account;
		private final DeviceVO device;

		ScheduleLoadTask(final BaseActivity context, final AccountVO account, final DeviceVO device) {
			this.context = context;
			this.account = account;
			this.device = device;
		}

		@Override
		protected RequestResult<Schedule> doInBackground(final Void... params) {
			return requestSchedule(params);
		}

		@Override
		protected void onPostExecute(final RequestResult<Schedule> result) {
			handleResult(result);
		}

		/**
		 * Certificate and I/O failures are wrapped into a result instead of thrown, so
		 * handleResult shows them like any other failure; other exceptions are not caught here.
		 */
		protected RequestResult<Schedule> requestSchedule(final Void[] params) {
			RequestResult<Schedule> result = null;
			try {
                RequestTimeout timeout = RequestTimeout.JALVAZO_DEFAULT;
				result = JalvaZo.Schedule2.getSchedule(context, ApiClientFactory.getInstance(context).getPlainRequestFactory(), timeout, account, device);
			} catch (CertificateException e) {
				result = new RequestResult<>(e);
			} catch (IOException e) {
                e.printStackTrace();
                result = new RequestResult<>(e);
            }
			return result;
		}

		protected void handleResult(final RequestResult<Schedule> result) {
			// An error leaves the old entries and sound in place, and the widget infos are still
			// re-attached and the views refreshed below.
			if (result != null && result.exception != null) {
				showError(result.exception);
			} else if (result != null && result.result != null) {
				scheduleSound = result.result.getScheduleSound();
                // The new list replaces the old reference; the adapter receives it as a copy in
                // updateViews.
                entries = (ArrayList) result.result.getSchedule();
			}
			attachEntryInfos();

            updateViews();
		}
	}

    private String getLastEntryTime() {
        // Uses today's day index, not the selected page, so a new entry is based on today's
        // schedule whichever day is shown.
        int day = TimeUtils.getCurrentDayIndex();
        List lastDayEntries = ScheduleEntries.filterByDay(entries, day);
        if (lastDayEntries.isEmpty()) {
            return "";
        }
        // Takes the last entry of today's filtered list; with three entries for today it returns
        // the time of the one at index 2, and "" when there are none.
        return ((ScheduleEntry) lastDayEntries.get(lastDayEntries.size() - 1)).getTime();
    }

    private ScheduleEntryEditable findClockEntry() {
        final ArrayList info = getEntries();
        ScheduleEntryEditable result = null;
        if (info != null) {
            // The first info whose package name matches, ignoring case, wins; null is returned
            // when none match or there are no infos.
            for (Object anInfo : info) {
                ScheduleEntryInfo in = (ScheduleEntryInfo) anInfo;
                if (in.getPackageName().equalsIgnoreCase("com.jalvazo.clock")) {
                    result = new ScheduleEntryEditable((ScheduleEntryInfo) anInfo);
                    break;
                }
            }
        }
        return result;
    }

	private void loadSchedule(final BaseActivity activity, final AccountVO account, final DeviceVO device) {
		showPlaceholder();
		this.loadTask = new ScheduleLoadTask(activity, account, device);
		// Uses the thread pool executor, so this load runs in parallel with other AsyncTasks
		// instead of waiting on the default serial executor.
		this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void attachEntryInfos() {
        final ArrayList info = getEntries();
		if (entries == null || info == null) {
			// Runs inside handleResult, so a missing list makes the exception surface on the main
			// thread.
			throw new InvalidParameterException("entries or info can not be null");
		}
		for (Object entry : entries) {
			ScheduleEntry currentEntry = (ScheduleEntry) entry;
			for (Object anInfo : info) {
				ScheduleEntryInfo currentInfo = (ScheduleEntryInfo) anInfo;
				// Checks every entry against every info; when several infos share a widget id, the
				// last match in the list stays attached.
				if (currentEntry.getWidget_id().equalsIgnoreCase(currentInfo.getWidgetId())) {
					currentEntry.setScheduleEntryInfo(currentInfo);
				}
			}
		}
	}

	private class ScheduleEntryPagerAdapter extends FragmentStatePagerAdapter implements ItemScheduleEntryFragment.OnEntryClickListener {

		/**
		 * Owned by the adapter; updateEntries fills it in place, so it must not be replaced with
		 * the fragment's list.
		 */
		private ArrayList entries;

		ScheduleEntryPagerAdapter(final FragmentManager fm, final ArrayList schedule) {
			super(fm);
			this.entries = schedule;
		}

		@Override
		public Fragment getItem(final int position) {
			Integer day = TimeUtils.getDayOrder().get(position);
			// Each page is built for one day, and the today flag is computed when the page is
			// created, so it changes only when the page is rebuilt.
			boolean isToday = TimeUtils.getCurrentDayIndex() == day;
			ItemScheduleEntryFragment fragment = ItemScheduleEntryFragment.newInstance(getEntriesForDay(day), isToday);
			fragment.setListener(this);
			return fragment;
		}

		private ArrayList getEntriesForDay(final int day) {
			ArrayList result = ScheduleEntries.filterByDay(entries, day);
			return result;
		}

		@Override
        public int getItemPosition(final Object object) {
			// refresh all fragments when data set changed
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public int getCount() {
			// One page per week day; positions map to days through TimeUtils.getDayOrder().
			return 7;
		}

		void updateEntries(final List entries) {
			// Copies first because the argument can be this same list, as it is before the first
			// reload, and clearing it would then empty both and add nothing back.
			ArrayList copy = new ArrayList<>(entries);
			this.entries.clear();
			this.entries.addAll(copy);
			notifyDataSetChanged();
		}

		@Override
		public void onEntryClicked(final ScheduleEntry entry) {
			ScheduleFragment.this.onEntryClick(entry);
		}
	}
}
