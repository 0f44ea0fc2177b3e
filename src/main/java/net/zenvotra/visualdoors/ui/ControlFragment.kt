/*
 * Shows eight on/off indicators, a confirmation checkbox, a start button and a revision text, and
 * sends a start command to the connected device. Placeholders created at construction are replaced
 * in onCreateView by the child fragments declared in the layout. onViewCreated then labels them
 * and wires the controls, so the views must be bound before it runs. onStarted refreshes the
 * indicators from the channel state byte, and onFinished, reached from the start button, picks the
 * start command from that same byte and reports the reply in a toast.
 */
package net.zenvotra.visualdoors.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.zenvotra.visualdoors.AppState
import net.zenvotra.visualdoors.R
import net.zenvotra.visualdoors.ResultCallback
import net.zenvotra.visualdoors.StatusListener
import net.zenvotra.visualdoors.TaskCallback
import net.zenvotra.visualdoors.ToastHelper
import net.zenvotra.visualdoors.protocol.Commands

class ControlFragment : Fragment(), TaskCallback, StatusListener {
    /**
     * Indexed 0 to 7, one entry per program value; onStarted lights the entry whose index equals
     * the state byte.
     */
    private val onOffFragments: MutableList<FragmentOnOff> = ArrayList(8)
    private lateinit var btStart: Button
    private lateinit var checkbox2: CheckBox
    private lateinit var tvEncoder: TextView

    /**
     * Fills the list with eight placeholders so the indexed assignments in onCreateView replace
     * existing entries, since setting an index on an empty ArrayList would throw.
     */
    init {
        (0..7).forEach { ix -> onOffFragments.add(ix, FragmentOnOff()) }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        onOffFragments[0].setLabelText(resources.getString(R.string.sp000))
        onOffFragments[1].setLabelText(resources.getString(R.string.sp001))
        onOffFragments[2].setLabelText(resources.getString(R.string.sp002))
        onOffFragments[3].setLabelText(resources.getString(R.string.sp003))
        onOffFragments[4].setLabelText(resources.getString(R.string.sp004))
        onOffFragments[5].setLabelText(resources.getString(R.string.sp005))
        onOffFragments[6].setLabelText(resources.getString(R.string.sp006))
        onOffFragments[7].setLabelText(resources.getString(R.string.sp007))
        // The checkbox is usable only while connected and starts unchecked, so the start button
        // stays disabled until the user ticks it.
        checkbox2.isEnabled = AppState.isConnected()
        checkbox2.isChecked = false
        btStart.isEnabled = false
        // Re-evaluated on each click: connected and checked enables start, and anything else
        // disables it.
        checkbox2.setOnClickListener { v: View? ->
            btStart.isEnabled = AppState.isConnected() && (v as CompoundButton).isChecked
        }
        btStart.setOnClickListener{
            onFinished()
        }
    }
    override fun onStarted(){
        // The isAdded check keeps a status callback that arrives while the fragment is detached
        // from touching it.
        if(isAdded) {
            // Only one indicator is lit; for example, a byte of 3 lights index 3 alone, and a
            // value outside 0 to 7 leaves all eight off.
            val program = AppState.getCommandState().channelSettings.getStateByte().toInt()
            onOffFragments[0].setIconState(program == 0)
            onOffFragments[1].setIconState(program == 1)
            onOffFragments[2].setIconState(program == 2)
            onOffFragments[3].setIconState(program == 3)
            onOffFragments[4].setIconState(program == 4)
            onOffFragments[5].setIconState(program == 5)
            onOffFragments[6].setIconState(program == 6)
            onOffFragments[7].setIconState(program == 7)
            tvEncoder.text = AppState.getCommandState().revision.toString()
            checkbox2.isEnabled = AppState.isConnected()
        }
    }
    override fun onFinished(){
        val callback = object : ResultCallback  {
            override fun onResult(result: String) {
                // The reply can arrive after the fragment is detached, when requireContext would
                // throw; an "OK" reply shows the mess003 string, and any other text is shown as
                // received.
                if(isAdded){
                    ToastHelper.showToast(requireContext(),if (result == "OK") getString(R.string.mess003) else result)
                }
            }
        }
        if(AppState.isConnected()){
            // A state byte of 0 sends START_DEFAULT, and any other value sends START_SELECTED.
            AppState.send(callback, if(AppState.getCommandState().channelSettings.getStateByte().toInt()==0) Commands.START_DEFAULT else Commands.START_SELECTED,null)
        }else if(isAdded){
            ToastHelper.showToast(requireContext(), getString(R.string.label10))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_m001, container, false)

        onOffFragments[0] = childFragmentManager.findFragmentById(R.id.sp00) as FragmentOnOff
        onOffFragments[1] = childFragmentManager.findFragmentById(R.id.sp01) as FragmentOnOff
        onOffFragments[2] = childFragmentManager.findFragmentById(R.id.sp02) as FragmentOnOff
        onOffFragments[3] = childFragmentManager.findFragmentById(R.id.sp03) as FragmentOnOff
        onOffFragments[4] = childFragmentManager.findFragmentById(R.id.sp04) as FragmentOnOff
        onOffFragments[5] = childFragmentManager.findFragmentById(R.id.sp05) as FragmentOnOff
        onOffFragments[6] = childFragmentManager.findFragmentById(R.id.sp06) as FragmentOnOff
        onOffFragments[7] = childFragmentManager.findFragmentById(R.id.sp07) as FragmentOnOff

        btStart = root.findViewById(R.id.btStart)
        checkbox2 = root.findViewById(R.id.checkBox2)
        tvEncoder = root.findViewById(R.id.tvEncoder)
        return root
    }
    companion object {
        fun newInstance(): ControlFragment {
            return ControlFragment()
        }
    }
}
