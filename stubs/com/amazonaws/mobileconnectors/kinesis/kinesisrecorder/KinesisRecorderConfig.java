// Stand-in for the Kinesis recorder's settings (aws-android-sdk-kinesis is not served): the
// stand-in recorder drops no records, so no dead-letter listener is kept.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

public class KinesisRecorderConfig {
    public KinesisRecorderConfig withDeadLetterListener(DeadLetterListener listener) {
        return this;
    }
}
