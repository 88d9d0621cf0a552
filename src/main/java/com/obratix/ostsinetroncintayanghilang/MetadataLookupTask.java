/*
 * Fetches a Shoutcast 7.html status page for a stream URL on the MetadataTask worker thread and
 * turns its seven fields into an AudioInfo. Parse and network errors propagate to MetadataTask,
 * which substitutes AudioInfo.empty().
 */
package com.obratix.ostsinetroncintayanghilang;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

/**
 * Reads a live stream's statistics from the Shoutcast page 7.html at the root of the stream's host
 * and port. Its body is one comma-separated line: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate, song title. A failed request or a page
 * that cannot be parsed gives AudioInfo.empty().
 */
public class MetadataLookupTask extends MetadataTask<String> {
    public MetadataLookupTask(final MetadataCallback callback) {
        super(callback);
    }

    @Override
    AudioInfo read(final String url) throws IOException {
        final URL stream = new URL(url);
        // Only the protocol, host and port are kept. A URL without an explicit port gives -1,
        // which URL treats as the protocol's default port.
        final URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        // Shoutcast serves 7.html only to browsers; other clients get the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // The "\\A" delimiter makes next return the whole body as one token. An empty body gives
        // "".
        final Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        final String body = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        // The song title is last and may itself contain commas.
        final String[] values = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        return new AudioInfo(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]), Integer.parseInt(values[3]), Integer.parseInt(values[4]), Integer.parseInt(values[5]), values[6]);
    }
}
