import java.awt.Point;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/*
 * Communicator class
 * Handles the communications between paper objects
 * Run as a thread because it is uninterruptable, blocking I/O (UDP)
 * Pass it the paper object that it should update at construction and it will draw points on it.
 */

public class Communicator implements Runnable {
    /**
     * Local UDP port this instance listens on for points from the peer.
     */
    private int port;
    /**
     * UDP port on the remote host that outgoing points are sent to.
     */
    private int remotePort;    
    InetAddress remAddress;
    private Paper myPaper;    
    private DatagramSocket sendSock = null;
    private DatagramSocket getSock = null;
    private InetAddress server = null;
    
    
    //Constructor to build an initialized Communicator.
    public Communicator(int initPort, Paper p, String initServer, int initRemotePort, Paper initPaper)
    {
        remotePort = initRemotePort;
        port = initPort;
        // Received points are drawn on the last Paper argument.
        myPaper = initPaper;
        
        //Set up the UDP socket to send
        try {
            // If the host cannot be resolved or no socket can be opened, the whole program exits.
            remAddress = InetAddress.getByName(initServer);
            sendSock = new DatagramSocket();
        }
        catch (IOException ioe) {
            System.err.println(ioe);
            System.exit(1);
        }
        
        //Set up UDP socket to get
        try {
            // Binds the listening port; if it is already taken, the program exits.
            getSock = new DatagramSocket(port);
        }
        catch (IOException ioe) {
            System.err.println(ioe);
            System.exit(1);
        }

    }
    

    
    
    /**
     * Serializes one Point into a single datagram. A send failure is only printed, and the point
     * stays drawn locally.
     */
    public void packAndSend(Point p)
    {
        ByteArrayOutputStream byteStream = new
                ByteArrayOutputStream(1024);
        System.out.println("SENDING");
        try
        {
            ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(byteStream));
            // Pushes the stream header through the buffered layer into byteStream.
            os.flush();
            os.writeObject(p);
            // Without this flush the object bytes could stay in the BufferedOutputStream and the
            // datagram would be incomplete.
            os.flush();
            // retrieves byte array
            byte[] sendBuf = byteStream.toByteArray();
            DatagramPacket packet = new DatagramPacket(sendBuf, sendBuf.length, remAddress, remotePort);
            sendSock.send(packet);
        }
        catch (IOException e) {
            System.err.println(e); }  

        return;
    } 
    
    
    public void run()
    {
        // Never ends; the thread runs until the program exits.
        while (true)
        {
            // A serialized Point must fit in 1024 bytes; a longer datagram is cut off and fails to
            // deserialize.
            byte[] getBuf = new byte[1024];
            // create a packet backed by this buffer to receive into
            DatagramPacket packet = new DatagramPacket (getBuf, getBuf.length);
            try 
            {
                packet.setLength(getBuf.length);
                System.out.println("Receive");
                // Blocks until a datagram arrives.
                getSock.receive(packet);

                java.io.ByteArrayInputStream byteStream =
                        new java.io.ByteArrayInputStream(getBuf);
                java.io.ObjectInputStream is = new java.io.ObjectInputStream(
                        new java.io.BufferedInputStream(byteStream)) {
                    @Override
                    protected Class<?> resolveClass(java.io.ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                        // Accepts only java.awt.Point. Any other class raises
                        // InvalidClassException, which the IOException handler below prints before
                        // the loop continues. A String carries no class descriptor, so it is read
                        // and then refused by the ClassCastException handler below.
                        if (!Point.class.getName().equals(desc.getName())) {
                            throw new java.io.InvalidClassException(desc.getName(),
                                    "Unexpected class in point data");
                        }
                        return super.resolveClass(desc);
                    }
                };
                try
                {
                    Object o = is.readObject();
                    is.close();
                    System.out.println(o.toString());
                    myPaper.drawPoint((Point) o);
                }
                catch (ClassNotFoundException | ClassCastException e) {
                    System.err.println(e);
                }
            }
            catch (IOException e) {
                System.err.println("Exception:  " + e);
                e.printStackTrace();
            }
            try
            {
                // Takes the next datagram at once: a pause here would let the points of a fast
                // drag back up in the socket's receive buffer, which drops them when full.
                Thread.sleep(0);
            }catch(InterruptedException e)
            {
                System.err.println(e);
            }
        }
    }
}
