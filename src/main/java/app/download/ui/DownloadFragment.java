/*
 * Shows downloaded content as a tabbed pager inside the hosting MainActivity. onCreate caches the
 * application context, the activity and the module id. onActivityCreated then styles the action
 * bar title and up arrow to contrast with the theme. onViewCreated builds two parallel lists (tab
 * titles and page types) that DownloadPagerAdapter reads to create each page, and binds the pager
 * to the activity's tab layout. The scroll callbacks hide or show the toolbar and overlay as the
 * user scrolls.
 */
package app.download.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.google.android.material.tabs.TabLayout;
import com.world.football.news.latest.R;

import app.common.core.model.ScreenName;
import app.util.ColorUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadFragment extends ParentListFragment implements ObservableScrollViewCallbacks {
    public ApplicationContext appContext;
    /**
     * Read from the "ModuleId" argument and forwarded unchanged to every DownloadListFragment
     * page.
     */
    public Long moduleId;
    /**
     * Kept in step with types: index i of both lists describes pager page i, so both are appended
     * together.
     */
    public List<String> titles;
    public List<String> types;
    public RtlViewPager pager;
    public TabLayout tabLayout;
    public MainActivity activity;
    public DownloadPagerAdapter pagerAdapter;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setContentVisibility(View.VISIBLE, View.GONE);
        activity.setFooterVisibility(View.GONE);
        activity.resetActionBar();
        // The title is tinted with the contrast colour of the theme's action bar background so it
        // stays readable on any theme colour.
        final SpannableString s = new SpannableString(getResources().getString(R.string.download));
        s.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(
                Color.parseColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor))), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        final androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(s);
        // A white contrast colour means the bar is dark, so the light arrows are used. On API 17+
        // with an RTL layout the right-pointing arrow is chosen, because "up" faces the other way
        // there.
        if (ColorUtils.getContrastColor(
                appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && appContext.isRtl()) {
                actionBar.setHomeAsUpIndicator(com.world.football.news.latest.R.drawable.arrow_right_light);
            } else {
                actionBar.setHomeAsUpIndicator(com.world.football.news.latest.R.drawable.arrow_left_light);
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && appContext.isRtl()) {
                actionBar.setHomeAsUpIndicator(com.world.football.news.latest.R.drawable.arrow_right_dark);
            } else {
                actionBar.setHomeAsUpIndicator(com.world.football.news.latest.R.drawable.arrow_left_dark);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onViewCreated and onActivityCreated, which rely on these fields. The casts
        // throw if the host is not MainActivity or the application is not ApplicationContext.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        activity = (MainActivity) getActivity();
        // Throws if no arguments bundle was set. A bundle without the key yields 0.
        moduleId = getArguments().getLong("ModuleId");
        appContext.screenTracker.track(ScreenName.Download);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.world.football.news.latest.R.layout.viewpager, null);
    }



    @Override
    public void onResume() {
        super.onResume();
        this.setMenuVisibility(true);
        activity.setFooterVisibility(View.GONE);
        activity.setContentVisibility(View.VISIBLE, View.GONE);
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling up hides the toolbar and overlay, and scrolling down restores them. Any other
        // final state leaves them unchanged.
        if (scrollState == ScrollState.UP) {
            activity.hideToolbar(null);
            appContext.overlayController.hide();
        } else if (scrollState == ScrollState.DOWN) {
            activity.showToolbar(null);
            appContext.overlayController.show();
        }
    }
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Do nothing
    }

    @Override
    public void onDownMotionEvent() {
        // Do nothing
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up in the activity rather than in this fragment's view, so the tab strip belongs
        // to the activity layout and is shared with other screens.
        this.tabLayout = getActivity().findViewById(com.world.football.news.latest.R.id.home_tab_pager_tab);
        this.titles = new ArrayList<>();
        this.types = new ArrayList<>();
        // When podcast download is allowed, the podcast tab is added first and the activity panel
        // is hidden. Otherwise only the Local tab exists.
        if (appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            this.titles.add(getString(com.world.football.news.latest.R.string.podcasts));
            this.types.add("Exo");
            activity.setPanelVisibility(View.GONE);
        }

        this.titles.add(getString(com.world.football.news.latest.R.string.local));
        this.types.add("Local");
        this.pager = view.findViewById(com.world.football.news.latest.R.id.pager);
        // A limit of 5 is above the at most two pages built here, so every page stays alive once
        // created.
        pager.setOffscreenPageLimit(5);
        // With this behaviour only the visible page is moved to the resumed state, and the other
        // pages stop at started.
        pagerAdapter = new DownloadPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        pager.setPageTransformer(true, new TabPageTransformer());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The listener can fire after the fragment is detached, when getActivity() returns
                // null, so the host is checked first.
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.showToolbar(null);
                    appContext.overlayController.show();
                    // Rebuilds the options menu so that it matches the newly selected page.
                    mainActivity.supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Converts 4 dp to pixels. For example, a display density of 2.0 gives 8 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        // Tab labels come from the adapter's getPageTitle, so the adapter must be set before this
        // call.
        this.tabLayout.setupWithViewPager(this.pager);
    }


    public class DownloadPagerAdapter extends FragmentPagerAdapter {

        public DownloadPagerAdapter(FragmentManager fm, int behavior){
            super(fm, behavior);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Reads the outer fragment's titles list, so it must not be called before
            // onViewCreated has filled it.
            return titles.get(position);
        }
        @Override
        public int getCount()
        {
            return titles.size();
        }

        @Override
        public Fragment getItem(int position)
        {

            String type = types.get(position);
            // Only "Local" maps to LocalFragment. Every other type, "Exo" included, falls through
            // to a DownloadListFragment.
            if (type.equals("Local")) {
                LocalFragment fragment = new LocalFragment();
                fragment.setRetainInstance(true);
                return fragment;
            }

            DownloadListFragment fragment = new DownloadListFragment();
            Bundle bundle = new Bundle();
            // These arguments make the list page run in download mode for this module with its tab
            // strip shown.
            bundle.putString("DisplayType", "Download");
            bundle.putLong("ModuleId", moduleId);
            bundle.putBoolean("HideTabStrip", false);
            fragment.setArguments(bundle);
            fragment.setRetainInstance(true);
            return fragment;
        }
    }
}
