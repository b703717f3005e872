/*
 * Lets the user edit a ProtocolAccount's host, port, resource and security mode in a skinned
 * dialog. Every edit goes into the object returned by settings.copy(). The caller builds the
 * dialog and then calls getResult, which shows it, disposes it once setVisible returns and hands
 * back the edited copy only if OK passed validation. Radio clicks write the security flags into
 * the copy at once, while text fields are copied in only by a successful validateInput. When not
 * editable, every input is disabled and validation accepts without reading the fields.
 */
package qnext.peernode.message.external;

import com.qnext.skin.ApplicationCallback;
import com.qnext.skin.InstanceLabel;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.InstanceRadioButton;
import com.qnext.skin.InstanceTextField;
import com.qnext.skin.Skin;
import com.qnext.skin.SkinDialog;
import com.qnext.skin.StatusControl;
import com.qnext.utility.Toolbox;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

import qnext.services.api.PeerMenuAPI;

public class ProtocolConnectDialog implements ApplicationCallback, ActionListener
{
	private StatusControl statusControl = null;
	private InstanceTextField hostField = null;
	private InstanceTextField portField = null;
	private InstanceTextField resourceField = null;
	private InstanceRadioButton tlsButton = null;
	private InstanceRadioButton plainButton = null;
	private InstanceRadioButton sslButton = null;
	private InstanceRadioButton tlsAvailableButton = null;
	private SkinDialog dialog = null;
	private PeerMenuAPI menuApi = null;
	private ProtocolAccount settings = null;
	private boolean accepted = false;
	private boolean editable = true;
	
	public ProtocolConnectDialog(ExternalProtocolManager protocolManager, 
			JFrame parentFrame, ProtocolAccount settings, boolean editable)
	{
		Skin.validateThread();
		this.settings = settings.copy();
		this.editable = editable;
		this.menuApi = protocolManager.getPeerMenuAPI();
		try
		{
			this.buildDialog(parentFrame, editable);
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
	}

	/**
	 * Returns null unless parseAction saw OK with valid input. That includes the case where
	 * buildDialog failed and no dialog exists.
	 */
	public ProtocolAccount getResult()
	{
		Skin.validateThread();
		if (this.dialog != null)
		{
			this.dialog.setVisible(true);
			this.dialog.dispose();
		}
		return(this.accepted==true?this.settings:null);
	}
	
	/**
	 * Always returns false so validateInput can return its result directly. The error shows on
	 * status identity 2, registered in buildDialog, and focus moves to the faulty field.
	 */
	private boolean showFieldError(InstanceQuery instance, String errorKey)
	{
		String error = this.menuApi.skin.getSkin().findStringTableEntry(errorKey);
		if (this.statusControl != null)
		{
			this.statusControl.setStatus("");
			this.statusControl.setTimedStatus(2, error);
		}
		instance.getBaseComponent().requestFocusInWindow();
		return(false);
	}
	
	private boolean validateInput()
	{
		// A non-editable dialog skips every check and leaves host, port and resource as copied.
		if (this.editable==true)
		{
			String host = this.hostField.getText();
			if (host.length() < 3)
				return(this.showFieldError(this.hostField, "protocol.connect.error.1"));
			// Only the first dot is checked: it must be neither the first nor the last character.
			// "a.b" passes, while ".ab" and "ab." fail, and "a.b." passes.
			if ((host.indexOf('.') < 1) || (host.indexOf('.') >= host.length()-1))
				return(this.showFieldError(this.hostField, "protocol.connect.error.1"));
			
			// A port that does not parse stays 0 and fails the range check. Only 1 to 65535 is
			// accepted.
			int port = 0;
			try
			{
				port = Integer.parseInt(this.portField.getText());
			}
			catch (Throwable error)
			{
			}
			if ((port <= 0) || (port > 0xFFFF))
				return(this.showFieldError(this.portField, "protocol.connect.error.2"));
			
			String resource = this.resourceField.getText();
			if (resource.length() < 1)
				return(this.showFieldError(this.resourceField, "protocol.connect.error.3"));
			
			// Written only after all three checks pass, so a rejected form leaves these settings
			// unchanged.
			this.settings.host = host;
			this.settings.clientName = resource;
			this.settings.port = port;
		}
		return(true);		
	}
	
	public void parseAction(InstanceQuery instance, String[] components, int count)
	{
		Skin.validateThread();
		// components[2] is read only when count exceeds 2. If validation fails, the dialog stays
		// open.
		if ((count > 2) && (components[2].equalsIgnoreCase("ok")))
		{
			if (this.validateInput()==true)
			{
				this.accepted = true;
				this.dialog.setVisible(false);
			}
		}
	}

	private void updateRadioButtons()
	{
		// Only four flag combinations map to a button. Any other combination with tlsRequired set,
		// such as sslEnabled and useXmpp both false, selects none. Plain is selected whenever
		// tlsRequired is false.
		this.plainButton.setSelected(this.settings.tlsRequired==false);
		this.tlsButton.setSelected((this.settings.tlsRequired==true) && 
			(this.settings.sslEnabled==true) && (this.settings.useXmpp==true));
		this.sslButton.setSelected((this.settings.tlsRequired==true) && 
				(this.settings.sslEnabled==true) && (this.settings.useXmpp==false));
		this.tlsAvailableButton.setSelected((this.settings.tlsRequired==true) && 
			(this.settings.sslEnabled==false) && (this.settings.useXmpp==true));		
	}
	
	public void actionPerformed(ActionEvent event)
	{
		// Each button writes all three flags, and plain also sets useXmpp to true. Resyncing
		// afterward means only the clicked button appears selected.
		if (event.getSource()==this.tlsButton)
		{
			this.settings.tlsRequired = true;
			this.settings.sslEnabled = true;
			this.settings.useXmpp = true;
		}
		else if (event.getSource()==this.sslButton)
		{
			this.settings.tlsRequired = true;
			this.settings.sslEnabled = true;
			this.settings.useXmpp = false;
		}
		else if (event.getSource()==this.tlsAvailableButton)
		{
			this.settings.tlsRequired = true;
			this.settings.sslEnabled = false;
			this.settings.useXmpp = true;
		}
		else if (event.getSource()==this.plainButton)
		{
			this.settings.tlsRequired = false;
			this.settings.sslEnabled = false;
			this.settings.useXmpp = true;
		}
		this.updateRadioButtons();
	}
	
	private void buildDialog(JFrame parentFrame, boolean editable) throws Exception
	{
		// A null parent falls back to the skin's frame 0.
		if (parentFrame==null)
			parentFrame = this.menuApi.skin.getFrame(0);
		this.dialog = new SkinDialog(this.menuApi.skin.getSkin(), 
				this, parentFrame, "PROTOCOL_CONNECT", true, null);
		ProtocolAccountDialog.setProtocolIcon(this.dialog,
				this.settings.protocol, this.settings.accountType);
		InstanceLabel title = (InstanceLabel)this.dialog.getSkinContentPane().
			findComponent("PROTOCOL_CONNECT.title", InstanceLabel.class);
		String protocolName = ExternalClient.getProtocolName(
				this.settings.protocol, this.settings.accountType);
		title.setText(Toolbox.replaceAll(this.menuApi.skin.getSkin().findStringTableEntry(
			"protocol.connect.Header"), "%1", protocolName));
		
		this.hostField = (InstanceTextField)this.dialog.getSkinContentPane().
			findComponent("PROTOCOL_CONNECT.host", InstanceTextField.class);
		this.resourceField = (InstanceTextField)this.dialog.getSkinContentPane().
			findComponent("PROTOCOL_CONNECT.resource", InstanceTextField.class);
		this.portField = (InstanceTextField)this.dialog.getSkinContentPane().
			findComponent("PROTOCOL_CONNECT.port", InstanceTextField.class);

		// Fields and radio buttons are filled from the copied settings before listeners are
		// attached.
		this.hostField.setText(this.settings.host);
		this.resourceField.setText(this.settings.clientName);
		this.portField.setText(Integer.toString(this.settings.port));

		this.tlsButton = (InstanceRadioButton)this.dialog.getSkinContentPane().
			findComponent("PROTOCOL_CONNECT.tls", InstanceRadioButton.class);
		this.plainButton = (InstanceRadioButton)this.dialog.getSkinContentPane().
			findComponent("PROTOCOL_CONNECT.plain", InstanceRadioButton.class);
		this.sslButton = (InstanceRadioButton)this.dialog.getSkinContentPane().
			findComponent("PROTOCOL_CONNECT.ssl", InstanceRadioButton.class);
		this.tlsAvailableButton = (InstanceRadioButton)this.dialog.getSkinContentPane().
			findComponent("PROTOCOL_CONNECT.tls.avail", InstanceRadioButton.class);
		this.updateRadioButtons();
		
		this.tlsButton.addActionListener(this);
		this.plainButton.addActionListener(this);
		this.sslButton.addActionListener(this);
		this.tlsAvailableButton.addActionListener(this);
				
		InstanceLabel status = (InstanceLabel)this.dialog.getSkinContentPane()
			.findComponent("Status", InstanceLabel.class);
		// The status label is optional. Without it, validation errors only move focus to the
		// field.
		if (status != null)
		{
			this.statusControl = new StatusControl(status);
			// A dark red is used when the skin defines no Status.Error.Color.
			Color errorColor = this.menuApi.skin.getSkin().resolveColor("Status.Error.Color",
					new Color(0x80,0,0));
			this.statusControl.registerIdentity(2,
					"error", errorColor);
		}
		
		// Disabled inputs pair with validateInput skipping its checks, so OK returns the settings
		// unchanged apart from any radio state.
		if (editable==false)
		{
			this.hostField.setEnabled(false);
			this.resourceField.setEnabled(false);
			this.portField.setEnabled(false);
			this.tlsButton.setEnabled(false);
			this.plainButton.setEnabled(false);
			this.sslButton.setEnabled(false);
			this.tlsAvailableButton.setEnabled(false);
		}
	}
}
