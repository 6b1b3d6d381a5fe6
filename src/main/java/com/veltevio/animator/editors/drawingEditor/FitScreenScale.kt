/*
 * Computes a uniform scale and an offset that fit a canvas inside a drawing surface, keeping its
 * aspect ratio and leaving padding on the limiting side. The instance holds the result in three
 * mutable fields. updateFitCanvas overwrites them on each call, and fitCanvas wraps it to build a
 * fresh instance. Callers read translateX, translateY and scaleFactor after an update.
 */
package com.veltevio.animator.editors.drawingEditor

class FitScreenScale {
    var translateX: Int = 0
    var translateY: Int = 0
    var scaleFactor: Float = 1.0f


    /**
     * Throws IllegalArgumentException if any dimension is zero or negative. padding is subtracted
     * on both sides of only the limiting dimension.
     */
    fun updateFitCanvas(surfaceWidth: Int,
                   surfaceHeight: Int,
                   canvasWidth: Int,
                   canvasHeight: Int,
                   centerCoord: Boolean = false,
                   padding: Int = RESET_SCALE_PADDING) {


        require(surfaceWidth > 0 && surfaceHeight > 0 && canvasHeight > 0 && canvasWidth > 0){
            "All parameters for FitScreenScale should be positive!"
        }
        //try to scale by width
        val scaleFactorMinDimension =
                if (canvasWidth / canvasHeight.toFloat() > surfaceWidth / surfaceHeight.toFloat()){
                    (surfaceWidth.toFloat() - padding * 2) / (canvasWidth.toFloat())
                } else{
                    (surfaceHeight.toFloat() - padding * 2) / (canvasHeight.toFloat())
                }
        scaleFactor = scaleFactorMinDimension

        val actualCanvasHeight: Float = canvasHeight.toFloat() * scaleFactor
        val actualCanvasWidth: Float = canvasWidth.toFloat() * scaleFactor

        // In centerCoord mode the offset is the surface centre, so canvas coordinates are measured
        // from the middle. Otherwise the offset places the scaled canvas's top-left corner so that
        // it is centred. In the example above, the canvas scales to 1050x1050, giving x =
        // (1080-1050)/2 = 15 and y = (1920-1050)/2 = 435.
        if (centerCoord){
            translateX = surfaceWidth/2
            translateY = surfaceHeight/2
        } else {
            translateX = ((surfaceWidth.toFloat() - actualCanvasWidth)/2).toInt()
            translateY = ((surfaceHeight.toFloat() - actualCanvasHeight)/2).toInt()
        }

    }

    companion object {
        fun fitCanvas(surfaceWidth: Int,
                      surfaceHeight: Int,
                      canvasWidth: Int,
                      canvasHeight: Int,
                      centerCoord: Boolean = false,
                      padding: Int = RESET_SCALE_PADDING,
        ): FitScreenScale {
            val newScale = FitScreenScale()
            newScale.updateFitCanvas(surfaceWidth,
                                    surfaceHeight,
                                    canvasWidth,
                                    canvasHeight,
                                    centerCoord,
                                    padding)
            return newScale
        }
        const val RESET_SCALE_PADDING: Int = 15
        const val MAX_SCALE: Float = 9999.0f
    }
}
