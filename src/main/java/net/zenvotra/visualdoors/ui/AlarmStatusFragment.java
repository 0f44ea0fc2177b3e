/*
 * Shows the device's alarm and run status and keeps it current while the fragment is attached. On
 * attach, startTask sends READ_CONFIG, and an "OK" reply posts pollTask. pollTask sends
 * READ_STATUS, and each "OK" reply calls onStarted, which redraws the four text views from the
 * report held in the shared command state. Both tasks run on one static Handler shared by every
 * instance. onDetach takes the pending poll off that Handler, which ends the loop. Any other reply
 * is shown as a toast, but only while the fragment is added.
 */
package net.zenvotra.visualdoors.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;

import net.zenvotra.visualdoors.AppState;
import net.zenvotra.visualdoors.R;
import net.zenvotra.visualdoors.ResultCallback;
import net.zenvotra.visualdoors.TaskCallback;
import net.zenvotra.visualdoors.ToastHelper;
import net.zenvotra.visualdoors.protocol.Commands;
import net.zenvotra.visualdoors.protocol.StatusReport;

public final class AlarmStatusFragment extends Fragment implements TaskCallback  {
     /**
      * Created when the class is first loaded, so it is bound to the Looper of that thread and
      * shared by every instance of the fragment.
      */
     private static Handler handler = new Handler();
     private LinearLayoutCompat primaryWrapper;
     private AppCompatTextView secondaryWrapper;
     private TextView alarmsText;
     private TextView detailsText;
     private TextView lightText;
     private TextView lifeMinutesText;
     private HashMap viewCache;
    private final Runnable startTask;
    /**
     * Only one PollTask exists per fragment, so removeCallbacks(pollTask) in onDetach matches
     * whatever posting is currently pending.
     */
    private final AlarmStatusFragment.PollTask pollTask;
    public static final Companion companion;


     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
          View view = inflater.inflate(R.layout.fragment_m08, container, false);
          View child = view.findViewById(R.id.wrapper1);
          this.primaryWrapper = (LinearLayoutCompat)child;
          child = view.findViewById(R.id.wrapper2);
          this.secondaryWrapper = (AppCompatTextView)child;
          child = view.findViewById(R.id.allarmi);
          this.alarmsText = (TextView)child;
          child = view.findViewById(R.id.details);
          this.detailsText = (TextView)child;
          child = view.findViewById(R.id.lucePorta);
          this.lightText = (TextView)child;
          child = view.findViewById(R.id.minutiVita);
          this.lifeMinutesText = (TextView)child;
          // Fills the views from the last stored report right away, so they are not blank until
          // the first poll reply; isAdded() is already true at this point.
          this.onStarted();
          return view;
     }

     @Override
     public void onAttach(Context context) {
          super.onAttach(context);
          // Posted rather than run directly, so the READ_CONFIG request goes out after attaching
          // has finished; every new attach starts a fresh read.
          handler.post(this.startTask);
     }

     @Override
     public void onDestroyView() {
          super.onDestroyView();
          this.clearViewCache();
     }

     @Override
     public void onStarted() {
          if (this.isAdded()) {
               // The views are drawn from the shared command state, not from the reply string,
               // which is only compared against "OK".
               StatusReport report = AppState.getCommandState().getAuxSettings();
               // A running device shows the detail block and hides the placeholder text, otherwise
               // the reverse.
               if (report.isRunning()) {
                    ViewGroup wrapper = this.primaryWrapper;
                    wrapper.setVisibility(View.VISIBLE);
                    TextView placeholder = this.secondaryWrapper;
                    placeholder.setVisibility(View.GONE);
                    TextView textView = this.alarmsText;
                    textView.setText(report.describeAlarms(this.requireContext()));
                    textView = this.detailsText;
                    textView.setText(report.describeCounts(this.requireContext()));
                    textView = this.lightText;
                    textView.setText(report.describeEnergy(this.requireContext()));
                    textView = this.lifeMinutesText;
                    textView.setText(report.describeUptime(this.requireContext()));
               } else {
                    ViewGroup wrapper = this.primaryWrapper;
                    wrapper.setVisibility(View.GONE);
                    TextView placeholder = this.secondaryWrapper;
                    placeholder.setVisibility(View.VISIBLE);
               }
          }

     }

     @Override
     public void onDetach() {
          // Without this the task would keep re-posting itself every 500 ms on the shared Handler
          // after the fragment is gone.
          handler.removeCallbacks(this.pollTask);
          super.onDetach();
     }

     /**
      * The cache is only cleared when one exists; a null cache is skipped.
      */
     public void clearViewCache() {
          HashMap cache = this.viewCache;
          if (cache != null) {
               cache.clear();
          }

     }

     static {
          companion = new Companion();
     }

     public AlarmStatusFragment() {

          // Reads the configuration once, then starts polling the status.
          this.startTask = new Runnable() {
               @Override
               public final void run() {
                    AppState.send(new ResultCallback() {
                         @Override
                         public void onResult(String result) {
                              // A failed configuration read never starts polling; the reply is
                              // only shown as a toast. Nor does a reply after onDetach.
                              if ("OK".equals(result) && AlarmStatusFragment.this.getContext() != null) {
                                   // Posting pollTask here is what starts the 500 ms loop; it then
                                   // runs until onDetach removes it.
                                   handler.post(AlarmStatusFragment.this.pollTask);
                              } else if (AlarmStatusFragment.this.isAdded()) {
                                   ToastHelper toastHelper = ToastHelper.INSTANCE;
                                   Context context = AlarmStatusFragment.this.requireContext();
                                   toastHelper.showToast(context, result);
                              }

                         }
                    }, Commands.READ_CONFIG, null);
               }
          };
          // Built once in the constructor, so every posting and removal refers to the same
          // Runnable instance.
          this.pollTask = new AlarmStatusFragment.PollTask();
     }

     // Requests the status and reschedules itself every 500 ms.
     private final class PollTask implements Runnable {
          @Override
          public void run() {
               AppState.send(new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                         // onStarted has its own isAdded() check, so a reply that arrives after the view
                         // is gone does not touch it.
                         if ("OK".equals(result)) {
                              AlarmStatusFragment.this.onStarted();
                         } else if (AlarmStatusFragment.this.isAdded()) {
                              ToastHelper toastHelper = ToastHelper.INSTANCE;
                              Context context = AlarmStatusFragment.this.requireContext();
                              toastHelper.showToast(context, result);
                         }

                    }
               }, Commands.READ_STATUS, null);

              // Queued as soon as the request is sent, without waiting for the reply, so a request
              // goes out about every 500 ms whatever comes back, and a failure reply shows a toast
              // on each round.
              handler.postDelayed(this, 500L);
          }
     }



     public static final class Companion {
          /**
           * Takes no arguments; the fragment needs no Bundle, because all its data comes from
           * AppState.
           */
          public final AlarmStatusFragment newInstance() {
               return new AlarmStatusFragment();
          }

          private Companion() {
          }
     }
}
