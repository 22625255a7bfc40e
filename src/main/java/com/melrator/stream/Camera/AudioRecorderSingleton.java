/*
 * Holds one process-wide AudioRecord on the microphone behind an enum constant. Both streamers
 * share its setup, restart, reads and release.
 */
package com.melrator.stream.Camera;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public enum AudioRecorderSingleton {
    audioSingleton;

    /**
     * Set true by either init method on success and never cleared in this class, not even by
     * releaseRecorder.
     */
    public static boolean initialized = false;
    private AudioRecord recorder = null;
    /**
     * Computed once when the enum loads, for 44100 Hz mono 16-bit audio. It is the read size for
     * readBuffer(short[]) and the base of initRecorder's buffer.
     */
    private int minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    //Use four times the minimum buffer size
    public boolean initRecorder(){
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize*4);
        // A state of 0 is AudioRecord.STATE_UNINITIALIZED, for example when the buffer size or
        // format is rejected. The new recorder stays assigned, but initialized is not set.
        if(recorder.getState()==0){
            return false;
        } else {
            initialized = true;
        }
        return true;
    }

    public boolean initRecorderWith(int sample_rate, int channel_config, int audio_format, int buffer_size){
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sample_rate, channel_config, audio_format, buffer_size);
        if(recorder.getState()==0){
            return false;
        } else {
            initialized = true;
        }
        return true;
    }

    public int getBufferSize(){
        return minBufferSize;
    }

    /**
     * Stops and releases any live recorder, then builds a new one through initRecorder. Recording
     * starts only if that succeeds; otherwise the method returns false.
     */
    public boolean restartRecording(){
        if(recorder != null && recorder.getState() != 0){
            if(recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED){
                recorder.stop();
            }
            recorder.release();
        }
        if(initRecorder() == false){
            return false;
        } else {
            recorder.startRecording();
        }
        return true;
    }

    public int readBuffer(short[] tempBuffer){
        // Returns the invalid-operation code instead of throwing when no recorder exists, so
        // callers see a negative count.
        if(recorder == null){
            return AudioRecord.ERROR_INVALID_OPERATION;
        } else {
            return recorder.read(tempBuffer,0,minBufferSize);
        }
    }

    public int readBuffer(short[] tempBuffer, int size){
        if(recorder == null){
            return AudioRecord.ERROR_INVALID_OPERATION;
        } else {
            return recorder.read(tempBuffer,0,size);
        }
    }

    public void releaseRecorder(){
        // Exceptions from stop() and release() are caught and ignored. The recorder reference is
        // kept after release.
        if(recorder != null && recorder.getState() != 0){
            try{
                recorder.stop();
            } catch (Exception e){

            }
            try{
                recorder.release();
            } catch (Exception e){

            }
        }
    }
}
