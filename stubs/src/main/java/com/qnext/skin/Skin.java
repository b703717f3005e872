// Stand-in for the host client's skin engine: holds what the skin views define (frames, strings, menus, templates, constants, colours) and builds frames into Swing.
package com.qnext.skin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A skin view is an XML file with root &lt;skin&gt; holding, in any order:
 * &lt;frame name title&gt; with components; &lt;template name&gt; with one component;
 * &lt;string key&gt;text&lt;/string&gt;; &lt;menu id text [check="true"]/&gt;; &lt;constant name value/&gt;;
 * &lt;color name value="r,g,b"/&gt;.
 * Components: panel, label, image, button, toolicon, toggle, checkbox, radio, combo, textfield, password,
 * textpane, list, table (the last three in a scroll pane) and splitter (two children), with the attributes
 * name, text, tip, font ("Dialog-BOLD-12"), color, width, height, visible, editable, wrap (label wrap width),
 * margin (button margin), group (radio group), action ("app FRAME action [argument]", or "close" to hide the window).
 * A panel's layout is border (children placed by pos), flow (align), grid (cols; children may have span and
 * fill="both") or overlay (the first child fills, the others float at their x rule); pad and caption give it
 * a border. A frame's own children are placed in the window by pos.
 */
public class Skin
{
	private static final Map<String, ImageIcon> images = new ConcurrentHashMap<String, ImageIcon>();
	static volatile Skin current;

	public final SkinMenu skinMenu = new SkinMenu(this);
	public final SkinUtility utility = new SkinUtility(this);
	private final ThemeManager themeManager = new ThemeManager();
	private final Map<String, Element> frames = new ConcurrentHashMap<String, Element>();
	private final Map<String, Element> templates = new ConcurrentHashMap<String, Element>();
	private final Map<String, String> strings = new ConcurrentHashMap<String, String>();
	private final Map<String, String> menus = new ConcurrentHashMap<String, String>();
	private final Set<String> checkMenus = ConcurrentHashMap.newKeySet();
	private final Map<String, Integer> constants = new ConcurrentHashMap<String, Integer>();
	private final Map<String, Color> colors = new ConcurrentHashMap<String, Color>();

	/** For SkinAPI: the skin of this process; skin windows made without one use it. */
	public Skin()
	{
		current = this;
	}

	/** For SkinAPI: adds the definitions of one skin view. */
	public void load(InputStream in) throws Exception
	{
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		for (Element e : children(root))
		{
			switch (e.getTagName())
			{
			case "frame":
				frames.put(e.getAttribute("name"), e);
				break;
			case "template":
				templates.put(e.getAttribute("name"), children(e).get(0));
				break;
			case "string":
				strings.put(e.getAttribute("key"), e.getTextContent());
				break;
			case "menu":
				menus.put(e.getAttribute("id"), e.getAttribute("text"));
				if ("true".equals(e.getAttribute("check")))
					checkMenus.add(e.getAttribute("id"));
				break;
			case "constant":
				constants.put(e.getAttribute("name"), Integer.valueOf(e.getAttribute("value").trim()));
				break;
			case "color":
				colors.put(e.getAttribute("name"), color(e.getAttribute("value")));
				break;
			default:
				throw new IllegalArgumentException("unknown skin entry <" + e.getTagName() + ">");
			}
		}
	}

	/** The text of a string-table key; a key no view defines comes back as itself. */
	public String findStringTableEntry(String key)
	{
		String text = key == null ? null : strings.get(key);
		return text != null ? text : key;
	}

	public int findConstantInteger(String key, int defaultValue)
	{
		Integer value = constants.get(key);
		return value != null ? value.intValue() : defaultValue;
	}

	public Color resolveColor(String key, Color defaultColor)
	{
		Color color = colors.get(key);
		return color != null ? color : defaultColor;
	}

	public ThemeManager getThemeManager()
	{
		return themeManager;
	}

	/** No image files come with the views: every key gives its own blank 16x16 placeholder (missing art). */
	public static ImageIcon findImage(String key)
	{
		return images.computeIfAbsent(String.valueOf(key), k -> new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)));
	}

	/** Reports (does not stop) a skin call made off the Swing thread. */
	public static void validateThread()
	{
		if (!SwingUtilities.isEventDispatchThread())
			new IllegalStateException("skin used off the Swing thread").printStackTrace();
	}

	boolean hasFrame(String name)
	{
		return frames.containsKey(name);
	}

	String menuText(String menuId)
	{
		String text = menus.get(menuId);
		return text != null ? text : menuId;
	}

	boolean isCheckMenu(String menuId)
	{
		return checkMenus.contains(menuId);
	}

	/** A widget from the named template, or the plain widget given when no template of its kind exists. */
	@SuppressWarnings("unchecked")
	<T extends JComponent> T template(String name, T plain)
	{
		Element e = templates.get(name);
		if (e != null)
		{
			JComponent c = create(e, null, new HashMap<String, ButtonGroup>());
			if (plain.getClass().isInstance(c))
				return (T) c;
		}
		return plain;
	}

	/** Builds the named frame's components into the container (a BorderLayout) and returns the frame's title. */
	String build(String frameName, Container target, Object owner)
	{
		Element frame = frames.get(frameName);
		if (frame == null)
			throw new IllegalArgumentException("no skin frame " + frameName);
		Map<String, ButtonGroup> groups = new HashMap<String, ButtonGroup>();
		for (Element e : children(frame))
			target.add(create(e, owner, groups), position(e));
		return frame.getAttribute("title");
	}

	private JComponent create(Element e, Object owner, Map<String, ButtonGroup> groups)
	{
		final JComponent c;
		switch (e.getTagName())
		{
		case "panel": c = new InstancePanel(); break;
		case "label": c = new InstanceLabel(); break;
		case "image": c = new InstanceImage(); break;
		case "button": c = new InstanceButton(); break;
		case "toolicon": c = new InstanceToolIcon(); break;
		case "toggle": c = new InstanceToggleIcon(); break;
		case "checkbox": c = new InstanceCheckBox(); break;
		case "radio": c = new InstanceRadioButton(); break;
		case "combo": c = new InstanceComboBox(); break;
		case "textfield": c = new InstanceTextField(); break;
		case "password": c = new InstancePassword(); break;
		case "textpane": c = new InstanceTextPane(); break;
		case "list": c = new InstanceList(); break;
		case "table": c = new InstanceTable(); break;
		case "splitter": c = new InstanceSplitter(); break;
		default: throw new IllegalArgumentException("unknown skin component <" + e.getTagName() + ">");
		}
		if (e.hasAttribute("name"))
			c.setName(e.getAttribute("name"));
		if (e.hasAttribute("font"))
			c.setFont(Font.decode(e.getAttribute("font")));
		if (e.hasAttribute("color"))
			c.setForeground(color(e.getAttribute("color")));
		if (e.hasAttribute("wrap"))
		{
			((InstanceLabel) c).wrapWidth = Integer.parseInt(e.getAttribute("wrap"));
			((InstanceLabel) c).wrap = true;
		}
		if (e.hasAttribute("text") && c instanceof JLabel)
			((JLabel) c).setText(e.getAttribute("text"));
		if (e.hasAttribute("text") && c instanceof AbstractButton)
			((AbstractButton) c).setText(e.getAttribute("text"));
		if (e.hasAttribute("tip"))
			c.setToolTipText(e.getAttribute("tip"));
		if (e.hasAttribute("margin"))
			((AbstractButton) c).setMargin(new Insets(pad(e, "margin"), pad(e, "margin"), pad(e, "margin"), pad(e, "margin")));
		if (c instanceof JTextComponent && "false".equals(e.getAttribute("editable")))
			((JTextComponent) c).setEditable(false);
		if (e.hasAttribute("group"))
			groups.computeIfAbsent(e.getAttribute("group"), k -> new ButtonGroup()).add((AbstractButton) c);
		if (e.hasAttribute("action"))
		{
			String[] tokens = e.getAttribute("action").trim().split("\\s+");
			((AbstractButton) c).addActionListener(ev -> act(tokens, (InstanceQuery) c, owner));
		}
		if (c instanceof InstancePanel)
			fill((InstancePanel) c, e, owner, groups);
		if (c instanceof InstanceSplitter)
		{
			InstanceSplitter split = (InstanceSplitter) c;
			List<Element> sides = children(e);
			split.setOrientation("horizontal".equals(e.getAttribute("orientation")) ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT);
			split.setLeftComponent(create(sides.get(0), owner, groups));
			split.setRightComponent(create(sides.get(1), owner, groups));
			split.setResizeWeight(e.hasAttribute("weight") ? Double.parseDouble(e.getAttribute("weight")) : 0.5);
		}
		JComponent outer = c instanceof InstanceTextPane || c instanceof InstanceList || c instanceof InstanceTable ? new JScrollPane(c) : c;
		if (e.hasAttribute("width") || e.hasAttribute("height"))
		{
			Dimension size = outer.getPreferredSize();
			if (e.hasAttribute("width"))
				size.width = Integer.parseInt(e.getAttribute("width"));
			if (e.hasAttribute("height"))
				size.height = Integer.parseInt(e.getAttribute("height"));
			outer.setPreferredSize(size);
		}
		if ("false".equals(e.getAttribute("visible")))
			outer.setVisible(false);
		return outer;
	}

	private void fill(InstancePanel panel, Element e, Object owner, Map<String, ButtonGroup> groups)
	{
		Border border = e.hasAttribute("pad") ? BorderFactory.createEmptyBorder(pad(e, "pad"), pad(e, "pad"), pad(e, "pad"), pad(e, "pad")) : null;
		if (e.hasAttribute("caption"))
			border = border == null ? BorderFactory.createTitledBorder(e.getAttribute("caption"))
				: BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(e.getAttribute("caption")), border);
		panel.setBorder(border);
		String layout = e.getAttribute("layout");
		List<Element> kids = children(e);
		if (layout.equals("flow"))
		{
			String align = e.getAttribute("align");
			panel.setLayout(new FlowLayout(align.equals("right") ? FlowLayout.RIGHT : align.equals("center") ? FlowLayout.CENTER : FlowLayout.LEFT, 4, 2));
			for (Element k : kids)
				panel.add(create(k, owner, groups));
		}
		else if (layout.equals("grid"))
		{
			panel.setLayout(new GridBagLayout());
			int cols = e.hasAttribute("cols") ? Integer.parseInt(e.getAttribute("cols")) : 1;
			int cell = 0;
			for (Element k : kids)
			{
				GridBagConstraints g = new GridBagConstraints();
				int span = k.hasAttribute("span") ? Integer.parseInt(k.getAttribute("span")) : 1;
				boolean both = "both".equals(k.getAttribute("fill"));
				g.gridx = cell % cols;
				g.gridy = cell / cols;
				g.gridwidth = span;
				g.anchor = GridBagConstraints.WEST;
				g.insets = new Insets(2, 4, 2, 4);
				g.fill = both ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
				g.weightx = g.gridx + span == cols ? 1 : 0;
				g.weighty = both ? 1 : 0;
				panel.add(create(k, owner, groups), g);
				cell += span;
			}
		}
		else if (layout.equals("overlay"))
		{
			ComponentBounds.Overlay overlay = new ComponentBounds.Overlay();
			panel.setLayout(overlay);
			for (Element k : kids)
			{
				JComponent child = create(k, owner, groups);
				if (overlay.base == null)
				{
					overlay.base = child;
					panel.add(child);
				}
				else
					panel.add(child, 0);
			}
		}
		else
		{
			panel.setLayout(new BorderLayout(4, 4));
			for (Element k : kids)
				panel.add(create(k, owner, groups), position(k));
		}
	}

	/** "close" hides the component's window; any other action goes to the owner of the frame. */
	private static void act(String[] tokens, InstanceQuery source, Object owner)
	{
		if (tokens[0].equals("close"))
		{
			Window window = SwingUtilities.getWindowAncestor(source.getBaseComponent());
			if (window != null)
				window.setVisible(false);
		}
		else if (owner instanceof ApplicationCallback)
			((ApplicationCallback) owner).parseAction(source, tokens, tokens.length);
		else
			System.err.println("skin: no ApplicationCallback for action \"" + String.join(" ", tokens) + "\" (owner " + owner + ")");
	}

	private static int pad(Element e, String attribute)
	{
		return Integer.parseInt(e.getAttribute(attribute));
	}

	private static String position(Element e)
	{
		switch (e.getAttribute("pos"))
		{
		case "north": return BorderLayout.NORTH;
		case "south": return BorderLayout.SOUTH;
		case "east": return BorderLayout.EAST;
		case "west": return BorderLayout.WEST;
		default: return BorderLayout.CENTER;
		}
	}

	private static Color color(String rgb)
	{
		String[] p = rgb.split(",");
		return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
	}

	private static List<Element> children(Element parent)
	{
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}
}
