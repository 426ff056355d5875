/*
 * Builds a list of time signatures inside itself and slides in and out as a panel. All three
 * constructors call init, which inflates the layout into the view and fills the adapter with one
 * TimeSignature per entry of TIME_SIGN_VALUES. A row tap checks that row alone through
 * setCurrentTimeSignValue, hides the panel and then reports the choice to the TimingListener.
 * Callers can also use setCurrentTimeSignValue to match the checks to a signature chosen
 * elsewhere.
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
import com.ixravel.humminggo.model.TimeSignature;
import com.ixravel.humminggo.ui.adapters.ArrayListAdapter;
import com.ixravel.humminggo.ui.viewbinders.TimeSignListBinder;

/**
 * Slide-in list of time signatures; picking one hides the list and reports the TimeSignature.
 */
public class SelectTimeSignView extends RelativeLayout implements AdapterView.OnItemClickListener {

    /**
     * Offered signatures as numerator * 100 + denominator. Each has its own rhythm folder
     * (WorkScoreFragment.loadRhythms, assets/rhythms).
     */
    static final int[] TIME_SIGN_VALUES = {204, 304, 404, 608, 908};

    /**
     * Set only by init, show and hide, so it tracks those calls rather than the value
     * getVisibility returns.
     */
    boolean visible = false;

    Context context;

    ListView timeSignList;

    ArrayListAdapter<TimeSignature> adapter;

    public interface TimingListener
    {
        public void onTimeSignSelected(TimeSignature timeSignature);
    }

    TimingListener listener;

    public SelectTimeSignView(Context context) {
        super(context);
        this.context = context;

        init(context);
    }

    public SelectTimeSignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        init(context);
    }

    public SelectTimeSignView(Context context, AttributeSet attrs, int defStyle) {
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

    /**
     * The context must be an Activity for the adapter cast, and view_select_timesign must contain
     * list_timesigns.
     */
    public void init(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated children directly to this RelativeLayout,
        // so findViewById on this can find list_timesigns.
        inflater.inflate(R.layout.view_select_timesign, this);

        visible = false;

        timeSignList = this.findViewById(R.id.list_timesigns);

        adapter = new ArrayListAdapter<>((Activity) context, new TimeSignListBinder(context));

        // Rows follow the array order, so row i holds TIME_SIGN_VALUES[i]; 608 is the fourth row.
        for (int value : TIME_SIGN_VALUES)
        {
            adapter.add(new TimeSignature(value, false));
        }

        timeSignList.setAdapter(adapter);
        timeSignList.setOnItemClickListener(this);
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

    /**
     * Checks the row with this value and clears the others; a value not offered leaves none
     * checked.
     */
    public void setCurrentTimeSignValue(int value) {
        for (int i = 0; i < adapter.getCount(); i++) {
            TimeSignature timeSignature = adapter.getItem(i);
            // Items are changed in place. For example, value 304 checks only the second row, while
            // 305 matches no row and clears all of them.
            timeSignature.setSelected(timeSignature.getTimesignValue() == value);
        }
        // The rows do not redraw their checks after the items change unless the adapter is
        // notified.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TimeSignature selected = adapter.getItem(position);
        setCurrentTimeSignValue(selected.getTimesignValue());
        // The list hides before the listener runs.
        hide();
        // With no listener, a tap still checks the row and hides the panel.
        if (listener != null) {
            listener.onTimeSignSelected(selected);
        }
    }

    public void setOnTimingListener(TimingListener listener) {
        this.listener = listener;
    }
}
