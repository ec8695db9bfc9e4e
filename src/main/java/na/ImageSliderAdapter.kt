/*
 * Binds one thumbnail per album map entry, loading the image and the current index through the
 * AlbumListener set on it. A tap reports the entry's position and contents to the listener, then
 * all items are rebound.
 */
package na

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import `in`.pellevia.pellevia_flutter.R
import xa.AlbumListener

/**
 * The album's thumbnails, one item per map entry in map order. Each entry is
 * [left page name or "", right page name or "", image type]. The item at the album's current
 * index is shown opaque, the others faded; a tap jumps the album to that page.
 */
class ImageSliderAdapter(
    private val activity: Activity,
    private val albumImagesMap: LinkedHashMap<String, ArrayList<String>>
) : RecyclerView.Adapter<ImageSliderAdapter.SliderViewHolder>() {

    /**
     * Until setListener is called, items bind with no image and faded, and taps do nothing.
     */
    private var listener: AlbumListener? = null

    /** Sets the listener that gives the thumbnails and the current index and receives the taps. */
    fun setListener(listener: AlbumListener) {
        this.listener = listener
    }

    /** Holds the item's thumbnail view. */
    class SliderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.slider_item_imageView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SliderViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.item_image_slider, parent, false)
        return SliderViewHolder(view)
    }

    override fun getItemCount(): Int = albumImagesMap.size

    override fun onBindViewHolder(holder: SliderViewHolder, position: Int) {
        // elementAt walks the values from the start, so binding position n steps through n
        // entries.
        val entry = albumImagesMap.values.elementAt(position)
        // The thumbnail is the entry's first non-empty name; with both empty nothing is shown.
        val name = entry.take(2).firstOrNull { it.isNotEmpty() }
        // entry[2] is the type string, so an entry with fewer than three items throws here.
        holder.imageView.setImageBitmap(name?.let { listener?.loadImageBitmap(it, entry[2]) })
        // With no listener the comparison is null against position, which is false, so every item
        // is faded.
        holder.imageView.alpha = if (listener?.getCurrentPageIndex() == position) 1f else 0.6f
        holder.itemView.setOnClickListener {
            listener?.onImageListChanged(position, entry)
            // Rebinds every item so the mark follows the new current index.
            notifyDataSetChanged()
        }
    }
}
