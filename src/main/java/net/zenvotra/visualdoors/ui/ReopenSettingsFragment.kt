/*
 * Shows and edits the device's reopen settings block with one switch and five seekbar child
 * fragments. Each time the fragment resumes, it posts a read of the block, and on "OK" copies the
 * shared reopenSettings object into the controls. onFinished copies the controls back into that
 * same object and sends it as a write, then toasts the outcome. The mapping goes by position:
 * start drives the switch, and end, size, checksum, kind and revision feed the five seekbars in
 * layout order.
 */
package net.zenvotra.visualdoors.ui

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import net.zenvotra.visualdoors.AppState
import net.zenvotra.visualdoors.R
import net.zenvotra.visualdoors.ResultCallback
import net.zenvotra.visualdoors.StatusListener
import net.zenvotra.visualdoors.TaskCallback
import net.zenvotra.visualdoors.ToastHelper
import net.zenvotra.visualdoors.protocol.Commands

class ReopenSettingsFragment : Fragment(), TaskCallback, StatusListener {
    companion object {
        fun newInstance(): ReopenSettingsFragment {
            return ReopenSettingsFragment()
        }
    }

    private lateinit var reopenSwitch: SwitchCompat
    private lateinit var reopenSpaceSeekbar: FragmentSeekbar
    private lateinit var reopenWaitSeekbar: FragmentSeekbar
    private lateinit var fcPonSpaceSeekbar: FragmentSeekbar
    private lateinit var reserved1Seekbar: FragmentSeekbar
    private lateinit var reserved2Seekbar: FragmentSeekbar

    // Reads the reopen settings from the device and refreshes the controls on success
    private val loadSettingsTask = object: Runnable {
        override fun run() {
            AppState.send(object : ResultCallback {
                override fun onResult(result: String) {
                    if (result == "OK")
                        onStarted()
                    else if (isAdded)
                        ToastHelper.showToast(requireContext(), result)
                }
            }, Commands.READ_REOPEN_SETTINGS, null)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_m07, container, false)
        reopenSwitch = view.findViewById(R.id.switch_abilitaApertura)
        // The seekbars are child fragments declared in the layout, so the cast throws if an ID is
        // missing or holds another fragment type.
        reopenSpaceSeekbar = childFragmentManager.findFragmentById(R.id.seek_spazioRiapertura) as FragmentSeekbar
        reopenWaitSeekbar = childFragmentManager.findFragmentById(R.id.seek_attesaRiapertura) as FragmentSeekbar
        fcPonSpaceSeekbar = childFragmentManager.findFragmentById(R.id.seek_spazioFCPon) as FragmentSeekbar
        reserved1Seekbar = childFragmentManager.findFragmentById(R.id.seek_reserved1) as FragmentSeekbar
        reserved2Seekbar = childFragmentManager.findFragmentById(R.id.seek_reserved2) as FragmentSeekbar


        val titleReopenSpace = resources.getString(R.string.n8120002)
        reopenSpaceSeekbar.setup(null, 0, titleReopenSpace)
        val titleReopenWait = resources.getString(R.string.n8120003)
        reopenWaitSeekbar.setup(null, 1, titleReopenWait)
        val titleFcPonSpace = resources.getString(R.string.n8120004)
        fcPonSpaceSeekbar.setup(null, 2, titleFcPonSpace)
        val titleReserved1 = resources.getString(R.string.n8120005)
        reserved1Seekbar.setup(null, 3, titleReserved1)
        val titleReserved2 = resources.getString(R.string.n8120006)
        reserved2Seekbar.setup(null, 4, titleReserved2)

        return view
    }

    override fun onResume() {
        super.onResume()
        // Handler() binds to the calling thread's looper, which is the main thread in onResume,
        // and post runs the read after onResume returns.
        val handler = Handler()
        handler.post(loadSettingsTask)
    }

    override fun onStarted() {
        // The guard is needed because this method is also called from the read's reply, which can
        // arrive after the fragment has been detached.
        if (isAdded) {
            val s = AppState.getCommandState().reopenSettings
            // Only the value 1 checks the switch; 0 or any other value leaves it unchecked.
            reopenSwitch.isChecked = (s.start.toInt() == 1)
            reopenSpaceSeekbar.setValue(s.end.toInt())
            reopenWaitSeekbar.setValue(s.size.toInt())
            fcPonSpaceSeekbar.setValue(s.checksum.toInt())
            reserved1Seekbar.setValue(s.kind.toInt())
            reserved2Seekbar.setValue(s.revision.toInt())
        }
    }

    /**
     * The shared settings object is changed before the send, so a failed write still leaves the
     * new values in the command state. Unlike onStarted, this method does not check isAdded before
     * reading the views.
     */
    override fun onFinished() {
        val s = AppState.getCommandState().reopenSettings
        s.start = if (reopenSwitch.isChecked) 1 else 0
        s.end = reopenSpaceSeekbar.currentValue
        s.size = reopenWaitSeekbar.currentValue
        s.checksum = fcPonSpaceSeekbar.currentValue
        // toShort keeps only the low 16 bits, so a seekbar value of 40000 becomes -25536.
        s.kind = reserved1Seekbar.currentValue.toShort()
        s.revision = reserved2Seekbar.currentValue.toShort()
        AppState.send(object : ResultCallback {
            override fun onResult(result: String) {
                if (isAdded) {
                    // This s shadows the settings object above and holds only the message to show.
                    val s = if (result == "OK") getString(R.string.mess003) else result
                    ToastHelper.showToast(requireContext(), s)
                }
            }
        }, Commands.WRITE_REOPEN_SETTINGS, s.toBytes())
    }
}
