/*
 * Collects profile search filters from a form and hands them back to the calling activity as a
 * Criteria result. onCreate binds the views, gives the age range slider bounds of 18 to 100, and
 * adds listeners that keep the zodiac, English-level and age labels in step with their sliders.
 * The search button runs searchProfiles, which reads every control, builds the Criteria, logs a
 * "search" analytics event and finishes with RESULT_OK. The up button finishes without setting a
 * result, and the reset menu item returns every control to its starting value. All lateinit views
 * are bound in onCreate before any listener or menu action can use them.
 */
package net.taltetix.app.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.firebase.analytics.FirebaseAnalytics

import io.apptik.widget.MultiSlider

import net.taltetix.app.R
import net.taltetix.app.models.Criteria

class SearchActivity : AppCompatActivity() {

    private lateinit var firebaseAnalytics : FirebaseAnalytics
    lateinit var nameET : EditText
    lateinit var zodiacTitle : TextView
    lateinit var ageMinTitle : TextView
    lateinit var ageMaxTitle : TextView
    lateinit var englishSkillTitle : TextView
    lateinit var ageSeekBar : MultiSlider
    lateinit var zodiacSeekBar : SeekBar
    lateinit var englishSeekBar : SeekBar
    lateinit var onlineCheckBox : CheckBox
    lateinit var videochatCheckBox : CheckBox
    lateinit var childrenCheckBox : CheckBox
    lateinit var searchButton : Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val toolbar: Toolbar = findViewById(R.id.toolbar_search)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        nameET = findViewById(R.id.search_name_et)
        zodiacTitle = findViewById(R.id.zodiac_title)
        ageMinTitle = findViewById(R.id.title_age_min)
        ageMaxTitle = findViewById(R.id.title_age_max)
        englishSkillTitle = findViewById(R.id.english_skill_title)
        ageSeekBar = findViewById(R.id.age_rangebar)
        zodiacSeekBar = findViewById(R.id.zodiac_rangebar)
        englishSeekBar = findViewById(R.id.english_skill_rangebar)
        onlineCheckBox = findViewById(R.id.online_checkbox)
        videochatCheckBox = findViewById(R.id.livechat_checkbox)
        childrenCheckBox = findViewById(R.id.children_checkbox)
        searchButton = findViewById(R.id.search_filter_button)

        searchButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                searchProfiles()
            }
        })

        // The listener treats 18 and 100 as "no restriction", and resetAction restores them, so a
        // change to these bounds must be made in all three places.
        ageSeekBar.setMax(100)
        ageSeekBar.setMin(18)

        // On older platforms the range slider gets a plain background and a custom track image
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
            ageSeekBar.setBackgroundColor(resources.getColor(R.color.white))
            val customRange = findViewById<ImageView>(R.id.customRange)
            customRange.visibility = View.VISIBLE
        }

        zodiacSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, progress: Int, p2: Boolean) {
                // The progress value indexes the zodiaks array directly, so the seek bar's maximum
                // must not exceed the array's last index or this lookup throws.
                zodiacTitle.text = resources.getStringArray(R.array.zodiaks)[progress]
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }

        })

        englishSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, progress: Int, p2: Boolean) {
                // The same rule holds here: the seek bar's maximum must stay within the
                // english_level array.
                englishSkillTitle.text = resources.getStringArray(R.array.english_level)[progress]
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }

        })

        // Both thumbs are read, not just the reported value, so the labels always show the current
        // pair whichever thumb moved. For example, thumbs at 25 and 40 give the labels "25—" and
        // "40".
        ageSeekBar.setOnThumbValueChangeListener(object : MultiSlider.OnThumbValueChangeListener{
            override fun onValueChanged(multiSlider: MultiSlider?, thumb: MultiSlider.Thumb?, thumbIndex: Int, value: Int) {
                var min = ageSeekBar.getThumb(0).value
                var max = ageSeekBar.getThumb(1).value
                // The full range means no age restriction
                if (min == 18 && max == 100) {
                    ageMinTitle.text = ""
                    ageMaxTitle.text = "Any"
                }
                else{
                    ageMinTitle.text = min.toString() + "—"
                    ageMaxTitle.text = max.toString()
                }
            }
        })
    }

    /**
     * The filter is built from the controls' current values. Zodiac and English level are passed
     * as the array strings at the sliders' positions, not as indexes. Ages are passed even at the
     * full 18–100 range, so the caller sees 18 and 100 rather than an absence of limits.
     */
    fun searchProfiles(){
        var name = nameET.text.toString()
        var minAge = ageSeekBar.getThumb(0).value
        var maxAge = ageSeekBar.getThumb(1).value
        var zodiac = resources.getStringArray(R.array.zodiaks)[zodiacSeekBar.progress]
        var englishLevel = resources.getStringArray(R.array.english_level)[englishSeekBar.progress]
        var isOnline = onlineCheckBox.isChecked
        var needLivechat = videochatCheckBox.isChecked
        var needChildren = childrenCheckBox.isChecked

        var criteria = Criteria(
            nameOrId = name,
            minAge = minAge,
            maxAge = maxAge,
            zodiac = zodiac,
            english = englishLevel,
            isOnline = isOnline,
            isStreaming = needLivechat,
            hasChildren = needChildren
        )

        firebaseAnalytics.logEvent("search", null)

        // This intent only carries the result extra. Criteria must be Parcelable or Serializable
        // for this putExtra call to compile.
        val intent = Intent()
        // The caller reads the criteria back under the "CRITERIA" key.
        intent.putExtra("CRITERIA", criteria)
        // The result is set before finish so that the caller receives RESULT_OK together with the
        // criteria.
        setResult(Activity.RESULT_OK, intent)
        this.finish()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){

            // The up button closes the screen without a result, which leaves the caller with a
            // cancelled result and no criteria.
            android.R.id.home ->{
                finish()
                return true
            }

            R.id.action_reset ->{
                resetAction()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Puts every control back to its starting value. Setting a seek bar's progress notifies its
     * change listener whenever the value actually changes, so the zodiac and English labels
     * refresh to the first entry of their arrays.
     */
    fun resetAction(){
        nameET.text.clear()
        onlineCheckBox.isChecked = false
        childrenCheckBox.isChecked = false
        videochatCheckBox.isChecked = false
        ageSeekBar.getThumb(0).value = 18
        ageSeekBar.getThumb(1).value = 100
        zodiacSeekBar.progress = 0
        englishSeekBar.progress = 0
    }
}
