/*
 * Carries gimbal and zoom version strings plus two integer type codes. Equality and hashing depend
 * only on the two version strings.
 */
package month

/**
 * 云台及变焦信息
 */
class GimbalZoomInfo(gimbalVersion: String, zoomVersion: String) {
    var gimbalVersion: String
    var zoomVersion: String
    /**
     * gimbalType and zoomType start at 0 and are left out of equals, hashCode and toString. Two
     * instances that differ only in these codes therefore compare equal.
     */
    var gimbalType: Int = 0
    var zoomType: Int = 0

    init {
        this.gimbalVersion = gimbalVersion
        this.zoomVersion = zoomVersion
    }

    override fun toString(): String {
        return "GimbalZoomInfo(gimbalVersion=$gimbalVersion, zoomVersion=$zoomVersion)"
    }

    override fun hashCode(): Int {
        // Combines the two version hashes with the usual 31 multiplier, over the same fields
        // equals compares.
        var result = gimbalVersion.hashCode()
        result = 31 * result + zoomVersion.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GimbalZoomInfo) return false
        if (gimbalVersion != other.gimbalVersion) return false
        if (zoomVersion != other.zoomVersion) return false
        return true
    }
}
