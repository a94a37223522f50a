/*
 * Inflates a metric row and fills it with a label, a value, an optional unit and an optional
 * toggle button. bind only reworks the value's height and auto-size range when the requested size
 * differs from the last one applied, so repeated binds at the same size only swap text and
 * visibility.
 */
package nordefen.android.live.activitytracker

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import kotlin.math.ceil
import nordefen.android.live.R

class MetricView(
    context: Context,
) : FrameLayout(context) {
    private val labelView: TextView
    private val valueView: TextView
    private val unitView: TextView
    private val toggleView: ImageButton
    /**
     * Starts at 0, so the first bind with any nonzero size applies sizing.
     */
    private var configuredSizeSp = 0f

    init {
        LayoutInflater.from(context).inflate(R.layout.view_metric, this, true)
        labelView = findViewById(R.id.metricLabel)
        valueView = findViewById(R.id.metricValue)
        unitView = findViewById(R.id.metricUnit)
        toggleView = findViewById(R.id.tempoToggle)
    }

    fun bind(
        label: String,
        value: String,
        unit: String,
        valueSizeSp: Float,
        showToggle: Boolean,
        onToggle: () -> Unit,
    ) {
        labelView.text = label
        if (configuredSizeSp != valueSizeSp) {
            configuredSizeSp = valueSizeSp
            val lineHeightPx =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    valueSizeSp,
                    resources.displayMetrics
                )
            valueView.layoutParams = valueView.layoutParams.apply {
                // Height is the size in pixels plus 20%, rounded up: 20sp at a scaled density of 2
                // gives 40px, so the height is 48px.
                height = ceil(lineHeightPx * 1.2f).toInt()
            }
            // Text shrinks in 1sp steps from the full size down to half of it, but never below
            // 8sp: 30sp allows 15 to 30, while 12sp allows 8 to 12.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                valueView,
                (valueSizeSp / 2f).toInt().coerceAtLeast(8),
                valueSizeSp.toInt(),
                1,
                TypedValue.COMPLEX_UNIT_SP,
            )
        }
        valueView.text = value
        unitView.text = unit
        unitView.visibility = if (unit.isEmpty()) GONE else VISIBLE
        toggleView.visibility = if (showToggle) VISIBLE else GONE
        // The listener is replaced on every bind, so only the latest callback runs.
        toggleView.setOnClickListener { onToggle() }
    }
}
