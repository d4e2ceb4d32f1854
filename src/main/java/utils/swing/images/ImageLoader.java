package utils.swing.images;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import com.syrorio.utils.StreamUtils;

/**
 * Loads images as resources relative to this class, falling back
 *  to the file system, and caches the loaded icons by path.
 */
public class ImageLoader {
	/**
	 * Keyed by the path string; failed loads are not stored, so each later call retries them.
	 */
	static HashMap cache = new HashMap();

	/**
	 * Reads the data at the path, first as a resource of this class,
	 *   then as a file.
	 */
	private static byte[] getDataForIcon(String path){
		try{
			// A path without a leading slash resolves against this class's package.
			InputStream in = ImageLoader.class.getResourceAsStream(path);
			
			// Plain file paths resolve against the working directory.
			if(in==null){
				in = new FileInputStream(path);
			}
			
			byte[] dat = StreamUtils.readAll(new BufferedInputStream(in));
			in.close();
			
			return dat;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	public static Image loadImage(String path){
		// null when the icon could not be loaded, as loadIcon gives.
		ImageIcon icon = loadIcon(path);
		return icon == null ? null : icon.getImage();
	}
	
	public static ImageIcon loadIcon(String path){
		ImageIcon icon = (ImageIcon)cache.get(path);
		if(icon == null){
			try{
				InputStream in = ImageLoader.class.getResourceAsStream(path);
				if(in == null){
					File f = new File(path);
					in = new FileInputStream(f);
				}
				
				byte[] dat = StreamUtils.readAll(new BufferedInputStream(in));
				
				in.close();
				
				icon = new ImageIcon(dat);
				cache.put(path, icon);
				return icon;
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
		}else{
			return icon;
		}
	}

	/**
	 * An icon from a path under the class path's root.
	 */
	public static ImageIcon getImageIcon(String path){
		return loadIcon("/"+path);
	}

	public static Image getImage(String path){
		return loadImage("/"+path);
	}

	/**
	 * The base icon with the overlay painted over its bottom right corner.
	 */
	public static Icon getOverlayedIcon(Icon base, Icon overlay){
		BufferedImage img = new BufferedImage(base.getIconWidth(), base.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.getGraphics();
		base.paintIcon(null, g, 0, 0);
		overlay.paintIcon(null, g, base.getIconWidth()-overlay.getIconWidth(), base.getIconHeight()-overlay.getIconHeight());
		g.dispose();
		return new ImageIcon(img);
	}
}
