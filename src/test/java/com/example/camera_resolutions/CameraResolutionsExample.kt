/*
 * Runs the plugin on the JVM under Robolectric, with no device and no Dart side. camera() builds
 * each shadow camera's characteristics, and run registers two cameras with the shadow
 * CameraManager. It then attaches the plugin to a stub messenger and routes three calls through
 * it. Each call gets a fresh Answers, which records every reply the handler gives, so a printed
 * list that is empty or longer than one shows a missing or repeated reply.
 */
package com.example.camera_resolutions

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfigurationMap
import android.util.Size
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

// Does the Flutter host's part: gives the device two cameras, attaches the plugin and sends it the
// Dart side's calls on "camera_resolutions", printing each answer. Run: mvn -B test -Dtest=CameraResolutionsExample
@RunWith(RobolectricTestRunner::class)
class CameraResolutionsExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val cameras = shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        // The sizes are not in order, so the printed answer shows whatever order the plugin
        // returns. Camera 0 has only YUV_420_888 sizes and camera 1 only BLOB sizes.
        cameras.addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, ImageFormat.YUV_420_888 to
            listOf(Size(1920, 1080), Size(640, 480), Size(1280, 960), Size(1280, 720))))
        cameras.addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT,
            StreamConfigurationMap.HAL_PIXEL_FORMAT_BLOB to listOf(Size(1280, 720), Size(320, 240))))

        val messenger = BinaryMessenger()
        val binding = FlutterPlugin.FlutterPluginBinding(app, messenger)
        val plugin = CameraResolutionsPlugin()
        // Attaching must come before any send: until a handler is set for the channel, the
        // messenger answers notImplemented.
        plugin.onAttachedToEngine(binding)
        // The third call passes an empty map, so it has no cameraId; the tests expect an error
        // answer for it.
        for (call in listOf(
            MethodCall("getSupportedResolutions", null),
            MethodCall("getCameraResolutions", mapOf("cameraId" to "1")),
            MethodCall("getCameraResolutions", emptyMap<String, Any>()),
        )) {
            // A new Answers for each call keeps each printed line to that call's replies only.
            val answers = Answers()
            messenger.send("camera_resolutions", call, answers)
            println("${call.method} ${call.arguments}: ${answers.answers}")
        }
        // Detaching clears the channel's handler, as attachAndDetach checks, so later sends would
        // answer notImplemented.
        plugin.onDetachedFromEngine(binding)
    }
}

/** A camera's characteristics: its facing and a stream map with these output sizes, by internal format. */
fun camera(facing: Int, vararg formats: Pair<Int, List<Size>>): CameraCharacteristics {
    val map = StreamConfigurationMapBuilder.newBuilder()
    // Every size in each pair is added under that pair's format. With no pairs the map is built
    // empty, which is how the tests' camera 3 is made.
    for ((format, sizes) in formats) sizes.forEach { map.addOutputSize(format, it) }
    // LENS_FACING and the stream map are the only keys set on these characteristics.
    return ShadowCameraCharacteristics.newCameraCharacteristics().also {
        shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(it).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
    }
}

/** What the Dart side gets back for one call: every answer, in order. */
class Answers : MethodChannel.Result {
    /**
     * Each entry pairs a kind with its payload: ("success", result), ("error", [code, message,
     * details]) or ("notImplemented", null).
     */
    val answers = mutableListOf<Pair<String, Any?>>()
    override fun success(result: Any?) { answers += "success" to result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answers += "error" to listOf(errorCode, errorMessage, errorDetails)
    }
    override fun notImplemented() { answers += "notImplemented" to null }
}
