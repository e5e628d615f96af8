/*
 * Checks the plugin's answers on "camera_resolutions" against five shadow cameras that are set up
 * before each test. Three cameras have sizes and are back, front and external. A fourth is a back
 * camera with an empty stream map, and the fifth has no characteristics set. Calls go through
 * send, which collects every reply in an Answers, so each assertion also checks that exactly one
 * reply came. The maps back, front and external give the expected result shape: cameraId, a
 * position word, and a list of width/height maps.
 */
package com.example.camera_resolutions

import android.content.Context
import android.graphics.ImageFormat.YUV_420_888
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_EXTERNAL
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfigurationMap.HAL_PIXEL_FORMAT_BLOB
import android.util.Size
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager

@RunWith(RobolectricTestRunner::class)
class CameraResolutionsPluginTest {
    private val messenger = BinaryMessenger()
    /**
     * JUnit makes a new instance for each test, so every test starts with a fresh plugin and
     * messenger.
     */
    private val plugin = CameraResolutionsPlugin()
    private lateinit var binding: FlutterPlugin.FlutterPluginBinding
    private lateinit var cameras: ShadowCameraManager

    /**
     * Camera 0 was given YUV sizes 1280x960, 640x480 and 1280x720, plus a BLOB size of 4000x3000.
     * Only the three YUV sizes are expected, in the order 640x480, 1280x720, 1280x960.
     */
    private val back = mapOf("cameraId" to "0", "position" to "back", "resolutions" to sizes(640 to 480, 1280 to 720, 1280 to 960))
    /**
     * Camera 1 has only a BLOB size, and it is still expected to be listed with it.
     */
    private val front = mapOf("cameraId" to "1", "position" to "front", "resolutions" to sizes(1920 to 1080))
    /**
     * LENS_FACING_EXTERNAL is expected as the position "unknown".
     */
    private val external = mapOf("cameraId" to "2", "position" to "unknown", "resolutions" to sizes(320 to 240))

    @Before
    fun attach() {
        val app = RuntimeEnvironment.getApplication()
        cameras = shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        cameras.addCamera("0", camera(LENS_FACING_BACK, YUV_420_888 to listOf(Size(1280, 960), Size(640, 480), Size(1280, 720)),
            HAL_PIXEL_FORMAT_BLOB to listOf(Size(4000, 3000))))
        cameras.addCamera("1", camera(LENS_FACING_FRONT, HAL_PIXEL_FORMAT_BLOB to listOf(Size(1920, 1080))))
        cameras.addCamera("2", camera(LENS_FACING_EXTERNAL, YUV_420_888 to listOf(Size(320, 240))))
        // getSupportedResolutions is expected to leave out cameras 3 and 4, and
        // getCameraResolutions to answer null for them.
        cameras.addCamera("3", camera(LENS_FACING_BACK))
        cameras.addCamera("4", ShadowCameraCharacteristics.newCameraCharacteristics())
        // The binding is kept so that attachAndDetach can pass the same one to
        // onDetachedFromEngine.
        binding = FlutterPlugin.FlutterPluginBinding(app, messenger)
        plugin.onAttachedToEngine(binding)
    }

    /**
     * Turns (width, height) pairs into the maps the plugin answers with; for example, 640 to 480
     * becomes {width=640, height=480}.
     */
    private fun sizes(vararg sizes: Pair<Int, Int>) = sizes.map { mapOf("width" to it.first, "height" to it.second) }

    /**
     * Sends the call as Dart would and returns every reply it got, so a correct handler yields a
     * one-element list.
     */
    private fun send(method: String, arguments: Any? = null) =
        Answers().also { messenger.send("camera_resolutions", MethodCall(method, arguments), it) }.answers

    @Test
    fun attachAndDetach() {
        assertEquals(listOf("success" to back), send("getCameraResolutions", mapOf("cameraId" to "0")))
        plugin.onDetachedFromEngine(binding)
        assertEquals(listOf("notImplemented" to null), send("getSupportedResolutions"))
        val answers = Answers()
        // Called directly after detaching, the plugin still answers, but it finds no cameras: an
        // empty list, then null.
        plugin.onMethodCall(MethodCall("getSupportedResolutions", null), answers)
        plugin.onMethodCall(MethodCall("getCameraResolutions", mapOf("cameraId" to "0")), answers)
        assertEquals(listOf("success" to emptyList<Any>(), "success" to null), answers.answers)
    }

    @Test
    fun getSupportedResolutionsListsCamerasWithSizesOrAnError() {
        assertEquals(listOf("success" to listOf(back, front, external)), send("getSupportedResolutions"))
        // A characteristic that can't be read stands in for a camera error.
        val broken = ShadowCameraCharacteristics.newCameraCharacteristics()
        // The cast lets a String be stored under a key whose type is StreamConfigurationMap, so
        // reading that key as a map fails.
        @Suppress("UNCHECKED_CAST")
        shadowOf(broken).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP as CameraCharacteristics.Key<Any>, "")
        cameras.addCamera("5", broken)
        // Only the kind and the error code are compared. A single error replaces the whole answer,
        // rather than camera 5 being skipped.
        assertEquals(listOf("error" to "ERROR"), send("getSupportedResolutions").map { it.first to (it.second as List<*>)[0] })
    }

    @Test
    fun getCameraResolutions() {
        for (camera in listOf(front, external)) {
            assertEquals(listOf("success" to camera), send("getCameraResolutions", mapOf("cameraId" to camera["cameraId"])))
        }
        // A missing cameraId is expected to give code "ERROR", exactly this message, and null
        // details.
        assertEquals(listOf("error" to listOf("ERROR", "摄像头 ID 不能为空", null)), send("getCameraResolutions", emptyMap<String, Any>()))
        // An empty stream map, no stream map, and an id that was never added all answer success
        // with null, not an error.
        for (noSizesNoMapOrUnknown in listOf("3", "4", "9")) {
            assertEquals(listOf("success" to null), send("getCameraResolutions", mapOf("cameraId" to noSizesNoMapOrUnknown)))
        }
    }

    @Test
    fun otherMethodIsNotImplemented() {
        // An unknown method answers notImplemented from the plugin's own handler, unlike the
        // handler-less case in attachAndDetach.
        assertEquals(listOf("notImplemented" to null), send("getCameraIds"))
    }
}
