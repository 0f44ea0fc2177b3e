/*
 * Shows four buttons, and each one sends its own fixed command to the device. A button is usable
 * only if AppState reported a connection when the view was built. A click posts the send to a
 * Handler instead of sending inside the listener. The reply then comes back as a toast: the stored
 * success message for "OK", otherwise the reply text itself. onStarted has nothing to refresh, so
 * the screen stays as onCreateView left it.
 */
package net.zenvotra.visualdoors.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import net.zenvotra.visualdoors.AppState;
import net.zenvotra.visualdoors.R;
import net.zenvotra.visualdoors.ResultCallback;
import net.zenvotra.visualdoors.TaskCallback;
import net.zenvotra.visualdoors.ToastHelper;
import net.zenvotra.visualdoors.protocol.Commands;

public final class CommandButtonsFragment extends Fragment implements TaskCallback {

     private Button firstButton;
     private Button secondButton;
     private Button thirdButton;
     private Button fourthButton;
     private HashMap viewCache;
    public static final Companion companion;

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
          View view = inflater.inflate(R.layout.fragment_m04, container, false);
          View child = view.findViewById(R.id.bt001);
          this.firstButton = (Button)child;
          child = view.findViewById(R.id.bt002);
          this.secondButton = (Button)child;
          child = view.findViewById(R.id.bt003);
          this.thirdButton = (Button)child;
          child = view.findViewById(R.id.bt004);
          this.fourthButton = (Button)child;
          Button button = this.firstButton;
          // Connection state is read once per button while the view is built; the shown code does
          // not change the enabled state after that.
          boolean connected = AppState.isConnected();
          button.setEnabled(connected);
          button = this.secondButton;
          connected = AppState.isConnected();
          button.setEnabled(connected);
          button = this.thirdButton;
          connected = AppState.isConnected();
          button.setEnabled(connected);
          button = this.fourthButton;
          connected = AppState.isConnected();
          button.setEnabled(connected);

          button = this.firstButton;
          // The listeners map in order: bt001 sends BUTTON_1, bt002 sends BUTTON_2, bt003 sends
          // BUTTON_3 and bt004 sends BUTTON_4.
          button.setOnClickListener(new View.OnClickListener() {
               @Override
               public final void onClick(View clicked) {
                    postCommand(Commands.BUTTON_1);
               }
          });
          button = this.secondButton;
          button.setOnClickListener(new View.OnClickListener() {
               @Override
               public final void onClick(View clicked) {
                    postCommand(Commands.BUTTON_2);
               }
          });
          button = this.thirdButton;
          button.setOnClickListener(new View.OnClickListener() {
               @Override
               public final void onClick(View clicked) {
                    postCommand(Commands.BUTTON_3);
               }
          });
          button = this.fourthButton;
          button.setOnClickListener(new View.OnClickListener() {
               @Override
               public final void onClick(View clicked) {
                    postCommand(Commands.BUTTON_4);
               }
          });
          return view;
     }

     /**
      * Nothing to refresh here, since the buttons carry no device data.
      */
     @Override
     public void onStarted() {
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

     /**
      * The new Handler uses the Looper of the calling thread, the UI thread for a click. The send
      * therefore runs after the click has been handled. Each click queues its own request, so
      * three quick taps send the command three times.
      */
     private final void postCommand(final Commands command) {
          (new Handler()).post(new Runnable() {
               @Override
               public final void run() {
                    AppState.send(new ResultCallback() {
                         @Override
                         public void onResult(String result) {
                              // The reply can come back after the fragment has left the screen;
                              // requireContext() throws IllegalStateException when no context is
                              // attached, so it is only called inside the isAdded() check.
                              if (CommandButtonsFragment.this.isAdded()) {
                                   ToastHelper toastHelper = ToastHelper.INSTANCE;
                                   Context context = CommandButtonsFragment.this.requireContext();
                                   String message;
                                   // For example, a reply of "OK" shows the mess003 string, while
                                   // any other reply, such as an error text from the send, is
                                   // shown unchanged.
                                   if ("OK".equals(result)) {
                                        message = CommandButtonsFragment.this.getString(R.string.mess003);
                                   } else {
                                        message = result;
                                   }

                                   toastHelper.showToast(context, message);
                              }

                         }
                    }, command, null);
               }
          });
     }

     static {
          companion = new Companion();
     }

     public static final class Companion {
          public final CommandButtonsFragment newInstance() {
               return new CommandButtonsFragment();
          }

          private Companion() {
          }
     }
}
