/*
 * Shows a three-page swipeable help tour built with the onboarder library. Each page has a title,
 * a description, an illustration and a background color taken from resources. onCreate builds the
 * pages, registers the activity itself as page-change listener and hands the list to
 * initOnboardingPages. The finish and skip buttons both close the activity with finish, returning
 * to whatever screen started it.
 */
package com.tellavel.tools.expiryphoto

import android.os.Bundle
import com.cuneytayyildiz.onboarder.OnboarderActivity
import com.cuneytayyildiz.onboarder.OnboarderPage
import com.cuneytayyildiz.onboarder.utils.OnboarderPageChangeListener

class HelpActivity : OnboarderActivity(), OnboarderPageChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The list order is the display order: intro, expiration, then gallery. Colors are passed
        // as resource ids, not resolved color values, while titles and descriptions are turned
        // into strings here with getString.
        val pages = listOf(
                OnboarderPage.Builder()
                        .title(getString(R.string.help_title_intro))
                        .description(getString(R.string.help_intro))
                        .imageResourceId(R.drawable.help_intro)
                        .backgroundColor(R.color.help1)
                        .titleColor(android.R.color.white)
                        .descriptionColor(android.R.color.white)
                        .multilineDescriptionCentered(true)
                        .build(),
                OnboarderPage.Builder()
                        .title(getString(R.string.help_title_expire))
                        .description(getString(R.string.help_expire))
                        .imageResourceId(R.drawable.help_expiration)
                        .backgroundColor(R.color.help2)
                        .titleColor(android.R.color.white)
                        .descriptionColor(android.R.color.white)
                        .multilineDescriptionCentered(true)
                        .build(),
                OnboarderPage.Builder()
                        .title(getString(R.string.help_title_gallery))
                        .description(getString(R.string.help_gallery))
                        .imageResourceId(R.drawable.help_gallery)
                        .backgroundColor(R.color.help3)
                        .titleColor(android.R.color.white)
                        .descriptionColor(android.R.color.white)
                        .multilineDescriptionCentered(true)
                        .build()
        )

        //set page change listener.
        setOnboarderPageChangeListener(this)

        //add onboarding pages to activity.
        initOnboardingPages(pages)
    }

    override fun onFinishButtonPressed() {
        finish()
    }

    override fun onSkipButtonPressed() {
        // The base skip handling runs first, then finish closes the tour exactly as the finish
        // button does.
        super.onSkipButtonPressed()
        finish()
    }

    override fun onPageChanged(position: Int) {
        //when page change fired.
    }
}
