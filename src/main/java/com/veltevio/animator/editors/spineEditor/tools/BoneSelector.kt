package com.veltevio.animator.editors.spineEditor.tools

import android.graphics.Matrix
import com.veltevio.animator.editors.drawingEditor.ScaleHandler
import com.veltevio.animator.editors.spineEditor.SpineSurfaceView
import com.veltevio.animator.editors.spineEditor.dataHolders.BonesContainer
import com.veltevio.animator.model.spine.Bone
import org.jetbrains.anko.dip
import kotlin.math.abs

/** Finds bones touched on the surface, within a touch tolerance */
class BoneSelector(
		val surfaceView: SpineSurfaceView
) {
	companion object {
		const val TOUCH_TOLERANCE_DP = 16
	}

	/**
	 * Reused on every lookup and reset before each use.
	 */
	val matrix = Matrix()

	val bonesContainer: BonesContainer get() = surfaceView.bonesContainer
	val scaleHandler: ScaleHandler get() = surfaceView.scaleHandler

	val touchTolerance = surfaceView.context.dip(TOUCH_TOLERANCE_DP).toFloat()

	/** Touch part enumeration _
	 *
	 * ___- start
	 * __/_ middle part (whole part of the bone: from start to end)
	 * _- end */
	enum class TouchPart {
		Start, Middle, End
	}

	private fun findTouchPartOrNull(bone: Bone, x0: Float, y0: Float): TouchPart? {
		// transform touch point to "axis aligned" case
		val point = floatArrayOf(x0, y0)
				.also { scaleHandler.inverseDrawMatrix.mapPoints(it) }
		// Tolerance is in screen pixels; scaling by inverseRealScale keeps the touch area the same
		// on screen at any zoom.
		val touchToleranceAppropriateToScale = touchTolerance * scaleHandler.inverseRealScale

		// use bone's reversed matrix to get relative touch point coordinates
		matrix.apply {
			reset()
			postRotate(bone.absoluteRotation)
			postTranslate(bone.absoluteX, bone.absoluteY)
			// Inverting rotate-then-translate maps the touch into bone space: bone start at the
			// origin, bone running along +X.
			invert(this)
		}
		matrix.mapPoints(point)

		val (x, y) = point
		// The inverse matrix leaves out scale, so the length is scaled here instead.
		val boneLength = bone.run { length * absoluteScaleX }

		// Start is checked before End, so on a bone shorter than twice the tolerance, touches near
		// either end report Start.
		return when {
			// out of bounds OY
			abs(y) > touchToleranceAppropriateToScale -> null
			// near the start of the bone
			abs(x) <= touchToleranceAppropriateToScale -> TouchPart.Start
			// near the end of the bone
			abs(x - boneLength) <= touchToleranceAppropriateToScale -> TouchPart.End
			// inside bounds of X
			x > -touchToleranceAppropriateToScale && x < boneLength + touchToleranceAppropriateToScale -> TouchPart.Middle
			// out of bounds OX
			else -> null
		}
	}

	fun findSelectedBone(x0: Float, y0: Float) = findSelectedBoneWithPart(x0, y0)?.first

	/** Finds bone that was selected on touch with start,middle,end part  */
	fun findSelectedBoneWithPart(x0: Float, y0: Float): Pair<Bone, TouchPart>? {
		// reverse order to consider last bones first
		bonesContainer.traverseBones().toList().reversed().forEach { bone ->
			findTouchPartOrNull(bone, x0, y0)
					?.let { return bone to it }
		}
		// Also reached when there are no bones.
		return null
	}
}
