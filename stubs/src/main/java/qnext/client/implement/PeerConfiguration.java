// Stand-in for the host client's content-share configuration: a panel to pick the folder to share.
package qnext.client.implement;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PeerConfiguration
{
	private final String kind;
	private final File defaultFolder;
	private JTextField folderField = null;
	private JPanel panel = null;

	/**
	 * kind names what is shared ("music", "photos", "files"); defaultFolder is offered first.
	 */
	public PeerConfiguration(String kind, File defaultFolder)
	{
		this.kind = kind;
		this.defaultFolder = defaultFolder;
	}

	public String getContentTooltip()
	{
		return "Share " + kind + " with this contact";
	}

	/**
	 * Builds the options into the given panel: the folder to share and a button to choose it.
	 */
	public void initializeContentShare(JPanel panel)
	{
		this.panel = panel;
		folderField = new JTextField(defaultFolder.getAbsolutePath(), 24);
		JButton choose = new JButton("Choose...");
		choose.addActionListener(e -> chooseFolder());

		JPanel row = new JPanel(new BorderLayout(4, 0));
		row.setOpaque(false);
		row.add(folderField, BorderLayout.CENTER);
		row.add(choose, BorderLayout.EAST);

		panel.setLayout(new BorderLayout(0, 4));
		panel.add(new JLabel("Folder of " + kind + " to share:"), BorderLayout.NORTH);
		panel.add(row, BorderLayout.CENTER);
		panel.revalidate();
		panel.repaint();
	}

	private void chooseFolder()
	{
		JFileChooser chooser = new JFileChooser(new File(folderField.getText()));
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Share " + kind);
		if (chooser.showDialog(panel, "Choose") == JFileChooser.APPROVE_OPTION)
			folderField.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	/**
	 * The folder chosen (a File), or null before the options were shown or when none is given.
	 */
	public Object getContentShareData()
	{
		if (folderField == null || folderField.getText().trim().length() == 0)
			return null;
		return new File(folderField.getText().trim()).getAbsoluteFile();
	}

	/**
	 * Drops the options; success tells whether a share was made from them.
	 */
	public void closeContentShare(boolean success)
	{
		if (panel != null)
		{
			panel.removeAll();
			panel.revalidate();
			panel.repaint();
		}
		panel = null;
		folderField = null;
	}
}
