// Stand-in for the BlurView library, which no registry here serves: it takes the blur settings and
// draws its children unblurred.
package eightbitlab.com.blurview

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

class BlurView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun setupWith(root: ViewGroup): BlurView = this

    fun setBlurAlgorithm(algorithm: RenderScriptBlur): BlurView = this

    fun setBlurRadius(radius: Float): BlurView = this

    fun setBlurAutoUpdate(enabled: Boolean): BlurView = this
}

class RenderScriptBlur(context: Context)
