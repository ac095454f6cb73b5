/*
 * Drives a shown MainFrame through its menu items on the event thread, then checks the frames,
 * text, tables and files that result. Each test runs with its setup and teardown inside one
 * invokeAndWait call, so modal dialogs cannot be answered directly. Instead, Swing timers are
 * queued before the click; while a dialog runs its own event loop, a timer finds the dialog's
 * component and sets the answer. The timers are kept in a list so teardown can stop any that never
 * fired.
 */
package XMLTree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.w3c.dom.Document;

/**
 * Runs each job through the menus of a shown MainFrame, on the event thread.
 * Dialogs are answered by a timer as soon as they show.
 */
public class MainFrameTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Wraps the whole statement, setup and teardown included, in invokeAndWait. A failure is
	 * caught inside and rethrown here as itself rather than wrapped by invokeAndWait, so JUnit
	 * reports the original assertion.
	 */
	@Rule
	public TestRule onEventThread = (base, description) -> new Statement()
	{
		public void evaluate() throws Throwable
		{
			Throwable[] thrown = new Throwable[1];
			SwingUtilities.invokeAndWait(() ->
			{
				try
				{
					base.evaluate();
				}
				catch (Throwable t)
				{
					thrown[0] = t;
				}
			});
			if (thrown[0] != null)
				throw thrown[0];
		}
	};

	private MainFrame mainFrame;
	/**
	 * Timers started by whenShown; each stops itself once it answers, and stop() ends the rest so
	 * none can fire into a later test.
	 */
	private final List<Timer> answers = new ArrayList<>();

	@Before
	public void start()
	{
		mainFrame = new MainFrame();
		mainFrame.setVisible(true);
	}

	@After
	public void stop()
	{
		answers.forEach(Timer::stop);
		mainFrame.dispose();
	}

	private void click(String text)
	{
		// Clicks the item without opening its menu; any dialog it opens blocks here until a queued
		// timer answers it.
		find(mainFrame.getJMenuBar(), JMenuItem.class, text).doClick();
	}

	private TreeFrame selected()
	{
		return (TreeFrame) mainFrame.desktop.getSelectedFrame();
	}

	/**
	 * Finds the first showing component of a type, with the given text when
	 * it is a menu item.
	 */
	private static <T> T find(Component component, Class<T> type, String text)
	{
		// Menu items match even when not showing, since the items of a closed menu never show; the
		// text cast assumes text is only passed with a menu item type.
		if (type.isInstance(component) && (component.isShowing()
			|| component instanceof JMenuItem)
			&& (text == null || text.equals(((JMenuItem) component).getText())))
			return type.cast(component);
		// A JMenu keeps its items in its popup menu rather than as its own children, so
		// getMenuComponents is needed to reach them.
		Component[] children = component instanceof JMenu
			? ((JMenu) component).getMenuComponents()
			: ((Container) component).getComponents();
		for (Component child : children)
		{
			T found = find(child, type, text);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Answers the next dialog holding a component of the type once it shows.
	 */
	private <T> void whenShown(Class<T> type, Consumer<T> answer)
	{
		// The test holds the event thread, so this timer's 50 ms ticks are only handled while a
		// modal dialog pumps events; it keeps polling until the wanted component shows.
		Timer timer = new Timer(50, null);
		timer.addActionListener(event ->
		{
			for (Window window : Window.getWindows())
			{
				T found = find(window, type, null);
				// The isRunning check keeps a second window found in the same tick from being
				// answered as well.
				if (found != null && timer.isRunning())
				{
					timer.stop();
					answer.accept(found);
				}
			}
		});
		answers.add(timer);
		timer.start();
	}

	private void choose(File file)
	{
		whenShown(JFileChooser.class, chooser ->
		{
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	private void answer(int option)
	{
		whenShown(JOptionPane.class, pane -> pane.setValue(option));
	}

	private File xmlFile(String text) throws Exception
	{
		File file = folder.newFile();
		Files.writeString(file.toPath(), text);
		return file;
	}

	/**
	 * Refresh parses the text so the tree model holds the document before any node is selected.
	 */
	private TreeFrame openRefreshed(String text) throws Exception
	{
		choose(xmlFile(text));
		click("Open...");
		click("Refresh");
		return selected();
	}

	@Test
	public void startShowsEmptyDesktopWhoseFrameItemsDoNothing()
	{
		assertNotNull(find(mainFrame.getJMenuBar(), JMenuItem.class, "Exit"));
		for (String item : new String[]{"Save", "Save As...", "Close", "Refresh"})
			click(item);
		assertEquals(0, mainFrame.desktop.getAllFrames().length);
	}

	@Test
	public void newOpensNumberedFramesCascadingOnTheDesktop()
	{
		click("New");
		TreeFrame first = selected();
		click("New");
		TreeFrame second = selected();

		assertEquals("XML File: 1: <unsaved>", first.getTitle());
		assertEquals("XML File: 2: <unsaved>", second.getTitle());
		assertEquals(Constants.DEFAULT_NEW_XML_FILE, second.getText());
		assertNotEquals(first.getLocation(), second.getLocation());

		// Without wrapping, the 32nd frame would sit at 930 pixels, past the 800-pixel-wide
		// window, so every location staying inside the desktop shows the cascade starts again at
		// the top left.
		for (int i = 0; i < 30; i ++)
			click("New");
		for (JInternalFrame frame : mainFrame.desktop.getAllFrames())
		{
			Point location = frame.getLocation();
			assertTrue(location.toString(), mainFrame.desktop.contains(location));
		}
	}

	@Test
	public void openShowsFileTextUnderItsPath() throws Exception
	{
		File file = xmlFile("<a>" + Constants.NL + "</a>" + Constants.NL);
		choose(file);
		click("Open...");

		assertEquals("XML File: 1: " + file.getAbsolutePath(), selected().getTitle());
		assertEquals("<a>" + Constants.NL + "</a>" + Constants.NL, selected().getText());
		assertFalse(selected().isChanged());
	}

	@Test
	public void openUnreadableFileShowsMessageAndNoFrame()
	{
		File missing = new File(folder.getRoot(), "missing.xml");
		String[] message = new String[1];
		choose(missing);
		// Queued after choose, so the chooser's timer answers first and this one waits for the
		// error message that follows.
		whenShown(JOptionPane.class, pane ->
		{
			message[0] = pane.getMessage().toString();
			pane.setValue(JOptionPane.OK_OPTION);
		});
		click("Open...");

		assertTrue(message[0], message[0].contains(missing.getPath()));
		assertEquals(0, mainFrame.desktop.getAllFrames().length);
	}

	@Test
	public void refreshShowsDocumentAndKeepsTreeOnMalformedText()
	{
		click("New");
		click("Refresh");
		XMLTreeNode root = (XMLTreeNode) selected().treeModel.getRoot();
		assertEquals("root",
			((Document) root.getNode()).getDocumentElement().getNodeName());

		// An unclosed element fails to parse; the same root object remaining in the model shows
		// the old tree is kept.
		selected().textArea.setText("<root>");
		click("Refresh");
		assertSame(root, selected().treeModel.getRoot());
	}

	@Test
	public void selectingNodeListsNameValueAndAttributes() throws Exception
	{
		TreeFrame frame = openRefreshed("<a x=\"1\" y=\"2\">text</a>");
		JTree tree = find(frame, JTree.class, null);
		XMLTreeNode root = (XMLTreeNode) frame.treeModel.getRoot();
		XMLTreeNode element = (XMLTreeNode) root.getChildAt(0);

		// Two attributes give three rows: row 0 holds the name a, and rows 1 and 2 hold attributes
		// x and y in order.
		tree.setSelectionPath(new TreePath(new Object[]{root, element}));
		assertEquals(3, frame.tableModel.getRowCount());
		assertEquals("a", frame.tableModel.getValueAt(0, 1));
		assertEquals("x", frame.tableModel.getValueAt(1, 0));
		assertEquals("2", frame.tableModel.getValueAt(2, 1));

		// A text node gives two rows, the second named Node Value and holding the text.
		tree.setSelectionPath(new TreePath(
			new Object[]{root, element, element.getChildAt(0)}));
		assertEquals(2, frame.tableModel.getRowCount());
		assertEquals("Node Value", frame.tableModel.getValueAt(1, 0));
		assertEquals("text", frame.tableModel.getValueAt(1, 1));
	}

	@Test
	public void editingAttributeValueSetsItInTheDocument() throws Exception
	{
		TreeFrame frame = openRefreshed("<a x=\"1\">t</a>");
		JTree tree = find(frame, JTree.class, null);
		JTable table = find(frame, JTable.class, null);
		XMLTreeNode root = (XMLTreeNode) frame.treeModel.getRoot();
		TreePath path = new TreePath(new Object[]{root, root.getChildAt(0)});
		tree.setSelectionPath(path);

		// Only the value column of an attribute row is editable, and setting it writes straight
		// into the DOM attribute.
		assertFalse(table.isCellEditable(1, 0));
		assertTrue(table.isCellEditable(1, 1));
		table.setValueAt("9", 1, 1);
		assertEquals("9", ((Document) root.getNode()).getDocumentElement()
			.getAttribute("x"));

		// Clearing and reselecting makes the table rebuild from the document, so it shows the
		// stored 9.
		tree.clearSelection();
		tree.setSelectionPath(path);
		assertEquals("9", frame.tableModel.getValueAt(1, 1));

		tree.setSelectionPath(path.pathByAddingChild(
			root.getChildAt(0).getChildAt(0)));
		// Editing the text node's row leaves the document's text unchanged.
		table.setValueAt("u", 1, 1);
		assertEquals("t", ((Document) root.getNode()).getDocumentElement()
			.getTextContent());
	}

	@Test
	public void caretShowsRowAndColumn()
	{
		click("New");
		TreeFrame frame = selected();
		String text = frame.getText();
		// The default first line, <?xml version="1.0"?>, has 21 characters, so secondLine is 22:
		// caret 21 is row 1, column 22, and caret 22 is row 2, column 1, with both counted from
		// one.
		int secondLine = text.indexOf(Constants.NL) + 1;

		frame.textArea.setCaretPosition(secondLine - 1);
		assertEquals("Row: 1 Col: " + secondLine, frame.cursorPosition.getText());
		frame.textArea.setCaretPosition(secondLine);
		assertEquals("Row: 2 Col: 1", frame.cursorPosition.getText());
		frame.textArea.setCaretPosition(secondLine + 2);
		assertEquals("Row: 2 Col: 3", frame.cursorPosition.getText());
	}

	@Test
	public void saveWritesToTheFrameFileOrGoesToSaveAs() throws Exception
	{
		File file = new File(folder.getRoot(), "new.xml");
		click("New");
		choose(file);
		// The frame has no file yet, so Save goes to the chooser, answered with new.xml; the
		// second Save writes there with no dialog queued.
		click("Save");
		assertEquals(Constants.DEFAULT_NEW_XML_FILE, Files.readString(file.toPath()));
		assertEquals("XML File: 1: " + file.getAbsolutePath(), selected().getTitle());

		selected().textArea.setText("<b/>");
		click("Save");
		assertEquals("<b/>", Files.readString(file.toPath()));
		assertFalse(selected().isChanged());
	}

	@Test
	public void saveAsAsksBeforeOverwriting() throws Exception
	{
		File file = xmlFile("<old/>");
		click("New");

		choose(file);
		// Answering No to the overwrite question leaves the old contents and the unsaved title.
		answer(JOptionPane.NO_OPTION);
		click("Save As...");
		assertEquals("<old/>", Files.readString(file.toPath()));
		assertEquals("XML File: 1: <unsaved>", selected().getTitle());

		choose(file);
		answer(JOptionPane.YES_OPTION);
		click("Save As...");
		assertEquals(Constants.DEFAULT_NEW_XML_FILE, Files.readString(file.toPath()));
		assertEquals("XML File: 1: " + file.getAbsolutePath(), selected().getTitle());
	}

	@Test
	public void closeAsksOnlyForUnsavedChanges() throws Exception
	{
		click("New");
		// A new frame asks before closing, and Cancel keeps it open.
		answer(JOptionPane.CANCEL_OPTION);
		click("Close");
		assertEquals(1, mainFrame.desktop.getAllFrames().length);
		//dismissing the dialog keeps the frame; the No waits for the next Close
		answer(JOptionPane.CLOSED_OPTION);
		answer(JOptionPane.NO_OPTION);
		click("Close");
		assertEquals(1, mainFrame.desktop.getAllFrames().length);
		click("Close");
		assertEquals(0, mainFrame.desktop.getAllFrames().length);

		File file = xmlFile("<a/>");
		choose(file);
		click("Open...");
		// An opened, unedited frame closes without a dialog, so no answer is queued.
		click("Close");
		assertEquals(0, mainFrame.desktop.getAllFrames().length);

		choose(file);
		click("Open...");
		selected().textArea.setText("<b/>");
		// Yes writes the edited text to the frame's file before the frame closes.
		answer(JOptionPane.YES_OPTION);
		click("Close");
		assertEquals("<b/>", Files.readString(file.toPath()));
		assertEquals(0, mainFrame.desktop.getAllFrames().length);
	}

	@Test
	public void exitEndsOnlyWhenEveryFrameIsClosed()
	{
		click("New");
		// Cancel keeps the one frame open, so exitAction leaves the main window displayable.
		answer(JOptionPane.CANCEL_OPTION);
		click("Exit");
		assertTrue(mainFrame.isDisplayable());
		assertEquals(1, mainFrame.desktop.getAllFrames().length);

		answer(JOptionPane.NO_OPTION);
		// The close event reaches exitAction through the window listener, since the default close
		// operation does nothing.
		mainFrame.dispatchEvent(
			new WindowEvent(mainFrame, WindowEvent.WINDOW_CLOSING));
		assertEquals(0, mainFrame.desktop.getAllFrames().length);
		assertFalse(mainFrame.isDisplayable());
	}
}
