// Stand-in for the BlurView library, which no registry here serves: it keeps the blur settings and
// draws its children unblurred.
package eightbitlab.com.blurview

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

class BlurView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var blurRoot: ViewGroup? = null
    private var algorithm: RenderScriptBlur? = null
    private var radius = 0f
    private var autoUpdate = false

    fun setupWith(root: ViewGroup): BlurView = apply { blurRoot = root }

    fun setBlurAlgorithm(algorithm: RenderScriptBlur): BlurView = apply { this.algorithm = algorithm }

    fun setBlurRadius(radius: Float): BlurView = apply { this.radius = radius }

    fun setBlurAutoUpdate(enabled: Boolean): BlurView = apply { autoUpdate = enabled }
}

class RenderScriptBlur(context: Context)
