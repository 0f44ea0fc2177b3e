/*
 * Mirrors the door control settings in AppState onto four switches, a checkbox and two seekbars,
 * and sends them back. On start, reloadTask sends SWITCH_READ; on an "OK" reply, onStarted copies
 * controlSettings into the views. onFinished copies the views into that same controlSettings
 * object and sends its bytes with SWITCH_WRITE. The checkbox gates the mode seekbar puntoA:
 * unchecking it resets puntoA to 0 and disables it. A reply other than "OK" is shown as a toast,
 * and after a write an "OK" reply is shown as mess003.
 */
package net.zenvotra.visualdoors.ui

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.appcompat.widget.SwitchCompat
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
 * Shows and sends the switches and values of layout fragment_m06.
 */
class SwitchSettingsFragment : Fragment(), TaskCallback, StatusListener {

    /**
     * The fragment's ui elements.
     */
    private lateinit var switch1 : SwitchCompat
    private lateinit var switch2 : SwitchCompat
    private lateinit var switch3 : SwitchCompat
    private lateinit var switch4 : SwitchCompat
    private lateinit var puntoA : FragmentSeekbar
    private lateinit var puntoB : FragmentSeekbar
    private lateinit var checkBox: CheckBox

    /**
     * Requests the switch state, and only a successful read refreshes the views through onStarted.
     */
    private val reloadTask = Runnable {
        AppState.send(
            object : ResultCallback {
                override fun onResult(result: String) {
                    if (result == "OK") {
                        onStarted()
                    } else {
                        // A late reply can arrive after detaching, when requireContext would
                        // throw, hence the isAdded check.
                        if (isAdded) {
                            ToastHelper.showToast(requireContext(), result)
                        }
                    }
                }
            },
            Commands.SWITCH_READ, null
        )
    }

    override fun onStarted() {
        if (isAdded) {
            val doorStatus = AppState.getCommandState().controlSettings
            switch1.isChecked = doorStatus.isOpen()
            switch2.isChecked = doorStatus.isLocked()
            switch3.isChecked = doorStatus.flags.isFlagLow()
            switch4.isChecked = doorStatus.flags.isFlagHigh()
            val mode = doorStatus.mode
            // A mode of 0 or below counts as off. The checkbox is set before puntoA, because a
            // change of its state fires the listener, which may reset puntoA to 0. The setValue
            // that follows then restores the mode that was read.
            checkBox.isChecked = mode > 0
            val seekbar = puntoA
            seekbar.setSeekBarEnabled(mode > 0)
            // No 0xFF mask is used here; the 10 to 120 range set in onCreateView fits a positive
            // byte.
            seekbar.setValue(mode.toInt())
            puntoB.setValue(doorStatus.timeout)
        }
    }

    override fun onFinished() {
        val doorStatus = AppState.getCommandState().controlSettings
        doorStatus.setOpen(switch1.isChecked)
        doorStatus.setLocked(switch2.isChecked)
        val flags = doorStatus.flags
        flags.setFlagLow(switch3.isChecked)
        flags.setFlagHigh(switch4.isChecked)
        // The mode is taken from puntoA whatever the checkbox shows; the checkbox only acts on it
        // through the listener's reset to 0.
        doorStatus.mode = puntoA.currentValue.toByte()
        // timeout takes currentValue with no narrowing, so values in the 200 to 2000 range of
        // puntoB pass through whole.
        doorStatus.timeout = puntoB.currentValue
        // controlSettings is changed before the send, so it keeps the new values even if the reply
        // is not "OK".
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
        }, Commands.SWITCH_WRITE, doorStatus.toBytes())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =  inflater.inflate(R.layout.fragment_m06, container, false)
        puntoA = childFragmentManager.findFragmentById(R.id.puntoA) as FragmentSeekbar
        // puntoA holds the mode byte, so its maximum of 120 stays below 128 and keeps its sign
        // after toByte in onFinished.
        puntoA.setMinValue(10)
        puntoA.setMaxValue(120)
        puntoA.setup(null, 0, getString(R.string.bar002))
        puntoB = childFragmentManager.findFragmentById(R.id.puntoB) as FragmentSeekbar
        puntoB.setMinValue(200)
        puntoB.setMaxValue(2000)
        puntoB.setup(null, 0, getString(R.string.bar006))
        switch1 = view.findViewById(R.id.switch1)
        switch2 = view.findViewById(R.id.switch2)
        switch3 = view.findViewById(R.id.switch3)
        switch4 = view.findViewById(R.id.switch4)
        checkBox = view.findViewById(R.id.checkBox)
        // Unchecking the box sets puntoA to 0 and disables it, and checking it enables it again;
        // it fires for changes the user makes and for those made in onStarted.
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                puntoA.setValue(0)
            }
            puntoA.setSeekBarEnabled(isChecked)
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // The post runs reloadTask on a later pass of this thread's looper, after onStart has
        // returned.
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
        fun newInstance() : SwitchSettingsFragment = SwitchSettingsFragment()
    }
}
