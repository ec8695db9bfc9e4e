/*
 * Gives Activity extension properties for the curl screens' views. Each read calls findViewById
 * again, so nothing is cached and the current layout is always searched.
 */
package kotlinx.android.synthetic.main.activity_curl

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import `in`.pellevia.pellevia_flutter.R

/*
 * The views of the curl layouts, looked up by id on the activity each time they are read.
 */

val Activity.fab: FloatingActionButton get() = findViewById(R.id.fab)
/**
 * fab1 to fab7 are read the same way; an id missing from the current layout gives null, and the
 * non-null property type makes the read throw.
 */
val Activity.fab1: FloatingActionButton get() = findViewById(R.id.fab1)
val Activity.fab2: FloatingActionButton get() = findViewById(R.id.fab2)
val Activity.fab3: FloatingActionButton get() = findViewById(R.id.fab3)
val Activity.fab4: FloatingActionButton get() = findViewById(R.id.fab4)
val Activity.fab5: FloatingActionButton get() = findViewById(R.id.fab5)
val Activity.fab6: FloatingActionButton get() = findViewById(R.id.fab6)
val Activity.fab7: FloatingActionButton get() = findViewById(R.id.fab7)
val Activity.back_arrow_fab: FloatingActionButton get() = findViewById(R.id.back_arrow_fab)

/**
 * The declared type must match the view in the layout, or the read throws a ClassCastException.
 */
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
val Activity.progress_textView: TextView get() = findViewById(R.id.progress_textView)
val Activity.download_textView: TextView get() = findViewById(R.id.download_textView)
/**
 * Typed as a plain View, so this works whatever kind of layout holds the id.
 */
val Activity.progressBar_constraint: View get() = findViewById(R.id.progressBar_constraint)
val Activity.activity_curl_studioLogo_imageView: ImageView
    get() = findViewById(R.id.activity_curl_studioLogo_imageView)

/**
 * Also a plain View, unlike the numbered fab layouts, which must be LinearLayouts.
 */
val Activity.fab_layout: View get() = findViewById(R.id.fab_layout)
/**
 * fabLayout1 and fabLayout2 have no property here and are reached by id directly.
 */
val Activity.fabLayout3: LinearLayout get() = findViewById(R.id.fabLayout3)
val Activity.fabLayout4: LinearLayout get() = findViewById(R.id.fabLayout4)
val Activity.fabLayout5: LinearLayout get() = findViewById(R.id.fabLayout5)
val Activity.fabLayout6: LinearLayout get() = findViewById(R.id.fabLayout6)
val Activity.fabLayout7: LinearLayout get() = findViewById(R.id.fabLayout7)

/**
 * Reading this gives the same RecyclerView each time, so an adapter set through it stays in place.
 */
val Activity.imageview_slider_recyclerView: RecyclerView
    get() = findViewById(R.id.imageview_slider_recyclerView)
