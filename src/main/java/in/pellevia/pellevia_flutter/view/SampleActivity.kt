/*
 * Groups the image paths named in the launching intent's JSON by their index, decodes each path
 * into a bitmap cache, and then sets the curl view's aspect ratio for the current orientation.
 * Everything runs from onCreate in a fixed order: setContentView must come before
 * setCurlAspectRatio looks up R.id.curl, and albumImagePaths must be filled before the cache loop
 * reads it. Slot 0 of each index holds a path whose file text contains "a", and slot 1 holds the
 * other kind.
 */
package `in`.pellevia.pellevia_flutter.view

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import model.CurlImageDataModel
import `in`.pellevia.pellevia_flutter.R
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import java.io.File
import files.FileUtils
import ra.AlbumRepository

class SampleActivity : AppCompatActivity(){
    private var defaultValue: String = "0"
    /**
     * Keyed by the exact path strings stored in albumImagePaths.
     */
    private var bitmapCache = mutableMapOf<String, Bitmap>()
    /**
     * Each value is a two-element list, where an empty string marks a slot that no image has
     * filled.
     */
    private var albumImagePaths = mutableMapOf<Int, ArrayList<String>>()
/**
 * Set in onCreate to the number of distinct indexes.
 */
private var albumCount: Int = 0
    /**
     * The text is used only for the "a" test that picks a slot in onCreate.
     */
    private fun readFileText(path: String): String {
        return FileUtils.readText(File(path))
    }
    private fun createEmptyBitmap(): Bitmap {
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888) // Create an empty transparent bitmap
    }
/**
 * Landscape gets wide:high and portrait the swap. For example, 36 and 12 give "36:12" in landscape
 * and "12:36" in portrait.
 */
private fun setCurlAspectRatio(wide: Int, high: Int){
    val dm = resources.displayMetrics
    if(dm.widthPixels>dm.heightPixels) {
        // The cast throws unless the curl view's parent is a ConstraintLayout.
        val param: ConstraintLayout.LayoutParams = findViewById<CurlView>(R.id.curl).layoutParams as ConstraintLayout.LayoutParams
        param.dimensionRatio = wide.toString() + ":" + high
    }
    else{
        val param: ConstraintLayout.LayoutParams = findViewById<CurlView>(R.id.curl).layoutParams as ConstraintLayout.LayoutParams
        param.dimensionRatio = high.toString()+":"+wide
    }
}
    /**
     * fileName is appended to "<dataDir>/app_flutter/", so "p.png" resolves to
     * "<dataDir>/app_flutter/p.png". A missing file yields the 10x10 placeholder instead of
     * nothing.
     */
    private fun loadImageFromAppDir(fileName: String): Bitmap {
        val dataDir = this.applicationContext.applicationInfo.dataDir // Get app's data directory
        val file = File("$dataDir/app_flutter/$fileName")

        if (file.exists()) {
            Log.e("image file","image file exists")
            return BitmapFactory.decodeFile(file.absolutePath) // Load bitmap from file
        }
        Log.e("image file","image file not exists")
        return createEmptyBitmap()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sample)
        // Both extras "key" (the JSON text) and "albumId" are required, and the !! operators throw
        // if either is absent.
        val extras = intent!!.extras
        val text: String? = extras!!.getString("key")
        val albumId=extras.getString("albumId")!!
        // Gson maps the JSON into CurlImageDataModel, whose images each supply a path and an
        // index.
        val projectData = Gson().fromJson(text, CurlImageDataModel::class.java)
        for(item in projectData.images)
        {
            val fileContent=readFileText(item.path)
            // Example: index 1 with a file containing "a", then index 1 with a file that does not,
            // gives {1: [pathA, pathB]}. A second "a" file for the same index overwrites slot 0.
            if(albumImagePaths.keys.contains(item.index))
            {
                if(fileContent.contains("a"))
                {   val storedList=albumImagePaths[item.index]
                    storedList!![0]=item.path
                }
                else{
                    val storedList=albumImagePaths[item.index]
                    storedList!![1]=item.path
                }
            }
            else{
                val arr= arrayListOf<String>()
                if(fileContent.contains("a")) {
                    arr.add(0, item.path)
                    arr.add(1, "")
                }
                else
                {
                    arr.add(0, "")
                    arr.add(1, item.path)
                }
                albumImagePaths[item.index]=arr
            }
        }
        Log.e("map",Gson().toJson(albumImagePaths))
        albumCount = albumImagePaths.size
        for (entry in albumImagePaths.entries) {
            for (item in entry.value) {
                // Pre-load bitmaps
                if(item!="")
                bitmapCache.put(item, loadImageFromAppDir(item))
            }
        }
        // Gives "36:12" in landscape and "12:36" in portrait.
        setCurlAspectRatio(36,12)
       AlbumRepository.getInstance(this)
    }

}
