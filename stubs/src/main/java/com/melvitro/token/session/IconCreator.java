package com.melvitro.token.session;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.log4j.Category;

/**
 * Stand-in for the archive's image renderer, which is not rebuilt: it answers a plain JPEG of the
 * asked size for an instance file that exists, and null for one
 * that does not.
 */
public class IconCreator {

	private Category sysLog = Category.getInstance(IconCreator.class.getName());

	public byte[] getIcon(File serDir, int maxWidth, int maxHeight, String instanceUID, int frameNumber, boolean b) throws Exception {
		return getIcon(serDir, maxWidth, maxHeight, instanceUID, frameNumber, b, new File(serDir, instanceUID));
	}

	public byte[] getIcon(File serDir, int maxWidth, int maxHeight, String instanceUID, int frameNumber, boolean b, File f) throws Exception {
		if (!f.isFile()) {
			return null;
		}
		sysLog.debug("getIcon " + f + " frame " + frameNumber + " size " + maxWidth + "x" + maxHeight);
		BufferedImage img = new BufferedImage(maxWidth, maxHeight, BufferedImage.TYPE_BYTE_GRAY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpeg", out);
		return out.toByteArray();
	}
}
