/*
 * Host stand-in for a device's audio decoder: Robolectric lists no codecs, so ExoPlayer would find
 * no audio track. This audio/mpeg decoder turns each MP3 frame into a frame of silent 16-bit PCM.
 */
package host;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class SilentMp3Decoder {
    private static final String NAME = "host.silent.mp3.decoder";
    /** One MPEG-1 Layer III frame: 1152 samples of 2 channels, 2 bytes each. */
    private static final int FRAME_BYTES = 1152 * 2 * 2;

    private SilentMp3Decoder() {
    }

    /** Robolectric clears its codec lists between tests, so each run registers again. */
    public static void register() {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2);
        MediaCodecInfo info = MediaCodecInfoBuilder.newBuilder()
                .setName(NAME)
                .setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build())
                .build();
        ShadowMediaCodecList.addCodec(info);
        ShadowMediaCodec.addDecoder(NAME, new ShadowMediaCodec.CodecConfig(8192, FRAME_BYTES, SilentMp3Decoder::decode));
    }

    private static void decode(ByteBuffer in, ByteBuffer out) {
        in.position(in.limit());
        out.put(new byte[Math.min(FRAME_BYTES, out.remaining())]);
    }
}
