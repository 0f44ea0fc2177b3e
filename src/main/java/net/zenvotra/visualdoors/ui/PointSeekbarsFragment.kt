/*
 * Mirrors six one-byte channel settings held in AppState onto six child seekbars and back. When
 * the fragment starts, reloadTask is posted and sends POINTS_READ; on an "OK" reply, onStarted
 * copies the shared channelSettings into the seekbars by index. onFinished goes the other way: it
 * writes each seekbar value into that same channelSettings object and sends its bytes with
 * POINTS_WRITE. A reply other than "OK" is shown as a toast, and after a write an "OK" reply is
 * shown as the mess003 string instead.
 */
package net.zenvotra.visualdoors.ui

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import net.zenvotra.visualdoors.AppState
import net.zenvotra.visualdoors.ResultCallback
import net.zenvotra.visualdoors.R
import net.zenvotra.visualdoors.StatusListener
import net.zenvotra.visualdoors.TaskCallback
import net.zenvotra.visualdoors.ToastHelper
import net.zenvotra.visualdoors.protocol.Commands

/**
 *
 * Shows and sends the six values of layout fragment_m02.
 */
class PointSeekbarsFragment : Fragment(), TaskCallback, StatusListener {

    /**
     * The fragment's ui elements.
     */
    private val seekbars : MutableList<FragmentSeekbar> = MutableList(6) { FragmentSeekbar() }

    /**
     * Reads the channel settings first, and only a successful read fills the seekbars through
     * onStarted, so on this path they show what the read returned.
     */
    private val reloadTask = Runnable {
        AppState.send(
            object : ResultCallback {
                override fun onResult(result: String) {
                    if (result == "OK") {
                        onStarted()
                    } else {
                        // The reply can come back after the fragment is detached, and
                        // requireContext would throw then, so the toast is only shown while
                        // isAdded holds.
                        if (isAdded) {
                            ToastHelper.showToast(requireContext(), result)
                        }
                    }
                }
            }, Commands.POINTS_READ, null
        )
    }

    override fun onStarted() {
        // Skipped when the fragment is not attached, because the seekbars are only real child
        // fragments once onCreateView has run.
        if (isAdded) {
            val ds = AppState.getCommandState().channelSettings
            // The index-to-field order here must match onFinished and onCreateView. The bytes are
            // read unsigned, so a stored -56 shows as the 200 that was written.
            seekbars[0].setValue(ds.mode.toInt() and 0xFF)
            seekbars[1].setValue(ds.level.toInt() and 0xFF)
            seekbars[2].setValue(ds.phase.toInt() and 0xFF)
            seekbars[3].setValue(ds.tempCode.toInt() and 0xFF)
            seekbars[4].setValue(ds.sensorA.toInt() and 0xFF)
            seekbars[5].setValue(ds.sensorB.toInt() and 0xFF)
        }
    }

    override fun onFinished() {
        val ds = AppState.getCommandState().channelSettings
        // toByte keeps only the low 8 bits: 200 is stored as -56 and shows again as 200, but 300
        // would be stored as 44.
        ds.mode = seekbars[0].currentValue.toByte()
        ds.level = seekbars[1].currentValue.toByte()
        ds.phase = seekbars[2].currentValue.toByte()
        ds.tempCode = seekbars[3].currentValue.toByte()
        ds.sensorA = seekbars[4].currentValue.toByte()
        ds.sensorB = seekbars[5].currentValue.toByte()
        // channelSettings is already changed before the send, so it holds the new values even if
        // the write reply is not "OK".
        AppState.send(object: ResultCallback {
            override fun onResult(result: String) {
                if (isAdded) {
                    var r = result
                    if (result == "OK") {
                        r = getString(R.string.mess003)
                    }
                    ToastHelper.showToast(requireContext(), r)
                }
            }
        }, Commands.POINTS_WRITE, ds.toBytes())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =  inflater.inflate(R.layout.fragment_m02, container, false)
        // The child fragments are found by id in the inflated layout; puntoA through velocitaV1
        // become indices 0 to 5, which fixes which field each seekbar edits in onStarted and
        // onFinished.
        seekbars[0] = childFragmentManager.findFragmentById(R.id.puntoA) as FragmentSeekbar
        seekbars[1] = childFragmentManager.findFragmentById(R.id.puntoB) as FragmentSeekbar
        seekbars[2] = childFragmentManager.findFragmentById(R.id.puntoC) as FragmentSeekbar
        seekbars[3] = childFragmentManager.findFragmentById(R.id.puntoD) as FragmentSeekbar
        seekbars[4] = childFragmentManager.findFragmentById(R.id.puntoZ) as FragmentSeekbar
        seekbars[5] = childFragmentManager.findFragmentById(R.id.velocitaV1) as FragmentSeekbar
        seekbars[0].setup(null, 0, getString(R.string.cop01))
        seekbars[1].setup(null, 1, getString(R.string.cop02))
        seekbars[2].setup(null, 2, getString(R.string.cop03))
        seekbars[3].setup(null, 3, getString(R.string.cop04))
        seekbars[4].setup(null, 4, getString(R.string.cop05))
        seekbars[5].setup(null, 5, getString(R.string.cop06))
        return view
    }

    override fun onStart() {
        super.onStart()
        // Posting instead of calling reloadTask directly runs the read on a later pass of this
        // thread's looper, after onStart has returned.
        val handler = Handler()
        handler.post(reloadTask)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    private var viewCache: HashMap<Int, View>? = null

    /**
     * Clear view cache
     */
    fun clearViews() {
        // Does nothing while viewCache is null.
        viewCache?.clear()
    }

    companion object Factory {
        /**
         * Create a new instance of the fragment.
         */
        fun newInstance() : PointSeekbarsFragment = PointSeekbarsFragment()
    }
}
