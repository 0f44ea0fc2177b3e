/*
 * Lets the user save the device's settings to a text file and load them back into the device.
 * Export sends four read commands in a chain, where each reply callback starts the next one
 * whatever the result. It then opens a document picker, and the chosen URI comes back through
 * onActivityResult under request code 124. Import opens a content picker under code 123 and parses
 * key=value lines into a map for the command state. After the user confirms a dialog, it sends
 * four write commands in a chain that stops at the first reply other than "OK".
 */
package net.zenvotra.visualdoors.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import net.zenvotra.visualdoors.AppState
import net.zenvotra.visualdoors.R
import net.zenvotra.visualdoors.ResultCallback
import net.zenvotra.visualdoors.TaskCallback
import net.zenvotra.visualdoors.ToastHelper
import net.zenvotra.visualdoors.protocol.Commands
import java.io.BufferedReader
import java.io.InputStreamReader

class ImportExportFragment : Fragment(), TaskCallback {
    companion object {
        fun newInstance(): ImportExportFragment {
            return ImportExportFragment()
        }
    }

    private lateinit var importButton: Button
    private lateinit var exportButton: Button

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_m09, container, false)

        importButton = view.findViewById(R.id.btimport)
        // The button is enabled once, when the view is created, and nothing in this fragment
        // changes it later; the same holds for the export button.
        importButton.isEnabled = AppState.isConnected()
        importButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                launchPickFile()
            }
        })

        exportButton = view.findViewById(R.id.btexport)
        exportButton.isEnabled = AppState.isConnected()
        exportButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                prepareTask.run()
            }
        })

        return view
    }

    /**
     * This method is required by TaskCallback and does nothing here.
     */
    override fun onStarted() {

    }

    // Export: reads every settings block from the device in turn, then asks for the target file
    private val prepareTask = object : Runnable {
        override fun run() {
            AppState.send(object : ResultCallback {
                override fun onResult(result: String) {
                    // A failed read only shows a toast and the chain still continues, so the
                    // export can go ahead with whatever the command state already holds for that
                    // block.
                    if (isAdded && result != "OK")
                        ToastHelper.showToast(requireContext(), result)
                    stepTwoTask.run()
                }
            }, Commands.READ_EXTENDED_SETTINGS, null)
        }
    }

    /**
     * This is the second read in the export chain; it is started only from prepareTask's reply.
     */
    private val stepTwoTask = object : Runnable {
        override fun run() {
            val callback: ResultCallback = object : ResultCallback {
                override fun onResult(result: String) {
                    if (isAdded && result != "OK")
                        ToastHelper.showToast(requireContext(), result)
                    stepThreeTask.run()
                }
            }
            AppState.send(callback, Commands.READ_DEVICE_SETTINGS, null)
        }
    }

    private val stepThreeTask = object : Runnable {
        override fun run() {
            AppState.send(object : ResultCallback {
                override fun onResult(result: String) {
                    if (isAdded && result != "OK")
                        ToastHelper.showToast(requireContext(), result)
                    openCreateTask.run()
                }
            }, Commands.READ_GENERAL_SETTINGS, null)
        }
    }

    /**
     * This is the last read; export reads extended, device, general, then reopen settings.
     */
    private val openCreateTask = object : Runnable {
        override fun run() {
            AppState.send(object : ResultCallback {
                override fun onResult(result: String) {
                    if (isAdded && result != "OK")
                        ToastHelper.showToast(requireContext(), result)
                    // The picker needs the activity, which may be gone by the last reply.
                    if (context != null) launchCreateDocument()
                }
            }, Commands.READ_REOPEN_SETTINGS, null)
        }
    }

    private fun launchCreateDocument() {
        // The !! throws if getExternalFilesDir returns null, which it does when shared storage is
        // unavailable. The path is parsed without a scheme and only passed as the intent's data.
        val uriPath = requireContext().getExternalFilesDir(null)!!.absolutePath
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.setDataAndType(Uri.parse(uriPath), "text/plain")
        intent.putExtra(Intent.EXTRA_TITLE, "settings.txt")
        // Request code 124 sends the chosen URI to exportSettings in onActivityResult.
        startActivityForResult(intent, 124)
    }

    private fun launchPickFile() {
        val uriPath = requireContext().getExternalFilesDir(null)!!.absolutePath
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.setDataAndType(Uri.parse(uriPath), "text/plain")
        // Request code 123 sends the picked file to importSettings.
        startActivityForResult(Intent.createChooser(intent, "Select a file"), 123)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns a non-OK result and nothing happens. An OK result with no
        // data passes null, and the !! in the handler then throws into its catch.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                123 -> importSettings(data?.data);
                124 -> exportSettings(data?.data);
            }
        }
    }

    // Parses "key=value" lines into the settings map
    private fun importSettings(uri: Uri?) {
        try {
            val settings = HashMap<String, Int>()

            // A null URI or a null stream throws here, lands in the catch below and is shown as a
            // toast.
            val `is` = requireContext().contentResolver.openInputStream(uri!!)!!
            val isr = InputStreamReader(`is`)
            val br = BufferedReader(isr)
            var line: String?
            // use closes the reader and the stream, also when a line fails to parse.
            br.use { while (br.readLine().also { line = it } != null) {
                // Trailing empty pieces are dropped. "a=5" gives ["a","5"], but "a=" gives ["a"]
                // and a blank line gives [], so indexing throws. A non-integer value throws too.
                // Either way the whole import aborts into the catch, and loadValues is not
                // reached. In "a=1=2" only "1" is used. With duplicate keys, the last one wins.
                val separated = line!!.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                settings[separated[0]] = separated[1].toInt()
            } }

            // This line is reached only if every line parsed, so loadValues gets either the whole
            // file or nothing.
            AppState.getCommandState().loadValues(settings)

            val builder = AlertDialog.Builder(requireContext())
            builder.setMessage(R.string.mess006)
            // Confirming starts the write chain. Declining only shows a toast, and the values
            // already passed to loadValues stay in the command state.
            builder.setPositiveButton(R.string.label05) { dialog, which -> stepFourTask.run() }
            builder.setNegativeButton(R.string.label06) { dialog, which -> ToastHelper.showToast(requireContext(), getString(R.string.label07)) }
            builder.show()
        } catch (e: Exception) {
            if (isAdded)
                ToastHelper.showToast(requireContext(), e.toString())
        }
    }

    // Import: writes every settings block to the device in turn, stopping at the first failure
    private val stepFourTask = object : Runnable {
        override fun run() {
            AppState.send(object : ResultCallback {
                override fun onResult(result: String) {
                    // Each write starts the next only on "OK". Import writes general, extended,
                    // reopen, then device settings, which is a different order from the export
                    // reads.
                    if (result == "OK") {
                        stepFiveTask.run()
                    } else if (isAdded) {
                        ToastHelper.showToast(requireContext(), result)
                    }
                }
            }, Commands.WRITE_GENERAL_SETTINGS, AppState.getCommandState().controlSettings.toBytes())
        }
    }

    private val stepFiveTask = object : Runnable {
        override fun run() {
            AppState.send(object : ResultCallback {
                override fun onResult(result: String) {
                    if (result == "OK") {
                        stepSixTask.run()
                    } else if (isAdded) {
                        ToastHelper.showToast(requireContext(), result)
                    }
                }
            }, Commands.WRITE_EXTENDED_SETTINGS, AppState.getCommandState().motorSettings.toBytes())
        }
    }

    private val stepSixTask = object : Runnable {
        override fun run() {
            AppState.send(object : ResultCallback {
                override fun onResult(result: String) {
                    if (result == "OK") {
                        showResultTask.run()
                    } else if (isAdded) {
                        ToastHelper.showToast(requireContext(), result)
                    }
                }
            }, Commands.WRITE_REOPEN_SETTINGS, AppState.getCommandState().reopenSettings.toBytes())
        }
    }

    /**
     * This is the final write; success shows label02 and failure shows the reply text.
     */
    private val showResultTask = object : Runnable {
        override fun run() {
            AppState.send(object : ResultCallback {
                override fun onResult(result: String) {
                    if (isAdded) {
                        val s = if (result == "OK") getString(R.string.label02) else result
                        ToastHelper.showToast(requireContext(), s)
                    }
                }
            }, Commands.WRITE_DEVICE_SETTINGS, AppState.getCommandState().channelSettings.toBytes())
        }
    }

    private fun exportSettings(uri: Uri?) {
        try {
            val os = requireContext().contentResolver.openOutputStream(uri!!)!!
            // The whole command state is written as one byte array, and use closes the stream even
            // if write throws.
            os.use { it.write(AppState.getCommandState().toBytes()) }
            if (isAdded)
                ToastHelper.showToast(requireContext(), getString(R.string.label03))
        } catch (e: Exception) {
            if (isAdded)
                ToastHelper.showToast(requireContext(), e.toString())
        }
    }
}
