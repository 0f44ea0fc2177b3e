/*
 * Lists every Language value with its flag and label, and a tap stores the choice in AppState,
 * persists its code through LocaleHelper and returns to the main screen. The activity attaches a
 * context wrapped by LocaleHelper, so its own strings follow the saved language, and below SDK O
 * the wrapped configuration is also applied as an override. LocaleAdapter feeds the ListView
 * straight from the list it is given.
 */
package net.zenvotra.visualdoors

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class ActivityLanguage : AppCompatActivity() {

    private lateinit var context: Context

    /**
     * Runs before onCreate and before any resource is read, so the layout inflated later already
     * uses the wrapped locale.
     */
    override fun attachBaseContext(base: Context) {
        context = LocaleHelper.INSTANCE.wrap(base)
        // The override goes in before super.attachBaseContext, because an override configuration
        // is accepted only before the activity's resources are first created.
        if (VersionHelper.isSdkBelow(Build.VERSION_CODES.O)) {
            applyOverrideConfiguration(context.resources.configuration)
        }
        super.attachBaseContext(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)
        val adapter = LocaleAdapter(this, Language.values().toList())
        findViewById<ListView>(R.id.locales_listview).apply {
            setAdapter(adapter)
        }
        findViewById<ListView>(R.id.locales_listview).apply {
            onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // getItem returns null only for an empty list, and an empty list shows no rows
                    // to click, so this cast always receives a Language.
                    val language = parent?.getItemAtPosition(position) as Language
                    AppState.setLanguage(language)
                    // The stored code is read back from AppState after the set, so what gets
                    // persisted is whatever AppState now holds.
                    LocaleHelper.INSTANCE.persistLanguage(this@ActivityLanguage.context, AppState.getLanguage().code)
                    // An open main screen is brought back, not doubled; it recreates itself on the result.
                    startActivity(
                        Intent(this@ActivityLanguage, ActivityMain::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    )
                    finish()
                }
            }
        }
    }

    /**
     * Each position maps one-to-one to an entry of items, and an item's id is simply its position.
     */
    class LocaleAdapter(private val context: Context, private val items: List<Language>) : BaseAdapter() {
        private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getItem(position: Int): Language? = when {
            items.isEmpty() -> null
            else -> items[position]
        }

        override fun getCount(): Int = items.size
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused, and both the title and the flag are set on every call so
            // that no row keeps the previous language's content.
            val view = convertView ?: inflater.inflate(R.layout.list_item_locale, parent, false)
            val language = items[position]
            view.findViewById<TextView>(R.id.locale_title).apply {
                text = language.getLabel(this@LocaleAdapter.context)
            }
            view.findViewById<ImageView>(R.id.locale_flag).apply {
                setImageResource(language.flagRes)
            }
            return view
        }
    }

}
