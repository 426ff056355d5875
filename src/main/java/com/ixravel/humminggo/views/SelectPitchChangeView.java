/*
 * A slide-in list of seven score-editing modes. init() inflates the layout and adds fixed items
 * numbered 1 to 7, each with an icon and a label. A tap marks only that item as selected and
 * passes its getPitchMode() to the OnPitchChangeListener. The panel then hides unless the mode is
 * 1 or 2. show() and hide() animate the panel and keep the visible flag that getVisible() returns.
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

import com.ixravel.humminggo.R;
import com.ixravel.humminggo.model.PitchModeItem;
import com.ixravel.humminggo.ui.adapters.ArrayListAdapter;
import com.ixravel.humminggo.ui.viewbinders.PitchListBinder;

public class SelectPitchChangeView extends RelativeLayout implements AdapterView.OnItemClickListener {

    /**
     * Kept in step by show() and hide(); getVisible() reads this flag, not the view's visibility.
     */
    boolean visible = false;

    Context context;

    ListView pitchList;

    ArrayListAdapter<PitchModeItem> adapter;

    public interface OnPitchChangeListener
    {
        public void onPitchModeChanged(int pitchMode);
    }

    OnPitchChangeListener listener;

    public SelectPitchChangeView(Context context) {
        super(context);
        this.context = context;

        init(context);
    }

    public SelectPitchChangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        init(context);
    }

    public SelectPitchChangeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        init(context);
    }

    public void hide() {
        // Starts the slide-out animation, then sets GONE and clears the flag; show() does the
        // reverse with the slide-in animation.
        Animation a = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
        startAnimation(a);
        setVisibility(View.GONE);
        visible = false;
    }

    public void init(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_select_pitch, this);

        visible = false;

        pitchList = this.findViewById(R.id.list_pitch);
        // The context must be an Activity for this cast to succeed.
        adapter = new ArrayListAdapter<>((Activity) context, new PitchListBinder(context));
        // The first argument numbers the rows 1 to 7 in list order, so position 0 holds 1 and
        // position 6 holds 7; the tap handler's checks for 1 and 2 match the first two rows.
        adapter.add(new PitchModeItem(1, R.drawable.workscore_pitchup, context.getString(R.string.pitch_up)));
        adapter.add(new PitchModeItem(2, R.drawable.workscore_pitchdown, context.getString(R.string.pitch_down)));
        adapter.add(new PitchModeItem(3, R.drawable.workscore_noterest, context.getString(R.string.note_rest)));
        adapter.add(new PitchModeItem(4, R.drawable.workscore_moveleft, context.getString(R.string.move_left)));
        adapter.add(new PitchModeItem(5, R.drawable.workscore_moveright, context.getString(R.string.move_right)));
        adapter.add(new PitchModeItem(6, R.drawable.workscore_durationup, context.getString(R.string.duration_up)));
        adapter.add(new PitchModeItem(7, R.drawable.workscore_durationdown, context.getString(R.string.duration_down)));
        pitchList.setAdapter(adapter);
        pitchList.setOnItemClickListener(this);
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
            // Unselecting every item before marking the tapped one leaves at most one row shown as
            // selected.
            for(int i = 0; i < adapter.getCount(); i ++){
                ((PitchModeItem)adapter.getItem(i)).setSelected(false);
            }

            PitchModeItem selectedPitchMode = (PitchModeItem)adapter.getItem(position);
            if (selectedPitchMode != null) {
                selectedPitchMode.setSelected(true);
                adapter.notifyDataSetChanged();
                // The listener runs before any hide, and setOnPitchChangeListener() must have been
                // called before the first tap.
                listener.onPitchModeChanged(selectedPitchMode.getPitchMode());
            }
            // pitch up and pitch down keep the list open
            if (selectedPitchMode.getPitchMode() != 1 &&
                selectedPitchMode.getPitchMode() != 2 ) {
                hide();
            }
        }
    }

    public void setOnPitchChangeListener(OnPitchChangeListener listener) {
        this.listener = listener;
    }
}
