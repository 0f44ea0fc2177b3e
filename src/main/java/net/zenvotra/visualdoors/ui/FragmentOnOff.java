/*
 * Shows a text label and an icon that switches between on and off drawables. Both views are bound
 * in onCreateView, so both setters rely on it having run.
 */
package net.zenvotra.visualdoors.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.zenvotra.visualdoors.R;

import org.jetbrains.annotations.NotNull;

public final class FragmentOnOff extends Fragment {
    private TextView label;
    private ImageView icon;

    public FragmentOnOff() {
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_on_off, container, false);
        label = view.findViewById(R.id.textView1);
        icon = view.findViewById(R.id.imageView1);
        return view;
    }


    /**
     * Needs the label bound by onCreateView; unlike setIconState, it does not check isAdded first.
     */
    public void setLabelText(@NotNull String value){
        label.setText(value);
    }

    public void setIconState(final boolean state){
        // Returns without change while the fragment is not added to an activity.
        if (!isAdded()) return;
        icon.setImageResource(state?R.drawable.button_on:R.drawable.button_off);
    }
}
