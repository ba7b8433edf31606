/*
 * Loads raw asset files from disk into the client's numbered stores and writes store contents and
 * textures back out. Model and animation files sit in folders under the raw cache directory, and
 * each numeric file name gives the index it is stored under. getModelData reads a file whole, and
 * the add methods put the bytes into store 1 or 2. writeDecompressors dumps stores to
 * ./data/<store>/, and writeTextureImages saves rasterized textures as JPEG images.
 */
package com.taldafen.client.util.cache;

import com.taldafen.client.model.Client;
import com.taldafen.client.model.texture.TextureTemplate;
import com.taldafen.client.signlink;
import com.taldafen.client.view.Rasterizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;

public class CachePacking {

	public static void packModels(Client client) {
		// Runs only when Client.check377 is set; a missing folder makes listFiles return null,
		// which the outer catch logs.
		if (Client.check377) {
			String folders[] = { "Extra" };
			for (String folder : folders) {
				try {
					String assets = signlink.findrawcachedir() + "/" + "667"
							+ " " + folder + "/";
					System.out.println("dir: " + assets);
					File files[] = new File(assets).listFiles();
					for (File f : files) {
						try {
							String name = f.getName();
							// Stripping the extensions gives the index, so "1234.mdl.gz" is stored
							// as 1234; a bad file is logged and the rest still pack.
							int index = Integer
									.parseInt(name.replace(".mdl.gz", "").replace(".dat.gz", "").replace(".gz", ""));
							if (index % 1000 == 0) {
								System.out.println("packing model: " + index
										+ ", " + f.getName());
							}

							addModel(client,
									getModelData("/667 " + folder + "/" + f.getName())
											, index);
						} catch (Exception e) {
							System.err.println("file: "
									+ f.getAbsolutePath());
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void packAnimations(Client client, String version) {
		String assets = signlink.findrawcachedir() + "/" + version
				+ " Animations/";
		File files[] = new File(assets).listFiles();
		for (File f : files) {
			// There is no per-file catch, so a name that is not a number ends the whole pass with
			// an exception.
			int index = Integer.parseInt(f.getName().replace(".gz", ""));
			if (index % 1000 == 0) {
				System.out.println("packing anim: " + index + ", "
						+ f.getName());
			}
			addAnimation(client, getModelData("/" + version + " Animations/"
					+ f.getName()), index);
		}
	}

	public static void addModel(Client client, byte[] data, int index) {
		
		// Null data, as getModelData returns on read errors, or an empty file is reported and
		// skipped.
		if (data != null && data.length > 0) {
			client.decompressors[1].put(data.length, data, index);
		} else {
			System.err.println("Invalid model data: " + index);
		}
	}

	public static void addAnimation(Client client, byte[] data, int index) {
		
		if (data != null && data.length > 0) {
			client.decompressors[2].put(data.length, data, index);
		} else {
			System.err.println("Invalid anim data: " + index);
		}
	}

	public static void writeTextureImages() {
		for (int i = 1; i < Rasterizer.textureCount - 1; i++) {
			TextureTemplate template = TextureTemplate.get(i);
			if (template == null) {
				System.err.println("null texture: " + i);
				continue;
			}
			int[] pixels = Rasterizer.getTexturePixels(i);
			int height = template.height;
			int width = template.width;
			BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			// Pixels are row-major: at width 128, the pixel at x 3, y 2 is read from index 259.
			for (int y = height - 1; y >= 0; y--) {
				for (int x = 0; x < width; x++) {
					final int p = pixels[y * width + x];

					bi.setRGB(x, y, p);
				}
			}

			try {
				System.out.println("bi: " + bi);
				ImageIO.write(bi, "jpg", new File(System.getProperty("user.home") + "/Desktop/textures/" + i + ".jpg"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static byte[] getModelData(String path) {
		try {
			File file = new File(signlink.findrawcachedir() + path);

			byte[] buffer = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			in.read(buffer);
			in.close();
			return buffer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] getModelDataFullPath(String path) {
		try {
			File file = new File(path);

			byte[] buffer = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			in.read(buffer);
			in.close();
			return buffer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void packTextures(Client client) {
		// Unlike the others, this is an instance method; ids 1 to 1419 are read from the textures
		// folder into store 5, and a missing file is logged before the next id.
		for (int i = 1; i <= 1419; i++) {
			try {
				RandomAccessFile raf = new RandomAccessFile(
						signlink.findcachedir() + "/textures/" + i, "r");
				byte[] buffer = new byte[(int) raf.length()];
				raf.readFully(buffer);
				raf.close();
				client.decompressors[5].put(buffer.length, buffer, i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void writeDecompressors(Client client, int index) {
		for (int store = 0; store < client.decompressors.length; store++) {
			// An index other than -1 selects that one store, and the break below stops after it.
			if (index != -1)
				store = index;
			int next = 0;
			byte[] buffer = null;
			String directory = "./data/" + store + "/";
			File dir = new File(directory);
			int amountNull = 0;
			if (!dir.exists()) {
				dir.mkdirs();
			}
			System.out.print("Writing " + store + "...");
			// keep scanning past gaps until 250 empty entries have been seen
			while ((buffer = client.decompressors[store].get(next++)) != null || amountNull < 250) {
				if (buffer == null) {
					amountNull++;
					continue;
				}
				try {
					// next was already incremented, so fileId is the entry index plus one; store 0
					// subtracts one so its file names equal entry indexes.
					int fileId = next;
					if (store == 0)
						fileId--;
					RandomAccessFile out = new RandomAccessFile(directory
							+ fileId, "rw");
					// Writes only into a new or empty file, so existing output is left as it is.
					if (out.length() <= 0)
						out.write(buffer);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			System.out.println(" done.");
			if (index != -1) {
				break;
			}
		}
	}

}
