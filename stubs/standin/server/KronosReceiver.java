// Stand-in for the KronosNET receiving server: one signal line per connection, stored and answered with OK.
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Reads one KEY=value;KEY=value;... line from each connection, stores its pairs, writes OK and closes. */
class KronosReceiver extends Thread {
    private final ServerSocket socket;
    private final StandInData data;

    KronosReceiver(int port, StandInData data) throws IOException {
        super("standin-kronos");
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.data = data;
        setDaemon(true);
    }

    int getPort() {
        return socket.getLocalPort();
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                client.setSoTimeout(5000);
                String line = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
                if (line != null) {
                    data.addKronosLine(line);
                    OutputStream out = client.getOutputStream();
                    out.write("OK\n".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException ignored) {
                // the listening socket was closed, or the client went away or stayed silent
            }
        }
    }
}
