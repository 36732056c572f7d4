/*
 * Hosts the server list pages in a ViewPager with tabs. Each onStart builds a new
 * ServersPagerAdapter on the child fragment manager, links the TabLayout to the ViewPager, and
 * posts a selection of tab 1. The adapter creates three ServerListFragment pages, indexes 0 to 2,
 * titled favorites, mobile and hosted. The class implements ServerListAdapter.ServerListCallback,
 * so ServerListFragment can pass it to its adapters as their listener.
 */
package ru.caldebex.launcher.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.caldebex.game.R;
import ru.caldebex.launcher.serverlist.ServerListAdapter;

public final class ServersFragment extends Fragment implements ServerListAdapter.ServerListCallback
{

    public static final ServersFragmentFactory factory = new ServersFragmentFactory();


    /**
     * Replaced with a new adapter on every onStart.
     */
    private ServersFragment.ServersPagerAdapter pagerAdapter;


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_servers, container, false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The method returns early when getView() gives null, before any adapter is created.
        View view = getView();
        if (view == null)
            return;
        // Behavior 1 is FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the
        // visible page is resumed; the child manager ties the pages to this fragment's lifecycle.
        this.pagerAdapter = new ServersFragment.ServersPagerAdapter(getChildFragmentManager(), 1);
        ((ViewPager)view.findViewById(R.id.viewpager)).setAdapter(this.pagerAdapter);
        ((TabLayout)view.findViewById(R.id.sliding_tabs)).setupWithViewPager((ViewPager)view.findViewById(R.id.viewpager));
        // Posting delays the selection until the tab layout's queued work runs, after
        // setupWithViewPager has made the tabs; tab 1 is the mobile page.
        if (getContext() != null) {
            ((TabLayout)view.findViewById(R.id.sliding_tabs)).post(new Runnable() {
                @Override
                public void run() {
                    TabLayout.Tab tab = ((TabLayout)view.findViewById(R.id.sliding_tabs)).getTabAt(1);
                    if (tab != null)
                    {
                        tab.select();
                    }
                }
            });
        }
    }



    public final class ServersPagerAdapter extends FragmentPagerAdapter
    {
        @Override
        public int getCount()
        {
            // This count must match the titles in getPageTitle() and the page indexes ServerListFragment
            // handles.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Any index outside 0 to 2 falls back to the unknown title.
            if (position == 0)
            {
                return ServersFragment.this.getResources().getString(R.string.favorites);

            }
            else if (position == 1)
            {
                return ServersFragment.this.getResources().getString(R.string.mobile);
            }

            else if (position == 2)
            {
                return ServersFragment.this.getResources().getString(R.string.hosted);
            }

            return ServersFragment.this.getResources().getString(R.string.unknown);
        }

        @Override
        public Fragment getItem(int position)
        {
            // Each call makes a new page; FragmentPagerAdapter calls this only when its manager
            // holds no fragment for that position yet.
            return ServerListFragment.factory.newInstance(position);
        }

        public ServersPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }
    }

    public static final class ServersFragmentFactory
    {
        /**
         * Sets an empty arguments bundle, which nothing in this class reads.
         */
        public final ServersFragment newInstance() {
            ServersFragment fragment = new ServersFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
