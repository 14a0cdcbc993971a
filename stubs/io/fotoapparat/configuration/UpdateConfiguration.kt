// Stand-in for the Fotoapparat camera library (see io.fotoapparat.Fotoapparat): a change to the
// running camera's settings.
package io.fotoapparat.configuration

import io.fotoapparat.parameter.Flash

class UpdateConfiguration private constructor(val flash: ((Iterable<Flash>) -> Flash)?) {

    class Builder internal constructor() {
        private var flash: ((Iterable<Flash>) -> Flash)? = null

        fun flash(selector: (Iterable<Flash>) -> Flash) = apply { flash = selector }

        fun build() = UpdateConfiguration(flash)
    }

    companion object {
        fun builder() = Builder()
    }
}
