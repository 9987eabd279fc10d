import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JPanel;

/*
* Paper class
* This is our applications paper
* Stores a set of points that have been "drawn" and can used to recolor the
* paper if it is updated.
*/

class Paper extends JPanel {
        /**
         * Holds Points; equal coordinates are stored once. The receive thread adds to it while the
         * window paints it, so it is a concurrent set.
         */
        private Set points = ConcurrentHashMap.newKeySet(); 
        private Communicator myCommunicator;
        
        
        public void setCommunicator(Communicator c)
        {
            myCommunicator = c;
        }
        
        public Paper() { 
                setBackground(Color.white); 
	
                
                addMouseListener(new PressListener());
                addMouseMotionListener(new DragListener());
        }

        

        public void paintComponent(Graphics g) { 
            super.paintComponent(g); 
            g.setColor(Color.black); 
            Iterator i = points.iterator(); 
            while (i.hasNext()) { 
                    Point p = (Point) i.next(); 
                    // Each point is drawn as a 2x2 dot with its top-left corner at the point.
                    g.fillOval(p.x, p.y, 2, 2); 
            } 
        }

        /**
         * Only local mouse points are sent. Points from the peer go through drawPoint alone, so
         * they are never sent back.
         */
        private void addPoint(Point p) { 
            drawPoint(p);
            // no communicator when started without valid arguments
            if (myCommunicator != null)
                myCommunicator.packAndSend(p);
        }
        public void drawPoint(Point p)
        {
            points.add(p); 
            repaint(); 
        }

        class PressListener extends MouseAdapter {
                public void mousePressed(MouseEvent e) { 
                        addPoint(e.getPoint()); 
		}
        }

        /**
         * Adds one point per drag event, so a fast drag leaves gaps between dots.
         */
        class DragListener extends MouseMotionAdapter { 
                public void mouseDragged(MouseEvent e) { 
                        addPoint(e.getPoint()); 
                }
        }
}
