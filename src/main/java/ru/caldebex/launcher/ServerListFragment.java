/*
 * Shows one page of the server list in a RecyclerView, with the page number passed as an argument
 * that Factory.create writes and onCreate reads. onCreateView inflates a layout chosen by that
 * number, finds the list either as the root view or as a child with id list, and gives it a
 * ServerAdapter over MainActivity.getServerList for that page. Page 0 also wires an add-server
 * button that swaps in ServerAddFragment. Last, every fragment in the activity that implements
 * ServerAdapter.PageListener is handed to the adapter's applyFilter, so the hosting activity must
 * be a MainActivity.
 */
package ru.caldebex.launcher;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

/**
 * A fragment showing the server list of one page; page 0 holds the favorites.
 */
public final class ServerListFragment extends Fragment {

    public final int getPosition() {
        return this.position;
    }

    private int pagePosition;
    /**
     * A value of 1 or less selects a vertical LinearLayoutManager, and a larger value selects a
     * GridLayoutManager with that many columns; onCreate sets it to 1 whenever arguments exist.
     */
    private int spanCount = 1;
    private int position = pagePosition;
    public static final Factory factory = new Factory();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an arguments Bundle, pagePosition stays 0 and the fragment shows the favorites
        // layout.
        if (this.getArguments() != null) {
            this.spanCount = 1;
            this.pagePosition = this.getArguments().getInt("page_position");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (this.pagePosition != 0) {
            view = inflater.inflate(ru.caldebex.game.R.layout.fragment_serverlistitem_list, container, false);

        } else {
            // the favorites page has an extra button for adding a server
            view = inflater.inflate(ru.caldebex.game.R.layout.fragment_favorite_listitem_list, container, false);
            final View favoritesView = view;
            Button addServerBtn = view.findViewById(ru.caldebex.game.R.id.add_server);
            addServerBtn.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View it) {
                    Fragment fragment = ServerAddFragment.factory.create();
                    if (Build.VERSION.SDK_INT >= 21) {
                        fragment.setEnterTransition(new androidx.transition.Fade());
                    }

                    // replace swaps out whatever fills main_layout, and addToBackStack lets Back
                    // return to this list. The cast requires the view's context to be a
                    // MainActivity.
                    androidx.fragment.app.FragmentTransaction transaction = ((MainActivity) favoritesView.getContext()).getSupportFragmentManager().beginTransaction();
                    transaction.replace(ru.caldebex.game.R.id.main_layout, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        }

        // The list is either the inflated root itself or a RecyclerView with id list inside a
        // RelativeLayout root; any other root gets no adapter.
        if (view instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) view;
            // Setup happens only when an item animator exists; turning off change animations keeps
            // rows from cross-fading when an item is updated in place.
            if (recyclerView.getItemAnimator() != null) {
                ((androidx.recyclerview.widget.SimpleItemAnimator) Objects.requireNonNull(recyclerView.getItemAnimator())).setSupportsChangeAnimations(false);
                if (this.spanCount <= 1) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
                } else {
                    recyclerView.setLayoutManager(new GridLayoutManager(view.getContext(), this.spanCount));
                }

                if (view.getContext() != null) {
                    // Each page's adapter gets its own list from MainActivity plus the page
                    // number, and a divider using line_divider is drawn between rows.
                    recyclerView.setAdapter(new ServerAdapter(((MainActivity) view.getContext()).getServerList(this.pagePosition), this.pagePosition));
                    androidx.recyclerview.widget.DividerItemDecoration decor = new androidx.recyclerview.widget.DividerItemDecoration(view.getContext(), androidx.recyclerview.widget.DividerItemDecoration.VERTICAL);
                    decor.setDrawable(view.getContext().getResources().getDrawable(ru.caldebex.game.R.drawable.line_divider));
                    recyclerView.addItemDecoration(decor);
                }
            }
        } else if (view instanceof RelativeLayout) {
            RecyclerView it = view.findViewById(ru.caldebex.game.R.id.list);
            if (it != null) {
                if (it.getItemAnimator() != null) {
                    ((androidx.recyclerview.widget.SimpleItemAnimator) it.getItemAnimator()).setSupportsChangeAnimations(false);
                    if (this.spanCount <= 1) {
                        it.setLayoutManager(new LinearLayoutManager(it.getContext()));
                    } else {
                        it.setLayoutManager(new GridLayoutManager(it.getContext(), this.spanCount));
                    }

                    if (it.getContext() != null) {
                        it.setAdapter(new ServerAdapter(((MainActivity) it.getContext()).getServerList(this.pagePosition), this.pagePosition));
                        androidx.recyclerview.widget.DividerItemDecoration divider = new androidx.recyclerview.widget.DividerItemDecoration(view.getContext(), androidx.recyclerview.widget.DividerItemDecoration.VERTICAL);
                        divider.setDrawable(it.getContext().getResources().getDrawable(ru.caldebex.game.R.drawable.line_divider));
                        it.addItemDecoration(divider);

                    }
                }
            }
        }

        // Every fragment in the activity's fragment manager that implements
        // ServerAdapter.PageListener is passed to this list's adapter through applyFilter, once
        // per listener found; the cast needs an AppCompatActivity context.
        if (getContext() != null) {
            for (Fragment it : ((androidx.appcompat.app.AppCompatActivity) getContext()).getSupportFragmentManager().getFragments()) {
                if (it instanceof ServerAdapter.PageListener) {
                    RecyclerView listView = null;

                    if (view != null) {
                        // findViewById also matches the view itself, so when the root is the
                        // RecyclerView it is found here only if its own id is list.
                        listView = view.findViewById(ru.caldebex.game.R.id.list);
                        if (listView != null) {
                            RecyclerView.Adapter adapter = listView.getAdapter();
                            if (adapter != null) {
                                ((ServerAdapter) adapter).applyFilter((ServerAdapter.PageListener) it);
                            }
                        }
                    }
                }
            }
        }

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

    public static final class Factory {
        /**
         * The page number is stored under page_position; the fragment keeps its arguments across
         * recreation, so onCreate can read the number back.
         */
        public final ServerListFragment create(int page) {
            ServerListFragment fragment = new ServerListFragment();
            Bundle args = new Bundle();
            args.putInt("page_position", page);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
