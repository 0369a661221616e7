/*
 * Checks that BackendService answers null, rather than throwing, when the backend cannot be
 * reached or does not know a log id. It also checks that sendRequest throws IllegalStateException,
 * with no cause when the body is null and with a cause when the connection fails. Each test points
 * BackendService either at the inherited server's port or at a port that was free a moment before.
 */
package org.callera.trackme.connection;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.net.ServerSocket;
import java.util.Date;

import org.callera.trackme.AppTestBase;
import org.callera.trackme.connection.ConnectionFacade.ConnectionMethod;
import org.callera.trackme.model.DriversLogEntry;
import org.junit.Test;

public class ConnectionFacadeTest extends AppTestBase {

    /**
     * Port 0 lets the OS pick a free port, and the socket closes on leaving the try block, so the
     * URL points at a port nothing listens on unless another process takes it in the meantime.
     */
    static String unusedUrl() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    private static DriversLogEntry entry(String logId) {
        DriversLogEntry e = new DriversLogEntry();
        e.setLogId(logId);
        e.setStartTime(new Date());
        e.setEndTime(new Date());
        e.setEndCounter(12001);
        return e;
    }

    private BackendService stub() {
        return new BackendService("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Test
    public void unreachableBackendGivesNull() throws Exception {
        BackendService backend = new BackendService(unusedUrl());
        assertNull(backend.getDriversLogs());
        assertNull(backend.getCurrentDistance("car-1"));
        assertNull(backend.getDriverLogEntries("car-1"));
        assertNull(backend.createDriversLogEntry(entry("car-1")));
    }

    @Test
    public void unknownLogGivesNull() {
        BackendService backend = stub();
        // "car-9" is not among the server's logs, so all three calls end in a not-found answer and
        // each gives null.
        assertNull(backend.getCurrentDistance("car-9"));
        assertNull(backend.getDriverLogEntries("car-9"));
        assertNull(backend.createDriversLogEntry(entry("car-9")));
    }

    @Test
    public void sendRequestThrowsOnNullBodyAndUnreachableHost() throws Exception {
        IllegalStateException noBody = assertThrows(IllegalStateException.class,
                () -> stub().sendRequest(null, ConnectionMethod.POST, "/driverslogs/car-1/entries", null));
        assertNull(noBody.getCause()); // rejected before connecting
        IllegalStateException unreachable = assertThrows(IllegalStateException.class,
                () -> new BackendService(unusedUrl())
                        .sendRequest(entry("car-1"), ConnectionMethod.POST, "/driverslogs/car-1/entries", null));
        // Here the cause carries the connection failure, which tells this case apart from the
        // null-body check above, where there is no cause.
        assertNotNull(unreachable.getCause());
    }
}
