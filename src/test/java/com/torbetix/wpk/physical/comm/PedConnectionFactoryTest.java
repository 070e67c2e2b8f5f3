/*
 * Checks the TCP/IP client connection that PedConnectionFactory builds from a
 * DeviceConnectionDetail. A loopback server thread receives one 8-byte frame and sends a fixed
 * reply. Against a closed port the connection reports failure; it succeeds once a server listens
 * there and fails again after that server is gone.
 */
package com.torbetix.wpk.physical.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.wpkenum.PedIdentifier;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.VipaStaticCommands;
import com.torbetix.wpk.physical.comm.objects.DeviceConnectionDetail;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class PedConnectionFactoryTest {

  @Test(timeout = 20000)
  public void tcpipClientSendsAVipaFrameAndReadsTheReply() throws Exception {
    // Port 0 picks a free port, a backlog of 1 suffices for the single client, and the server
    // binds to loopback only.
    try (ServerSocket ped = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
        try (Socket socket = ped.accept()) {
          InputStream in = socket.getInputStream();
          byte[] frame = new byte[8];
          // read may return fewer bytes than asked, so the loop keeps reading until all 8 are in.
          for (int read = 0; read < frame.length; ) {
            read += in.read(frame, read, frame.length - read);
          }
          socket.getOutputStream().write(Hex.fromString("010002900093"));
          // The socket stays open for half a second after the reply, so the client can read it
          // before try-with-resources closes the socket.
          Thread.sleep(500);
          return Hex.toString(frame);
        } catch (Exception e) {
          return e.toString();
        }
      });
      DeviceConnectionDetail detail = new DeviceConnectionDetail("3000", String.valueOf(ped.getLocalPort()), null,
          PedIdentifier.VERIFONE_VX820, PedConnectionType.TCPIP_CLIENT, "T1", "1", "127.0.0.1");
      detail.setTimeOut(1000);
      PedConnection connection = new PedConnectionFactory().getPedConnection(detail);

      assertTrue(connection.openConnection());
      assertTrue(VipaStaticCommands.isConnected(connection));
      // get waits at most five seconds for the server thread to report the frame it read, as hex.
      assertEquals("010004DD100100C9", received.get(5, TimeUnit.SECONDS));
      assertTrue(connection.closeConnection());
    }
  }

  @Test(timeout = 20000)
  public void tcpipClientReportsAPedThatIsNotListeningAsNotConnected() throws Exception {
    // Binding and closing a server finds a port that is very likely free, so the first open meets
    // no listener.
    ServerSocket ped = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    int port = ped.getLocalPort();
    ped.close();
    DeviceConnectionDetail detail = new DeviceConnectionDetail("3000", String.valueOf(port), null,
        PedIdentifier.VERIFONE_VX820, PedConnectionType.TCPIP_CLIENT, "T1", "1", "127.0.0.1");
    PedConnection connection = new PedConnectionFactory().getPedConnection(detail);

    assertFalse(connection.openConnection());
    // The same connection object is opened three times, so each result depends on whether the port
    // listens at that call, not on an earlier failure.
    try (ServerSocket again = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
      assertTrue(connection.openConnection());
    }
    assertFalse(connection.openConnection());
  }
}
