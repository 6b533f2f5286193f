/*
 * Declares how camera and frame listeners are registered; both parameters accept null.
 */
package month

import com.selrevio.imagetransmission.connection.FrameListener

interface ListenerRegistry {

    fun registerListener(listener: CameraListener?)

    fun registerFrameListener(listener: FrameListener?)
}
