package com.taldafen.client;

import java.io.File;

import com.taldafen.client.model.Client;
import com.taldafen.client.util.cache.CachePacking;
import com.taldafen.client.util.loader.ModelFileChooser;

/**
 * Developer tools of the desktop build: model files picked in a file chooser go into the model store
 * under the id their file name gives (e.g. 1234.dat).
 */
public class DesktopDevTools {

	public void importModels(Client client) {
		String[] paths = new ModelFileChooser().openDialog();
		// A null result imports nothing.
		if (paths == null)
			return;
		for (String path : paths) {
			String name = new File(path).getName();
			try {
				// The id is the file name up to its first dot, or the whole name when it has none:
				// 1234.dat gives 1234. A name like a.dat is reported and skipped, and the
				// remaining files are still imported.
				int id = Integer.parseInt(name.substring(0, name.indexOf('.') < 0 ? name.length() : name.indexOf('.')));
				CachePacking.addModel(client, CachePacking.getModelDataFullPath(path), id);
			} catch (NumberFormatException e) {
				System.err.println("Not a model id: " + name);
			}
		}
	}
}
