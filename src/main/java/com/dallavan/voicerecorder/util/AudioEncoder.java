/*
 * Turns microphone PCM into a finished audio file in one of four formats. Callers construct it,
 * call setOutputPath, then prepare, then encode, which loops on the recording thread until
 * RecordService.isRecording goes false, and finally stop. prepare picks one path by extension and
 * sets only that path's fields: lame and out for mp3, out alone for wav, and codec and muxer for
 * m4a and 3gpp. write and stop then branch on which of lame and codec is non-null. The sample rate
 * passed to encode sizes only the read buffer; the encoders and the WAV header use the
 * constructor's.
 */
package com.dallavan.voicerecorder.util;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.dallavan.voicerecorder.service.RecordService;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Encodes 16-bit PCM read from an AudioRecord into outputPath, in the format its extension names:
 * mp3 through jump3r's LAME port, m4a (AAC) and 3gpp (AMR-NB) through MediaCodec and MediaMuxer,
 * and wav as 16-bit PCM in a RIFF file. bitRate is in bit/s, in steps of 1024 (128 kbps is 131072).
 */
public class AudioEncoder {
    /**
     * This is how long to wait for a codec buffer, in microseconds (10 ms).
     */
    private static final long TIMEOUT_US = 10000;
    private static final int WAV_HEADER_SIZE = 44;

    private final int bitRate;
    private final int sampleRate;
    private final int channels;
    private String outputPath;
    private String extension;

    private OutputStream out;
    /**
     * Counts the raw sample bytes written to a wav file, for its header; the other formats leave
     * it at 0.
     */
    private long pcmBytes = 0;

    private Lame lame;
    private LameGlobalFlags lameFlags;
    private byte[] mp3Buffer;

    private MediaCodec codec;
    private MediaMuxer muxer;
    /**
     * Holds the muxer track index, which stays -1 until the codec reports its output format;
     * nothing reaches the muxer before then.
     */
    private int track = -1;
    /**
     * Counts the sample frames handed to the codec so far; it is the clock for presentation
     * timestamps.
     */
    private long samplesQueued = 0;

    public AudioEncoder(int bitRate, int sampleRate, int channels) {
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
        // The extension is lowercased, so "Memo.MP3" picks mp3. A path with no dot yields the
        // whole path, which prepare rejects as an unknown format.
        this.extension = outputPath.substring(outputPath.lastIndexOf('.') + 1).toLowerCase();
    }

    public void prepare() throws IOException {
        switch (extension) {
            case "mp3":
                prepareLame();
                out = new BufferedOutputStream(new FileOutputStream(outputPath));
                break;
            case "wav":
                out = new BufferedOutputStream(new FileOutputStream(outputPath));
                // Room for the header, written with the real sizes in stop().
                out.write(new byte[WAV_HEADER_SIZE]);
                break;
            case "m4a":
                prepareCodec(MediaFormat.MIMETYPE_AUDIO_AAC, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                break;
            case "3gpp":
                prepareCodec(MediaFormat.MIMETYPE_AUDIO_AMR_NB, MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP);
                break;
            default:
                throw new IOException("Unknown format " + extension);
        }
    }

    private void prepareLame() {
        lame = new Lame();
        GainAnalysis gainAnalysis = new GainAnalysis();
        BitStream bitStream = new BitStream();
        Presets presets = new Presets();
        QuantizePVT quantizePVT = new QuantizePVT();
        Quantize quantize = new Quantize();
        VBRTag vbrTag = new VBRTag();
        Version version = new Version();
        ID3Tag id3Tag = new ID3Tag();
        Reservoir reservoir = new Reservoir();
        Takehiro takehiro = new Takehiro();
        MPGLib mpgLib = new MPGLib();
        Interface mpgInterface = new Interface();
        Common common = new Common();
        lame.setModules(gainAnalysis, bitStream, presets, quantizePVT, quantize, vbrTag, version, id3Tag, mpgLib);
        bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
        id3Tag.setModules(bitStream, version);
        presets.setModules(lame);
        quantize.setModules(bitStream, reservoir, quantizePVT, takehiro);
        quantizePVT.setModules(takehiro, reservoir, lame.enc.psy);
        reservoir.setModules(bitStream);
        takehiro.setModules(quantizePVT);
        vbrTag.setModules(lame, bitStream, version);
        mpgLib.setModules(mpgInterface, common);
        mpgInterface.setModules(vbrTag, common);

        // The flags below must be set before lame_init_params, which reads them to configure the
        // encoder.
        lameFlags = lame.lame_init();
        lameFlags.num_channels = channels;
        lameFlags.in_samplerate = sampleRate;
        lameFlags.out_samplerate = sampleRate;
        lameFlags.mode = channels == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
        lameFlags.VBR = VbrMode.vbr_off;
        // LAME's brate is in kbps, so 131072 bit/s gives 131072 / 1024 = 128. With VBR off, every
        // frame uses that rate.
        lameFlags.brate = bitRate / 1024;
        lameFlags.quality = 5;
        // No VBR tag, ID3 tag or ReplayGain analysis is produced, so the file holds only the MP3
        // frames this class writes.
        lameFlags.bWriteVbrTag = false;
        lameFlags.write_id3tag_automatic = false;
        lameFlags.findReplayGain = false;
        lame.lame_init_params(lameFlags);
    }

    private void prepareCodec(String mimeType, int muxerFormat) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mimeType)) {
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        }
        codec = MediaCodec.createEncoderByType(mimeType);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        // The codec is started here, but the muxer is started only in drain, once the codec's
        // output format is known.
        muxer = new MediaMuxer(outputPath, muxerFormat);
    }

    /**
     * Reads and encodes until RecordService.isRecording turns false.
     */
    public void encode(AudioRecord audioRecord, int sampleRate) throws IOException {
        // A tenth of a second per read.
        short[] buffer = new short[sampleRate / 10 * channels];
        // At 44100 Hz mono the buffer holds 4410 shorts. read may return fewer, or a negative
        // error code, so only positive counts are passed on.
        while (RecordService.isRecording) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            if (read > 0) {
                write(buffer, read);
            }
        }
    }

    private void write(short[] pcm, int count) throws IOException {
        if (lame != null) {
            int[] samples = new int[count / channels];
            for (int i = 0; i < samples.length; i++) {
                // LAME takes full-scale 32-bit samples; mono input goes to both sides.
                samples[i] = pcm[i * channels] << 16;
            }
            ensureMp3Buffer(samples.length);
            int encoded = lame.lame_encode_buffer_int(lameFlags, samples, samples, samples.length,
                    mp3Buffer, 0, mp3Buffer.length);
            // encoded is the number of MP3 bytes LAME produced this call. It can be 0 while LAME
            // is still gathering input for a frame.
            out.write(mp3Buffer, 0, encoded);
            return;
        }
        // The short view shares the byte buffer's order, so the shorts land as little-endian
        // bytes, as WAV needs.
        ByteBuffer bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(pcm, 0, count);
        if (codec == null) {
            out.write(bytes.array());
            pcmBytes += bytes.capacity();
            return;
        }
        // Input is fed in pieces as large as each codec buffer allows, and output is drained
        // between pieces so the codec does not stall with full output buffers.
        while (bytes.hasRemaining()) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                // The buffer arrays, unlike getInputBuffer, work from API 16.
                ByteBuffer input = codec.getInputBuffers()[index];
                input.clear();
                int length = Math.min(input.remaining(), bytes.remaining());
                // A duplicate limited to length copies just this piece; bytes is then advanced
                // past it by hand.
                ByteBuffer part = bytes.duplicate();
                part.limit(part.position() + length);
                input.put(part);
                bytes.position(bytes.position() + length);
                // The timestamp is taken before samplesQueued grows, so each buffer carries the
                // time of its first sample.
                codec.queueInputBuffer(index, 0, length, presentationTimeUs(), 0);
                // Converts bytes to frames: 8820 bytes of mono 16-bit audio are 4410 frames, which
                // is 100000 µs at 44100 Hz.
                samplesQueued += length / 2 / channels;
            }
            drain(false);
        }
    }

    private long presentationTimeUs() {
        // Converts frames to microseconds: 44100 frames at 44100 Hz give 1000000.
        return samplesQueued * 1000000L / sampleRate;
    }

    private void ensureMp3Buffer(int samples) {
        // LAME's worst case for one call: 1.25 bytes a sample plus 7200.
        int size = (int) (1.25 * samples) + 7200;
        if (mp3Buffer == null || mp3Buffer.length < size) {
            mp3Buffer = new byte[size];
        }
    }

    /**
     * Moves encoded output to the muxer. With endOfStream it waits for the codec's last buffer.
     */
    private void drain(boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // During recording the poll does not wait. At end of stream each poll waits up to
            // TIMEOUT_US for the last buffer.
            int index = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The codec reports this once, before its first encoded data. addTrack must come
                // before the muxer starts.
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec-config data is dropped, because the muxer already has it through the
                    // output format passed to addTrack.
                    info.size = 0;
                }
                if (info.size > 0 && track >= 0) {
                    muxer.writeSampleData(track, codec.getOutputBuffers()[index], info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !endOfStream) {
                return;
            }
        }
    }

    /**
     * Finishes the file: flushes the encoder and writes what the format keeps at the end.
     */
    public void stop() throws IOException {
        if (lame != null) {
            ensureMp3Buffer(0);
            int flushed = lame.lame_encode_flush(lameFlags, mp3Buffer, 0, mp3Buffer.length);
            out.write(mp3Buffer, 0, flushed);
            out.close();
            lame.lame_close(lameFlags);
        } else if (codec != null) {
            // Waits without limit for an input buffer, then queues an empty one flagged end of
            // stream so the codec flushes.
            int index = codec.dequeueInputBuffer(-1);
            codec.queueInputBuffer(index, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(true);
            codec.stop();
            codec.release();
            // A muxer that never saw an output format was never started, and stopping it would
            // throw.
            if (track >= 0) {
                muxer.stop();
            }
            muxer.release();
        } else {
            // The stream is closed first so every buffered sample is on disk before the header
            // overwrites the reserved bytes.
            out.close();
            writeWavHeader();
        }
    }

    private void writeWavHeader() throws IOException {
        ByteBuffer header = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes, that is 36 header bytes plus the
        // data. One second of 44100 Hz mono is 88200 data bytes, giving 88236.
        header.put("RIFF".getBytes("US-ASCII")).putInt((int) (36 + pcmBytes));
        header.put("WAVEfmt ".getBytes("US-ASCII")).putInt(16);
        header.putShort((short) 1).putShort((short) channels).putInt(sampleRate);
        // These are the byte rate and block align for 16-bit samples: 44100 Hz stereo gives 176400
        // bytes/s and 4 bytes per frame.
        header.putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        header.put("data".getBytes("US-ASCII")).putInt((int) pcmBytes);
        // Mode rw opens the file without truncating it, so writing at offset 0 replaces only the
        // 44 placeholder bytes.
        RandomAccessFile file = new RandomAccessFile(outputPath, "rw");
        try {
            file.write(header.array());
        } finally {
            file.close();
        }
    }
}
