/*
 * Shows four on/off rows, one per input, each backed by a child FragmentOnOff, and lights each row
 * from its own bit of the shared channel settings. The list is bound to the layout's children in
 * onCreateView and labelled in onViewCreated. It is refreshed through onStarted whenever the
 * host's poller gets an OK reply.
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

class InputPageFragment : Fragment(), TaskCallback {

    /**
     * Indexes 0..3 pair each child fragment fi00..fi03 with its label in000..in003 and its bit in
     * inputFlags.
     */
    private val fragments = mutableListOf<FragmentOnOff>()

    /**
     * Four entries exist from construction so that the indexed writes in onCreateView have slots,
     * since a shorter list would throw IndexOutOfBoundsException.
     */
    init {
        for(i in 0..3) {
            fragments.add(FragmentOnOff())
        }
    }

    companion object {
        fun newInstance(): InputPageFragment {
            return InputPageFragment()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragments[0].setLabelText(resources.getString(R.string.in000))
        fragments[1].setLabelText(resources.getString(R.string.in001))
        fragments[2].setLabelText(resources.getString(R.string.in002))
        fragments[3].setLabelText(resources.getString(R.string.in003))
    }

    /**
     * Unlike the alarm page, several rows can be on at once: inputFlags 5 lights rows 0 and 2.
     */
    override fun onStarted() {
        if(!isAdded)
            return
        with(AppState.getCommandState().channelSettings) {
            // Bit n of inputFlags drives the icon of input n.
            fragments[0].setIconState(inputFlags.isBitSet(0))
            fragments[1].setIconState(inputFlags.isBitSet(1))
            fragments[2].setIconState(inputFlags.isBitSet(2))
            fragments[3].setIconState(inputFlags.isBitSet(3))
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_m002, container, false)

        // The cast throws if the id is absent from fragment_m002 or names another kind of
        // fragment.
        fragments[0] = (childFragmentManager.findFragmentById(R.id.fi00)) as FragmentOnOff
        fragments[1] = (childFragmentManager.findFragmentById(R.id.fi01)) as FragmentOnOff
        fragments[2] = (childFragmentManager.findFragmentById(R.id.fi02)) as FragmentOnOff
        fragments[3] = (childFragmentManager.findFragmentById(R.id.fi03)) as FragmentOnOff

        return view
    }
}
