// Stand-in for the Kinesis recorder's dead-letter callback (aws-android-sdk-kinesis is not served).
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import java.util.List;

public interface DeadLetterListener {
    void onRecordsDropped(String streamName, List<byte[]> data);
}
