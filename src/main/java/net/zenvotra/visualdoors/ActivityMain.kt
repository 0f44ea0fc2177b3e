/*
 * Hosts the main screen: a ViewPager of eleven fragments from MainPagerAdapter, a drawer that
 * jumps between pages, and a toolbar with a language button and an action button. The page index
 * currentIndex is the shared state: swipes, the drawer, back, the title and the action button's
 * visibility all read or set it, and it survives recreation through the saved bundle. On every
 * start, missing permissions are requested first, then loadRunnable sends a STATUS command through
 * AppState. An "OK" reply fills the subtitle and enables the action button. Returning from
 * ActivityLanguage goes back to page 0 and recreates the activity so the new locale applies.
 */
package net.zenvotra.visualdoors

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.navigation.NavigationView

import net.zenvotra.visualdoors.protocol.Commands
import net.zenvotra.visualdoors.ui.AlarmStatusFragment
import net.zenvotra.visualdoors.ui.ChartFragment
import net.zenvotra.visualdoors.ui.CommandButtonsFragment
import net.zenvotra.visualdoors.ui.ImportExportFragment
import net.zenvotra.visualdoors.ui.MainPagerFragment
import net.zenvotra.visualdoors.ui.MotorSettingsFragment
import net.zenvotra.visualdoors.ui.PagerFragment
import net.zenvotra.visualdoors.ui.PointSeekbarsFragment
import net.zenvotra.visualdoors.ui.ReopenSettingsFragment
import net.zenvotra.visualdoors.ui.SwitchFragment
import net.zenvotra.visualdoors.ui.SwitchSettingsFragment

class ActivityMain : AppCompatActivity() {

    private lateinit var context: Context

    /**
     * Same locale wrapping as in ActivityLanguage: resources of this activity follow the language
     * persisted by LocaleHelper.
     */
    override fun attachBaseContext(base: Context) {
        context = LocaleHelper.INSTANCE.wrap(base)
        if (VersionHelper.isSdkBelow(Build.VERSION_CODES.O)) {
            applyOverrideConfiguration(context.resources.configuration)
        }
        super.attachBaseContext(context)
    }

    private lateinit var mainPagerAdapter: MainPagerAdapter
    private lateinit var mainViewPager: ViewPager

    /**
     * Index of the page shown; it is saved in onSaveInstanceState, restored in onCreate and
     * applied to the pager in onResume.
     */
    private var currentIndex: Int = 0

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("oldIndex", currentIndex)
        super.onSaveInstanceState(outState)
    }

    /**
     * From any page other than the first, back returns to page 0; a second back press leaves the
     * activity.
     */
    override fun onBackPressed() {
        if (mainViewPager.getCurrentItem() > 0) {
            mainViewPager.setCurrentItem(0);
        } else super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mainPagerAdapter = MainPagerAdapter(supportFragmentManager, context)

        // Inside run, this is the ViewPager, which is why it is kept as mainViewPager.
        findViewById<ViewPager>(R.id.pager_main).run {
            setAdapter(mainPagerAdapter)
            mainViewPager = this
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageScrollStateChanged(state: Int) {
                }

                // Keeps currentIndex, the title and the action button in step while swiping: for
                // example, page 4 hides the button and page 5 shows it.
                override fun onPageSelected(position: Int) {
                    currentIndex = position
                    supportActionBar?.setTitle(mainPagerAdapter.getPageTitle(currentIndex))
                    this@ActivityMain.findViewById<ImageButton>(R.id.tbButton2).run {
                        visibility = if (currentIndex !in listOf(1, 2, 3, 5, 6, 7)) View.GONE else View.VISIBLE
                    }
                }
            })
        }

        // The restored index is only stored here; the pager is moved to it in onResume.
        currentIndex = if (savedInstanceState != null)
            savedInstanceState.getInt("oldIndex")
        else
            0

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        getSupportActionBar()?.apply {
            // This subtitle stays until loadRunnable gets an "OK" status and replaces it.
            setSubtitle(resources.getString(R.string.label08))
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_menu)
        }

        // Request code 104 is the one onActivityResult reacts to.
        findViewById<ImageButton>(R.id.tbButton1).setOnClickListener {
            startActivityForResult(
                Intent(this, ActivityLanguage::class.java),
                104
            )
        }

        findViewById<ImageButton>(R.id.tbButton2).setOnClickListener {
            // The fragment at the current index must implement StatusListener. The button is
            // visible only on the pages listed in the page-change callback.
            val fragment = mainPagerAdapter.getItem(currentIndex) as StatusListener
            fragment.onFinished()
        }

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(object :
            NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Drawer ids are not in page order: nav_010 opens page 7, nav_009 page 8, nav_008
                // page 9 and nav_007 page 10.
                item.setChecked(true)
                findViewById<DrawerLayout>(R.id.drawer_layout).run { closeDrawers() }
                when (item.itemId) {
                    R.id.nav_000 -> { mainViewPager.setCurrentItem(0); return true }
                    R.id.nav_002 -> { mainViewPager.setCurrentItem(2); return true }
                    R.id.nav_003 -> { mainViewPager.setCurrentItem(3); return true }
                    R.id.nav_004 -> { mainViewPager.setCurrentItem(4); return true }
                    R.id.nav_005 -> { mainViewPager.setCurrentItem(5); return true }
                    R.id.nav_006 -> { mainViewPager.setCurrentItem(6); return true }
                    R.id.nav_010 -> { mainViewPager.setCurrentItem(7); return true }
                    R.id.nav_009 -> { mainViewPager.setCurrentItem(8); return true }
                    R.id.nav_008 -> { mainViewPager.setCurrentItem(9); return true }
                    R.id.nav_007 -> { mainViewPager.setCurrentItem(10); return true }
                    R.id.nav_001-> { mainViewPager.setCurrentItem(1); return true }
                    else -> ToastHelper.showToast(context, item.toString())
                }
                // Any id not listed only shows a toast with the item's text, yet is still reported
                // as handled.
                return true
            }
        })
    }

    /**
     * Each resume shows the flag of the current AppState language and disables the action button
     * until the next successful status load.
     */
    override fun onResume() {
        super.onResume()
        findViewById<ImageButton>(R.id.tbButton1)
            .apply {
                setImageResource(AppState.getLanguage().flagRes)
            }
        findViewById<ImageButton>(R.id.tbButton2)
            .apply {
                isEnabled = false
            }

        // Setting the page that is already shown fires no onPageSelected, so the title and the
        // button visibility are set here directly.
        mainViewPager.setCurrentItem(currentIndex)
        supportActionBar?.setTitle(mainPagerAdapter.getPageTitle(currentIndex))

        findViewById<ImageButton>(R.id.tbButton2).run {
            visibility = if (currentIndex !in listOf(1, 2, 3, 5, 6, 7)) View.GONE else View.VISIBLE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {
                findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START)
                val navigationView: NavigationView = findViewById(R.id.nav_view)
                // Checks the drawer item whose menu position equals the current page index.
                val menuItem = navigationView.menu.getItem(currentIndex)
                menuItem.setChecked(true)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Any result code counts: the page is reset to 0 before recreate(), so the saved state
            // carries 0 and attachBaseContext wraps with the newly persisted language.
            104 -> {
                currentIndex = 0
                recreate()
            }
        }
    }

    /**
     * onStart runs on every return to the foreground, so permissions are checked and the status is
     * reloaded each time.
     */
    override fun onStart() {
        super.onStart()
        requestPermissionsAndLoad()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        when (requestCode) {
            // 1234 is the code used in requestPermissionsAndLoad, and each permission not granted
            // shows a toast and finishes the activity.
            1234 -> {
                for (i in 0..grantResults.size - 1) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        ToastHelper.showToast(context, "2131689592" + permissions[i])
                        finish()
                    }
                }
                // Posting to a Handler created on the main thread runs the load after this
                // callback has returned.
                Handler().post(loadRunnable)
            }
        }
    }

    /**
     * Sends Commands.STATUS with no extra data; on "OK" the subtitle becomes the command state
     * label plus the current Wi-Fi SSID and the action button is enabled, and any other reply is
     * shown as a toast.
     */
    private val loadRunnable = object : Runnable {
        override fun run() {
            AppState.send(object : ResultCallback {
                override fun onResult(message: String) {
                    when {
                        message == "OK" -> {
                            supportActionBar?.setSubtitle("${AppState.getCommandState().label} (${WifiHelper.getWifiSsid(context)})")
                            findViewById<ImageButton>(R.id.tbButton2).run { isEnabled = true }
                        }
                        else -> ToastHelper.showToast(context, message)
                    }
                }
            } , Commands.STATUS, null)
        }
    }

    /**
     * ifEmpty turns an empty list into null so the elvis branch posts the load at once; a
     * non-empty list is requested with code 1234, and since let returns Unit the load then waits
     * for onRequestPermissionsResult.
     */
    private fun requestPermissionsAndLoad() {
        PermissionChecker.getMissingPermissions(context)
            .ifEmpty { null }
            ?.let { ActivityCompat.requestPermissions(this@ActivityMain, it.toTypedArray(), 1234) }
            ?: Handler().post(loadRunnable)
    }

    /**
     * All fragments are created once per adapter. Their positions in the array are the page
     * indexes used across this activity. After a restore the array takes the fragments that the
     * manager kept, as the pager instantiates them.
     */
    class MainPagerAdapter(fragmentManager: FragmentManager, private val context: Context) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * The array order is the page order: for example, index 7 is ReopenSettingsFragment, whose
         * title comes from R.string.action11.
         */
        private val fragments: Array<Fragment> = arrayOf(
            MainPagerFragment.newInstance(),
            PagerFragment.FACTORY.create(),
            PointSeekbarsFragment.newInstance(),
            SwitchFragment.factory.create(),
            CommandButtonsFragment.companion.newInstance(),

            MotorSettingsFragment.companion.newInstance(),
            SwitchSettingsFragment.newInstance(),
            ReopenSettingsFragment.newInstance(),
            AlarmStatusFragment.companion.newInstance(),
            ImportExportFragment.newInstance(),

            ChartFragment.Companion.newInstance()
        )

        override fun getCount(): Int = fragments.size

        /**
         * All eleven positions, 0 to 10, have a string resource; the "Page n" text is only reached
         * for an index outside the array.
         */
        override fun getPageTitle(position: Int): CharSequence {
            val pageTitleResId = when (position) {
                0 -> R.string.action0
                1 -> R.string.action2
                2 -> R.string.action3
                3 -> R.string.action4
                4 -> R.string.action5
                5 -> R.string.action6
                6 -> R.string.action7
                7 -> R.string.action11
                8 -> R.string.action10
                9 -> R.string.action9
                10 -> R.string.action8
                else -> return "Page $position"
            }
            return context.resources.getString(pageTitleResId)
        }

        /**
         * FragmentPagerAdapter calls this only when the manager holds no fragment for the
         * position; tbButton2's click handler also calls it directly.
         */
        override fun getItem(position: Int): Fragment = fragments[position]

        /**
         * Writing the instantiated fragment back makes tbButton2's getItem lookup reach the
         * fragment actually attached to the pager.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            super.instantiateItem(container, position).also { fragments[position] = it as Fragment }

    }

}
