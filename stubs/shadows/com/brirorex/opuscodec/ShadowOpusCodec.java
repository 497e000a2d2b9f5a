/*
 * Replacement for OpusCodec's native library. SHELL: to be written.
 */
package com.brirorex.opuscodec;

import org.robolectric.annotation.Implements;

@Implements(OpusCodec.class)
public class ShadowOpusCodec {
}
