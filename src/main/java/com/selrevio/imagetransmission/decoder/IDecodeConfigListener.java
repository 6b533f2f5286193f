/*
 * Callback told of each decoder that begins drawing a stream.
 */
package com.selrevio.imagetransmission.decoder;

public interface IDecodeConfigListener {

    /**
     * A new decoder now draws the stream: after the stream was configured with a surface in
     * place, and after each surface swap.
     */
    void onDecodeFormat(VideoDecoder... videoDecoder);
}
