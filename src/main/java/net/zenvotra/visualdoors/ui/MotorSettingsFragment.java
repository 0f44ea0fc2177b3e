/*
 * Lets the user view and change two motor settings: a number from 0 to 30 in a picker, and a
 * resolution typed as an integer. Each onResume sends READ_CONFIG, and an "OK" reply copies the
 * stored CounterPair into the two fields through onStarted. onFinished works the other way: it
 * writes both fields back into that same stored object and sends WRITE_MOTOR_SETTINGS with its
 * bytes. Replies other than "OK" appear as toasts while the fragment is added.
 */
package net.zenvotra.visualdoors.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import net.zenvotra.visualdoors.AppState;
import net.zenvotra.visualdoors.R;
import net.zenvotra.visualdoors.ResultCallback;
import net.zenvotra.visualdoors.StatusListener;
import net.zenvotra.visualdoors.TaskCallback;
import net.zenvotra.visualdoors.ToastHelper;
import net.zenvotra.visualdoors.protocol.Commands;
import net.zenvotra.visualdoors.protocol.CounterPair;

public final class MotorSettingsFragment extends Fragment implements TaskCallback, StatusListener {
     private NumberPicker motorPicker;
     private EditText resolutionField;
     private HashMap viewCache;
     private final Runnable loadTask;
    public static final Companion companion;

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
          View view = inflater.inflate(R.layout.fragment_m05, container, false);
          View child = view.findViewById(R.id.npMotore);
          this.motorPicker = (NumberPicker)child;
          child = view.findViewById(R.id.etRisoluzione);
          this.resolutionField = (EditText)child;
          NumberPicker picker = this.motorPicker;
          // The range is inclusive, so the picker offers 31 values, 0 through 30.
          picker.setMinValue(0);
          picker = this.motorPicker;
          picker.setMaxValue(30);
          return view;
     }

     @Override
     public void onDestroyView() {
          super.onDestroyView();
          this.clearViewCache();
     }

     public void clearViewCache() {
          HashMap cache = this.viewCache;
          if (cache != null) {
               cache.clear();
          }

     }

     @Override
     public void onStarted() {
          // The isAdded() check sits here, so loadTask can call this method on success without a check
          // of its own.
          if (isAdded()) {
               // The stored settings object is read directly; its first value goes to the picker
               // and its second to the text field.
               CounterPair settings = AppState.getCommandState().getMotorSettings();
               NumberPicker picker = this.motorPicker;
               picker.setValue(settings.getFirst());
               EditText field = this.resolutionField;
               // The integer is shown as plain decimal text, for example 120 becomes "120".
               field.setText(String.valueOf(settings.getSecond()));
          }

     }

     @Override
     public void onFinished() {
          // The object held in AppState is changed in place, so the in-memory settings take the
          // new values before the device has replied, and they keep them even if the write fails.
          CounterPair settings = AppState.getCommandState().getMotorSettings();
          NumberPicker picker = this.motorPicker;
          // Reads the views directly, so this must only be called while the view exists.
          settings.setFirst(picker.getValue());
          EditText field = this.resolutionField;
          // Integer.parseInt throws NumberFormatException on text like "" or "12a". The throw
          // happens before the send, with the first value already stored.
          settings.setSecond(Integer.parseInt(field.getText().toString()));
          AppState.send(new ResultCallback() {
               @Override
               public void onResult(String result) {
                    if (MotorSettingsFragment.this.isAdded()) {
                         ToastHelper toastHelper = ToastHelper.INSTANCE;
                         Context context = MotorSettingsFragment.this.requireContext();
                         String message;
                         if ("OK".equals(result)) {
                              message = MotorSettingsFragment.this.getString(R.string.mess003);
                         } else {
                              message = result;
                         }

                         toastHelper.showToast(context, message);
                    }

               }
          }, Commands.WRITE_MOTOR_SETTINGS, settings.toBytes());
     }

     @Override
     public void onResume() {
          // Posted on every resume, so the fields are reloaded from the device each time the
          // screen comes back.
          super.onResume();
          (new Handler()).post(this.loadTask);
     }

     static {
          companion = new Companion();
     }

     {
          // Reads the current settings from the device, then fills in the fields.
          this.loadTask = new Runnable() {
               @Override
               public final void run() {
                    AppState.send(new ResultCallback() {
                         @Override
                         public void onResult(String result) {
                              // On success the fields are refilled; onStarted skips the work if
                              // the fragment is no longer added.
                              if ("OK".equals(result)) {
                                   MotorSettingsFragment.this.onStarted();
                              } else if (MotorSettingsFragment.this.isAdded()) {
                                   ToastHelper toastHelper = ToastHelper.INSTANCE;
                                   Context context = MotorSettingsFragment.this.requireContext();
                                   toastHelper.showToast(context, result);
                              }

                         }
                    }, Commands.READ_CONFIG, null);
               }
          };
     }

     public static final class Companion {
          /**
           * Takes no arguments; the settings come from AppState, not from a Bundle.
           */
          public final MotorSettingsFragment newInstance() {
               return new MotorSettingsFragment();
          }

          private Companion() {
          }
     }
}
