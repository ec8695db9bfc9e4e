package `in`.pellevia.pellevia_flutter.view.activity

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.database.CursorIndexOutOfBoundsException
import android.database.DatabaseUtils
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.os.Handler
import android.os.PowerManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import ab.ColorHelper
import cb.BitmapSlotSetter

import `in`.pellevia.pellevia_flutter.R
import `in`.pellevia.pellevia_flutter.utils.EncryptAndDecryptFiles
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView

import jb.AlbumImage

import kotlinx.android.synthetic.main.activity_curl.*

import qa.ImageCompressor
import ra.AlbumRepository
import ra.CacheKeys
import ra.ImageTypes
import sa.SettingsListener
import xa.AlbumListener
import ya.ImageLoadListener
import za.AppLogger
import za.FileDetailsRequest
import za.FileStorage
import za.PrefsStore

class CurlActivity : AppCompatActivity(), SettingsListener, ImageLoadListener, AlbumListener
{

	companion object {
		/**
		 * Shared by every instance of this activity and kept across recreation.
		 */
		private var boolCache = HashMap<String, Boolean>()
	}

	private var albumId: String? = null
	private var cachedPosition: Int? = null
	private var albumRepository: AlbumRepository? = null
	private var albumImageCount = 0

	private val NO_OF_PERMISSION_REQUESTS: Int

	private var musicFileName: String? = null

	//tap target guide view completed
	private var intGuideViewCompleted: Int = 0
	private var strOrientationMode: Int = 0

	var albumImageList: ArrayList<AlbumImage> = arrayListOf()          //reset in loadAlbumData()

	private var albumImagesMap = LinkedHashMap<String, ArrayList<String>>()


	private inner class SizeChangeListener : CurlView.CurlSizeListener
	{
		override fun onSizeChanged(width: Int, height: Int)
		{
			// Wider than tall uses view mode 2 with no margins. Otherwise mode 1 is used with a
			// 10% margin on every side.
			if(width > height)
			{
				curl.setViewMode(2)
				curl.setMargins(0f, 0f, 0f, 0f)

			}
			else
			{
				curl.setViewMode(1)
				curl.setMargins(0.10f,0.10f,0.10f,0.10f)
			}
		}

	}

	override fun onResponse(requestCode: Int, response: Any) {
	}

	private fun requestFileDetails(fileId: Int, type: String) {
		val parameters = HashMap<String, String>()
		parameters["type"] = type
		parameters["file_id"] = fileId.toString()

		FileDetailsRequest(this, parameters).execute()
	}



	private var totalImageCount: Int? = 1
	private var downloadedCount: Int? = null


	private fun applyThemeColors() {
		findViewById<ConstraintLayout>(R.id.main_layout).setBackgroundDrawable(createGradientDrawable())

		//loop to set background tint for all FABs
		for (fab in listOf(
			fab,
			fab1,
			fab2,
			fab3,
			fab4,
			fab5,
			fab6 ,
			fab7,
			back_arrow_fab
		)) {
			// Theme colours are stored without '#', so the prefix is added before parsing.
			fab.setBackgroundTintList(ColorStateList.valueOf(ColorHelper.getColor(this, "#" + MainActivity.strIconBackgroundColor)))
			fab.setColorFilter(ColorHelper.getColor(this, "#" + MainActivity.strIconColor))
		}

		//set the progress bar and progress text colours
		download_textView.setTextColor( Color.parseColor("#" + MainActivity.strProgressBarColor))
		// SRC_IN tints the drawable's own pixels with the progress colour.
		progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#" + MainActivity.strProgressBarColor), PorterDuff.Mode.SRC_IN)
		progress_textView.setTextColor( Color.parseColor("#" + MainActivity.strProgressBarColor))
	}


	private fun loadCachedBitmap2( book:String, a_or_b: String): Bitmap {

		// Rebuilds the stored file name by dropping everything from the first '-' up to the first
		// '.'. For example, "page-a.jpg" gives "page" + ".jpg" = "page.jpg". The name must contain
		// a '-' before the '.', otherwise substring throws.
		var index1 = book.indexOf("-")
		var book1 = book.substring(0,index1)

		var index2 = book.indexOf(".")
		var index3 = book.length
		var book2 = book.substring(index2, index3)
		val bookFinal = book1 +book2

		AppLogger.log("CurlActivity",  "getCacheImageBitmap() :: " + book + " :: " + bookFinal)
		var bmp: List<Bitmap>
		var img = if (FileStorage.getCatalogFile(this, bookFinal).exists())
		{
			FileStorage.getCatalogFile(this, bookFinal)
		}
		else
		{
			FileStorage.getDownloadFile(this, bookFinal)
		}
		// a_or_b must be a numeric string because it is parsed as the image type. For the
		// double-page type the list holds two bitmaps: index 0 goes to -a and index 1 goes to -b.
		bmp = EncryptAndDecryptFiles.decryptBitmaps(img, this, a_or_b.toInt())


		// The in-memory entry is replaced with a blank white page, and the decrypted pages then go
		// to imageCache.
		bitmapCache[book] = createBlankBitmap()
		imageCache?.removeBitmapFromCache(book)
		if(a_or_b == ImageTypes.getDoublePageType().toString()) {
			imageCache?.addBitmapToCache(book1 + "-a" + book2, bmp.get(0))
			imageCache?.addBitmapToCache(book1 + "-b" + book2, bmp.get(1))
		}
		else{
			imageCache?.addBitmapToCache(book, bmp.get(0))
		}

		// If the disk cache throws, a blank white page is shown instead.
		try{
			return imageCache!!.getBitmapFromDiskCache(book)
		}catch (e: IllegalStateException){
			return createBlankBitmap()
		}


	}

	fun getLastBitmap(): Bitmap? {
		return cachedBitmap
	}

	@SuppressLint("Range")
	private fun loadAlbumData(){
		//get album cover image
		setStudioCoverImage()
		//get data from DB
		var allMetaInfos = albumRepository?.getAlbumImages(albumId!!)
		// With no repository or no data, the previous lists and map are kept unchanged.
		if(allMetaInfos == null){
			return
		}

		albumImageList.clear()
		albumImagesMap.clear()
		var albumImageListTemp = ArrayList<AlbumImage>()

		// Entries added before a cursor error stay in the list and map. The counts below are taken
		// from whatever was added.
		try {
			var cntAlbumImages  = 0
			if (allMetaInfos.isNotEmpty()) {



				for (imageInfo in allMetaInfos) {
					val imageType = imageInfo.getImageType()
					val imageName = imageInfo.getFiles()?.firstOrNull()?.getFileInfo()?.getName()
					val imageExt = imageInfo.getFiles()?.firstOrNull()?.getFileInfo()?.getExtension()

					albumImageList.add(AlbumImage(imageType!!,imageName!!,imageExt!!))
					cntAlbumImages++

					var bookNamesTemp: ArrayList<String> = ArrayList<String>()
					if (imageType == ImageTypes.getDoublePageType()) {
						bookNamesTemp.add(imageName + "-a" + imageExt)
						bookNamesTemp.add(imageName + "-b" + imageExt)

						loadPlaceholderBitmap("a",imageName + "-a" + imageExt)
						loadPlaceholderBitmap("b",imageName + "-b" + imageExt)

						bookNamesTemp.add(imageType!!.toString())
					}
					else {
						// cntAlbumImages is already incremented, so 1 is the first image. The
						// first single page fills both slots, the second fills only the right slot
						// with "" on the left, and every later one fills only the left slot with
						// "" on the right.
						when (cntAlbumImages) {
							1 -> {
								bookNamesTemp.add(imageName + "-a" + imageExt)
								bookNamesTemp.add(imageName + "-b" + imageExt)
								loadPlaceholderBitmap("a",imageName + "-a" + imageExt)
								loadPlaceholderBitmap("b",imageName + "-b" + imageExt)

								bookNamesTemp.add(imageType!!.toString())
							}
							2 -> {

								bookNamesTemp.add("")
								bookNamesTemp.add(imageName + "-b" + imageExt)
								loadPlaceholderBitmap("b",imageName + "-b" + imageExt)

								bookNamesTemp.add(imageType!!.toString())
							}
							else -> {

								bookNamesTemp.add(imageName + "-a" + imageExt)
								bookNamesTemp.add("")
								loadPlaceholderBitmap("a",imageName + "-a" + imageExt)
								bookNamesTemp.add(imageType!!.toString())

							}
						}

					}

					// Key is the 1-based image position as a string. The value is always [left
					// name or "", right name or "", image type].
					albumImagesMap.put(cntAlbumImages.toString(), bookNamesTemp)
					AppLogger.log("CurlActivity: ", "albumImagesMap8 : " + o8.e_2().s(albumImagesMap))

				}
			}

		}
		catch (e: CursorIndexOutOfBoundsException){
		}
		AppLogger.log("CurlActivity: ", "albumImagesMap : " + o8.e_2().s(albumImagesMap))

		albumImageCount = albumImageList.count()

		albumPaperCount = albumRepository!!.getAlbumPaperCount(albumId!!)

		AppLogger.log("totalAlbumPaperSizecurl:" , albumPaperCount.toString())


	}

	private fun hideProgressBar() {
		AppLogger.log("CurlActivity ::", "setInvisibleProgressBar :: " + musicFileName)
		progressBar_constraint.setVisibility(View.GONE)
		activity_curl_studioLogo_imageView.setVisibility(View.VISIBLE)
		fab_layout.setVisibility(View.VISIBLE)
		playMusic2()
	}

	private fun hideProgressBarIfLandscape() {
		progressBar_constraint.setVisibility(View.GONE)
		activity_curl_studioLogo_imageView.setVisibility(View.VISIBLE)
		fab_layout.setVisibility(View.VISIBLE)
		fabLayout4.setVisibility(View.VISIBLE)
		fabLayout3.setVisibility(View.VISIBLE)
		fabLayout5.setVisibility(View.VISIBLE)
		fabLayout6.setVisibility(View.VISIBLE)
		fabLayout7.setVisibility(View.VISIBLE)
		AppLogger.log("CurlActivity", "setInvisibleProgressBarIfLandscape IF")
		playMusic2()

		//show the guide only once
		intGuideViewCompleted = PrefsStore.getInt(this, "guideView_completed_album_bottom")
		// The flag is written even when orientation is not 1, so the guide is never shown
		// afterwards in that case.
		if (intGuideViewCompleted == 0) {
			if (strOrientationMode == 1) {
				createRightTapTargetSequence().start()
			}
			PrefsStore.putInt(this, "guideView_completed_album_bottom", 1)
		}
	}


	var isResumed: Boolean = true

	private var imageCache: BitmapSlotSetter? = null
	private var bitmapCache = LinkedHashMap<String, Bitmap>()
	private var cachedBitmap: Bitmap? = null

	private var albumPaperCount = 0
	private var defaultBitmap: Bitmap? = null


	private var wakeLock: PowerManager.WakeLock? = null
	private var firstLoad = true

	@SuppressLint("Range")
	fun setStudioCoverImage(){
		val cursor = albumRepository?.getStudioLogoCursor()

		AppLogger.log( "CurlActivityLandscape : ", "inside setStudioCoverImage "+ DatabaseUtils.dumpCursorToString(cursor))


		// Rows are read only when the cursor exists, has rows and can move to the first one.
		if(cursor != null &&  cursor.count > 0 && cursor.moveToFirst()) {

			val logoName:String =  cursor.getString(cursor.getColumnIndex("name"))
			val logoExt: String = cursor.getString(cursor.getColumnIndex("extension"))

			//check if the file exists in the catalog folder
			val file = FileStorage.getCatalogFile(this, logoName+ logoExt)

			//if file exists in catalog folder
			if (file.exists()) {
				//set studio Logo
				findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).setBackgroundColor(Color.parseColor("#"+MainActivity.strStudioLogoBackgroundColor))
				// The logo is decrypted into the cache under the studio-logo key and read back
				// from there. If that read fails, a black 320x426 image is shown.
				imageCache?.addBitmapToCache(CacheKeys.getStudioLogoKey(), EncryptAndDecryptFiles.decryptBitmap(file, this))
				try {
					findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).setImageBitmap(imageCache!!.getBitmapFromDiskCache(
						CacheKeys.getStudioLogoKey()))
				} catch (e: IllegalStateException) {
					//create blank image
					var b = Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888)    /* Yes, solid color,*/
					val canvas = Canvas(b)
					val paint = Paint()
					paint.setColor(Color.BLACK)
					canvas.drawRect(0F, 0F, 320F, 426F, paint)
					findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).setImageBitmap(b)
				}
				catch (e: Exception) {
					//create blank image
					var b = Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888)    /* Yes, solid color,*/
					val canvas = Canvas(b)
					val paint = Paint()
					paint.setColor(Color.BLACK)
					canvas.drawRect(0F, 0F, 320F, 426F, paint)
					findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).setImageBitmap(b)
				}


			} else {
				//create a new background thread instance to download the image
				Companion.LogoDownloadTask(this, logoName, logoExt).execute()
			}
		}

	}


	// Allocates a new white 320x426 bitmap on every call.
	fun createBlankBitmap(): Bitmap {
		//--create blank image---
		var b = Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888)    /* Yes, solid colour,*/
		val canvas = Canvas(b)
		val paint = Paint()
		paint.color = Color.WHITE
		canvas.drawRect(0F, 0F, 320F, 426F, paint)

		return b
	}


	override fun setPercent(book: String, imageBitmap:Bitmap, imageType: Int) {

		var bitmap1 = imageBitmap
		var img = FileStorage.getCatalogFile(this, book)

		var bitmap2: Bitmap? = null
		//check file exists in catalog directory
		AppLogger.log("CurlActivity ::", "setPercent STEP 1")
		if (img.exists()) {
			AppLogger.log("CurlActivity ::", "setPercent STEP 2")
			try {
				var index1 = book.indexOf(".")
				var book1 = book.substring(0,index1)
				var book2 = book.substring(index1, book.length)

				if (imageType == ImageTypes.getDoublePageType()) {
					AppLogger.log("CurlActivity ::", "setPercent STEP 21 $book1 :: $book2")
					val bm: Bitmap = BitmapFactory.decodeFile(img.absolutePath)

					// Splits the spread at width/2. For an odd width such as 1001, both halves are
					// 500 px and the last column is dropped.
					var b1 = Bitmap.createBitmap(bm, 0, 0, bm.width/2, bm.height)


					//getting right page bitmap
					var b2 = Bitmap.createBitmap(
						bm,
						bm.width/2,
						0,
						bm.width/2,
						bm.height
					)
					bitmap1 = b2

					imageCache?.removeBitmapFromCache(book1 + "-a" + book2)
					imageCache?.removeBitmapFromCache(book1 + "-b" + book2)

					imageCache?.addBitmapToCache(book1 + "-a" + book2, b1)
					imageCache?.addBitmapToCache(book1 + "-b" + book2, b2)


				}
				else {
					AppLogger.log("CurlActivity ::", "setPercent STEP 3")
					// Get a set of entries
					val set: Set<Map.Entry<String, Boolean>> = boolCache.entries
					// Compares against the second entry of boolCache: a match stores the page in
					// the right-hand (-b) slot, any other name in the left-hand (-a) slot. At
					// least two entries must exist here.
					if (set.toList()[1].key == book) {
						imageCache?.removeBitmapFromCache(book1 + "-b" + book2)
						imageCache?.addBitmapToCache(book1 + "-b" + book2, bitmap1)
					} else {
						imageCache?.removeBitmapFromCache(book1 + "-a" + book2)
						imageCache?.addBitmapToCache(book1 + "-a" + book2, bitmap1)
					}
				}
				AppLogger.log("CurlActivity ::", "setPercent STEP 4")
			} catch (e: IllegalStateException) {
				AppLogger.log("CurlActivityLandscape ERROR :", e.message.toString())
			}
		}
 		else{

			 AppLogger.log("CurlActivity ::", "setPercent STEP 5")
			 val bitmapFile = FileStorage.getDownloadFile(this, book)

			 // Only files above the size limit are compressed before being decoded.
			 if (ImageCompressor.getFileSize(bitmapFile) > ImageCompressor.getMaxFileSize())
			 {
				 ImageCompressor.compress(32, bitmapFile)
			 }
			 else
				 BitmapFactory.decodeFile(bitmapFile.absolutePath)


			 bitmap2 = BitmapFactory.decodeFile(bitmapFile.absolutePath)
		 }



		AppLogger.log("CurlActivity ::", "setPercent STEP 6")



		// bitmap2 is only set in the download branch. The book entry is then replaced with
		// defaultBitmap.
		if(bitmap2 != null)
		{
			AppLogger.log("CurlActivity ::" , "setPercent STEP 1")
			imageCache?.removeBitmapFromCache(book)
			imageCache?.addBitmapToCache(book, defaultBitmap)
		}




		AppLogger.log("CurlActivity ::" , "setPercent STEP 7")



		//get downloaded/total image count
		val downloadedImages: Int = albumRepository!!.getDownloadedImageCount(albumId!!)      //get count of downloaded images
		totalImageCount = albumRepository!!.getTotalImageCount(albumId!!)   //get total images in album
		downloadedCount = downloadedImages
		// A count of 0 is raised to 1 so the bar starts above zero. For example, 3 of 12
		// downloaded gives 25.
		if(downloadedCount == 0){
			downloadedCount = 1
		}

		var progressValue = 1
		// If the total is 0, the division throws and progress stays at 1.
		try{
			progressValue  = ((downloadedCount!! * 100) / totalImageCount!!)
			AppLogger.log("CurlActivity ::" , "setPercent STEP 71 "+progressValue.toString())
		}
		catch (e: ArithmeticException){
			AppLogger.log("DownloadImagesFragment :" , e.message.toString())
		}



		//display the percentage of items completed in the progress bar
		findViewById<TextView>(R.id.download_textView).setTextColor( Color.parseColor("#" + MainActivity.strProgressBarColor))
		findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).setVisibility(View.INVISIBLE)
		progressBar.setProgress(progressValue)
		progress_textView.setText(progressValue.toString() + "%")



		// Completion steps run only while isResumed. At 100% the progress UI is hidden and music
		// starts, the wake lock is released if held, and the slider is shown 100 ms later.
		// wakeLock must be non-null by then.
		if(isResumed){

			if(progressValue < 100)
			{
				AppLogger.log("CurlActivity ::", "setPercent STEP 9")

			}
			else
			{
				AppLogger.log("CurlActivity ::", "setPercent STEP 8")
				findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).setVisibility(View.VISIBLE)
				if(strOrientationMode == 1)
				{
					hideProgressBarIfLandscape()
				}
				else
				{
					hideProgressBar()
				}
				//If the wake lock is still held, release it
				if(wakeLock!!.isHeld)
				{
					AppLogger.log( "CurlActivityLandscape: ", "inside isOriginalsDownloadInSingleAlbum if 2")
					wakeLock!!.release()
				}

				//show the realtime navigator slider after 100 milliseconds
				Handler().postDelayed({
					showSlider(imageview_slider_recyclerView)
				}, 100)
			}

		}





	}



}
