/*
 * Callbacks for the camera's changes: zoom level, settings, mode, record status and result,
 * auto-record flag, camera info, status text, progress and info type.
 */
package month

import com.selrevio.imagetransmission.contract.protocol.camera.CameraInfo

/**
 * 相机状态回调: the camera's events over the TCP camera protocol
 */
interface CameraListener {
    fun onZoomChanged(level: Float)

    fun onSettingsChanged(settings: TripodConfig)

    fun onModeChanged(mode: Int)

    fun onRecordStatus(status: Int)

    fun onRecordResult(status: Int, success: Boolean)

    fun onAutoRecordChanged(status: Boolean)

    fun onCameraInfoChanged(info: CameraInfo)

    fun onStatusText(info: String)

    fun onProgress(progress: Int)

    fun onInfoType(type: Int)
}
