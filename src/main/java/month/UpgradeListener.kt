/*
 * Callback interface for upgrade progress, status changes and block transfers, each carrying an
 * integer status.
 */
package month

/**
 * 升级进度、状态回调
 */
interface UpgradeListener {
    fun onUpgradeProgress(status: Int, upgradeProgress: Int)

    fun onStatus(status: Int)

    fun onBlockTransfer(status: Int, block: Long)
}
