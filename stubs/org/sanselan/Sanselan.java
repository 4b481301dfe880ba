/*
 * Stand-in for the server's own metadata reader, which no registry serves under this name. Each
 * member hands on to Apache Sanselan (org.apache.sanselan).
 */
package org.sanselan;

import java.awt.color.ICC_Profile;
import java.io.File;

import javax.imageio.metadata.IIOMetadataNode;

import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.common.ImageMetadata;

public class Sanselan {

	/**
	 * Returns "Image MetaData" holding "Exif" holding one "Directory" with an element per metadata
	 * item, named by its keyword's letters and digits and valued with its text. Every leaf has a
	 * value that is not null.
	 */
	public org.w3c.dom.Node getMetadata(File file) throws Exception {
		IIOMetadataNode directory = new IIOMetadataNode("Directory");
		directory.setNodeValue("");
		IImageMetadata metadata = org.apache.sanselan.Sanselan.getMetadata(file);
		if (metadata != null) {
			for (Object o : metadata.getItems()) {
				ImageMetadata.Item item = (ImageMetadata.Item) o;
				IIOMetadataNode element = new IIOMetadataNode(item.getKeyword().replaceAll("[^A-Za-z0-9]", ""));
				element.setNodeValue(item.getText() == null ? "" : item.getText());
				directory.appendChild(element);
			}
		}
		IIOMetadataNode exif = new IIOMetadataNode("Exif");
		exif.appendChild(directory);
		IIOMetadataNode root = new IIOMetadataNode("Image MetaData");
		root.appendChild(exif);
		return root;
	}

	public String dumpImageFile(File file) throws Exception {
		return org.apache.sanselan.Sanselan.dumpImageFile(file);
	}

	public ICC_Profile getICCProfileSimple(File file) throws Exception {
		return org.apache.sanselan.Sanselan.getICCProfile(file);
	}
}
