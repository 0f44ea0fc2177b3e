/*
 * Lets the user edit configuration block A with eight slider child fragments and shows the block
 * as a line chart with marker lines. onCreateView binds the sliders from the layout and fixes the
 * chart axes. onStarted loads block A from AppState, pushes its values into the sliders and
 * redraws. Each slider move writes one field of profile, swaps the arrow image and redraws.
 * onFinished stores profile back into the channel settings, sends all of them with SAVE_PROFILE
 * and shows the reply as a toast.
 */
package net.zenvotra.visualdoors.ui

import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.jjoe64.graphview.GraphView
import com.jjoe64.graphview.series.DataPoint
import com.jjoe64.graphview.series.LineGraphSeries
import net.zenvotra.visualdoors.AppState
import net.zenvotra.visualdoors.CoordinateListener
import net.zenvotra.visualdoors.R
import net.zenvotra.visualdoors.ResultCallback
import net.zenvotra.visualdoors.StatusListener
import net.zenvotra.visualdoors.TaskCallback
import net.zenvotra.visualdoors.ToastHelper
import net.zenvotra.visualdoors.protocol.Commands
import net.zenvotra.visualdoors.protocol.ConfigBlock

class ProfileFragment : Fragment(), TaskCallback, StatusListener {

    private lateinit var graph: GraphView
    private lateinit var arrow: ImageView

    /**
     * Holds a new block until onStarted replaces it with the one from AppState; slider moves made
     * before that edit only this block.
     */
    private var profile = ConfigBlock("A")

    /**
     * Eight entries exist from the start so indices 0 to 7 are valid; onCreateView overwrites each
     * with the fragment declared in the layout.
     */
    private val seekbars = mutableListOf<FragmentSeekbar>().apply {
        repeat(8) {
            add(FragmentSeekbar())
        }
    }

    /**
     * Maps slider index to block field: 0 to 3 set first to fourth, 4 to 6 set sixth to eighth,
     * and 7 sets ninthA. fifth and ninthC have no slider. toByte keeps only the low 8 bits of
     * value, so 200 becomes -56. An index outside 0 to 7 changes no field but still swaps the
     * arrow and redraws.
     */
    private val seekbarListener = object : CoordinateListener {
        override fun onPosition(index: Int, value: Int) {
            when (index) {
                0 -> profile.setFirst(value.toByte())
                1 -> profile.setSecond(value.toByte())
                2 -> profile.setThird(value.toByte())
                3 -> profile.setFourth(value.toByte())
                4 -> profile.setSixth(value.toByte())
                5 -> profile.setSeventh(value.toByte())
                6 -> profile.setEighth(value.toByte())
                7 -> profile.setNinthA(value.toByte())
            }
            arrow.setImageResource(R.drawable.left_arrow)
            drawGraph()
        }
    }


    /**
     * Flat line across x 0 to 100 at height value, used as a level marker.
     */
    private fun createHorizontalSeries(title: String, value: Int, paint: Paint): LineGraphSeries<DataPoint> {
        val res = LineGraphSeries(
            arrayOf(
                DataPoint(0.0, value.toDouble()),
                DataPoint(100.0, value.toDouble())
            )
        )
        res.setTitle(title)
        res.setCustomPaint(paint)
        return res
    }

    /**
     * Upright line at x = value spanning y 0 to 100, used as a position marker.
     */
    private fun createVerticalSeries(title: String, value: Int, paint: Paint): LineGraphSeries<DataPoint> {
        val res = LineGraphSeries(
            arrayOf(
                DataPoint(value.toDouble(), 0.0),
                DataPoint(value.toDouble(), 100.0)
            )
        )
        res.setTitle(title)
        res.setCustomPaint(paint)
        return res
    }


    /**
     * Rebuilds the whole chart on every call: the profile curve first, then five green upright
     * markers and five red level markers.
     */
    private fun drawGraph() {
        graph.removeAllSeries()

        // Curve points are (0,0), (first,sixth), (second,seventh), (third,seventh),
        // (fourth,eighth); with first=10 and sixth=40 the second point is (10,40). The catch
        // covers only the curve: if the series rejects the points, the exception is printed and
        // the markers below are still added.
        try {
            val series = LineGraphSeries(
                arrayOf(
                    DataPoint(0.0, 0.0),
                    DataPoint(profile.first.toDouble(), profile.sixth.toDouble()),
                    DataPoint(profile.second.toDouble(), profile.seventh.toDouble()),
                    DataPoint(profile.third.toDouble(), profile.seventh.toDouble()),
                    DataPoint(profile.fourth.toDouble(), profile.eighth.toDouble())
                )
            )
            series.setDrawDataPoints(true)
            graph.addSeries(series)
        } catch (exc: IllegalArgumentException) {
            println(exc.toString())
        }

        val scheme1 = Paint()
        scheme1.setColor(Color.parseColor("#30C030"))
        scheme1.style = Paint.Style.STROKE
        scheme1.strokeWidth = 2f

        val scheme2 = Paint()
        scheme2.setColor(Color.parseColor("#C03030"))
        scheme2.style = Paint.Style.STROKE
        scheme2.strokeWidth = 2f

        // fifth and ninthC (below) are set by no slider, so their markers show the values from the
        // loaded block.
        graph.addSeries(createVerticalSeries("Z", profile.fifth, scheme1))
        graph.addSeries(createVerticalSeries("A", profile.first, scheme1))
        graph.addSeries(createVerticalSeries("B", profile.second, scheme1))
        graph.addSeries(createVerticalSeries("C", profile.third, scheme1))
        graph.addSeries(createVerticalSeries("D", profile.fourth, scheme1))

        graph.addSeries(createHorizontalSeries("V1", profile.sixth, scheme2))
        graph.addSeries(createHorizontalSeries("VH", profile.seventh, scheme2))
        graph.addSeries(createHorizontalSeries("V2", profile.eighth, scheme2))
        graph.addSeries(createHorizontalSeries("VA", profile.ninthA, scheme2))
        graph.addSeries(createHorizontalSeries("VR", profile.ninthC, scheme2))
    }


    /**
     * profile is replaced even when the fragment is not added, so a later save still uses it. The
     * isAdded check skips the slider and chart updates, which need the views from onCreateView.
     * Slider order matches the index mapping in seekbarListener.
     */
    override fun onStarted() {
        profile = AppState.getCommandState().channelSettings.getBlockA()

        if (isAdded) {
            seekbars[0].setValue(profile.first)
            seekbars[1].setValue(profile.second)
            seekbars[2].setValue(profile.third)
            seekbars[3].setValue(profile.fourth)
            seekbars[4].setValue(profile.sixth)
            seekbars[5].setValue(profile.seventh)
            seekbars[6].setValue(profile.eighth)
            seekbars[7].setValue(profile.ninthA)

            drawGraph()
        }
    }

    override fun onFinished() {
        // A reply of "OK" is shown as the string mess003, and any other reply as it is. Nothing is
        // shown once the fragment is detached, since requireContext would throw.
        val callback = object : ResultCallback {
            override fun onResult(result: String) {
                if (isAdded) {
                    var text = result
                    if (text == "OK") {
                        text = getString(R.string.mess003)
                    }
                    ToastHelper.showToast(requireContext(), text)
                }
            }
        }

        // The edited profile is stored on the device status before toBytes, so the SAVE_PROFILE payload
        // includes the slider changes.
        AppState.getCommandState().channelSettings.setBlockA(profile)
        // The whole channel settings are sent, not only block A.
        AppState.send(callback, Commands.SAVE_PROFILE, AppState.getCommandState().channelSettings.toBytes())
    }

    /**
     * Each cast throws if its id is missing from the layout or holds another fragment type. Each
     * setup gets the shared listener, its own index and a label.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_m011, container, false)
        seekbars[0] = childFragmentManager.findFragmentById(R.id.seekbar0) as FragmentSeekbar
        seekbars[1] = childFragmentManager.findFragmentById(R.id.seekbar1) as FragmentSeekbar
        seekbars[2] = childFragmentManager.findFragmentById(R.id.seekbar2) as FragmentSeekbar
        seekbars[3] = childFragmentManager.findFragmentById(R.id.seekbar3) as FragmentSeekbar
        seekbars[4] = childFragmentManager.findFragmentById(R.id.seekbar4) as FragmentSeekbar
        seekbars[5] = childFragmentManager.findFragmentById(R.id.seekbar5) as FragmentSeekbar
        seekbars[6] = childFragmentManager.findFragmentById(R.id.seekbar6) as FragmentSeekbar
        seekbars[7] = childFragmentManager.findFragmentById(R.id.seekbar7) as FragmentSeekbar

        seekbars[0]?.setup(seekbarListener, 0, getString(R.string.pro01))
        seekbars[1]?.setup(seekbarListener, 1, getString(R.string.pro02))
        seekbars[2]?.setup(seekbarListener, 2, getString(R.string.pro03))
        seekbars[3]?.setup(seekbarListener, 3, getString(R.string.pro04))
        seekbars[4]?.setup(seekbarListener, 4, getString(R.string.pro05))
        seekbars[5]?.setup(seekbarListener, 5, getString(R.string.pro06))
        seekbars[6]?.setup(seekbarListener, 6, getString(R.string.pro07))
        seekbars[7]?.setup(seekbarListener, 7, getString(R.string.pro08))

        arrow = view.findViewById(R.id.arrow)
        graph = view.findViewById(R.id.chartProfilo)
        // Both axes are fixed to 0 to 101 so that values up to 100 fit and the view does not
        // rescale when the series change.
        graph.viewport.setXAxisBoundsManual(true)
        graph.viewport.setMinX(0.0)
        graph.viewport.setMaxX(101.0)
        graph.viewport.setYAxisBoundsManual(true)
        graph.viewport.setMinY(0.0)
        graph.viewport.setMaxY(101.0)
        return view
    }

    companion object {
        /**
         * Factory that returns a new instance with no arguments.
         */
        fun create(): ProfileFragment = ProfileFragment()
    }
}
