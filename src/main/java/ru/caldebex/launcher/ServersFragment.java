/*
 * Hosts a tabbed pager of server lists. onCreateView only inflates the layout, and onStart builds
 * a ServersPagerAdapter on the child fragment manager, attaches it to the ViewPager, links the
 * TabLayout and then selects the tab at index 1. The adapter creates one ServerListFragment per
 * position, passing the position as its page number, and titles the tabs from string resources.
 * Implementing ServerAdapter.PageListener lets each ServerListFragment find this fragment and hand
 * it to its adapter's applyFilter.
 */
package ru.caldebex.launcher;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public final class ServersFragment extends Fragment implements ServerAdapter.PageListener {
    public static final Factory factory = new Factory();
    private ServersPagerAdapter pagerAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(ru.caldebex.game.R.layout.fragment_servers, container, false);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = this.getView();
        if (view != null) {
            // A new pager adapter is built every time this runs. The count of 3 matches the titles
            // in getPageTitle(); any position past 2 would be titled "unknown".
            pagerAdapter = new ServersPagerAdapter(this.getChildFragmentManager(), 3);
            ViewPager viewpager = view.findViewById(ru.caldebex.game.R.id.viewpager);
            viewpager.setAdapter(pagerAdapter);
            TabLayout tabs = view.findViewById(ru.caldebex.game.R.id.sliding_tabs);
            ViewPager pager = view.findViewById(ru.caldebex.game.R.id.viewpager);
            // setupWithViewPager builds one tab per adapter page from getCount and getPageTitle,
            // so tab i shows the title for page i.
            tabs.setupWithViewPager(pager);
            if (this.getContext() != null) {

                TabLayout layout = view.findViewById(ru.caldebex.game.R.id.sliding_tabs);
                // select the second tab once the tabs have been laid out
                layout.post(new Runnable() {
                    public void run() {
                        TabLayout layout = view.findViewById(ru.caldebex.game.R.id.sliding_tabs);
                        // getTabAt returns null when the index is past the tab count, so the
                        // select is skipped instead of failing.
                        TabLayout.Tab tab = layout.getTabAt(1);
                        if (tab != null) tab.select();

                    }
                });
            }
        }

    }

    public static final class Factory {
        public final ServersFragment create() {
            ServersFragment fragment = new ServersFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * FragmentPagerAdapter keeps the page fragments it creates in the child fragment manager and
     * calls getItem only for positions that have no fragment there yet.
     */
    public final class ServersPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        private final int count;

        @Override
        public int getCount() {
            return this.count;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            if (position == 0) {
                title = ServersFragment.this.getResources().getString(ru.caldebex.game.R.string.favorites);
            } else if (position == 1) {
                title = ServersFragment.this.getResources().getString(ru.caldebex.game.R.string.mobile);
            } else if (position == 2) {
                title = ServersFragment.this.getResources().getString(ru.caldebex.game.R.string.hosted);
            } else {
                title = ServersFragment.this.getResources().getString(ru.caldebex.game.R.string.unknown);
            }

            return title;
        }

        @Override
        public Fragment getItem(int position) {
            // The pager position becomes the page number, so position 0 yields the favorites page
            // with its add-server button.
            return ServerListFragment.factory.create(position);
        }

        public ServersPagerAdapter(androidx.fragment.app.FragmentManager fm, int count) {
            super(fm);
            this.count = count;
        }
    }
}
