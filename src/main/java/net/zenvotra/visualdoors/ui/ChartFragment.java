/*
 * Shows a chart of event counters read from a connected device and lets the user submit it, reload
 * it or export it as a PNG. All device traffic goes through AppState.send with a command and a
 * ResultCallback, and each reply is a string in which "OK" means success and any other text is
 * shown as a toast. Reloading clears the shared event list and the ready flag, sends REFRESH, and
 * then runs pollTask, which repeats READ_CHART until AppState reports ready and copies the events
 * into the DrawView's three point lists. Submitting sends REFRESH first and sends one of two
 * submit commands only on "OK". Exporting opens the system save dialog, and when the dialog
 * returns with request code 125 the view's bitmap is written to the chosen document.
 */
package net.zenvotra.visualdoors.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import net.zenvotra.visualdoors.AppState;
import net.zenvotra.visualdoors.ResultCallback;
import net.zenvotra.visualdoors.TaskCallback;
import net.zenvotra.visualdoors.ToastHelper;
import net.zenvotra.visualdoors.protocol.Commands;
import net.zenvotra.visualdoors.protocol.Counters;

/**
 * The view fields are assigned in onCreateView, and every accessor or handler that reads them
 * throws through Intrinsics if it runs before that.
 */
public final class ChartFragment extends Fragment implements TaskCallback {

	public static final Companion Companion = new Companion();
	/**
	 * Holds the three point series that loadPoints fills and saveBitmap renders.
	 */
	private DrawView drawView;
	private Button submitButton;
	private Button resetButton;
	private Button exportButton;
	private HashMap viewCache;
	// Runs the poll, so that leaving the view can stop it.
	private final Handler handler = new Handler();
	/**
	 * Action of the submit button: a REFRESH reply of exactly "OK" leads on to submitChart, and
	 * any other reply text is shown as a toast.
	 */
	private final Runnable requestTask = new Runnable() {
		@Override
		public final void run() {
			AppState.send(new ResultCallback() {
				@Override
				public void onResult(String result) {
					if ("OK".equals(result)) {
						ChartFragment.this.submitChart();
						return;
					}
					// requireContext throws once the fragment is detached, so replies that arrive
					// after the user leaves are dropped instead of shown.
					if (ChartFragment.this.isAdded()) {
						ToastHelper toastHelper = ToastHelper.INSTANCE;
						Context context = ChartFragment.this.requireContext();
						toastHelper.showToast(context, result);
					}
				}
			}, Commands.REFRESH, null);
		}
	};
	// Keeps requesting chart data every 100 ms until the device reports ready
	private final Runnable pollTask = new Runnable() {

		@Override
		public void run() {
			if (AppState.isConnected()) {
				// Each pass disables submit and reset so that neither can start while a load is
				// running; they stay disabled until the ready branch below re-enables them.
				ChartFragment.getSubmitButton(ChartFragment.this).setEnabled(false);
				ChartFragment.getResetButton(ChartFragment.this).setEnabled(false);
				if (ChartFragment.this.isAdded()) {
					ToastHelper toastHelper = ToastHelper.INSTANCE;
					Context context = ChartFragment.this.requireContext();
					String s = ChartFragment.this.getString(net.zenvotra.visualdoors.R.string.mess004);
					toastHelper.showToast(context, s);
				}
				ResultCallback verifyCallback = new ResultCallback() {

					@Override
					public void onResult(String result) {
						if ("OK".equals(result)) {
							// Each "OK" reply rebuilds the whole chart from the current event
							// list, so repeated replies redraw the chart instead of appending to
							// it.
							ChartFragment.applyLoadedPoints(ChartFragment.this);
							return;
						}
						if (ChartFragment.this.isAdded()) {
							ToastHelper toastHelper = ToastHelper.INSTANCE;
							Context context = ChartFragment.this.requireContext();
							toastHelper.showToast(context, result);
						}
					}
				};
				// Polling ends when the ready flag is set, the connection is lost or the view is
				// destroyed; until then each pass sends READ_CHART and reposts itself 100 ms later.
				if (AppState.isReady()) {
					// The buttons come back only if the link is still up at this moment; the
					// export button is never changed by the poll.
					ChartFragment.getSubmitButton(ChartFragment.this).setEnabled(AppState.isConnected());
					ChartFragment.getResetButton(ChartFragment.this).setEnabled(AppState.isConnected());
				}
				else {
					AppState.send(verifyCallback, Commands.READ_CHART, null);
					handler.postDelayed(this, 100L);
				}
			}
		}
	};

	/**
	 * Lets the anonymous callbacks read the private reset button, and throws if onCreateView has
	 * not assigned it yet.
	 */
	public static final Button getResetButton(ChartFragment chartFragment) {
		Button button = chartFragment.resetButton;
		if (button == null) {
			Intrinsics.throwUninitializedPropertyAccessException("bt002");
			throw null;
		}
		return button;
	}

	public static final Runnable getRequestTask(ChartFragment chartFragment) {
		return chartFragment.requestTask;
	}

	public static final Runnable getPollTask(ChartFragment chartFragment) {
		return chartFragment.pollTask;
	}

	private final void loadPoints() {
		if (!isAdded()) {
			return;
		}
		DrawView view = drawView;
		if (view == null) {
			Intrinsics.throwUninitializedPropertyAccessException("drawView");
			throw null;
		}
		// The three lists are emptied first, so inserting at index i keeps point i aligned with
		// event i across all three series.
		view.getPoints1().clear();
		DrawView view1 = drawView;
		if (view1 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("drawView");
			throw null;
		}
		view1.getPoints2().clear();
		DrawView view2 = drawView;
		if (view2 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("drawView");
			throw null;
		}
		view2.getPoints3().clear();
		List<Counters> list = AppState.getCommandState().getEvents();
		int index = 0;
		int size = list.size();
		while (index < size) {
			DrawView view3 = drawView;
			if (view3 == null) {
				Intrinsics.throwUninitializedPropertyAccessException("drawView");
				throw null;
			}
			// Each event yields one point per series, and all three share getFirst as x: an event
			// with values 5, 10, 20 and 30 gives (5,10), (5,20) and (5,30).
			view3.getPoints1().add(index, new Point(list.get(index).getFirst(), list.get(index).getSecond()));
			DrawView view4 = drawView;
			if (view4 == null) {
				Intrinsics.throwUninitializedPropertyAccessException("drawView");
				throw null;
			}
			view4.getPoints2().add(index, new Point(list.get(index).getFirst(), list.get(index).getThird()));
			DrawView view5 = drawView;
			if (view5 == null) {
				Intrinsics.throwUninitializedPropertyAccessException("drawView");
				throw null;
			}
			view5.getPoints3().add(index, new Point(list.get(index).getFirst(), list.get(index).getFourth()));
			View view6 = drawView;
			if (view6 == null) {
				Intrinsics.throwUninitializedPropertyAccessException("drawView");
				throw null;
			}
			// The view is invalidated after every event; with an empty list the loop never runs,
			// so invalidate is not called.
			view6.invalidate();
			index++;
		}
	}

	private final void submitChart() {
		// Mode 0 of the channel settings selects SUBMIT_PRIMARY, and any other mode value selects
		// SUBMIT_SECONDARY.
		AppState.send(new ResultCallback() {
			@Override
			public void onResult(String result) {
				if (ChartFragment.this.isAdded()) {
					ToastHelper toastHelper = ToastHelper.INSTANCE;
					Context context = ChartFragment.this.requireContext();
					// A plain "OK" is replaced with the localized message mess003, while error
					// text is shown unchanged.
					if ("OK".equals(result)) {
						result = ChartFragment.this.getString(net.zenvotra.visualdoors.R.string.mess003);
					}
					toastHelper.showToast(context, result);
				}
			}
		}, AppState.getCommandState().getChannelSettings().getMode() == 0? Commands.SUBMIT_PRIMARY : Commands.SUBMIT_SECONDARY, null);
	}

	private final void requestRefresh() {
		// The REFRESH reply is not inspected: polling starts on any result, on the fragment's own
		// handler so that onDestroyView can cancel it.
		AppState.send(new ResultCallback() {
			@Override
			public void onResult(String result) {
				handler.post(getPollTask(ChartFragment.this));
			}
		}, Commands.REFRESH, null);
	}

	private final void launchSaveDialog() {
		File externalFilesDir = requireContext().getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is unavailable, and checkNotNull
		// turns that case into an exception here.
		Intrinsics.checkNotNull(externalFilesDir);
		String absolutePath = externalFilesDir.getAbsolutePath();
		// nextFloat lies in [0,1), so number ranges from 0 to 9999 and %05d pads it: 0.1234f gives
		// 1234 and the title chart_01234.png.
		int number = (int) (10000 * new Random().nextFloat());
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setDataAndType(Uri.parse(absolutePath), "image/png");
		String s = String.format("chart_%05d.png", number);
		intent.putExtra(Intent.EXTRA_TITLE, s);
		// Request code 125 is the value onActivityResult checks before it passes the chosen uri to
		// saveBitmap.
		startActivityForResult(intent, 125);
	}

	private final void saveBitmap(Uri uri) {
		try {
			Context context1 = requireContext();
			ContentResolver contentResolver = context1.getContentResolver();
			Intrinsics.checkNotNull(uri);
			OutputStream stream = contentResolver.openOutputStream(uri);
			DrawView view  = drawView;
			if (view == null) {
				Intrinsics.throwUninitializedPropertyAccessException("drawView");
				throw null;
			}
			// PNG is lossless, so Bitmap.compress ignores the quality argument of 80.
			view.getBitmap().compress(Bitmap.CompressFormat.PNG, 80, stream);
			Intrinsics.checkNotNull(stream);
			stream.close();
			if (isAdded()) {
				ToastHelper toastHelper = ToastHelper.INSTANCE;
				Context context2 = requireContext();
				String s = getString(net.zenvotra.visualdoors.R.string.mess005);
				// The mess005 resource is used as a format string, filled in with the text of the
				// document uri.
				String s2 = String.format(s, uri.toString());
				toastHelper.showToast(context2, s2);

			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			if (isAdded()) {
				ToastHelper toastHelper2 = ToastHelper.INSTANCE;
				Context context3 = requireContext();
				toastHelper2.showToast(context3, e1.toString());
			}
		} catch (IOException e2) {
			e2.printStackTrace();
			if (isAdded()) {
				ToastHelper toastHelper3 = ToastHelper.INSTANCE;
				Context context4 = requireContext();
				toastHelper3.showToast(context4, e2.toString());
			}
		}
	}

	/**
	 * These static bridges let the anonymous listeners and callbacks reach the private methods and
	 * fields.
	 */
	public static final void applyLoadedPoints(ChartFragment chartFragment) {
		chartFragment.loadPoints();
	}

	public static final void onVerified(ChartFragment chartFragment) {
		chartFragment.submitChart();
	}

	public static final void onResetClick(ChartFragment chartFragment) {
		chartFragment.requestRefresh();
	}

	public static final void onExportClick(ChartFragment chartFragment) {
		chartFragment.launchSaveDialog();
	}

	public static final Button getSubmitButton(ChartFragment chartFragment) {
		Button button1 = chartFragment.submitButton;
		if (button1 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("bt001");
			throw null;
		}
		return button1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled save dialog writes nothing.
		if (resultCode == Activity.RESULT_OK && requestCode == 125) {
			saveBitmap(data != null ? data.getData() : null);
		}
	}

	@Override
	public void onStarted() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
		View view0 = inflater.inflate(net.zenvotra.visualdoors.R.layout.fragment_m10, group, false);
		View view1 = view0.findViewById(net.zenvotra.visualdoors.R.id.drawView);
		this.drawView = (DrawView)view1;
		View view2 = view0.findViewById(net.zenvotra.visualdoors.R.id.bt001);
		Button button0 = (Button)view2;
		this.submitButton = button0;
		if (button0 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("bt001");
			throw null;
		}
		// Each button's initial enabled state reflects the connection at the moment the view is
		// built.
		button0.setEnabled(AppState.isConnected());
		Button button01 = this.submitButton;
		if (button01 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("bt001");
			throw null;
		}
		button01.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				// The click posts requestTask to a new Handler, so requestTask runs on a later
				// pass of the main loop instead of inside the click.
				Handler handler = new Handler();
				handler.post(ChartFragment.getRequestTask(ChartFragment.this));
			}
		});
		View view3 = view0.findViewById(net.zenvotra.visualdoors.R.id.bt002);
		Button bt002 = (Button)view3;
		this.resetButton = bt002;
		if (bt002 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("bt002");
			throw null;
		}
		bt002.setEnabled(AppState.isConnected());
		Button bt005 = this.resetButton;
		if (bt005 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("bt002");
			throw null;
		}
		bt005.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				// Clearing the ready flag is what keeps the poll sending READ_CHART, and clearing
				// the events empties the shared list before new data arrives.
				AppState.setReady(false);
				AppState.getCommandState().getEvents().clear();
				ChartFragment.onResetClick(ChartFragment.this);
			}
		});
		View view4 = view0.findViewById(net.zenvotra.visualdoors.R.id.bt003);
		this.exportButton = (Button)view4;
		if (exportButton == null) {
			Intrinsics.throwUninitializedPropertyAccessException("bt003");
			throw null;
		}
		exportButton.setEnabled(AppState.isConnected());
		Button export = this.exportButton;
		if (export == null) {
			Intrinsics.throwUninitializedPropertyAccessException("bt003");
			throw null;
		}
		export.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				ChartFragment.onExportClick(ChartFragment.this);
			}
		});
		return view0;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels a pending poll so that it cannot touch the buttons of a destroyed view.
		handler.removeCallbacks(pollTask);
		clearViewCache();
	}

	public void clearViewCache() {
		HashMap cache = this.viewCache;
		if (cache != null) {
			cache.clear();
		}
	}

	public static final class Companion {
		private Companion() {
		}

		/**
		 * Takes no arguments, because the fragment reads all of its state from AppState.
		 */
		public static final ChartFragment newInstance() {
			return new ChartFragment();
		}
	}

}
