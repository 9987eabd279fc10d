/*
 * Tests Draw end to end: each test opens real Draw windows on localhost ports, sends synthetic
 * mouse events to their paper, and renders that paper into an image to look for black dots. Some
 * tests also trade serialized objects over UDP with a peer socket or with a second window. Every
 * window is opened through start, which records it so the @After step can dispose it. Before each
 * test, System.out and System.err are redirected into one buffer so that text printed by Draw can
 * be checked; both streams are restored afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
 * Runs the program as Draw joins it: real windows (under Xvfb where there is no display), their
 * Paper, their Communicator thread and real datagrams on free localhost ports.
 */
public class DrawTest {
    /**
     * Windows opened by the current test, recorded so closeWindows still disposes them when an
     * assertion fails.
     */
    private final List<Draw> windows = new ArrayList<>();
    /**
     * Receives both stdout and stderr; invalidArgumentsStillDrawLocally resets it for each case.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintStream out;
    private PrintStream err;

    @Before
    public void captureOutput() {
        out = System.out;
        err = System.err;
        // Autoflush is on so printed text is already in the buffer when an assertion reads it.
        PrintStream both = new PrintStream(output, true);
        System.setOut(both);
        System.setErr(both);
    }

    @After
    public void closeWindows() {
        // Streams are restored before the windows are disposed, so anything printed afterwards
        // goes to the console again.
        System.setOut(out);
        System.setErr(err);
        for (Draw d : windows)
            d.dispose();
    }

    @Test
    public void startOpensWhitePaperAndBindsLocalPort() throws Exception {
        int port = freePort();
        Draw d = start(port, freePort());
        assertEquals(new Dimension(640, 480), d.getSize());
        assertTrue(d.isShowing());
        // No dots have been drawn yet, so a pixel in the middle of the paper must still be white.
        assertEquals(Color.white.getRGB(), paint(d).getRGB(320, 200));
        // The bind can only throw BindException if Draw holds the port; binding successfully means
        // the test fails.
        try (DatagramSocket s = new DatagramSocket(port)) {
            fail("local port " + port + " is not bound");
        } catch (BindException expected) {
        }
    }

    @Test
    public void pressAndEachDragPutADot() throws Exception {
        Draw d = start(freePort(), freePort());
        // A press at (10,20) and then a drag at (30,40) should give exactly two dots.
        mouse(d, MouseEvent.MOUSE_PRESSED, new Point(10, 20));
        mouse(d, MouseEvent.MOUSE_DRAGGED, new Point(30, 40));
        assertTrue(dotAt(d, new Point(10, 20)));
        assertTrue(dotAt(d, new Point(30, 40)));
        // one dot per event: nothing between them
        assertFalse(dotAt(d, new Point(20, 30)));
    }

    @Test
    public void localDotIsSentAsOnePoint() throws Exception {
        try (DatagramSocket peer = new DatagramSocket()) {
            // With a timeout, the test fails instead of hanging when nothing arrives.
            peer.setSoTimeout(5000);
            // The peer's port is the remote port, so Draw's outgoing datagrams reach the peer.
            Draw d = start(freePort(), peer.getLocalPort());
            mouse(d, MouseEvent.MOUSE_PRESSED, new Point(50, 60));
            // receive deserializes the datagram, and Point.equals compares its coordinates.
            assertEquals(new Point(50, 60), receive(peer));
        }
    }

    @Test
    public void receivedPointIsDrawnAndNotSentBackWhileOtherClassesAreRefused() throws Exception {
        try (DatagramSocket peer = new DatagramSocket()) {
            int port = freePort();
            Draw d = start(port, peer.getLocalPort());
            // A String and an Integer come before the Point; they may only produce printed
            // exceptions, and the Point after them must still be drawn.
            send(peer, port, "hello");
            send(peer, port, Integer.valueOf(7));
            send(peer, port, new Point(400, 300));
            assertTrue(waitForDot(d, new Point(400, 300)));
            String printed = output.toString();
            // The printed output is the assertion message, so a failure shows what Draw wrote.
            assertTrue(printed, printed.contains("ClassCastException"));
            assertTrue(printed, printed.contains("InvalidClassException: java.lang.Integer"));
            // a fast drag from the peer, 200 points a second, is drawn as it comes while the paper repaints
            new Thread(() -> {
                try {
                    // The sleep in the update clause spaces sends 5 ms apart, giving points at x =
                    // 20, 25, …, 515 along y = 40.
                    for (int i = 0; i < 100; i++, Thread.sleep(5))
                        send(peer, port, new Point(20 + i * 5, 40));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            // Busy-waits up to 1.5 s for the last point, x = 20 + 99*5 = 515; all 100 points are
            // then checked.
            for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end && !dotAt(d, new Point(515, 40));)
                ;
            for (int i = 0; i < 100; i++)
                assertTrue("point " + i, dotAt(d, new Point(20 + i * 5, 40)));
            // Had Draw echoed any received point, it would arrive within 300 ms; a timeout means
            // the test passes.
            peer.setSoTimeout(300);
            try {
                fail("sent back: " + receive(peer));
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    @Test
    public void twoCopiesDrawIntoEachOther() throws Exception {
        // The two ports are crossed, so each window's remote port is the other's local port.
        int a = freePort();
        int b = freePort();
        Draw one = start(a, b);
        Draw two = start(b, a);
        mouse(one, MouseEvent.MOUSE_PRESSED, new Point(100, 100));
        assertTrue(waitForDot(two, new Point(100, 100)));
        mouse(two, MouseEvent.MOUSE_DRAGGED, new Point(200, 150));
        assertTrue(waitForDot(one, new Point(200, 150)));
    }

    @Test
    public void invalidArgumentsStillDrawLocally() throws Exception {
        // Argument counts of 1, 2 and 4. The expected message depends on the count: {"5001"} has
        // length 1 and expects "Need: host port", while the other two expect "exiting".
        String[][] cases = { { "5001" }, { "5001", "localhost" }, { "5001", "localhost", "5002", "x" } };
        for (String[] args : cases) {
            // Cleared so each case only sees its own messages.
            output.reset();
            Draw d = new Draw(args);
            windows.add(d);
            String expected = args.length < 2 ? "Invalid Args; Need: host port" : "Invalid arguments, exiting";
            assertTrue(output.toString(), output.toString().contains(expected));
            assertTrue(d.isShowing());
            mouse(d, MouseEvent.MOUSE_PRESSED, new Point(70, 80));
            assertTrue(dotAt(d, new Point(70, 80)));
        }
    }

    private Draw start(int localPort, int remotePort) {
        // Arguments are the local port, the host and the remote port, in that order.
        Draw d = new Draw(new String[] { "" + localPort, "localhost", "" + remotePort });
        windows.add(d);
        return d;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port; the socket closes on return so Draw can bind
        // that port.
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static Component paper(Draw d) {
        // The paper is taken to be the first component of the content pane.
        return d.getContentPane().getComponent(0);
    }

    private static void mouse(Draw d, int id, Point p) throws Exception {
        Component paper = paper(d);
        // invokeAndWait makes the handler finish on the event thread before the test reads the
        // image; the event is a single left-button event.
        SwingUtilities.invokeAndWait(() -> paper.dispatchEvent(new MouseEvent(paper, id,
                System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1)));
    }

    private static BufferedImage paint(Draw d) throws Exception {
        Component paper = paper(d);
        BufferedImage image = new BufferedImage(paper.getWidth(), paper.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Painting into a TYPE_INT_RGB image, which has no alpha, lets getRGB match the opaque
        // Color.black.getRGB().
        SwingUtilities.invokeAndWait(() -> paper.paint(image.getGraphics()));
        return image;
    }

    /** Whether the 2x2 dot whose top-left corner is p shows any black. */
    private static boolean dotAt(Draw d, Point p) throws Exception {
        // Checks four pixels; for p = (10,20) these are (10,20), (11,20), (10,21) and (11,21).
        BufferedImage image = paint(d);
        for (int x = p.x; x < p.x + 2; x++)
            for (int y = p.y; y < p.y + 2; y++)
                if (image.getRGB(x, y) == Color.black.getRGB())
                    return true;
        return false;
    }

    private static boolean waitForDot(Draw d, Point p) throws Exception {
        // Polls every 50 ms for up to 5 s, since a received point is drawn by another thread some
        // time after it is sent.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50))
            if (dotAt(d, p))
                return true;
        return false;
    }

    private static void send(DatagramSocket from, int port, Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes it, so bytes holds the whole serialized object before the
        // packet is built.
        try (ObjectOutputStream os = new ObjectOutputStream(bytes)) {
            os.writeObject(o);
        }
        from.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), InetAddress.getLoopbackAddress(), port));
    }

    private static Object receive(DatagramSocket s) throws Exception {
        // A 1024-byte buffer; a longer datagram would be cut off by receive.
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        s.receive(packet);
        // Only the received length is read. A SocketTimeoutException from receive propagates to
        // the caller, as the echo check relies on.
        return new ObjectInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength())).readObject();
    }
}
