// Stand-in for the Onboarder walkthrough library (see OnboarderActivity): one page. Colours are
// resource ids.
package com.cuneytayyildiz.onboarder

class OnboarderPage private constructor() {
    var title = ""
        private set
    var description = ""
        private set
    var imageResourceId = 0
        private set
    var backgroundColor = 0
        private set
    var titleColor = 0
        private set
    var descriptionColor = 0
        private set
    var multilineDescriptionCentered = false
        private set

    class Builder {
        private val page = OnboarderPage()

        fun title(title: String) = apply { page.title = title }

        fun description(description: String) = apply { page.description = description }

        fun imageResourceId(id: Int) = apply { page.imageResourceId = id }

        fun backgroundColor(color: Int) = apply { page.backgroundColor = color }

        fun titleColor(color: Int) = apply { page.titleColor = color }

        fun descriptionColor(color: Int) = apply { page.descriptionColor = color }

        fun multilineDescriptionCentered(centered: Boolean) = apply { page.multilineDescriptionCentered = centered }

        fun build() = page
    }
}
