/*
 * Shows ten on/off rows, each a child FragmentOnOff, and lights the one whose code equals the
 * extra byte of the shared channel settings. onCreateView binds the list slots to the children in
 * the layout, onViewCreated then labels them, and onStarted, called whenever the host refreshes
 * this page, reads AppState and sets every icon. One list index ties together child id, label
 * resource and compared value, so all three call sequences must keep the same order.
 */
package net.zenvotra.visualdoors.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import net.zenvotra.visualdoors.AppState
import net.zenvotra.visualdoors.R
import net.zenvotra.visualdoors.TaskCallback

class AlarmPageFragment : Fragment(), TaskCallback {

    /**
     * Filled with ten entries at construction because onCreateView writes by index, and
     * MutableList.set throws IndexOutOfBoundsException for a slot that does not exist yet.
     */
    private val fragments = mutableListOf<FragmentOnOff>()

    init {
        for(i in 0..9) {
            fragments.add(FragmentOnOff())
        }
    }

    companion object {
        fun newInstance(): AlarmPageFragment {
            return AlarmPageFragment()
        }
    }

    /**
     * Runs after onCreateView, so the labels go to the child instances found in the layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragments[0].setLabelText(resources.getString(R.string.al001))
        fragments[1].setLabelText(resources.getString(R.string.al002))
        fragments[2].setLabelText(resources.getString(R.string.al004))
        fragments[3].setLabelText(resources.getString(R.string.al008))
        fragments[4].setLabelText(resources.getString(R.string.al016))
        fragments[5].setLabelText(resources.getString(R.string.al032))
        fragments[6].setLabelText(resources.getString(R.string.al064))
        fragments[7].setLabelText(resources.getString(R.string.al128))
        fragments[8].setLabelText(resources.getString(R.string.al150))
        fragments[9].setLabelText(resources.getString(R.string.al151))
    }

    /**
     * The isAdded guard matters because the host calls this from a network reply, which can arrive
     * while this page is not attached.
     */
    override fun onStarted() {
        if(!isAdded)
            return
        with(AppState.getCommandState().channelSettings) {
            // extra is compared for equality, not bit by bit, so at most one icon is on; a value
            // such as 3 lights none.
            fragments[0].setIconState(extra == 1.toByte())
            fragments[1].setIconState(extra == 2.toByte())
            fragments[2].setIconState(extra == 4.toByte())
            fragments[3].setIconState(extra == 8.toByte())
            fragments[4].setIconState(extra == 16.toByte())
            fragments[5].setIconState(extra == 32.toByte())
            fragments[6].setIconState(extra == 64.toByte())
            // Values above 127 wrap when converted to Byte: 128 becomes -128, 150 becomes -106 and
            // 151 becomes -105, and extra is compared as a Byte, so these still match.
            fragments[7].setIconState(extra == 128.toByte())
            fragments[8].setIconState(extra == 150.toByte())
            fragments[9].setIconState(extra == 151.toByte())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_m003, container, false)

        // A child missing from fragment_m003 makes findFragmentById return null and this cast
        // throw, and a child of another type throws ClassCastException.
        fragments[0] = (childFragmentManager.findFragmentById(R.id.fa00)) as FragmentOnOff
        fragments[1] = (childFragmentManager.findFragmentById(R.id.fa01)) as FragmentOnOff
        fragments[2] = (childFragmentManager.findFragmentById(R.id.fa02)) as FragmentOnOff
        fragments[3] = (childFragmentManager.findFragmentById(R.id.fa03)) as FragmentOnOff
        fragments[4] = (childFragmentManager.findFragmentById(R.id.fa04)) as FragmentOnOff
        fragments[5] = (childFragmentManager.findFragmentById(R.id.fa05)) as FragmentOnOff
        fragments[6] = (childFragmentManager.findFragmentById(R.id.fa06)) as FragmentOnOff
        fragments[7] = (childFragmentManager.findFragmentById(R.id.fa07)) as FragmentOnOff
        fragments[8] = (childFragmentManager.findFragmentById(R.id.fa08)) as FragmentOnOff
        fragments[9] = (childFragmentManager.findFragmentById(R.id.fa09)) as FragmentOnOff

        return view
    }
}
