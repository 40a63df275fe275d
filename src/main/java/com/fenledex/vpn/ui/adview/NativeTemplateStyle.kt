package com.fenledex.vpn.ui.adview

/**
 * How TemplateView lays out a native ad. [adButtonStyle]: the position's adButtonStatus (1 a
 * green call-to-action button, any other value the app's blue one). [adType]: 5 the full template
 * (headline, body and button, as on the connection report), any other value the short one
 * (headline and button).
 */
class NativeTemplateStyle private constructor() {
    var adButtonStyle: Int = 2
    var adType: Int = 0

    class Builder {
        fun build(): NativeTemplateStyle = NativeTemplateStyle()
    }
}
