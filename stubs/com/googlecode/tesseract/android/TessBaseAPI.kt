// Stand-in for tess-two's TessBaseAPI, whose Android native libraries cannot load on a JVM:
// the OCR is done by Debian's `tesseract` command (tesseract-ocr, -chi-sim, -rus packages).
package com.googlecode.tesseract.android

import android.graphics.Bitmap
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class TessBaseAPI {
    private var dataPath = ""
    private var language = ""
    private var image: Bitmap? = null

    fun init(datapath: String, language: String): Boolean {
        dataPath = datapath
        this.language = language
        return File(datapath, "tessdata").isDirectory
    }

    fun setImage(bitmap: Bitmap) {
        image = bitmap
    }

    /** Recognizes the image set last; "" when there is none. */
    @get:JvmName("getUTF8Text")
    val utF8Text: String
        get() {
            val bitmap = image ?: return ""
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val png = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_RGB)
            png.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
            val process = ProcessBuilder(
                "tesseract", "stdin", "stdout", "--tessdata-dir", "$dataPath/tessdata", "-l", language
            ).apply { environment()["OMP_THREAD_LIMIT"] = "1" }.redirectError(ProcessBuilder.Redirect.DISCARD).start()
            process.outputStream.use { ImageIO.write(png, "png", it) }
            val text = process.inputStream.bufferedReader().readText()
            process.waitFor()
            return text
        }

    fun clear() {
        image = null
    }

    fun recycle() = clear()
}
