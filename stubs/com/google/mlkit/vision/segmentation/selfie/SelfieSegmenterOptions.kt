// Stand-in for ML Kit's selfie segmenter options (com.google.mlkit:segmentation-selfie, not served):
// only the builder calls and the mode constant the background-removal screen uses.
package com.google.mlkit.vision.segmentation.selfie

class SelfieSegmenterOptions private constructor(val rawSizeMask: Boolean) {

    class Builder {
        private var rawSizeMask = false

        /** Every frame is segmented on its own here, so the mode changes nothing. */
        fun setDetectorMode(mode: Int): Builder = this

        /** The mask keeps the model's size (long side 256) instead of the image's. */
        fun enableRawSizeMask(): Builder = apply { rawSizeMask = true }

        fun build(): SelfieSegmenterOptions = SelfieSegmenterOptions(rawSizeMask)
    }

    companion object {
        const val SINGLE_IMAGE_MODE = 2
    }
}
