/*
 * Opens a 640x480 window holding a Paper. Given exactly three arguments, it links the paper to a
 * Communicator and runs that communicator's blocking UDP receive loop on its own thread, so the
 * window stays responsive.
 */
import java.awt.BorderLayout;

import javax.swing.JFrame;

public class Draw extends JFrame {
    private Paper p;
    private Communicator myCommunicator;
    private Thread commThread;
    
    
    public static void main(String[] args)
    {
        new Draw(args);
    }

    //Constructor to initialize paper and run the Communicator in a thread.
    public Draw(String[] args)
    {
        

        
        p = new Paper();
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        getContentPane().add(p, BorderLayout.CENTER);
        setSize(640, 480);
        setVisible(true);
        
        
        
        if(null == args || args.length < 2) 
        {
            System.err.println("Invalid Args; Need: host port");
            return;
        }
        
        // Arguments are local port, host and remote port: "5000 localhost 5001" listens on 5000
        // and sends points to localhost:5001. With any other count the window still opens, but
        // nothing is sent or received.
        if(!(null == args || null == args[1] || args.length != 3))
        {
            Integer localPort = new Integer(args[0]);
            Integer remotePort = new Integer(args[2]);
            myCommunicator = new Communicator(localPort, p, args[1], remotePort, p);
            p.setCommunicator(myCommunicator);
            commThread = new Thread(myCommunicator);
            commThread.start();
        }
        else
            System.out.println("Invalid arguments, exiting");
    }
}
