/*
 * Writes a command to an output stream on a worker thread, so the caller waits at most the given
 * number of milliseconds. A slow or failed write surfaces as an IOException.
 */
package com.torbetix.wpk.physical.comm.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The Class ConnectionPortOperationImpl.
 */
public class ConnectionPortOperationImpl {

    public void writeExecutor(byte[] cmd, OutputStream portOut, long wait) throws IOException {
            byte[] newByte=cmd;
            // A new single-thread executor is created for each call and shut down on both paths
            // below.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<String> future = executor.submit(() -> {
                portOut.write(newByte);
                portOut.flush();
                return "OK";
            });

            try {
                // A timeout, an interruption or a write error all land in the catch. shutdown does
                // not interrupt a write that is still blocked.
                future.get(wait, TimeUnit.MILLISECONDS);
                executor.shutdown();
            } catch (Exception e) {
                executor.shutdown();
                throw new IOException();
            }

    }
}
