/*
 * A slide-in list for picking a chord. init() inflates the layout into this view and adds one
 * Chord per entry in Labels.chordNames, numbered by position. A tap marks only that chord as
 * selected, slides the panel out and passes the chord's value to the OnSelectChordListener. show()
 * and hide() animate the panel and keep the visible flag, which getVisible() reports, in step with
 * its visibility.
 */
package com.ixravel.humminggo.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.chart.Labels;

import com.ixravel.humminggo.R;
import com.ixravel.humminggo.model.Chord;
import com.ixravel.humminggo.ui.adapters.ArrayListAdapter;
import com.ixravel.humminggo.ui.viewbinders.ChordListBinder;

public class SelectChordView extends RelativeLayout implements AdapterView.OnItemClickListener {

    /**
     * Mirrors show() and hide() rather than the view's own visibility, and starts false.
     */
    boolean visible = false;

    Context context;

    ListView chordList;

    ArrayListAdapter<Chord> adapter;

    public interface OnSelectChordListener
    {
        public void onChordSelected(int chordValue);
    }

    OnSelectChordListener listener;

    public SelectChordView(Context context) {
        super(context);
        this.context = context;

        init(context);
    }

    public SelectChordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        init(context);
    }

    public SelectChordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        init(context);
    }

    public void hide() {
        Animation a = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
        startAnimation(a);
        setVisibility(View.GONE);

        visible = false;
    }

    public void init(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_select_chord, this);

        visible = false;

        chordList = this.findViewById(R.id.list_chords);

        // The cast needs an Activity as the context; any other Context throws ClassCastException
        // here.
        adapter = new ArrayListAdapter<>((Activity) context, new ChordListBinder(context));

        for (int i=0; i < Labels.chordNames.length; i++)
        {
            adapter.add(new Chord(i, false));
        }

        chordList.setAdapter(adapter);
        chordList.setOnItemClickListener(this);
    }

    public void show(){
        Animation a = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
        startAnimation(a);
        visible = true;
        setVisibility(View.VISIBLE);
    }

    public boolean getVisible(){
        return visible;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(adapter != null)
        {
            // Clearing every item first leaves at most one chord marked once the list is redrawn.
            for(int i = 0; i < adapter.getCount(); i ++){
                ((Chord)adapter.getItem(i)).setSelected(false);
            }

            Chord selectedChord = (Chord)adapter.getItem(position);
            selectedChord.setSelected(true);
            adapter.notifyDataSetChanged();
            // The panel hides before the listener runs, and setOnSelectChordListener() must have
            // been called before any item can be tapped.
            hide();
            listener.onChordSelected(selectedChord.getChordValue());
        }
    }

    public void setOnSelectChordListener(OnSelectChordListener listener) {
        this.listener = listener;
    }
}
