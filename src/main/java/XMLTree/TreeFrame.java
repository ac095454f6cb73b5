package XMLTree;

import seltalin.filefilters.ExtensionFileFilter;
import seltalin.gui.SemiEditableTableModel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;

/**
 * An internal frame which gives a tree and text view into an XML document.
 * Uses the XMLTreeNode class to accomplish the mapping from the XML
 * document to the tree.
 * @see XMLTreeNode
 *
 */
public class TreeFrame extends JInternalFrame implements Constants
{
	protected EventHandler
		eventHandler;
	protected XMLTreeNode
		currentNode;	
	protected DefaultTreeModel
		treeModel;
	protected SemiEditableTableModel
		tableModel;
	protected JFileChooser
		fileChooser;
	protected JTextArea
		textArea;
	protected JLabel
		cursorPosition;
	protected JSplitPane
		splitPane1, splitPane2;
	protected String
		currentFilename = null;
	protected boolean
		fileOpen = false;		//<unsaved> or <open>
	protected XMLTreeNode
		nodeClipboard;

	protected String
		changedText = null;

	protected int
		frameNumber;

	protected MainFrame
		parent;
	protected JDesktopPane
		desktop;

	/**
	 * Constructor.  Calls default-parameter constructor so this is an
	 * empty, unsaved file.
	 */
	public TreeFrame(MainFrame parent, JDesktopPane desktop)
	{
		// A null stream means no text is loaded and the file name is ignored, so currentFilename
		// stays null and the first save goes through Save As.
		this(parent, desktop, null, "<unsaved>");
	}


	/**
	 * Constructor.  Uses argument stream to prepopulate the text view with data.
	 * @param parent Main application window -- for resource purposes.
	 * @param desktop Window manager.
	 * @param stream Input stream describing an XML file.
	 * @param fileName File name of input stream, if applicable.
	 */
	public TreeFrame(MainFrame parent, JDesktopPane desktop,
		InputStream stream, String fileName)
	{
		//setup how to close
		setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
		setResizable(true);

		//send to window manager
		desktop.add(this);

		//initialize instance values
		this.parent = parent;
		this.desktop = desktop;
		frameNumber = this.parent.getNewFrameNumber();

		//frame features
		setIconifiable(true);
		setClosable(true);
		setMaximizable(true);

		//initialize other resources
		fileChooser = new JFileChooser();
		fileChooser.addChoosableFileFilter(new ExtensionFileFilter("xml"));

		//create and assign event handler
		eventHandler = new EventHandler(this);
		// The same handler also listens to the text area, tree and table, so it is created before
		// createCenterPane registers it there.
		addInternalFrameListener(eventHandler);

		//prepare for and add child components, then size
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		// createCenterPane creates textArea and both split panes, so it must run before
		// parseStream and before the dividers are set below.
		contentPane.add (createCenterPane(), BorderLayout.CENTER);
		setSize(300, 500);

		//place this frame in the next available free location
		Dimension location = new Dimension();
		// The Dimension is filled in by the parent and used only as a point: width is the x
		// position, height is the y position.
		this.parent.getNextInternalLocation(location);
		setLocation((int) location.getWidth(), (int) location.getHeight());

		//display window
		setVisible (true);

		//specify dividers
		splitPane1.setDividerLocation(0.5);
		splitPane2.setDividerLocation(0.5);

		//prepare contents specific to this frame's file
		if (stream != null)
		{
			parseStream(stream);
			currentFilename = fileName;
			setTitle("XML File: " + frameNumber + ": "+ currentFilename);
			// The loaded text becomes the saved baseline, so an untouched file does not prompt on
			// close.
			setNewChangedText();
		}
		else
		{
			//start with a fresh new XML file.
			textArea.setText(DEFAULT_NEW_XML_FILE);
			// changedText stays null here, so isChanged is true and closing prompts to save even
			// if the default text was never edited.
			setTitle("XML File: " + frameNumber + ": " + "<unsaved>");
		}

	}

	/**
	 * Lines are rejoined with NL, so line endings become NL and a final NL is always added. On a
	 * read error the text area may hold partial content and fileOpen stays false.
	 */
	protected void parseStream(InputStream stream)
	{
		try (BufferedReader reader =
				new BufferedReader(new InputStreamReader(stream)))
		{
			textArea.setText("");
			String line;
			while((line = reader.readLine()) != null)
			{
				textArea.append(line + NL);
			}
		}
		catch (Exception e)
		{
			JOptionPane.showInternalMessageDialog(this, e.toString());
			return;
		}

		fileOpen = true;
		return;
	}

	protected JComponent createCenterPane()
	{
		splitPane1 =
			new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				true,
				createCenterCenterPane(),
				createSouthCenterPane());
		splitPane1.setResizeWeight(0.5);
		splitPane1.setOneTouchExpandable(true);
		return splitPane1;
	}

	protected JComponent createSouthCenterPane()
	{
		//create text area
		textArea = new JTextArea();
		textArea.addCaretListener(eventHandler);
		JScrollPane textAreaScrollPane = new JScrollPane(textArea,
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		//create status text
		JPanel statusPanel = new JPanel(new BorderLayout());
		cursorPosition = new JLabel("Row: 1 Col: 1");
		cursorPosition.setBorder(BorderFactory.createBevelBorder(
			BevelBorder.LOWERED));
		statusPanel.add(cursorPosition, BorderLayout.WEST);
		statusPanel.add(new JPanel(), BorderLayout.CENTER);


		JPanel textAreaAndStatusPanel = new JPanel(new BorderLayout());
		textAreaAndStatusPanel.add(textAreaScrollPane, BorderLayout.CENTER);
		textAreaAndStatusPanel.add(statusPanel, BorderLayout.SOUTH);
		return textAreaAndStatusPanel;
	}

	protected JSplitPane createCenterCenterPane()
	{
		//create the tree view
		treeModel = new DefaultTreeModel (null);
		JTree tree = new JTree(treeModel);
		tree.getSelectionModel().setSelectionMode(
			TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setShowsRootHandles(true);
		tree.addTreeSelectionListener(eventHandler);
		JScrollPane treeScrollPane = new JScrollPane(tree,
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		//create the table view
		tableModel = new SemiEditableTableModel(new Object[][]{},
								 	  			columnNames, new int[]{1});
		tableModel.addTableModelListener(eventHandler);
		JTable table = new JTable(tableModel);
		table.getSelectionModel().setSelectionMode(
			ListSelectionModel.SINGLE_SELECTION);
		JScrollPane tableScrollPane = new JScrollPane(table,
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		//combine into a split pane
		splitPane2 =
			new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
							   true,
							   treeScrollPane,
							   tableScrollPane);
		splitPane2.setResizeWeight(0.5);
		splitPane2.setOneTouchExpandable(true);
		return splitPane2;
	}

	public String getText()
	{
		return textArea.getText();
	}

	public int getFrameNumber()
	{
		return frameNumber;
	}

	public boolean isChanged()
	{
		// A null baseline always counts as changed.
		return(changedText == null || !changedText.equals(textArea.getText()));
	}

	public void setNewChangedText()
	{
		changedText = textArea.getText();
	}

	/**
	 * close is true when called from internalFrameClosed, after the frame is already gone, so the
	 * prompt can only offer a save. When false, this method disposes the frame itself.
	 */
	public void closeAction(boolean close)
	{
		if (isChanged())
		{
			String finalTitle;
			int saveAnswer;

			//title shown in the dialog when the frame is closing
			finalTitle = currentFilename == null ? "<unsaved>" : currentFilename;
			finalTitle = String.valueOf(frameNumber) + ": " + finalTitle;

			//different behavior depending on whether this method is executed
			//from frame-closing or otherwise
			if (close)
			{
				// The frame is already closed, so only Yes and No are offered.
				saveAnswer = JOptionPane.showInternalConfirmDialog(desktop,
					"This file is not saved! Would you like to save?",
					finalTitle,
					JOptionPane.YES_NO_OPTION);
			}
			else
			{
				// This dialog also offers Cancel, which keeps the frame open.
				saveAnswer = JOptionPane.showInternalConfirmDialog(desktop,
					"This file is not saved! Would you like to save?");
			}

			//user asks to close without saving -> closes file
			//user asks to close and save -> closes only if the save succeeded
			//user cancels or dismisses close -> never close
			switch (saveAnswer)
			{
				case JOptionPane.YES_OPTION:
					saveAction();
					// Still changed means the save failed or Save As was cancelled, so the frame
					// stays open.
					if (isChanged())
						return;
					break;
				case JOptionPane.NO_OPTION:
					if (!close)
					{
						// dispose fires internalFrameClosed, which calls this method again with
						// close true; resetting the baseline first keeps that call from prompting
						// a second time.
						setNewChangedText();
						dispose();
					}
					return;
				case JOptionPane.CANCEL_OPTION:
				case JOptionPane.CLOSED_OPTION:
					return;
			}
		}
		// Reached when nothing was changed or the save succeeded.
		if (!close)
			dispose();
		return;
	}

	public void saveAction()
	{
		if (currentFilename == null)
		{
			//get a new filename and save it
			saveAsAction();
		}
		else
		{
			//re-save file
			try
			{
				PrintWriter writer =
					new PrintWriter(new FileOutputStream(currentFilename));
				writer.print(textArea.getText());
				writer.close();
				// PrintWriter does not throw on write errors; checkError after close is the only
				// way a failed write is detected here.
				if (writer.checkError())
					throw new IOException("Could not write " + currentFilename);
			}
			catch (IOException e)
			{
				JOptionPane.showInternalMessageDialog(desktop, e.toString());
				return;
			}
			// The baseline moves only after a successful write.
			setNewChangedText();
		}
		return;
	}

	public void saveAsAction()
	{
		File newFile = null;
		int fileAnswer = fileChooser.showSaveDialog(this);
		switch (fileAnswer)
		{
			case JFileChooser.CANCEL_OPTION:
				return;
			case JFileChooser.APPROVE_OPTION:
				newFile = fileChooser.getSelectedFile();
				if (newFile.exists())
				{
					int answer = JOptionPane.showInternalConfirmDialog(desktop,
						"This file already exists...overwrite?",
						"Select an Option",
						JOptionPane.YES_NO_OPTION);
					// Anything but Yes, including closing the dialog, leaves the name unchanged
					// and saves nothing.
					if (answer != JOptionPane.YES_OPTION)
						return;
				}
				// The name and title change before the write, so they stay set even if the write
				// below fails.
				currentFilename = newFile.getAbsolutePath();
				break;
			case JFileChooser.ERROR_OPTION:
				return;
		}

		//set to appropriate current name, set header
		setTitle("XML File: " + frameNumber + ": " + currentFilename);

		//save the file (create new one)
		try
		{
			PrintWriter writer =
				new PrintWriter(new FileOutputStream(newFile));
			writer.print(textArea.getText());
			writer.close();
			if (writer.checkError())
				throw new IOException("Could not write " + newFile);
		}
		catch (IOException e)
		{
			JOptionPane.showInternalMessageDialog(desktop, e.toString());
			return;
		}
		setNewChangedText();
		return;
	}

	/**
	 * Takes the text from the document view, parses, and loads into internal
	 * tree view.
	 */
	public void refreshAction()
	{
		Document newDoc = null;
		InputSource source;
		try
		{
			source = new InputSource(new StringReader(textArea.getText()));
			// Parse errors are swallowed; a null document leaves the current tree as it was.
			newDoc = parent.parse(source);
		} catch (Exception e) {}

		if (newDoc == null)
			return;

		// Merges adjacent text nodes so each text run becomes a single tree node.
		newDoc.normalize();
		// The tree wraps the DOM as it is now; later edits to the text area show only after
		// another refresh.
		XMLTreeNode root = new XMLTreeNode(newDoc);

		treeModel.setRoot(root);
		((JComponent) getContentPane()).revalidate();
		repaint();

		fileOpen = true;
		return;
	}

	/**
	 * This class handles listener events for tree frames.  When a file is
	 * closed, it asks whether the user wants to save if the file is dirty.
	 * When a node is selected, put its information in the table.  When a table
	 * cell is edited, update the tree display and, if necessary, attributes in
	 * the file.
	 */
	static class EventHandler
		extends InternalFrameAdapter
		implements TreeSelectionListener, TableModelListener, CaretListener
	{
		private final TreeFrame treeFrame;

		EventHandler(TreeFrame frame)
		{
			super();
			this.treeFrame = frame;
		}

		/**
		 * Handles internal frame closure events -- prompts the user to save,
		 * if they so choose.
		 * @param event The up-the-hierarchy event (not used).
		 */
		public void internalFrameClosed(InternalFrameEvent event)
		{
			treeFrame.closeAction(true);
		}

		/**
		 * Implementer for TableModelListener.  If a cell change is detected,
		 * update the tree view and the attributes in Document.
		 * @param event Called by the table view once it is changed.
		 */
		public void tableChanged(TableModelEvent event)
		{
			if (treeFrame.currentNode == null)
				return;

			if (event.getType() != TableModelEvent.UPDATE)
				return;

			// Column 0 holds the attribute name and column 1 its value. The Node Name and Node
			// Value rows match no attribute, since XML names cannot contain spaces, so edits to
			// them do not reach the DOM.
			int row = event.getFirstRow();

			//write back to attribute in some persistent memory!
			treeFrame.currentNode.setAttribute(
				(String) treeFrame.tableModel.getValueAt(row, 0),
				(String) treeFrame.tableModel.getValueAt(row, 1));
			treeFrame.treeModel.reload();
		}

		/**
		 * Implementer for TreeSelectionListener.  If a node (or sub-nodes) is
		 * selected, display information in that node in the table view.
		 * @param event Called by the tree view when it is reselected.
		 */
		public void valueChanged(TreeSelectionEvent event)
		{
			TreePath nodePath = event.getPath();
			XMLTreeNode node = (XMLTreeNode) nodePath.getLastPathComponent();

			// Set before the null check, so a null node also clears the node that table edits
			// write to.
			treeFrame.currentNode = node;
			if (node == null)
				return;

			//remove all old values and provide model for new
			while (treeFrame.tableModel.getRowCount() > 0)
				treeFrame.tableModel.removeRow(0);
			treeFrame.tableModel.addRow(new Object[]
				{"Node Name", node.getNode().getNodeName()});
			// The value row appears only when non-empty, so attribute rows start at index 1 or 2.
			if (node.getNode().getNodeValue() != null
			 	&& node.getNode().getNodeValue().length() != 0)
				treeFrame.tableModel.addRow(new Object[]
				{"Node Value", node.getNode().getNodeValue()});

			NamedNodeMap map = node.getNode().getAttributes();
			if (map != null)
			{
				for (int i = 0; i < map.getLength(); i ++)
				{
					treeFrame.tableModel.addRow(new Object[]
						{map.item(i).getNodeName(),
						 map.item(i).getNodeValue()});
				}
			}

			((JComponent) treeFrame.getContentPane()).revalidate();
			treeFrame.repaint();
			return;
		}

		public void caretUpdate(CaretEvent event)
		{
			int location = event.getDot();
			int lines = 0;
			int chars = 0;
			String text = treeFrame.textArea.getText();

			int lineStart = 0;
			while (location >= 0)
			{
				chars = text.indexOf(NL, lineStart) - lineStart;
				// No further NL, or a caret inside this line, means the column is the remaining
				// offset.
				if (chars < 0 || chars > location)
					chars = location;
				location -= (chars + NL.length());
				lineStart += (chars + NL.length());
				if (location >= 0)
					lines ++;
			}

			treeFrame.cursorPosition.setText("Row: " + (lines + 1) +
				" Col: " + (chars + 1));
			return;
		}


	}
}
