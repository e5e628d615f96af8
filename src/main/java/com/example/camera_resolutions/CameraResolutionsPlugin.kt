/*
 * Answers two calls on a Flutter method channel by reporting the device's cameras, each with its
 * facing and the output sizes it supports. onAttachedToEngine registers this object as the handler
 * and keeps the application context, which both lookups need to reach the camera service.
 * onDetachedFromEngine clears that context, and later lookups then give an empty list or null.
 * onMethodCall picks a lookup by method name and turns its result or exception into the channel
 * reply. Both lookups read the same camera characteristics, prefer YUV_420_888 sizes over JPEG,
 * and return width/height maps sorted by width, then height.
 */
package com.example.camera_resolutions

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class CameraResolutionsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Set only in onAttachedToEngine, and onDetachedFromEngine reads it, so attaching must happen
     * first.
     */
    private lateinit var channel: MethodChannel
    /**
     * Nullable so detaching can drop it; while it is null, both lookups return before touching the
     * camera service.
     */
    private var context: Context? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "camera_resolutions")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getSupportedResolutions" -> {
                try {
                    // A camera error in this call ends in this error branch.
                    val resolutions = getSupportedResolutions()
                    result.success(resolutions)
                } catch (e: Exception) {
                    result.error("ERROR", "获取摄像头分辨率失败: ${e.message}", null)
                }
            }
            "getCameraResolutions" -> {
                try {
                    val cameraId = call.argument<String>("cameraId")
                    if (cameraId == null) {
                        // A call without a cameraId gets an error here, and the return makes sure
                        // the result is answered only once.
                        result.error("ERROR", "摄像头 ID 不能为空", null)
                        return
                    }
                    val resolutions = getCameraResolutions(cameraId)
                    // getCameraResolutions can give null (no context, no stream map, no usable
                    // sizes or a caught exception), so this success reply may carry null rather
                    // than an error.
                    result.success(resolutions)
                } catch (e: Exception) {
                    result.error("ERROR", "获取摄像头分辨率失败: ${e.message}", null)
                }
            }
            else -> {
                // Any other method name is reported as not implemented rather than as an error.
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        context = null
    }

    private fun getSupportedResolutions(): List<Map<String, Any>> {
        // If the context is gone or the service is not a CameraManager, the answer is an empty
        // list, not an error.
        val cameraManager = context?.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
            ?: return emptyList()

        val result = mutableListOf<Map<String, Any>>()

        try {
            val cameraIds = cameraManager.cameraIdList
            
            for (cameraId in cameraIds) {
                val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
                val lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)
                
                // A facing value other than front or back, including null, is reported as
                // "unknown".
                val position = when (lensFacing) {
                    CameraCharacteristics.LENS_FACING_FRONT -> "front"
                    CameraCharacteristics.LENS_FACING_BACK -> "back"
                    else -> "unknown"
                }

                val streamConfigurationMap = cameraCharacteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
                )

                if (streamConfigurationMap != null) {
                    // 优先尝试YUV_420_888格式
                    var outputSizes = streamConfigurationMap.getOutputSizes(ImageFormat.YUV_420_888)
                    
                    // 如果YUV_420_888不可用，尝试JPEG格式
                    if (outputSizes == null || outputSizes.isEmpty()) {
                        outputSizes = streamConfigurationMap.getOutputSizes(ImageFormat.JPEG)
                    }
                    
                    // A camera with no stream map or with neither format is left out of the list
                    // entirely, not listed with empty resolutions.
                    if (outputSizes != null && outputSizes.isNotEmpty()) {
                        val resolutions = outputSizes.map { size ->
                            mapOf("width" to size.width, "height" to size.height)
                        }.sortedWith(compareBy({ it["width"] as Int }, { it["height"] as Int }))

                        result.add(mapOf(
                            "cameraId" to cameraId,
                            "position" to position,
                            "resolutions" to resolutions
                        ))
                    }
                }
            }
        } catch (e: Exception) {
            // An exception goes on to the caller, which reports it as an error, not a partial list.
            e.printStackTrace()
            throw e
        }

        return result
    }

    private fun getCameraResolutions(cameraId: String): Map<String, Any>? {
        val cameraManager = context?.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
            ?: return null

        return try {
            // Unlike getSupportedResolutions, any exception here, such as the
            // IllegalArgumentException for an unknown id, is caught below and turned into null, so
            // the caller answers with success.
            val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
            val lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)

            val position = when (lensFacing) {
                CameraCharacteristics.LENS_FACING_FRONT -> "front"
                CameraCharacteristics.LENS_FACING_BACK -> "back"
                else -> "unknown"
            }

            val streamConfigurationMap = cameraCharacteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
            ) ?: return null

            // 优先尝试YUV_420_888格式
            var outputSizes = streamConfigurationMap.getOutputSizes(ImageFormat.YUV_420_888)
            
            // 如果YUV_420_888不可用，尝试JPEG格式
            if (outputSizes == null || outputSizes.isEmpty()) {
                outputSizes = streamConfigurationMap.getOutputSizes(ImageFormat.JPEG)
            }
            
            if (outputSizes == null || outputSizes.isEmpty()) {
                return null
            }

            val resolutions = outputSizes.map { size ->
                mapOf("width" to size.width, "height" to size.height)
            }.sortedWith(compareBy({ it["width"] as Int }, { it["height"] as Int }))

            mapOf(
                "cameraId" to cameraId,
                "position" to position,
                "resolutions" to resolutions
            )
        } catch (e: Exception) {
            // The failure is only logged; the caller sees null and cannot tell it apart from a
            // camera without usable sizes.
            e.printStackTrace()
            null
        }
    }
}
