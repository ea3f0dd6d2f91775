/*
 * Decodes comic page images for the Fresco pipeline. When the native "parser" library loaded, the
 * encoded bytes are first passed through it. The output is wrapped in a new pooled EncodedImage,
 * given a sample size when the options ask for resizing, and handed to a lazily built
 * DefaultImageDecoder. If the library did not load, or the image has no readable buffer, the input
 * goes straight to that default decoder.
 */
package com.sysato.comic.logics

import com.facebook.common.memory.PooledByteBuffer
import com.facebook.common.references.CloseableReference
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ImageDecodeOptions
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.common.RotationOptions
import com.facebook.imagepipeline.decoder.DefaultImageDecoder
import com.facebook.imagepipeline.decoder.ImageDecoder
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.image.EncodedImage
import com.facebook.imagepipeline.image.QualityInfo
import com.facebook.imagepipeline.memory.PoolFactory
import com.facebook.imagepipeline.transcoder.DownsampleUtil

class MangaImageDecoder(private val factory: PoolFactory) :
    ImageDecoder {
    private fun computeSampleSize(
        encodedImage: EncodedImage,
        rotationOptions: RotationOptions,
        resizeOptions: ResizeOptions
    ): Int {
        // 2048 is the largest bitmap dimension passed to determineSampleSize, so the chosen sample
        // size also keeps the decoded side within that bound.
        val width = 2048.0f.toInt()
        return DownsampleUtil.determineSampleSize(rotationOptions, resizeOptions, encodedImage, width)
    }

    /**
     * Every path returns the result of defaultDecoder.decode, so decoding failures come from that
     * call.
     */
    override fun decode(
        encodedImage: EncodedImage,
        length: Int,
        qualityInfo: QualityInfo,
        options: ImageDecodeOptions
    ): CloseableImage {
        // Without the native parser the image goes to the default decoder unchanged.
        if (!nativeLoaded) {
            return defaultDecoder.decode(encodedImage,
                length,
                qualityInfo,
                options)
        }
        // Either a missing reference or an empty reference means there are no bytes to hand to the
        // native routine.
        val data = encodedImage.byteBufferRef ?: return defaultDecoder.decode(encodedImage,
            length,
            qualityInfo,
            options)
        val mangaData = data.get() ?: return defaultDecoder.decode(encodedImage,
            length,
            qualityInfo,
            options)
        // The whole pooled buffer is copied into a heap array because the native call takes a
        // ByteArray and its length.
        val originBytes = ByteArray(mangaData.size())
        mangaData.read(0, originBytes, 0, mangaData.size())
        // The parsed data is written back into originBytes.
        nativeParseData(originBytes, mangaData.size())
        // A pooled buffer is built from the processed bytes, so the default decoder reads those
        // bytes and not the input image's buffer.
        val encryptByteBuffer = factory.pooledByteBufferFactory.newByteBuffer(
            originBytes)
        var newByteBufferRef: CloseableReference<PooledByteBuffer> = CloseableReference.of(
            encryptByteBuffer
        )
        val newEncodedImage = EncodedImage(newByteBufferRef)
        // Releases this method's own reference once the new EncodedImage has been built from it.
        CloseableReference.closeSafely(newByteBufferRef)
        // Releases the reference obtained from encodedImage.byteBufferRef; mangaData is not read
        // after this.
        CloseableReference.closeSafely(data)
        // Only ResizeDecodeOptions carry resizeOptions; other options decode at full sample size.
        if (options is ResizeDecodeOptions) {
            // Read the dimensions of the parsed image to compute the sample size.
            newEncodedImage.parseMetaData()
            val rotationOptions: RotationOptions = RotationOptions.autoRotate()
            val sampleSize = computeSampleSize(newEncodedImage,
                rotationOptions,
                options.resizeOptions)
            // The same sample size is recorded on both the input and the new image.
            encodedImage.setSampleSize(sampleSize)
            newEncodedImage.setSampleSize(sampleSize)
        }
        // The length passed is the processed buffer's size, not the original length argument.
        val closeableImage = defaultDecoder.decode(newEncodedImage,
            encryptByteBuffer.size(),
            qualityInfo,
            options)
        // The decoded image does not need the encoded wrapper, so it is closed before returning.
        EncodedImage.closeSafely(newEncodedImage)
        return closeableImage
    }

    /**
     * Built on the first decode that needs it, so Fresco must already be initialized by then.
     */
    private val defaultDecoder: DefaultImageDecoder by lazy(DefaultDecoderProvider)

    private object DefaultDecoderProvider : () -> DefaultImageDecoder {
        override fun invoke(): DefaultImageDecoder {
            val imagePipelineFactory = Fresco.getImagePipelineFactory()
            val platformDecoder = imagePipelineFactory.platformDecoder
            // No animated GIF or WebP decoders are supplied; only the platform decoder is passed.
            return DefaultImageDecoder(null, null, platformDecoder)
        }
    }


    private external fun nativeParseData(data: ByteArray?, length: Int): ByteArray

    companion object {
        private var nativeLoaded: Boolean

        init {
            // Runs once when the class is loaded; an UnsatisfiedLinkError leaves nativeLoaded
            // false, and decode then falls back on every call.
            nativeLoaded = try {
                System.loadLibrary("parser")
                true
            } catch (e: UnsatisfiedLinkError) {
                false
            }
        }
    }
}
