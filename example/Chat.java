/*
 * The library's one short example: each line typed is sent to the other side, and what arrives is
 * printed. Run after mvn -B package:
 *   java -cp target/classes example/Chat.java tcp HOST PORT
 *   java -cp target/classes example/Chat.java tcp-listen PORT
 *   java -cp target/classes example/Chat.java udp PORT [HOST PORT]
 * Over UDP a line "@HOST:PORT text" sends the text to that address.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import me.lorvidex.furion.Aisle;
import me.lorvidex.furion.TcpAisle;
import me.lorvidex.furion.UdpAisle;

public class Chat {
    public static void main(String[] args) throws Exception {
        TcpAisle tcp = null;
        UdpAisle udp = null;
        Aisle aisle;
        if (args[0].equals("udp")) {
            aisle = udp = new UdpAisle(Integer.parseInt(args[1]));
        } else {
            aisle = tcp = new TcpAisle();
        }
        aisle.registerStatusListener((status, remote, a) -> System.out.println(status + " " + remote));
        aisle.registerDataListener((data, from, a) -> System.out.print(from + ": " + new String(data)));
        if (args[0].equals("tcp")) {
            tcp.connect(new InetSocketAddress(args[1], Integer.parseInt(args[2])));
        } else if (args[0].equals("tcp-listen")) {
            try (ServerSocket server = new ServerSocket(Integer.parseInt(args[1]))) {
                tcp.attach(server.accept());
            }
        } else if (args.length > 2) {
            udp.connect(new InetSocketAddress(args[2], Integer.parseInt(args[3])));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            byte[] bytes = (line + "\n").getBytes();
            int space = line.indexOf(' ');
            if (tcp != null) {
                tcp.sendData(bytes);
            } else if (line.startsWith("@") && space > 0) {
                int colon = line.lastIndexOf(':', space);
                udp.sendData(line.substring(space + 1).concat("\n").getBytes(),
                        line.substring(1, colon), Integer.parseInt(line.substring(colon + 1, space)));
            } else {
                try {
                    udp.sendData(bytes);
                } catch (IllegalStateException e) {
                    System.out.println(e);
                }
            }
        }
        if (tcp != null) {
            tcp.disconnect();
        } else {
            udp.destroy();
        }
    }
}
