/*
 * Holds a tripod state snapshot. The mode byte is fixed at construction. HDR, log, recording,
 * gimbal motion, install direction and video output values change only through setters and have no
 * getters here. equals and hashCode look only at mode, while toString prints every field.
 */
package month

class TripodConfig {
    // 工作模式
    private val mode: Byte

    // HDR 模式
    private var hdrStatus = false

    // Log 模式
    private var logStatus = false

    // 录像状态
    private var recordStatus = false

    // 云台运动模式
    private var gimbalMotionMode: Byte = 0

    //云台安装方向
    private var gimbalInstallDirection: Byte = 0

    //视频输出选择
    private var videoOutputMode: Byte = 0

    /**
     * mode can be set only here. Every other field keeps its default of false or 0 until its
     * setter runs.
     */
    constructor(mode: Byte) {
        this.mode = mode
    }

    fun setHdrStatus(hdrStatus: Boolean) {
        this.hdrStatus = hdrStatus
    }

    fun setLogStatus(logStatus: Boolean) {
        this.logStatus = logStatus
    }

    fun setRecordStatus(recordStatus: Boolean) {
        this.recordStatus = recordStatus
    }

    fun setGimbalMotionMode(gimbalMotionMode: Byte) {
        this.gimbalMotionMode = gimbalMotionMode
    }

    fun setGimbalInstallDirection(gimbalInstallDirection: Byte) {
        this.gimbalInstallDirection = gimbalInstallDirection
    }

    fun setVideoOutputMode(videoOutputMode: Byte) {
        this.videoOutputMode = videoOutputMode
    }

    override fun toString(): String {
        return "TripodConfig{" +
                "mode='" + mode +
                ", hdrStatus='" + hdrStatus +
                ", logStatus=" + logStatus +
                ", recordStatus=" + recordStatus +
                ", gimbalMotionMode=" + gimbalMotionMode +
                ", gimbalInstallDirection=" + gimbalInstallDirection +
                ", videoOutputMode=" + videoOutputMode +
                '}'
    }

    override fun hashCode(): Int {
        // Hashes mode alone to stay consistent with equals, so configs that share a mode always
        // share a hash.
        return mode.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TripodConfig) return false
        // Configs with the same mode are equal whatever their flags. For example, two configs with
        // mode 1 are equal even if only one of them is recording.
        if (mode != other.mode) return false
        return true
    }
}
