package com.ralsadex.tv.tclchannel.testing;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The device's part of playback: the video decoder a TV would have for the streams the app plays
 * (H.264, as the stand-in server's clips are). Robolectric has no codecs; this registers one in its
 * codec list and gives it a body that hands each input sample on as a decoded frame. Robolectric
 * clears its codecs between tests, so the launcher and each test call {@link #install()} once the
 * Robolectric environment is up (a test's {@code @Before}).
 */
public final class DeviceCodecs {

    public static final String AVC_DECODER = "OMX.device.avc.decoder";
    private static final int BUFFER_SIZE = 512 * 1024;

    private DeviceCodecs() {
    }

    public static void install() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        format.setInteger(MediaFormat.KEY_WIDTH, 1920);
        format.setInteger(MediaFormat.KEY_HEIGHT, 1080);
        MediaCodecInfo.CodecCapabilities capabilities =
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .setProfileLevels(new CodecProfileLevel[] {
                            profileLevel(CodecProfileLevel.AVCProfileBaseline),
                            profileLevel(CodecProfileLevel.AVCProfileConstrainedBaseline),
                            profileLevel(CodecProfileLevel.AVCProfileMain),
                            profileLevel(CodecProfileLevel.AVCProfileHigh)})
                        .setColorFormats(new int[] {
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(AVC_DECODER)
                .setIsEncoder(false)
                .setIsHardwareAccelerated(true)
                .setCapabilities(capabilities)
                .build());
        ShadowMediaCodec.addDecoder(AVC_DECODER,
                new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, (in, out) -> out.put(in)));
    }

    private static CodecProfileLevel profileLevel(int profile) {
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = profile;
        level.level = CodecProfileLevel.AVCLevel51;
        return level;
    }
}
