/*
 * Holds the fields of a 36-byte WAV header and parses them from raw bytes.
 * Companion.parseWavHeader decodes three four-byte tags as UTF-8 and reads the numeric fields as
 * little-endian ints and shorts at fixed offsets; the static parseWavHeader forwards to it. Every
 * field is final and set once in the constructor, equals, hashCode and toString cover all eleven
 * fields, and getSampleRate is the only getter.
 */
package com.ralsadex.tv.tclchannel.ui.ideo;

import hashing.HashMath;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

import kotlin.text.Charsets;

public final class WavHeader {

        /**
         * Four-byte tag read from offset 0.
         */
        private final String fileType;
        /**
         * Little-endian int from offset 4; it is signed, so a stored value above Integer.MAX_VALUE
         * reads as negative.
         */
        private final int fileSize;
        private final String format;

        private final String formatChunk;
        private final int formatChunkSize;
        /**
         * The short fields are signed, so a stored value of 32768 or more reads as negative.
         */
        private final short audioFormat;
        private final short numChannels;
        private final int sampleRate;
        private final int byteRate;
        private final short blockAlign;
        private final short bitsPerSample;


        /**
         * Single holder of the parser; its private constructor allows no other instance.
         */
        public static final Companion Companion = new Companion();

        // Static form of the parser, for Kotlin callers.
        public static WavHeader parseWavHeader(byte[] headerData) {
                return Companion.parseWavHeader(headerData);
        }

        public WavHeader(String fileType, int fileSize, String format, String formatChunk, int formatChunkSize, short audioFormat,
                         short numChannels, int sampleRate, int byteRate, short blockAlign, short bitsPerSample) {
                this.fileType = fileType;
                this.fileSize = fileSize;
                this.format = format;
                this.formatChunk = formatChunk;
                this.formatChunkSize = formatChunkSize;
                this.audioFormat = audioFormat;
                this.numChannels = numChannels;
                this.sampleRate = sampleRate;
                this.byteRate = byteRate;
                this.blockAlign = blockAlign;
                this.bitsPerSample = bitsPerSample;
        }

        @Override
        public boolean equals(Object obj) {
                // Compares every field; the three tags go through Objects.equals, so a null tag
                // matches only another null.
                if (this == obj) {
                        return true;
                }
                if (!(obj instanceof WavHeader)) {
                        return false;
                }
                WavHeader wavHeader = (WavHeader) obj;
                return Objects.equals(this.fileType, wavHeader.fileType) && this.fileSize == wavHeader.fileSize && Objects.equals(this.format, wavHeader.format) && Objects.equals(this.formatChunk, wavHeader.formatChunk) && this.formatChunkSize == wavHeader.formatChunkSize && this.audioFormat == wavHeader.audioFormat && this.numChannels == wavHeader.numChannels && this.sampleRate == wavHeader.sampleRate && this.byteRate == wavHeader.byteRate && this.blockAlign == wavHeader.blockAlign && this.bitsPerSample == wavHeader.bitsPerSample;
        }

        public final int getSampleRate() {
                return this.sampleRate;
        }

        @Override
        public int hashCode() {
                // Starts from fileType's hash times 31, then for each later field in declaration
                // order multiplies the running total by 31 and adds that field's hash; format and
                // formatChunk are mixed in through HashMath.accumulate. Every field that equals
                // compares feeds in, so equal headers hash alike.
                return Short.hashCode(this.bitsPerSample) + ((Short.hashCode(this.blockAlign) + ((Integer.hashCode(this.byteRate) + ((Integer.hashCode(this.sampleRate) + ((Short.hashCode(this.numChannels) + ((Short.hashCode(this.audioFormat) + ((Integer.hashCode(this.formatChunkSize) + HashMath.accumulate(this.formatChunk, HashMath.accumulate(this.format, (Integer.hashCode(this.fileSize) + (this.fileType.hashCode() * 31)) * 31, 31), 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
        }

        @Override
        public String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("WavHeader(fileType=");
                sb.append(this.fileType);
                sb.append(", fileSize=");
                sb.append(this.fileSize);
                sb.append(", format=");
                sb.append(this.format);
                sb.append(", formatChunk=");
                sb.append(this.formatChunk);
                sb.append(", formatChunkSize=");
                sb.append(this.formatChunkSize);
                sb.append(", audioFormat=");
                sb.append(this.audioFormat);
                sb.append(", numChannels=");
                sb.append(this.numChannels);
                sb.append(", sampleRate=");
                sb.append(this.sampleRate);
                sb.append(", byteRate=");
                sb.append(this.byteRate);
                sb.append(", blockAlign=");
                sb.append(this.blockAlign);
                sb.append(", bitsPerSample=");
                // The last field and the closing ')' go to HashMath.appendClosing, whose String
                // result is returned.
                return HashMath.appendClosing(sb, this.bitsPerSample, ')');
        }

        public static final class Companion {
                private Companion() {
                }

                // Function to parse WAV header data
                public final WavHeader parseWavHeader(byte[] headerData) {
                        // Offsets follow a header with a 16-byte format chunk: tags at 0, 8 and
                        // 12, sizes at 4 and 16, and the audio fields from 20 to 35. Input shorter
                        // than 36 bytes makes the String constructor or ByteBuffer.wrap throw
                        // IndexOutOfBoundsException, and the tags are not checked, so any 36 bytes
                        // parse. Example: bytes 24–27 of 44 AC 00 00, read little-endian, give
                        // sampleRate 0x0000AC44 = 44100.
                        return new WavHeader(
                                new String(headerData, 0, 4, Charsets.UTF_8), // fileType
                                ByteBuffer.wrap(headerData, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(), // fileSize
                                new String(headerData, 8, 4, Charsets.UTF_8), // format
                                new String(headerData, 12, 4, Charsets.UTF_8), // formatChunk
                                ByteBuffer.wrap(headerData, 16, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(), // formatChunkSize
                                ByteBuffer.wrap(headerData, 20, 2).order(ByteOrder.LITTLE_ENDIAN).getShort(), // audioFormat
                                ByteBuffer.wrap(headerData, 22, 2).order(ByteOrder.LITTLE_ENDIAN).getShort(), // numChannels
                                ByteBuffer.wrap(headerData, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(), // sampleRate
                                ByteBuffer.wrap(headerData, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(), // byteRate
                                ByteBuffer.wrap(headerData, 32, 2).order(ByteOrder.LITTLE_ENDIAN).getShort(), // blockAlign
                                ByteBuffer.wrap(headerData, 34, 2).order(ByteOrder.LITTLE_ENDIAN).getShort()  // bitsPerSample
                        );
                }
        }
}
