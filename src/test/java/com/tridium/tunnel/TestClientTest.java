/*
 * Checks that BTestClient, once connected to the echo tunnel, gets each text it sends back with a
 * newline, and pings when its last write is old.
 */
package com.tridium.tunnel;

import javax.baja.sys.BAbsTime;

import org.junit.jupiter.api.Test;

class TestClientTest extends StationTest
{
  final BTestClient client = new BTestClient();

  void build() { station.add("client", client); }

  @Test
  void clientSendsToEchoAndPings() throws Exception
  {
    client.setTunnelName("echo");
    client.setTxData("first");
    waitFor(() -> !refused(9973));
    client.connect();
    waitFor(() -> service.getConnections() == 1);

    client.sendData();
    waitFor(() -> client.getRxData().equals("first\n"));
    client.setTxData("second");
    waitFor(() -> client.getRxData().equals("second\n"));

    BTunnelConnection c = service.connections()[0];
    long now = System.currentTimeMillis();
    // lastRead is set well before now, so only a read after the client's ping can pass the wait
    // below.
    c.setLastRead(BAbsTime.make(now - 30000));
    client.setLastWrite(BAbsTime.make(now - 16000));
    client.pingConnections();
    waitFor(() -> c.getLastRead().getMillis() >= now);

    client.disconnect();
    waitFor(() -> service.getConnections() == 0);
  }
}
