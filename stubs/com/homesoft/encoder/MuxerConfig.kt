// Stand-in for the homesoft encoder's MuxerConfig (com.homesoft.encoder): where and how FrameBuilder writes the MP4.
package com.homesoft.encoder

import java.io.File

/** bitRate is kept for the caller; the jcodec encoder behind FrameBuilder sets its own rate. */
class MuxerConfig(val file: File, val width: Int, val height: Int, val fps: Int, val bitRate: Int)
