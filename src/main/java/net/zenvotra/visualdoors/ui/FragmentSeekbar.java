/*
 * Shows a titled SeekBar with a value label and reports each progress change, clamped to a minimum
 * and maximum, to a CoordinateListener together with an id. The value, the limits and the id
 * survive recreation through the saved-instance bundle, which is written in onSaveInstanceState
 * and read back in onCreate. setup, setValue, setMaxValue and setSeekBarEnabled touch the views,
 * so they need onCreateView to have run.
 */
package net.zenvotra.visualdoors.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import net.zenvotra.visualdoors.CoordinateListener;
import net.zenvotra.visualdoors.R;

import org.jetbrains.annotations.NotNull;

public final class FragmentSeekbar extends Fragment {

    /**
     * Lower bound used only when clamping in onProgressChanged; it is never passed to the SeekBar
     * itself.
     */
    private int minValue;
    private int maxValue = 100;
    private AppCompatSeekBar seekBar;
    private TextView lbtitle;
    private TextView lbvalue;
    private CoordinateListener listener;
    private int fragmentid;
    /**
     * Last clamped progress or the value from setValue; this is what the label shows and what gets
     * saved.
     */
    private int value;

    public FragmentSeekbar() {
    }

    @Override
    public void onSaveInstanceState(@NonNull @NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate; the listener is not saved.
        outState.putInt("value",value);
        outState.putInt("minvalue",minValue);
        outState.putInt("maxvalue",maxValue);
        outState.putInt("fragmentid",fragmentid);
    }

    public int getCurrentValue(){
        return this.value;
    }

    /**
     * Needs the views from onCreateView. After recreation it must be called again, because the
     * listener is not restored; it also gives the new SeekBar the restored maximum.
     */
    public void setup(final CoordinateListener listener, final int id, @NotNull final String title) {
        this.listener = listener;
        this.fragmentid = id;
        lbtitle.setText(title);
        lbvalue.setText(String.valueOf(value));
        seekBar.setMax(maxValue);
        seekBar.setProgress(value);
    }

    public void setSeekBarEnabled(final boolean enabled){
        seekBar.setEnabled(enabled);
    }


    public void setMaxValue(final int maxValue){
        this.maxValue=maxValue;
        // Changes the bar's own maximum, so later progress cannot exceed it; maxValue also caps
        // values in onProgressChanged.
        seekBar.setMax(maxValue);
    }

    /**
     * Does not touch the SeekBar; the new minimum applies from the next progress change.
     */
    public void setMinValue(final int minValue){ this.minValue=minValue;}

    /**
     * setProgress may trigger onProgressChanged, which notifies the listener. The given value is
     * stored after it, so a set value is kept even below the minimum (0 for a disabled mode).
     */
    public void setValue(int value){
        seekBar.setProgress(value);
        this.value =value;
        lbvalue.setText(String.valueOf(value));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bundle is present only on recreation; otherwise value 0, minimum 0, maximum 100 and id
        // 0 stay.
        if (savedInstanceState!=null){
            this.value=savedInstanceState.getInt("value");
            this.minValue=savedInstanceState.getInt("minvalue");
            this.maxValue=savedInstanceState.getInt("maxvalue");
            this.fragmentid=savedInstanceState.getInt("fragmentid");
        }
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_seekbar, container, false);
        lbtitle = view.findViewById(R.id.lbTitle);
        lbvalue = view.findViewById(R.id.lbValue);
        seekBar = view.findViewById(R.id.seekbar);
        LinearLayoutCompat containerLayout = view.findViewById(R.id.container);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value = progress;
                // With minValue 10 and progress 4, value becomes 10 and the listener gets 10,
                // while the bar itself still shows 4.
                if (progress < minValue) value = minValue;
                else if (progress > maxValue) value = maxValue;
                lbvalue.setText(String.valueOf(value));
                // The listener is null until setup runs, also after recreation, so earlier changes
                // only update the label.
                if (listener != null) {
                    listener.onPosition(fragmentid, value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return view;
    }

}
