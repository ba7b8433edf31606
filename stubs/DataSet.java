// Stand-in generator for the game's data, which cannot be had: writes a small data set, in the formats the
// client's decoders read, as the root folder of the update server stand-in (stubs/UpdateServer.java).
// Run: java stubs/DataSet.java <rootDir>      then: java stubs/UpdateServer.java <rootDir> [port]
// and start the client with -Dxyren.updateServer=http://127.0.0.1:<port>/
//
// Layout under <rootDir>, as CacheRequest/HttpRequest ask for it (GET <updateDir>/<archive>/<remoteId>):
//   0/<id>          named-file archives (io.StreamLoader's container): 1 title (fonts, sprites), 2 config (loc.*)
//   1..4/<id + 1>   store entries: 1 models, 2 animations, 3 sounds, 4 maps (the remote id is the entry id + 1)
//   5/<id>          textures (remote id = entry id)
// Each section below adds its files; a new kind of data gets its own section method, called from main.

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet {

	static final int TITLE_ARCHIVE = 1;
	static final int CONFIG_ARCHIVE = 2;

	static final int STORE_MODELS = 1, STORE_ANIMS = 2, STORE_SOUNDS = 3, STORE_MAPS = 4, STORE_TEXTURES = 5;

	static Path root;

	/** The named-file archives of store 0, by id; written at the end of main. */
	static final Map<Integer, Archive> archives = new LinkedHashMap<>();

	public static void main(String[] args) throws IOException {
		root = Paths.get(args[0]);
		title();
		config();
		models();
		animations();
		maps();
		textures();
		for (Map.Entry<Integer, Archive> archive : archives.entrySet()) {
			write(root.resolve("0").resolve(Integer.toString(archive.getKey())), archive.getValue().encode());
		}
		System.out.println("DataSet written to " + root.toAbsolutePath());
	}

	// ---- sections ----

	/** Title archive: fonts and sprites of the loading and login screens. */
	static void title() {
		archive(TITLE_ARCHIVE);
	}

	/** Config archive: object definitions (ObjectDef.unpackConfig) and the other definition files. */
	static void config() {
		Archive config = archive(CONFIG_ARCHIVE);
		List<Buf> locs = new ArrayList<>();
		// loc 0: a name only (opcode 2), then the end opcode 0
		locs.add(new Buf().u8(2).string("Crate").u8(0));
		locs(config, locs);
	}

	/** Models, store 1 (dataType 0). */
	static void models() {
	}

	/** Animation frames, store 2 (dataType 1). */
	static void animations() {
	}

	/** Map regions, store 4 (dataType 3): terrain and object files at mapFileId(kind, regionX, regionY). */
	static void maps() {
	}

	/** Textures, store 5 (dataType 4). */
	static void textures() {
	}

	// ---- formats fixed by the client ----

	/**
	 * loc.idx: word count, then one word size per entry; loc.dat: word count, then the entries one after
	 * another (ObjectDef reads entry n at 2 + the sizes before it).
	 */
	static void locs(Archive config, List<Buf> entries) {
		Buf idx = new Buf().u16(entries.size());
		Buf dat = new Buf().u16(entries.size());
		for (Buf entry : entries) {
			idx.u16(entry.size());
			dat.bytes(entry.toByteArray());
		}
		config.add("loc.idx", idx.toByteArray());
		config.add("loc.dat", dat.toByteArray());
	}

	/**
	 * OnDemandFetcher.getOtherMapIndexes: 64x64-tile square key = regionX << 8 | regionY, terrain (kind 0)
	 * at key * 2, objects (kind 1) at key * 2 + 1.
	 */
	static int mapFileId(int kind, int regionX, int regionY) {
		return ((regionX << 8 | regionY) << 1) + kind;
	}

	// ---- output ----

	static Archive archive(int id) {
		return archives.computeIfAbsent(id, k -> new Archive());
	}

	/** Writes entry id of a store (1..5) where the client fetches it. */
	static void storeFile(int store, int id, byte[] data) throws IOException {
		int remoteId = store == STORE_TEXTURES ? id : id + 1;
		write(root.resolve(Integer.toString(store)).resolve(Integer.toString(remoteId)), data);
	}

	static void write(Path path, byte[] data) throws IOException {
		Files.createDirectories(path.getParent());
		Files.write(path, data);
	}

	/**
	 * io.StreamLoader's container: per file, its name ended by byte 10, int length, the bytes; to the end.
	 */
	static class Archive {
		final Map<String, byte[]> files = new LinkedHashMap<>();

		void add(String name, byte[] data) {
			files.put(name, data);
		}

		byte[] encode() {
			Buf out = new Buf();
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				out.string(file.getKey()).u32(file.getValue().length).bytes(file.getValue());
			}
			return out.toByteArray();
		}
	}

	/** Big-endian writer matching net.Stream: strings are bytes ended by 10. */
	static class Buf extends ByteArrayOutputStream {
		Buf u8(int v) {
			write(v);
			return this;
		}

		Buf u16(int v) {
			return u8(v >> 8).u8(v);
		}

		Buf u24(int v) {
			return u8(v >> 16).u16(v);
		}

		Buf u32(int v) {
			return u16(v >>> 16).u16(v);
		}

		Buf string(String s) {
			return bytes(s.getBytes(StandardCharsets.ISO_8859_1)).u8(10);
		}

		Buf bytes(byte[] b) {
			write(b, 0, b.length);
			return this;
		}
	}
}
