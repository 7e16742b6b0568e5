// Stand-in for the Kinesis recorder (aws-android-sdk-kinesis is not served): records are kept on
// disk in DIRECTORY/records, a line each (stream, tab, Base64 of the data); submitAllRecords
// stands in for the delivery stream by appending each record as a line to
// DIRECTORY/delivered/STREAM, then drops it from the buffer.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class KinesisRecorder {
    private final File directory;
    private final File records;

    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider,
                           KinesisRecorderConfig config) {
        this.directory = directory;
        this.records = new File(directory, "records");
    }

    public synchronized void saveRecord(String data, String streamName) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        append(records, streamName + "\t" + Base64.getEncoder().encodeToString(bytes));
    }

    public synchronized void submitAllRecords() {
        if (!records.exists()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(records.toPath(), StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                String data = new String(Base64.getDecoder().decode(line.substring(tab + 1)), StandardCharsets.UTF_8);
                append(new File(new File(directory, "delivered"), line.substring(0, tab)), data);
            }
        } catch (IOException e) {
            throw new AmazonClientException("Failed to read the stored records", e);
        }
        deleteAllRecords();
    }

    public synchronized void deleteAllRecords() {
        if (records.exists() && !records.delete()) {
            throw new AmazonClientException("Failed to delete " + records);
        }
    }

    private static void append(File file, String line) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AmazonClientException("Failed to write " + file, e);
        }
    }
}
