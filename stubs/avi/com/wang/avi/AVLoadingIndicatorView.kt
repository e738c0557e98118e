// Stand-in for com.wang.avi.AVLoadingIndicatorView (not served by any registry): a plain
// indeterminate progress view. The app only sets its visibility.
package com.wang.avi

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class AVLoadingIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs)
