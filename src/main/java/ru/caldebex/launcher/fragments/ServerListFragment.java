/*
 * Shows one page of servers in a RecyclerView, picking layout and data by the page index the
 * factory stores in the arguments. onCreate reads that index. onCreateView inflates the favorites
 * layout with an add-server button for page 0 and the plain list layout for other pages, then
 * gives the list a ServerListAdapter over MainActivity.getServers for that page. Last, it passes
 * each fragment in the activity's support fragment manager that implements
 * ServerListAdapter.ServerListCallback to the adapter's setListener.
 */
package ru.caldebex.launcher.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.Objects;

import ru.caldebex.game.R;
import ru.caldebex.launcher.MainActivity;
import ru.caldebex.launcher.serverlist.ServerListAdapter;
import ru.caldebex.launcher.ui.TouchFeedbackListener;

public final class ServerListFragment extends Fragment
{
    /**
     * One shared instance; newInstance stores the page index under "page_position".
     */
    public static final ServerListFragmentFactory factory = new ServerListFragmentFactory();


    /**
     * Page index; 0 selects the favorites layout in onCreateView, and ServersFragment creates
     * pages 0 to 2.
     */
    private int pagePosition;

    /**
     * Always 1, so only the LinearLayoutManager branch of the layout-manager choices is taken.
     */
    private int columnCount = 1;

    /**
     * Set while pagePosition is still 0, so it stays 0 until onCreate copies the page index into
     * it.
     */
    private int savedPosition = pagePosition;



    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without arguments the fragment stays on page 0, the favorites page.
        if (getArguments() != null)
        {
            columnCount = 1;
            pagePosition = getArguments().getInt("page_position");
            savedPosition = pagePosition;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;

        // Page 0 gets the favorites layout with an add-server button; every other page gets the
        // plain list layout.
        if (pagePosition != 0) {
            view = inflater.inflate(R.layout.fragment_serverlistitem_list, container, false);
        }
        else {
            view = inflater.inflate(R.layout.fragment_favorite_listitem_list, container, false);

            Button addServer = view.findViewById(R.id.add_server);
            addServer.setOnTouchListener(new TouchFeedbackListener(getContext(), addServer));
            // Final copy so the anonymous click listener can reach the view's context.
            final View fragmentView = view;

            // Replaces the main layout with AddServerFragment and adds the change to the back
            // stack, so Back returns to this list.
            addServer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = AddServerFragment.factory.newInstance();
                    // The fade transition is set only on API 21 and newer.
                    if (Build.VERSION.SDK_INT >= 21) {
                        fragment.setEnterTransition(new androidx.transition.Fade());
                    }

                    FragmentTransaction transaction = ((MainActivity) fragmentView.getContext()).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_layout, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        }


        // Handles a layout whose root is the RecyclerView itself; the RelativeLayout branch finds
        // the list by id instead.
        if (view instanceof RecyclerView)
        {
            RecyclerView recyclerView = (RecyclerView)view;

            // Setup runs only when an item animator exists; turning off change animations rebinds
            // changed rows without a cross-fade.
            if (recyclerView.getItemAnimator() != null) {
                Objects.requireNonNull((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

                recyclerView.setLayoutManager(columnCount <= 1 ? new LinearLayoutManager(view.getContext())
                        : new GridLayoutManager(view.getContext(), columnCount));

                if (view.getContext() != null) {
                    // The context is cast to MainActivity, so this fragment must be hosted by it.
                    recyclerView.setAdapter(new ServerListAdapter(((MainActivity) view.getContext()).getServers(pagePosition), pagePosition));

                    // Orientation 1 is DividerItemDecoration.VERTICAL, drawn with the app's
                    // divider drawable.
                    androidx.recyclerview.widget.DividerItemDecoration dividerItemDecoration = new androidx.recyclerview.widget.DividerItemDecoration(view.getContext(), 1);
                    dividerItemDecoration.setDrawable(
                            view.getContext().getResources().getDrawable(R.drawable.ic_divider_line));
                    recyclerView.addItemDecoration(dividerItemDecoration);
                }
            }
        }
        else
        {
            if (view instanceof RelativeLayout)
            {
                RecyclerView recyclerView = view.findViewById(R.id.list);
                // If the list or its animator is missing, the list is left without a layout
                // manager or adapter.
                if (recyclerView != null && recyclerView.getItemAnimator() != null) {
                    ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

                    recyclerView.setLayoutManager(columnCount <= 1 ? new LinearLayoutManager(recyclerView.getContext())
                            : new GridLayoutManager(recyclerView.getContext(), columnCount));

                    if (recyclerView.getContext() != null) {
                        recyclerView.setAdapter(new ServerListAdapter(((MainActivity) recyclerView.getContext()).getServers(pagePosition), pagePosition));

                        androidx.recyclerview.widget.DividerItemDecoration dividerItemDecoration = new androidx.recyclerview.widget.DividerItemDecoration(view.getContext(), 1);
                        dividerItemDecoration.setDrawable(
                                recyclerView.getContext().getResources().getDrawable(R.drawable.ic_divider_line));
                        recyclerView.addItemDecoration(dividerItemDecoration);
                    }
                }
            }
        }


        // findViewById also matches the root view itself, so a root RecyclerView gets a listener
        // only if its own id is list.
        if (getContext() != null) {
            // Scans the activity's fragments, not this fragment's children, and casts the context
            // to AppCompatActivity.
            for (Fragment fragment : ((androidx.appcompat.app.AppCompatActivity) getContext()).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ServerListAdapter.ServerListCallback) {
                    RecyclerView recyclerView = (view != null) ? (RecyclerView) view.findViewById(R.id.list) : null;
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((ServerListAdapter) adapter).setListener((ServerListAdapter.ServerListCallback) fragment);
                        }
                    }
                }
            }
        }

        return view;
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


    /**
     * Returns the page index taken in onCreate, or 0 before onCreate runs.
     */
    public final int getSavedPosition()
    {
        return savedPosition;
    }



    public static final class ServerListFragmentFactory
    {
        public final ServerListFragment newInstance(int position)
        {
            ServerListFragment fragment = new ServerListFragment();
            Bundle args = new Bundle();
            args.putInt("page_position", position);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
