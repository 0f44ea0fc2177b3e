/*
 * Hosts a two-page ViewPager and refreshes the visible page from the device. Refreshes happen on
 * resume and on every pager scroll-state change. updateTask sends READ_DEVICE_SETTINGS through
 * AppState, and an "OK" reply calls this fragment's onStarted, which forwards the call to the page
 * currently shown. The pages array is shared with PagesAdapter, which overwrites its entries with
 * the instances the child fragment manager actually attaches, so getItem returns live pages.
 * onViewCreated must run before onStarted or onFinished, since both read the lateinit pager and
 * adapter.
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
import net.zenvotra.visualdoors.StatusListener
import net.zenvotra.visualdoors.TaskCallback
import net.zenvotra.visualdoors.ToastHelper
import net.zenvotra.visualdoors.protocol.Commands

class PagerFragment : Fragment(), TaskCallback, StatusListener {

    private lateinit var viewPager: ViewPager
    private lateinit var pagerAdapter: PagesAdapter
    /**
     * Both pages are built with this fragment. Only pages[0] is saved and restored; after
     * recreation the adapter points each entry at the page that the manager kept.
     */
    private val pages: Array<Fragment> =
        arrayOf(ProfileFragment.create(), ProfileChartFragment.FACTORY.create())

    /**
     * A single Runnable reused by every refresh; it is posted through a Handler, so the send runs
     * on a later pass of the main loop rather than inside the triggering callback.
     */
    private val updateTask =
        object : Runnable {
            override fun run() {
                // Sends Commands.READ_DEVICE_SETTINGS with no payload. On "OK" the current page reloads through
                // onStarted, and any other reply is toasted.
                AppState.send(
                    object : ResultCallback {
                        override fun onResult(result: String) {
                            if (result == "OK") {
                                this@PagerFragment.onStarted()
                            } else {
                                // The reply can arrive after this fragment is detached, and
                                // requireContext throws IllegalStateException in that state, so
                                // the toast is skipped then.
                                if (isAdded) {
                                    ToastHelper.showToast(requireContext(), result)
                                }
                            }
                        }
                    },
                    Commands.READ_DEVICE_SETTINGS,
                    null,
                )
            }
        }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // putFragment stores only a reference, so pages[0] must already be attached to
        // childFragmentManager; the adapter's instantiateItem ensures that once the pager has
        // shown it.
        childFragmentManager.putFragment(outState, "M011", pages[0])
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) {
            // If no fragment is found under "M011", a fresh ProfileFragment takes its place.
            pages[0] =
                childFragmentManager.getFragment(
                    savedInstanceState,
                    "M011",
                ) ?: ProfileFragment.create()
        }
        pagerAdapter = PagesAdapter(childFragmentManager, requireContext(), pages)
        viewPager = view.findViewById(R.id.pager_m01)
        viewPager.adapter = pagerAdapter
        viewPager.addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int,
                ) {}

                override fun onPageSelected(position: Int) {}

                override fun onPageScrollStateChanged(state: Int) {
                    // Dragging, settling and idle are separate state changes, so one swipe can
                    // queue several device reads.
                    Handler().post(updateTask)
                }
            },
        )
    }

    /**
     * getItem returns the array instance, so every page must implement TaskCallback or this cast
     * throws ClassCastException.
     */
    override fun onStarted() {
        (pagerAdapter.getItem(viewPager.currentItem) as TaskCallback).onStarted()
    }

    /**
     * Every page must also implement StatusListener for this cast to succeed.
     */
    override fun onFinished() {
        (pagerAdapter.getItem(viewPager.currentItem) as StatusListener).onFinished()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_m01, container, false)

    override fun onResume() {
        super.onResume()
        // Resuming always returns to the first page before asking for fresh settings.
        viewPager.setCurrentItem(0)
        Handler().post(updateTask)
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the selected page reaches RESUMED; the
     * others stay STARTED.
     */
    class PagesAdapter(
        fm: FragmentManager,
        private val context: Context,
        private val fragments: Array<Fragment>,
    ) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int = fragments.size

        override fun getPageTitle(position: Int): CharSequence =
            when (position) {
                0 -> context.resources.getString(R.string.title004)
                // Positions other than 0 and 1 fall back to a generated title, e.g. "Page 2".
                1 -> context.resources.getString(R.string.title005)
                else -> "Page $position"
            }

        override fun getItem(position: Int): Fragment = fragments[position]

        /**
         * After recreation, the manager may return a page it restored by tag instead of calling
         * getItem. Writing that instance back keeps fragments[position] equal to the attached
         * page, which the casts in onStarted and onFinished depend on.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            super.instantiateItem(container, position).also { fragments[position] = it as Fragment }
    }

    class Factory {
        fun create(): PagerFragment = PagerFragment()
    }

    companion object {
        val FACTORY = Factory()
    }
}
