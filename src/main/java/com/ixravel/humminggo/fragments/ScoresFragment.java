/*
 * Shows the signed-in user's saved scores in a vertical list and handles the list adapter's
 * callbacks. onCreateView fills the list from the application's score database, but only when a
 * user email is set; otherwise the list stays empty. Selecting an item asks MainActivity to open
 * that score by its file name. Deleting goes through a yes/no dialog, and on confirmation the
 * database row and the list entry are removed together.
 */
package com.ixravel.humminggo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixravel.humminggo.HummingGoApplication;
import com.ixravel.humminggo.R;
import com.ixravel.humminggo.activity.MainActivity;
import com.ixravel.humminggo.model.ScoreFile;
import com.ixravel.humminggo.ui.adapters.ScoreListAdapter;
import com.ixravel.humminggo.views.MessageDialog;

import java.util.ArrayList;

public class ScoresFragment extends BaseFragment implements ScoreListAdapter.OnClickItemListener {
    private MainActivity activity;
    private RecyclerView recyclerView;
    private ScoreListAdapter adapter;
    /**
     * Replaced by the database's list on each view creation. The adapter is built from this same
     * list object, and onDeleteItem removes entries from it before notifying the adapter.
     */
    private ArrayList<ScoreFile> scores = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scores, null);

        activity = (MainActivity) getActivity();

        // Cleared first so that, when no email is set, a recreated view shows no entries from an
        // earlier one.
        scores.clear();
        if (!HummingGoApplication.getUserEmail().isEmpty()) {
            scores = HummingGoApplication.getInstance().getScoreDatabase().getAllScores();
        }
        adapter = new ScoreListAdapter(activity, scores);

        recyclerView = view.findViewById(R.id.scores_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        adapter.setOnClickItemListener(this);
        adapter.notifyDataSetChanged();

        return view;
    }

    @Override
    public void onSelectItem(int index, ScoreFile item) {
        if (item != null) {
            // Only the item's file name is passed; the first argument is null.
            activity.openScoreFragment(null, item.getFileName());
        }
    }

    @Override
    public void onLongClickItem(int index, ScoreFile item) {
    }

    @Override
    public void onFavoriteItem(int index, ScoreFile item) {
    }

    @Override
    public void onDeleteItem(int index, ScoreFile item) {
        if (item == null) {
            return;
        }
        MessageDialog dlg = new MessageDialog(activity, index, getString(R.string.del_msg_title), getString(R.string.del_msg_question),
                getString(R.string.msg_button_no), getString(R.string.msg_button_yes), R.layout.dlg_msg);
        dlg.setOnConfirmListener(new MessageDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // Runs only from the dialog's confirm callback. The database row goes first, then
                // the in-memory list entry, then the adapter refresh, so the screen matches the
                // database once confirmed.
                HummingGoApplication.getInstance().getScoreDatabase().deleteScore(item);
                scores.remove(item);
                adapter.notifyDataSetChanged();
            }
        });
        dlg.show();
    }
}
