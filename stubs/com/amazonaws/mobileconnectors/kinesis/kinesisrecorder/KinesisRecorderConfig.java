// Stand-in for the Kinesis recorder's settings (aws-android-sdk-kinesis is not served).
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

public class KinesisRecorderConfig {
    private DeadLetterListener deadLetterListener;

    public KinesisRecorderConfig withDeadLetterListener(DeadLetterListener listener) {
        deadLetterListener = listener;
        return this;
    }
}
