/*
 * Hosts a three-page ViewPager and, while resumed, polls every 500 ms so that the visible page
 * shows current state. Two Handler runnables each send a query through AppState. An OK reply makes
 * the adapter call onStarted on the current page, and any other reply is shown as a toast.
 * onResume starts both pollers and onPause removes them, so nothing is sent while paused. The
 * pages array is shared with the adapter, which writes back the instances the fragment manager
 * actually shows.
 */
package net.zenvotra.visualdoors.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import net.zenvotra.visualdoors.AppState
import net.zenvotra.visualdoors.R
import net.zenvotra.visualdoors.ResultCallback
import net.zenvotra.visualdoors.TaskCallback
import net.zenvotra.visualdoors.ToastHelper
import net.zenvotra.visualdoors.protocol.Commands

class MainPagerFragment : Fragment() {

    private lateinit var pagerAdapter : MainPagerAdapter
    private lateinit var viewPager : ViewPager

    /**
     * Pages are created once with this fragment, and the adapter hands out these same instances,
     * or after a restore the ones that the manager kept.
     */
    private val pages = arrayOf<Fragment>(ControlFragment.newInstance(),InputPageFragment.newInstance(),AlarmPageFragment.newInstance())

    /**
     * Both Handlers bind to the looper of the thread that builds the fragment, normally the main
     * thread, so the runnables and their UI work run there.
     */
    private val pageTimerHandler = Handler()
    private val statusTimerHandler = Handler()

    companion object {
        fun newInstance(): MainPagerFragment {
            return MainPagerFragment()
        }
    }

    private val statusPoller = object : Runnable {
        override fun run() {
            AppState.send(
                object : ResultCallback {
                    override fun onResult(result: String) {
                        if (result == "OK") {
                            updateCurrentPage()
                        } else if (isAdded)
                            ToastHelper.showToast(requireContext(), result)
                    }
                },
                Commands.STATUS_QUERY,
                null
            )
            // Rescheduled whatever the reply is, so polling continues after an error result too,
            // until onPause removes it.
            statusTimerHandler.postDelayed(this, 500)
        }
    }

    private val pagePoller = object : Runnable {
        override fun run() {
            AppState.send(
                object : ResultCallback {
                    override fun onResult(result: String) {
                        if (result == "OK") updateCurrentPage()
                        else if (isAdded) ToastHelper.showToast(requireContext(), result)
                    }
                },
                Commands.PAGE_QUERY,
                null
            )
            pageTimerHandler.postDelayed(this, 500)
        }
    }

    /**
     * Only the visible page is refreshed, and when both pollers get OK it is refreshed twice per
     * 500 ms cycle.
     */
    private fun updateCurrentPage() {
        pagerAdapter.refreshPage(viewPager.currentItem)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the first page is saved under a key; the adapter recovers the others from the
        // manager through instantiateItem.
        childFragmentManager.putFragment(outState, "M001", pages[0])
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Check whether we've recovered the fragment instance
        if(savedInstanceState != null) {
            // If not, create a new one
            pages[0] = childFragmentManager.getFragment(savedInstanceState, "M001") ?: ControlFragment.newInstance()
        }

        // pages is passed by reference, so when instantiateItem writes into the adapter's array it
        // also updates pages here.
        pagerAdapter = MainPagerAdapter(childFragmentManager, requireContext(), pages)

        viewPager = view.findViewById(R.id.pager_m00)
        viewPager.adapter = pagerAdapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_m00, container, false)
    }

    override fun onPause() {
        pageTimerHandler.removeCallbacks(pagePoller)
        statusTimerHandler.removeCallbacks(statusPoller)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Each resume returns to the first page before polling starts.
        viewPager.currentItem = 0
        pageTimerHandler.postDelayed(pagePoller, 500)
        statusTimerHandler.postDelayed(statusPoller, 500)
    }

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the shown page reach RESUMED, while
     * off-screen pages stay STARTED.
     */
    class MainPagerAdapter(fragmentManager: FragmentManager, private val context: Context, private val fragments : Array<Fragment>) : FragmentPagerAdapter(
        fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {

        override fun getPageTitle(position: Int): CharSequence {
            when(position) {
                0 -> return context.resources.getString(R.string.title003)
                1 -> return context.resources.getString(R.string.title001)
                2 -> return context.resources.getString(R.string.title002)
            }
            return "Page $position"
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        /**
         * After a restore the base class returns the fragment the manager already holds instead of
         * calling getItem. Storing it here keeps refreshPage pointed at the instance on screen.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return super.instantiateItem(container, position).also { fragments[position] = it as Fragment }
        }

        override fun getCount(): Int {
            return fragments.size
        }

        /**
         * Every page must implement TaskCallback, otherwise this cast throws ClassCastException.
         */
        fun refreshPage(position: Int) {
            (fragments[position] as TaskCallback).onStarted()
        }
    }

}
