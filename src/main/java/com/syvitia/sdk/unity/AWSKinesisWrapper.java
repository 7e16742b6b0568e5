/*
 * Buffers text records on local storage with the AWS Kinesis recorder and later sends them to a
 * named stream. The constructor builds fixed credentials from the given key pair, plus a config
 * whose dead-letter listener drops rejected records. It then creates the recorder in the given
 * directory for the given region. Records are stored with write, sent with flush, or discarded
 * with purgeBuffer. Each of the three catches client errors and logs them, so callers are never
 * told that a call failed.
 */
package com.syvitia.sdk.unity;

import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.DeadLetterListener;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorderConfig;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.util.List;

public class AWSKinesisWrapper {
    /**
     * Set only in the constructor; every public method relies on it.
     */
    private KinesisRecorder kinesisRecorder;
    private static final String TAG = "AWSKinesisWrapper";
    /**
     * regionName goes through Regions.fromName, which throws for a name it does not know, so the
     * constructor fails. dirname is where records are kept until sent.
     */
    public AWSKinesisWrapper(String awsAccessKeyId, String awsSecretKey, String regionName, String firehoseStreamName,
                             String dirname) {
        //Credentials provider
        StaticCredentialsProvider credentialsProvider = new StaticCredentialsProvider(new AWSCredentials() {
            @Override
            public String getAWSAccessKeyId() {
                return awsAccessKeyId;
            }
            @Override
            public String getAWSSecretKey() {
                return awsSecretKey;
            }
        });
        //Recorder config
        KinesisRecorderConfig eventstreamRecorderconfig = new KinesisRecorderConfig();
        eventstreamRecorderconfig.withDeadLetterListener(new DeadLetterListener() {
            @Override
            public void onRecordsDropped(String firehose, List<byte[]> data) {
                //dropped records are ignored
            }
        });

        //create recorder from all settings
        File dir = new File(dirname);
        kinesisRecorder = new KinesisRecorder(dir, Regions.fromName(regionName),
                credentialsProvider, eventstreamRecorderconfig);
    }
    /**
     * Sends every record stored by write; a client error is logged and the records that could not
     * be sent stay on disk.
     */
    public void flush() {
        try {
            kinesisRecorder.submitAllRecords();
        } catch (AmazonClientException ace) {
            Log.e(TAG, "", ace);
        }
    }
    /**
     * Deletes stored records without sending them.
     */
    public void purgeBuffer() {
        try {
            kinesisRecorder.deleteAllRecords();
        } catch (AmazonClientException ace) {
            Log.e(TAG, "", ace);
        }
    }
    /**
     * Only saves the record locally under the given stream name; nothing is sent until flush.
     */
    public void write(String data, String firehoseStreamName) {
        try {
            kinesisRecorder.saveRecord(data, firehoseStreamName);
        } catch (AmazonClientException ace) {
            Log.e(TAG, "", ace);
        }
    }
}
