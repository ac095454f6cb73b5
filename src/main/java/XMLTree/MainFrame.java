package XMLTree;

import seltalin.filefilters.ExtensionFileFilter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The main application window.  Its desktop holds one TreeFrame per XML
 * file; its menus create, open, refresh, save and close those frames.
 * @see TreeFrame
 */
public class MainFrame extends JFrame implements ActionListener
{
	/**
	 * Distance between the locations of two frames placed one after another.
	 */
	protected static final int
		FRAME_OFFSET = 30;

	protected JDesktopPane
		desktop;
	protected JFileChooser
		fileChooser;

	protected int
		frameCount = 0;
	protected int
		nextLocation = 0;

	/**
	 * Constructor.  Creates the empty desktop and the menus.
	 */
	public MainFrame()
	{
		super("XMLTree");
		// The window must not close by itself, because exitAction disposes it only after every
		// frame has agreed to close, and a frame whose user cancels keeps the program running.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent event)
			{
				exitAction();
			}
		});

		desktop = new JDesktopPane();
		setContentPane(desktop);

		fileChooser = new JFileChooser();
		fileChooser.addChoosableFileFilter(new ExtensionFileFilter("xml"));

		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		addMenuItem(fileMenu, "New");
		addMenuItem(fileMenu, "Open...");
		addMenuItem(fileMenu, "Save");
		addMenuItem(fileMenu, "Save As...");
		addMenuItem(fileMenu, "Close");
		fileMenu.addSeparator();
		addMenuItem(fileMenu, "Exit");
		menuBar.add(fileMenu);
		JMenu treeMenu = new JMenu("Tree");
		addMenuItem(treeMenu, "Refresh");
		menuBar.add(treeMenu);
		setJMenuBar(menuBar);

		setSize(800, 600);
	}

	protected void addMenuItem(JMenu menu, String text)
	{
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(this);
		menu.add(item);
	}

	/**
	 * Gives each new frame its number.
	 * @return 1 for the first frame created, then 2, 3...
	 */
	public int getNewFrameNumber()
	{
		// The number is incremented before it is returned and never decremented, so closing a
		// frame never frees its number for reuse.
		return ++frameCount;
	}

	/**
	 * Finds where the next frame goes: each one a step below and to the right
	 * of the last, starting again at the top left before leaving the desktop.
	 * @param location Receives the x (width) and y (height) of the place.
	 */
	public void getNextInternalLocation(Dimension location)
	{
		// The counter starts again at 0 once the next step would pass either side of the desktop.
		// For example, with a desktop 540 high and nextLocation at 540, 570 > 540, so this frame
		// goes to 0,0.
		if (nextLocation + FRAME_OFFSET > desktop.getWidth()
			|| nextLocation + FRAME_OFFSET > desktop.getHeight())
			nextLocation = 0;
		location.setSize(nextLocation, nextLocation);
		nextLocation += FRAME_OFFSET;
	}

	/**
	 * Parses an XML document.
	 * @param source The XML text.
	 * @return The parsed document.
	 */
	public Document parse(InputSource source)
		throws ParserConfigurationException, SAXException, IOException
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(source);
	}

	/**
	 * Lets the user pick an XML file and opens it in a new frame.
	 */
	public void openAction()
	{
		if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;

		String fileName = fileChooser.getSelectedFile().getAbsolutePath();
		try
		{
			// A missing or unreadable file throws here, before any frame exists, so the user gets
			// a message and the desktop is unchanged.
			new TreeFrame(this, desktop, new FileInputStream(fileName),
				fileName);
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(this, e.toString());
		}
	}

	/**
	 * Closes every frame, each asking to save if it is changed, and ends the
	 * program once none is left.
	 */
	public void exitAction()
	{
		// getAllFrames returns an array, so frames closing during the loop do not disturb it.
		// Every internal frame on this desktop is expected to be a TreeFrame.
		for (JInternalFrame frame : desktop.getAllFrames())
		{
			((TreeFrame) frame).closeAction(false);
		}
		if (desktop.getAllFrames().length == 0)
			dispose();
	}

	/**
	 * Carries out the menu item chosen; the frame items act on the selected
	 * frame and do nothing when there is none.
	 * @param event Called by the menu item.
	 */
	public void actionPerformed(ActionEvent event)
	{
		String command = event.getActionCommand();
		if (command.equals("New"))
			new TreeFrame(this, desktop);
		else if (command.equals("Open..."))
			openAction();
		else if (command.equals("Exit"))
			exitAction();

		// The file commands above fall through to here harmlessly, since none of them matches a
		// frame command below.
		TreeFrame frame = (TreeFrame) desktop.getSelectedFrame();
		if (frame == null)
			return;
		if (command.equals("Save"))
			frame.saveAction();
		else if (command.equals("Save As..."))
			frame.saveAsAction();
		else if (command.equals("Close"))
			frame.closeAction(false);
		else if (command.equals("Refresh"))
			frame.refreshAction();
	}

	public static void main(String[] args)
	{
		// Swing components are built on the event thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				new MainFrame().setVisible(true);
			}
		});
	}
}
