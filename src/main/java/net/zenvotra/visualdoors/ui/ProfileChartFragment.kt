/*
 * Edits the device's "C" configuration block and plots it as a profile curve. onStarted loads the
 * block from AppState's channel settings, pushes nine of its values into nine seekbar fragments
 * and redraws. Moving a seekbar writes one field into the local profile and redraws. onFinished
 * puts the profile back into the channel settings and sends all of them with SAVE_PROFILE. Each
 * redraw clears the graph, then adds the profile line and ten reference lines on fixed 0 to 101
 * axes. onCreateView must run before any seekbar callback or plotting, since arrow, graph and the
 * seekbar array are filled there.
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

class ProfileChartFragment : Fragment(), TaskCallback, StatusListener {

    /**
     * A placeholder block until onStarted loads the one held by AppState; the seekbar listener
     * mutates whichever object is current.
     */
    private var profile: ConfigBlock = ConfigBlock("C")

    /**
     * The nine instances created here are placeholders; onCreateView replaces each with the
     * seekbar fragment declared in the layout.
     */
    private val seekbars: Array<FragmentSeekbar> = Array<FragmentSeekbar>(9) { FragmentSeekbar() }
    private lateinit var arrow: ImageView
    private lateinit var graph: GraphView

    // Horizontal reference line at height y across the whole x range
    private fun createHorizontalSeries(
        name: String,
        y: Int,
        color: Paint,
    ): LineGraphSeries<DataPoint> {
        // Spans x from 0 to 100; e.g. y = 40 draws a flat line from (0, 40) to (100, 40).
        val series =
            LineGraphSeries(
                arrayOf(
                    DataPoint(0.0, y.toDouble()),
                    DataPoint(100.0, y.toDouble()),
                ),
            )
        series.setTitle(name)
        series.setCustomPaint(color)
        return series
    }

    // Vertical reference line at position x across the whole y range
    private fun createVerticalSeries(
        name: String,
        x: Int,
        color: Paint,
    ): LineGraphSeries<DataPoint> {
        // Spans y from 0 to 100; e.g. x = 25 draws a line from (25, 0) to (25, 100).
        val series =
            LineGraphSeries(
                arrayOf(
                    DataPoint(x.toDouble(), 0.0),
                    DataPoint(x.toDouble(), 100.0),
                ),
            )
        series.setTitle(name)
        series.setCustomPaint(color)
        return series
    }

    private fun plotProfile() {
        // Clearing first keeps repeated redraws from stacking duplicate series on the graph.
        graph.removeAllSeries()
        try {
            // Example: fifth=10, eighth=20, first=30, second=50, seventh=60, third=70, fourth=90,
            // sixth=40 gives (0,30), (10,20), (30,20), (50,60), (70,60), (90,40). GraphView
            // requires ascending x values. If the seekbars put, say, first below fifth, the series
            // constructor throws, and the catch skips only the profile line.
            val series =
                LineGraphSeries(
                    arrayOf(
                        DataPoint(
                            0.0,
                            (profile.getEighth() + profile.getFifth()).toDouble(),
                        ),
                        DataPoint(
                            profile.getFifth().toDouble(),
                            profile.getEighth().toDouble(),
                        ),
                        DataPoint(
                            profile.getFirst().toDouble(),
                            profile.getEighth().toDouble(),
                        ),
                        DataPoint(
                            profile.getSecond().toDouble(),
                            profile.getSeventh().toDouble(),
                        ),
                        DataPoint(
                            profile.getThird().toDouble(),
                            profile.getSeventh().toDouble(),
                        ),
                        DataPoint(
                            profile.getFourth().toDouble(),
                            profile.getSixth().toDouble(),
                        ),
                    ),
                )
            series.setDrawDataPoints(true)
            graph.addSeries(series)
        } catch (e: IllegalArgumentException) {
            println(e.toString())
        }
        // Green lines mark the five x positions; red lines mark the five heights.
        val color1 =
            Paint().apply {
                setColor(Color.parseColor("#30C030"))
                style = Paint.Style.STROKE
                strokeWidth = 2f
            }
        val color2 =
            Paint().apply {
                setColor(Color.parseColor("#C03030"))
                style = Paint.Style.STROKE
                strokeWidth = 2f
            }
        graph.addSeries(createVerticalSeries("Z", profile.getFifth(), color1))
        graph.addSeries(createVerticalSeries("A", profile.getFirst(), color1))
        graph.addSeries(createVerticalSeries("B", profile.getSecond(), color1))
        graph.addSeries(createVerticalSeries("C", profile.getThird(), color1))
        graph.addSeries(createVerticalSeries("D", profile.getFourth(), color1))
        graph.addSeries(createHorizontalSeries("V1", profile.getSixth(), color2))
        graph.addSeries(createHorizontalSeries("VH", profile.getSeventh(), color2))
        graph.addSeries(createHorizontalSeries("V2", profile.getEighth(), color2))
        // VA comes from ninthA, which no seekbar here edits. VR comes from ninthC, which seekbar 8
        // changes.
        graph.addSeries(createHorizontalSeries("VA", profile.getNinthA(), color2))
        graph.addSeries(createHorizontalSeries("VR", profile.getNinthC(), color2))
    }

    override fun onStarted() {
        // Reloading replaces the local profile, so seekbar edits not yet sent by onFinished are
        // discarded.
        profile = AppState.getCommandState().channelSettings.getBlockC()
        if (isAdded) {
            // Array index and fragId differ for the first five bars. seekbars[0] shows fourth and
            // is set up with fragId 4, which the listener maps back to setFourth. seekbars[4]
            // shows fifth with fragId 0, which maps to setFifth.
            seekbars[0].setValue(profile.getFourth())
            seekbars[1].setValue(profile.getThird())
            seekbars[2].setValue(profile.getSecond())
            seekbars[3].setValue(profile.getFirst())
            seekbars[4].setValue(profile.getFifth())
            seekbars[5].setValue(profile.getSixth())
            seekbars[6].setValue(profile.getSeventh())
            seekbars[7].setValue(profile.getEighth())
            seekbars[8].setValue(profile.getNinthC())
            plotProfile()
        }
    }

    override fun onFinished() {
        val callback =
            object : ResultCallback {
                override fun onResult(result: String) {
                    if (isAdded) {
                        // An "OK" reply is replaced by the localized mess003 text; any other reply
                        // is shown as received.
                        ToastHelper.showToast(requireContext(), if(result == "OK") getString(R.string.mess003) else result)
                    }
                }
            }
        // setBlockC(profile) runs before toBytes() is evaluated as the send argument, so the edited profile is
        // handed over first.
        AppState.getCommandState().channelSettings.setBlockC(profile)
        AppState.send(
            callback,
            Commands.SAVE_PROFILE,
            AppState.getCommandState().channelSettings.toBytes(),
        )
    }

    private val seekbarListener =
        object : CoordinateListener {
            override fun onPosition(
                fragId: Int,
                position: Int,
            ) {
                // fragId is the number given to setup in onCreateView. An id outside 0 to 8
                // changes no field but still triggers a redraw.
                when (fragId) {
                    // toByte keeps only the low 8 bits, so a position of 200 is stored as the byte
                    // -56.
                    0 -> profile.setFifth(position.toByte())
                    1 -> profile.setFirst(position.toByte())
                    2 -> profile.setSecond(position.toByte())
                    3 -> profile.setThird(position.toByte())
                    4 -> profile.setFourth(position.toByte())
                    5 -> profile.setSixth(position.toByte())
                    6 -> profile.setSeventh(position.toByte())
                    7 -> profile.setEighth(position.toByte())
                    8 -> profile.setNinthC(position.toByte())
                }
                // Any edit switches the arrow to right_arrow; nothing in this file sets it back.
                arrow.setImageResource(R.drawable.right_arrow)
                plotProfile()
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_m012, container, false)
        // The seekbars are looked up in childFragmentManager after inflation. If an id resolves to
        // nothing or to another type, the cast throws.
        seekbars[0] = childFragmentManager.findFragmentById(R.id.seekbar0) as FragmentSeekbar
        seekbars[1] = childFragmentManager.findFragmentById(R.id.seekbar1) as FragmentSeekbar
        seekbars[2] = childFragmentManager.findFragmentById(R.id.seekbar2) as FragmentSeekbar
        seekbars[3] = childFragmentManager.findFragmentById(R.id.seekbar3) as FragmentSeekbar
        seekbars[4] = childFragmentManager.findFragmentById(R.id.seekbar4) as FragmentSeekbar
        seekbars[5] = childFragmentManager.findFragmentById(R.id.seekbar5) as FragmentSeekbar
        seekbars[6] = childFragmentManager.findFragmentById(R.id.seekbar6) as FragmentSeekbar
        seekbars[7] = childFragmentManager.findFragmentById(R.id.seekbar7) as FragmentSeekbar
        seekbars[8] = childFragmentManager.findFragmentById(R.id.seekbar8) as FragmentSeekbar
        // The second argument is the fragId that the seekbar reports back through onPosition.
        seekbars[0].setup(
            seekbarListener,
            4,
            getString(R.string.pro11),
        )
        seekbars[1].setup(
            seekbarListener,
            3,
            getString(R.string.pro12),
        )
        seekbars[2].setup(
            seekbarListener,
            2,
            getString(R.string.pro13),
        )
        seekbars[3].setup(
            seekbarListener,
            1,
            getString(R.string.pro14),
        )
        seekbars[4].setup(
            seekbarListener,
            0,
            getString(R.string.pro15),
        )
        seekbars[5].setup(
            seekbarListener,
            5,
            getString(R.string.pro16),
        )
        seekbars[6].setup(
            seekbarListener,
            6,
            getString(R.string.pro17),
        )
        seekbars[7].setup(
            seekbarListener,
            7,
            getString(R.string.pro18),
        )
        seekbars[8].setup(
            seekbarListener,
            8,
            getString(R.string.pro19),
        )
        arrow = view.findViewById(R.id.arrow)
        graph = view.findViewById(R.id.chartProfilo)
        // Fixed bounds on both axes keep the view from rescaling as series are removed and
        // re-added; all lines fall within 0 to 100.
        graph.viewport.setXAxisBoundsManual(true)
        graph.viewport.setMinX(0.0)
        graph.viewport.setMaxX(101.0)
        graph.viewport.setYAxisBoundsManual(true)
        graph.viewport.setMinY(0.0)
        graph.viewport.setMaxY(101.0)
        return view
    }

    class Factory {
        fun create(): ProfileChartFragment = ProfileChartFragment()
    }

    companion object {
        val FACTORY = Factory()
    }
}
