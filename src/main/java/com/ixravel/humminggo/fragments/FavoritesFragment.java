/*
 * Shows the scores marked as favorite in a two-column staggered grid, with the list taken from the
 * app's score database only when a user email is set. Tapping an item asks MainActivity to open
 * that score by file name. Toggling the favorite mark unmarks the score, drops it from the grid
 * and saves the change.
 */
package com.ixravel.humminggo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.ixravel.humminggo.HummingGoApplication;
import com.ixravel.humminggo.R;
import com.ixravel.humminggo.activity.MainActivity;
import com.ixravel.humminggo.model.ScoreFile;
import com.ixravel.humminggo.ui.adapters.ScoreListAdapter;

import java.util.ArrayList;

public class FavoritesFragment extends BaseFragment implements ScoreListAdapter.OnClickItemListener {

    private MainActivity mainActivity;

    private ArrayList<ScoreFile> favorites = new ArrayList<>();

    private ScoreListAdapter adapter;

    private RecyclerView recyclerView;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, null);

        mainActivity = (MainActivity)getActivity();

        // The list is rebuilt each time the view is created. Assigning the database result
        // replaces the list object, and the adapter below is given that new list.
        favorites.clear();
        if (!HummingGoApplication.getUserEmail().isEmpty())
            favorites = HummingGoApplication.getInstance().getScoreDatabase().getFavorites();

        adapter = new ScoreListAdapter(mainActivity, favorites);

        recyclerView = view.findViewById(R.id.favorites_recyclerview);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));


        recyclerView.setAdapter(adapter);
        adapter.setOnClickItemListener(this);

        mainActivity.clearMenu();

        return view;
    }

    @Override
    public void onSelectItem(int position, ScoreFile scoreFile) {
        if (scoreFile != null)
            mainActivity.openScoreFragment(null, scoreFile.getFileName());
    }

    @Override
    public void onLongClickItem(int position, ScoreFile scoreFile) {
    }

    @Override
    public void onFavoriteItem(int position, ScoreFile scoreFile) {
        scoreFile.setFavorited(false);
        favorites.remove(position);
        HummingGoApplication.getInstance().getScoreDatabase().updateScore(scoreFile);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDeleteItem(int position, ScoreFile scoreFile) {

    }
}
