/*
 * Shows eight switches that mirror bits 0–7 of the output flags. On resume it sends a QUERY
 * command; when the reply is "OK", onStarted copies the flag bits from AppState's channel settings
 * into the switches. onFinished does the reverse: it writes each switch into its bit, sends the
 * whole status with SET_STATE and reports the outcome in a toast. Instances come from the static
 * factory.
 */
package net.zenvotra.visualdoors.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import net.zenvotra.visualdoors.AppState;
import net.zenvotra.visualdoors.R;
import net.zenvotra.visualdoors.ResultCallback;
import net.zenvotra.visualdoors.StatusListener;
import net.zenvotra.visualdoors.TaskCallback;
import net.zenvotra.visualdoors.ToastHelper;
import net.zenvotra.visualdoors.protocol.Commands;
import net.zenvotra.visualdoors.protocol.DeviceStatus;

import org.jetbrains.annotations.NotNull;

public final class SwitchFragment extends Fragment implements TaskCallback, StatusListener {

    /**
     * Position i holds the switch for output bit i; the list is filled in onCreateView and read by
     * the 0–7 loops.
     */
    private final ArrayList<SwitchCompat> switches = new ArrayList<>();

    @Override
    public void onStarted() {
        // Returns early when the fragment is not added; queryTask's reply calls this method
        // without a check of its own.
        if (!isAdded()) return;
        DeviceStatus deviceStatus = AppState.getCommandState().getChannelSettings();
        for (int i = 0; i <= 7; i++) {
            switches.get(i).setChecked(deviceStatus.getOutputFlags().isBitSet(i));
        }
    }

    @Override
    public void onFinished() {
        DeviceStatus deviceStatus = AppState.getCommandState().getChannelSettings();
        for (int i = 0; i <= 7; i++) {
            // Switch i sets or clears output bit i; the other status fields are sent as they were
            // read.
            deviceStatus.getOutputFlags().setBit(i, switches.get(i).isChecked());
        }
        AppState.send(new ResultCallback() {
            @Override
            public void onResult(@NotNull final String result) {
                if (!isAdded()) return;
                // An "OK" reply shows the mess003 string; any other reply text is shown as it is.
                ToastHelper.INSTANCE.showToast(requireContext(), result.equals("OK")? getString(R.string.mess003):result);
            }
        }, Commands.SET_STATE, deviceStatus.toBytes());
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_m03, container, false);
        // Explicit indexes make list position equal bit number. A recreated view replaces the old
        // switches, so indexes 0–7 always refer to the current view.
        switches.clear();
        switches.add(0, view.findViewById(R.id.switch0));
        switches.add(1, view.findViewById(R.id.switch1));
        switches.add(2, view.findViewById(R.id.switch2));
        switches.add(3, view.findViewById(R.id.switch3));
        switches.add(4, view.findViewById(R.id.switch4));
        switches.add(5, view.findViewById(R.id.switch5));
        switches.add(6, view.findViewById(R.id.switch6));
        switches.add(7, view.findViewById(R.id.switch7));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting defers the query until after onResume returns and runs it on the looper of the
        // thread that calls onResume.
        new Handler().post(queryTask);
    }

    /**
     * QUERY is sent with no payload. Only an "OK" reply refreshes the switches; any other reply is
     * shown as a toast if the fragment is still added.
     */
    private final Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            AppState.send(new ResultCallback() {
                @Override
                public void onResult(@NotNull final String result) {
                    if (result.equals("OK")) {
                        onStarted();
                    } else {
                        if (!isAdded()) return;
                        ToastHelper.INSTANCE.showToast(requireContext(), result);
                    }
                }
            }, Commands.QUERY, null);
        }
    };


    /**
     * A single shared factory; each create call returns a new fragment with no arguments.
     */
    public static final Factory factory = new Factory();
    public static final class Factory{
        private Factory() {}

        public SwitchFragment create(){
            return new SwitchFragment();
        }
    }

}
