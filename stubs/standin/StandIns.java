package standin;

import org.h2.tools.Server;

/**
 * Starts the stand-ins on this machine: DingTalk and YiDa on 8089, HS's servers on 8090, and an H2 TCP server on
 * 9092 for HS's two SQL Server databases (in-memory databases hj and jt, made by the service's first connection).
 */
public class StandIns {

    public static void main(String[] args) throws Exception {
        new DingTalkStub(8089);
        new HSStub(8090);
        Server.createTcpServer("-tcpPort", "9092", "-ifNotExists").start();
        System.out.println("stand-ins started: DingTalk 8089, HS 8090, H2 9092");
    }
}
