// Stand-in for the host client's skin API: the skin, its template utility, the host's skin frames (0 is the main window) and loading of skin views from the classpath.
package qnext.services.api;

import com.qnext.skin.Skin;
import com.qnext.skin.SkinFrame;
import com.qnext.skin.SkinUtility;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFrame;

public class SkinAPI
{
	private final Skin skin = new Skin();
	private final Map<Integer, SkinFrame> frames = new ConcurrentHashMap<Integer, SkinFrame>();

	public Skin getSkin()
	{
		return skin;
	}

	public SkinUtility getUtility()
	{
		return skin.utility;
	}

	/** The JFrame of skin frame index, or null. */
	public JFrame getFrame(int index)
	{
		SkinFrame frame = frames.get(index);
		return frame != null ? frame.getFrame() : null;
	}

	public SkinFrame getSkinFrame(int index)
	{
		return frames.get(index);
	}

	/** Stand-in only: the host registers its windows here, its main window as frame 0. */
	public void setSkinFrame(int index, SkinFrame frame)
	{
		frames.put(index, frame);
	}

	/** Loads one skin view, a classpath resource found through the owner's class loader; base is the view's folder. */
	public void loadSkinExtension(Object owner, String path, String base) throws Exception
	{
		ClassLoader loader = owner != null ? owner.getClass().getClassLoader() : null;
		if (loader == null)
			loader = SkinAPI.class.getClassLoader();
		try (InputStream in = loader.getResourceAsStream(path))
		{
			if (in == null)
				throw new FileNotFoundException("skin view " + path);
			skin.load(in);
		}
	}
}
