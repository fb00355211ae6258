/*
 * Tilts a view in 3D using the game rotation vector sensor and touch drags on a separate area,
 * then springs it back to flat. Sensor events add their angle changes to pitch and roll, and touch
 * moves set drag offsets. applyRotation turns the clamped sums into rotationX and rotationY. On
 * touch release, or once the device has stayed still past a debounce while returnToCenter is set,
 * release zeroes every angle, flings two springs and pauses sensor input. onAnimationEnd resumes
 * sensor input once both springs stop, and start and stop bracket listener registration.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import app.launcher.AttributeUtils
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sin

class SensorTiltController(
        context: Context,
        private val targetView: View,
        private val touchArea: ViewGroup
) : SensorEventListener, DynamicAnimation.OnAnimationEndListener {

    companion object {
        /**
         * Pi/4: doubled inside the sine it reaches at most pi/2, so applyRotation never exceeds 18
         * degrees.
         */
        private const val TILT_RADIANS = 0.7853982f
        private const val PARALLAX_RATIO = 0.0025f

        private const val SENSOR_IDLE_DEBOUNCE_NANOS = 100_000_000L
        /**
         * Radians per nanosecond, about 0.2 rad/s; slower sensor motion counts as idle.
         */
        private const val SENSOR_IDLE_MAX_SPEED = 2e-10
    }

    private var pitch = 0f
    private var roll = 0f
    private var dragPitch = 0f
    private var dragYaw = 0f
    private var lastTimestamp = 0L

    private var sensorPaused = false
    private var registered = false
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
    private val rotationMatrix = FloatArray(9)
    private val angleChange = FloatArray(3)
    private val previousMatrix = FloatArray(9)
    /**
     * -1 means no idle deadline is armed; it is armed only after real motion.
     */
    private var idleDeadline = -1L
    /**
     * False while a finger is down, so an idle sensor cannot snap the view back mid-drag.
     */
    private var returnToCenter = true
    private var velocityTracker = VelocityTracker.obtain()
    // shared by both springs
    private val springForce = SpringForce(0f).apply {
        setDampingRatio(0.5f)
        setStiffness(200f)
    }
    /**
     * The ±25 degree bounds leave room above the 18 degree tilt limit for fling overshoot.
     */
    private val pitchSpring = SpringAnimation(targetView, DynamicAnimation.ROTATION_X).apply {
        setSpring(springForce)
        addEndListener(this@SensorTiltController)
        setMinValue(-25f)
        setMaxValue(25f)
    }
    private val rollSpring = SpringAnimation(targetView, DynamicAnimation.ROTATION_Y).apply {
        setSpring(springForce)
        addEndListener(this@SensorTiltController)
        setMinValue(-25f)
        setMaxValue(25f)
    }
    private var downX = 0f
    private var downY = 0f
    private var dragPitchStart = 0f
    private var dragYawStart = 0f
    private val density = AttributeUtils.density(context)
    private var maxFlingVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity.toFloat()

    init {
        touchArea.setOnTouchListener { view, event ->
            velocityTracker.addMovement(event)
            val action = event.action
            if (action != MotionEvent.ACTION_DOWN) {
                if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                    if (action == MotionEvent.ACTION_MOVE) {
                        // rotate along with the drag
                        dragYaw = dragYawStart + (-PARALLAX_RATIO * (event.x - downX)) / density
                        // Example: a 100 px drag at density 2 adds 0.0025 * 100 / 2 = 0.125 rad.
                        dragPitch = dragPitchStart + (PARALLAX_RATIO * (event.y - downY)) / density
                        applyRotation() // update drag
                    }
                } else {
                    // Fling the springs with the release velocity
                    velocityTracker.computeCurrentVelocity(1000 /* units */, maxFlingVelocity)
                    // Release velocity is in px/s, capped at maxFlingVelocity; 1000 px/s becomes a
                    // start velocity of 12.5.
                    release(
                        -PARALLAX_RATIO * velocityTracker.xVelocity * 5f,
                        PARALLAX_RATIO * velocityTracker.yVelocity * 5f
                    )
                    returnToCenter = true
                }
            } else {
                // store initial touch position
                downX = event.x
                downY = event.y
                dragPitchStart = dragPitch
                dragYawStart = dragYaw

                // Stops any spring still running so it does not fight the new drag.
                pitchSpring.cancel()
                rollSpring.cancel()
                returnToCenter = false
            }
            true
        }
    }

    private fun applyRotation() {
        // Axes are crossed: roll drives rotationX and pitch drives rotationY. Example: a sum of
        // 0.125 gives sin(0.25) * 18 ≈ 4.45 degrees.
        targetView.rotationX = (sin(2.0 * (roll + dragPitch).coerceIn(-TILT_RADIANS, TILT_RADIANS)) * 0.1 * 180.0).toFloat()
        targetView.rotationY = (sin(2.0 * (pitch + dragYaw).coerceIn(-TILT_RADIANS, TILT_RADIANS)) * 0.1 * 180.0).toFloat()
    }

    private fun release(velocityX: Float, velocityY: Float) {
        dragPitch = 0f
        dragYaw = 0f
        roll = 0f
        pitch = 0f

        // Clears the reference matrix that the next sensor delta is measured against.
        previousMatrix.fill(0f)

        pitchSpring.setStartVelocity(velocityY)
        rollSpring.setStartVelocity(velocityX)

        pitchSpring.start()
        rollSpring.start()

        idleDeadline = -1L
        // Sensor updates are ignored until both springs have ended.
        sensorPaused = true
    }

    fun start() {
        if (registered) return

        registered = true
        // The period is 1_000_000 / 20 = 50,000 µs, about 20 Hz. If there is no sensor, only touch
        // tilts the view.
        rotationSensor?.let { sensor ->
            sensorManager.registerListener(this, sensor, 1_000_000 / 20)
        }
        // stop recycles the tracker, so each start obtains a fresh one.
        velocityTracker = VelocityTracker.obtain()
    }

    fun stop() {
        if (!registered) return

        registered = false
        sensorManager.unregisterListener(this)
        velocityTracker.recycle()
    }

    override fun onAnimationEnd(
        animation: DynamicAnimation<out DynamicAnimation<*>>?,
        canceled: Boolean,
        finalValue: Float,
        finalVelocity: Float
    ) {
        // Both springs share this listener, so the sensor resumes only when neither is running.
        if (!rollSpring.isRunning && !pitchSpring.isRunning) {
            sensorPaused = false
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent?) {
        if (sensorPaused || event == null || event.sensor.type != Sensor.TYPE_GAME_ROTATION_VECTOR) return

        // Angle change since the previous rotation
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        SensorManager.getAngleChange(angleChange, rotationMatrix, previousMatrix)
        rotationMatrix.copyInto(previousMatrix)
        // Only indices 1 and 2 count toward motion; index 0 is left out of the distance.
        val distance = hypot(angleChange[1].toDouble(), angleChange[2].toDouble())
        val speed = distance / abs(event.timestamp - lastTimestamp)
        // lastTimestamp stays 0 until an event shows a nonzero change, so no tilt is applied
        // before a baseline exists.
        if (lastTimestamp == 0L) {
            if (angleChange[0] != 0f || angleChange[1] != 0f) {
                lastTimestamp = event.timestamp
            }
            return
        }
        lastTimestamp = event.timestamp
        // After motion, an idle stretch longer than 100 ms triggers a return, but only when no
        // finger is down.
        if (speed < SENSOR_IDLE_MAX_SPEED) {
            if (idleDeadline != -1L && idleDeadline < lastTimestamp && returnToCenter) {
                // Return to original position
                release(0f, 0f)
            }
            return
        }
        // Each moving sample pushes the idle deadline 100 ms past its timestamp.
        idleDeadline = lastTimestamp + SENSOR_IDLE_DEBOUNCE_NANOS
        roll -= angleChange[1]
        pitch -= angleChange[2]
        applyRotation()
    }
}
