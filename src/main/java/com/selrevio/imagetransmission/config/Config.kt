/*
 * Holds one optional camera undistortion parameter set and prints it in toString.
 */
package com.selrevio.imagetransmission.config

import com.selrevio.imagetransmission.contract.protocol.camera.CameraInfo

class Config {

    /**
     * Stays null until a caller assigns it, and toString then prints null.
     */
    var cameraUnDistortParameters: CameraInfo.CameraUnDistortParameters? = null

    override fun toString(): String {
        return "Config(cameraUnDistortParameters=$cameraUnDistortParameters)"
    }

}
