// Stand-in for the Onboarder walkthrough library, which no registry here serves. It shows the
// given pages in order, each with its image, title and description on its background colour,
// with skip, next and, on the last page, finish. Its views are built in code.
package com.cuneytayyildiz.onboarder

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cuneytayyildiz.onboarder.utils.OnboarderPageChangeListener

abstract class OnboarderActivity : AppCompatActivity() {

    private var pages: List<OnboarderPage> = emptyList()
    private var pageChangeListener: OnboarderPageChangeListener? = null
    private var position = 0
    private lateinit var root: LinearLayout
    private lateinit var image: ImageView
    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var next: Button
    private lateinit var finish: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All pages share this one fixed layout and change only through the buttons, unlike the
        // library, whose pages sit in a swipeable pager.
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
        image = ImageView(this)
        title = TextView(this).apply { textSize = 24f; gravity = Gravity.CENTER }
        description = TextView(this)
        val skip = Button(this).apply { text = "Skip"; setOnClickListener { onSkipButtonPressed() } }
        next = Button(this).apply { text = "Next"; setOnClickListener { showPage(position + 1) } }
        finish = Button(this).apply { text = "Finish"; setOnClickListener { onFinishButtonPressed() } }
        val buttons = LinearLayout(this)
        listOf(skip, next, finish).forEach { buttons.addView(it) }
        listOf(image, title, description, buttons).forEach { root.addView(it) }
        setContentView(root)
    }

    fun setOnboarderPageChangeListener(listener: OnboarderPageChangeListener) {
        pageChangeListener = listener
    }

    fun initOnboardingPages(pages: List<OnboarderPage>) {
        this.pages = pages
        showPage(0)
    }

    private fun showPage(index: Int) {
        position = index
        val page = pages[index]
        root.setBackgroundColor(ContextCompat.getColor(this, page.backgroundColor))
        image.setImageResource(page.imageResourceId)
        title.text = page.title
        title.setTextColor(ContextCompat.getColor(this, page.titleColor))
        description.text = page.description
        description.setTextColor(ContextCompat.getColor(this, page.descriptionColor))
        description.gravity = if (page.multilineDescriptionCentered) Gravity.CENTER else Gravity.START
        val last = index == pages.size - 1
        next.visibility = if (last) View.GONE else View.VISIBLE
        finish.visibility = if (last) View.VISIBLE else View.GONE
        pageChangeListener?.onPageChanged(index)
    }

    abstract fun onFinishButtonPressed()

    /** Skips to the last page. */
    open fun onSkipButtonPressed() {
        showPage(pages.size - 1)
    }
}
