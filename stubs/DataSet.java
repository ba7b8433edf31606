// Stand-in generator for the game's data, which cannot be had: writes a small data set, in the formats the
// client's decoders read, as the root folder of the update server stand-in (stubs/UpdateServer.java).
// Run: java stubs/DataSet.java <rootDir>      then: java stubs/UpdateServer.java <rootDir> [port]
// and start the client with -Dxyren.updateServer=http://127.0.0.1:<port>/
//
// Layout under <rootDir>, as CacheRequest/HttpRequest ask for it (GET <updateDir>/<archive>/<remoteId>):
//   0/<id>          named-file archives (io.StreamLoader's container): 1 title (fonts, sprite), 2 config (loc.*,
//                   seq.dat, idk.dat, obj.dat, varbit.dat, map_areas.dat, map_index)
//   1..4/<id + 1>   store entries: 1 models, 2 animations, 3 sounds, 4 maps (the remote id is the entry id + 1)
//   5/<id>          textures (remote id = entry id)
// Each section below adds its files; a new kind of data gets its own section method, called from main.

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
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
import java.util.Random;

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
		sounds();
		for (Map.Entry<Integer, Archive> archive : archives.entrySet()) {
			write(root.resolve("0").resolve(Integer.toString(archive.getKey())), archive.getValue().encode());
			bundleFile(0, archive.getKey(), archive.getValue().encode());
		}
		System.out.println("DataSet written to " + root.toAbsolutePath());
	}

	// ---- sections ----

	/**
	 * Sounds, store 3 (dataType 2): the spawn square's Ogg track, its east neighbour's MIDI track
	 * (a track's id is its square's map key), and an 8-bit WAV (id 1).
	 */
	static void sounds() throws IOException {
		storeFile(STORE_SOUNDS, 50 << 8 | 50, oggTrack());
		storeFile(STORE_SOUNDS, 51 << 8 | 50, midiTrack());
		storeFile(STORE_SOUNDS, 1, wav8());
	}

	/** A 3 s stereo Ogg Vorbis chord, made by sox (Debian package sox). */
	static byte[] oggTrack() throws IOException {
		Path ogg = Files.createTempFile("track", ".ogg");
		try {
			Process p = new ProcessBuilder("sox", "-n", "-r", "44100", "-c", "2", ogg.toString(), "synth", "3",
					"sine", "262", "sine", "330", "vol", "0.5").inheritIO().start();
			if (p.waitFor() != 0)
				throw new IOException("sox failed");
			return Files.readAllBytes(ogg);
		} catch (InterruptedException e) {
			throw new IOException(e);
		} finally {
			Files.delete(ogg);
		}
	}

	/** A standard MIDI file (type 0): eight piano notes, half a second each. */
	static byte[] midiTrack() throws IOException {
		try {
			Sequence seq = new Sequence(Sequence.PPQ, 24);
			Track track = seq.createTrack();
			int[] notes = { 60, 62, 64, 65, 67, 65, 64, 62 };
			for (int i = 0; i < notes.length; i++) {
				track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 100), i * 24));
				track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 24 + 20));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			MidiSystem.write(seq, 0, out);
			return out.toByteArray();
		} catch (InvalidMidiDataException e) {
			throw new IOException(e);
		}
	}

	/** An 8-bit unsigned mono WAV, 8000 Hz: a 0.3 s 880 Hz beep. */
	static byte[] wav8() {
		int rate = 8000, n = rate * 3 / 10;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
				.putShort((short) 1).putShort((short) 8);
		b.put("data".getBytes()).putInt(n);
		for (int i = 0; i < n; i++)
			b.put((byte) (128 + 90 * Math.sin(2 * Math.PI * 880 * i / rate)));
		return b.array();
	}

	/** Model ids (store 1). */
	static final int MODEL_TREE = 1, MODEL_ROCK = 2, MODEL_WALL = 3, MODEL_WALL_CORNER = 4, MODEL_HOUSE = 5,
			MODEL_FLAG = 6, MODEL_FLOWERS = 7, MODEL_HEAD = 10, MODEL_TORSO = 11, MODEL_ARMS = 12, MODEL_LEGS = 13,
			MODEL_SWORD = 20, MODEL_SWORD_WORN = 21;

	/** Object (loc) ids, entries of loc.dat. */
	static final int LOC_TREE = 0, LOC_OAK = 1, LOC_ROCKS = 2, LOC_WALL = 3, LOC_HOUSE = 4, LOC_FLAG = 5, LOC_FLOWERS = 6;

	/**
	 * Texture ids (store 5); 512 is the floor the water profiles put under water tiles, 826 the ripple
	 * layer the water shader samples.
	 */
	static final int TEX_GRASS = 1, TEX_STONE = 2, TEX_WATER = 3, TEX_POND_BED = 512, TEX_RIPPLE = 826;

	/** Sequences (seq.dat) and the animation files (store 2) their frames live in. */
	static final int SEQ_FLAG = 1, SEQ_IDLE = 9840, ANIM_FILE_IDLE = 1, ANIM_FILE_FLAG = 2;

	/** Vertex skin labels of the character parts and the flag, as the animation skeletons use them. */
	static final int SKIN_HEAD = 1, SKIN_TORSO = 2, SKIN_LEFT_ARM = 3, SKIN_RIGHT_ARM = 4, SKIN_LEFT_LEG = 5,
			SKIN_RIGHT_LEG = 6, SKIN_SWORD = 7, SKIN_CLOTH_NEAR = 1, SKIN_CLOTH_FAR = 2;

	/** The player spawns at world tile (3232, 3232), plane 0: square (50, 50); (51, 50) is its east neighbour. */
	static final int SPAWN_X = 3232, SPAWN_Y = 3232;

	/** Overlay ids: a dirt path, paving (textured) and water (669 is one of WaterAreaRegistry's water ids). */
	static final int OVERLAY_PATH = 10, OVERLAY_PAVING = 11, OVERLAY_WATER = 669;

	/** Title archive: fonts and sprites of the loading and login screens. */
	static void title() {
		System.setProperty("java.awt.headless", "true");
		Archive title = archive(TITLE_ARCHIVE);
		title.add("p11.dat", font(13, 10, new Font(Font.SANS_SERIF, Font.PLAIN, 11)));
		title.add("p12.dat", font(15, 12, new Font(Font.SANS_SERIF, Font.PLAIN, 13)));
		title.add("b12.dat", font(15, 12, new Font(Font.SANS_SERIF, Font.BOLD, 13)));
		title.add("q8.dat", font(20, 16, new Font(Font.SERIF, Font.PLAIN, 18)));
		title.add("headicons_hint_0.dat", arrowSprite());
	}

	/**
	 * TextDrawingArea's font file: u8 cellHeight, u8 baseline, then per char 0..255 u8 width and
	 * width * cellHeight mask bytes (1 ink). Glyphs are drawn with AWT, without anti-aliasing;
	 * chars the font cannot show and control chars are 0 wide.
	 */
	static byte[] font(int cellHeight, int baseline, Font awtFont) {
		Buf out = new Buf().u8(cellHeight).u8(baseline);
		for (int c = 0; c < 256; c++) {
			BufferedImage img = new BufferedImage(64, cellHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setFont(awtFont);
			boolean shown = c >= 32 && c != 127 && (c < 128 || c >= 160) && awtFont.canDisplay(c);
			int w = shown ? Math.min(64, g.getFontMetrics().charWidth(c)) : 0;
			g.setColor(Color.WHITE);
			g.drawString(String.valueOf((char) c), 0, baseline);
			g.dispose();
			out.u8(w);
			for (int y = 0; y < cellHeight; y++) {
				for (int x = 0; x < w; x++) {
					out.u8((img.getRGB(x, y) >>> 24) > 127 ? 1 : 0);
				}
			}
		}
		return out.toByteArray();
	}

	/** The minimap's player marker: a yellow arrow pointing down, outlined dark, 15 x 15. */
	static byte[] arrowSprite() {
		int size = 15;
		int[] pixels = new int[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				if (arrow(x, y)) {
					pixels[y * size + x] = 0xFFE020;
				} else if (arrow(x - 1, y) || arrow(x + 1, y) || arrow(x, y - 1) || arrow(x, y + 1)) {
					pixels[y * size + x] = 0x202020;
				}
			}
		}
		return sprite(size, size, pixels);
	}

	private static boolean arrow(int x, int y) {
		if (y >= 1 && y < 7) {
			return x >= 5 && x <= 9;
		}
		return y >= 7 && y <= 13 && x >= y - 6 && x <= 20 - y;
	}

	/** Sprite's file: u16 width, u16 height, then the pixels as 3-byte RGB rows; 0 is transparent. */
	static byte[] sprite(int w, int h, int[] rgb) {
		Buf out = new Buf().u16(w).u16(h);
		for (int p : rgb) {
			out.u24(p);
		}
		return out.toByteArray();
	}

	/**
	 * Config archive: object definitions (ObjectDef.unpackConfig), sequences, kits, items, varbits and
	 * the world-map labels.
	 */
	static void config() {
		Archive config = archive(CONFIG_ARCHIVE);
		List<Buf> locs = new ArrayList<>();
		// ObjectDef opcodes: 1 models with types, 2 name, 3 description, 14/15 size, 17 no clip, 18 not
		// impenetrable, 21 follows the ground, 23 occludes, 24 animation, 30.. actions, 40 recolours,
		// 65-67 stretch, 0 end.
		locs.add(new Buf().u8(1).u8(1).u16(MODEL_TREE).u8(10).u8(2).string("Tree").u8(3).string("A leafy tree.")
				.u8(30).string("Chop down").u8(0));
		locs.add(new Buf().u8(1).u8(1).u16(MODEL_TREE).u8(10).u8(2).string("Oak").u8(3).string("A big old oak.")
				.u8(30).string("Chop down").u8(65).u16(160).u8(66).u16(160).u8(67).u16(180)
				.u8(40).u8(1).u16(LEAVES).u16(hsl(14, 5, 40)).u8(0));
		locs.add(new Buf().u8(1).u8(1).u16(MODEL_ROCK).u8(10).u8(2).string("Rocks").u8(30).string("Mine").u8(21)
				.u8(0));
		locs.add(new Buf().u8(1).u8(2).u16(MODEL_WALL).u8(0).u16(MODEL_WALL_CORNER).u8(2).u8(2).string("Wall")
				.u8(23).u8(0));
		locs.add(new Buf().u8(1).u8(1).u16(MODEL_HOUSE).u8(10).u8(2).string("House").u8(14).u8(2).u8(15).u8(2)
				.u8(23).u8(0));
		locs.add(new Buf().u8(1).u8(1).u16(MODEL_FLAG).u8(10).u8(2).string("Flag").u8(24).u16(SEQ_FLAG).u8(0));
		locs.add(new Buf().u8(1).u8(1).u16(MODEL_FLOWERS).u8(22).u8(2).string("Flowers").u8(17).u8(18).u8(0));
		locs(config, locs);

		config.add("seq.dat", sequences());

		// idk.dat: u16 count, per kit u8 n, n x u16 model, u8 r, r x (u16, u16) recolours
		Buf idk = new Buf().u16(4);
		for (int model : new int[] { MODEL_HEAD, MODEL_TORSO, MODEL_ARMS, MODEL_LEGS }) {
			idk.u8(1).u16(model).u8(0);
		}
		config.add("idk.dat", idk.toByteArray());

		// obj.dat: u16 count, per item u16 model, u16 x 4 worn (male 1, 2, female 1, 2), recolours, stacks
		config.add("obj.dat", new Buf().u16(1).u16(MODEL_SWORD).u16(MODEL_SWORD_WORN).u16(65535)
				.u16(MODEL_SWORD_WORN).u16(65535).u8(0).u8(0).toByteArray());

		// varbit.dat: u16 count, per varbit u16 setting, u8 low bit, u8 high bit
		config.add("varbit.dat", new Buf().u16(1).u16(0).u8(0).u8(1).toByteArray());

		// map_areas.dat: u16 count, per label name, u8 type (2 hidden), u16 world x, u16 world y
		config.add("map_areas.dat", new Buf().u16(2).string("Taldafen").u8(0).u16(3234).u16(3242)
				.string("Pond").u8(1).u16(3226).u16(3217).toByteArray());
	}

	/**
	 * seq.dat: u16 count, per sequence u8 frames, frames x (i32 frame id, u16 ticks); frame id =
	 * animation file << 16 | frame index. Every id up to the idle sequence has an entry.
	 */
	static byte[] sequences() {
		Buf seq = new Buf().u16(SEQ_IDLE + 1);
		for (int id = 0; id <= SEQ_IDLE; id++) {
			int file = id == SEQ_IDLE ? ANIM_FILE_IDLE : id == SEQ_FLAG ? ANIM_FILE_FLAG : -1;
			if (file == -1) {
				seq.u8(0);
				continue;
			}
			seq.u8(4);
			for (int f = 0; f < 4; f++) {
				seq.u32(file << 16 | f).u16(id == SEQ_IDLE ? 20 : 10);
			}
		}
		return seq.toByteArray();
	}

	static final int BARK = hsl(7, 3, 34), LEAVES = hsl(21, 5, 42), STONE = hsl(8, 1, 64), PLASTER = hsl(8, 2, 88),
			ROOF = hsl(2, 5, 40), DOOR = hsl(6, 4, 26), WINDOW = hsl(36, 2, 20), SKIN = hsl(6, 3, 82),
			SHIRT = hsl(40, 5, 44), TROUSERS = hsl(10, 3, 30), STEEL = hsl(36, 1, 90), GRIP = hsl(6, 3, 28);

	/** Models, store 1 (dataType 0). */
	static void models() throws IOException {
		Random rnd = new Random(7);

		Mesh tree = new Mesh();
		tree.prism(0, 0, 14, -110, 0, 6, BARK, 0);
		tree.flat = false;
		tree.blob(0, -160, 0, 64, 56, 64, 3, 8, LEAVES, 0, rnd, 0.18);
		storeFile(STORE_MODELS, MODEL_TREE, tree.encode());

		Mesh rock = new Mesh();
		rock.flat = false;
		rock.blob(0, -18, 0, 52, 36, 44, 2, 7, STONE, 0, rnd, 0.25);
		storeFile(STORE_MODELS, MODEL_ROCK, rock.encode());

		// Walls: orientation 0 is the tile's west side (x = -64); the corner adds the north side (z = 64).
		Mesh wall = new Mesh();
		wall.box(-64, -180, -64, -48, 0, 64, STONE, TEX_STONE, 0);
		storeFile(STORE_MODELS, MODEL_WALL, wall.encode());
		Mesh corner = new Mesh();
		corner.box(-64, -180, -64, -48, 0, 64, STONE, TEX_STONE, 0);
		corner.box(-48, -180, 48, 64, 0, 64, STONE, TEX_STONE, 0);
		storeFile(STORE_MODELS, MODEL_WALL_CORNER, corner.encode());

		// A 2 x 2 house centred on its footprint, door to the south (-z).
		Mesh house = new Mesh();
		house.box(-116, -150, -116, 116, 0, 116, PLASTER, -1, 0);
		house.roof(-132, 132, -132, 132, -150, -250, ROOF);
		house.box(-22, -96, -120, 22, 0, -116, DOOR, -1, 0);
		house.box(-96, -120, -120, -60, -80, -116, WINDOW, -1, 0);
		house.box(60, -120, -120, 96, -80, -116, WINDOW, -1, 0);
		storeFile(STORE_MODELS, MODEL_HOUSE, house.encode());

		// A flag on a pole: the cloth's two halves carry skin labels 1 and 2 for the waving animation.
		Mesh flag = new Mesh();
		flag.box(-3, -230, -3, 3, 0, 3, BARK, -1, 0);
		flag.box(3, -225, -1, 43, -185, 1, SHIRT, -1, SKIN_CLOTH_NEAR);
		flag.box(43, -225, -1, 83, -185, 1, hsl(0, 6, 50), -1, SKIN_CLOTH_FAR);
		storeFile(STORE_MODELS, MODEL_FLAG, flag.encode());

		Mesh flowers = new Mesh();
		int[] petals = { hsl(0, 6, 55), hsl(11, 6, 60), hsl(53, 5, 60) };
		for (int i = 0; i < 7; i++) {
			int x = rnd.nextInt(100) - 50, z = rnd.nextInt(100) - 50;
			flowers.box(x - 1, -14, z - 1, x + 1, 0, z + 1, LEAVES, -1, 0);
			flowers.box(x - 4, -20, z - 4, x + 4, -14, z + 4, petals[i % 3], -1, 0);
		}
		storeFile(STORE_MODELS, MODEL_FLOWERS, flowers.encode());

		// Character parts, feet at y = 0, about 205 units tall, facing -z; the eyes stand 6 units out of the face,
		// so the login portrait, which draws its triangles back to front, keeps both in front of it.
		Mesh head = new Mesh();
		head.box(-18, -205, -18, 18, -163, 18, SKIN, -1, SKIN_HEAD);
		head.box(-12, -190, -24, -4, -184, -18, WINDOW, -1, SKIN_HEAD);
		head.box(4, -190, -24, 12, -184, -18, WINDOW, -1, SKIN_HEAD);
		storeFile(STORE_MODELS, MODEL_HEAD, head.encode());
		Mesh torso = new Mesh();
		torso.box(-28, -165, -14, 28, -88, 14, SHIRT, -1, SKIN_TORSO);
		storeFile(STORE_MODELS, MODEL_TORSO, torso.encode());
		Mesh arms = new Mesh();
		arms.box(28, -162, -8, 42, -95, 8, SHIRT, -1, SKIN_LEFT_ARM);
		arms.box(-42, -162, -8, -28, -95, 8, SHIRT, -1, SKIN_RIGHT_ARM);
		storeFile(STORE_MODELS, MODEL_ARMS, arms.encode());
		Mesh legs = new Mesh();
		legs.box(4, -90, -10, 24, 0, 10, TROUSERS, -1, SKIN_LEFT_LEG);
		legs.box(-24, -90, -10, -4, 0, 10, TROUSERS, -1, SKIN_RIGHT_LEG);
		storeFile(STORE_MODELS, MODEL_LEGS, legs.encode());

		// The sword lying on the ground, and worn in the right hand pointing forward.
		Mesh sword = new Mesh();
		sword.box(-20, -4, -3, 70, 0, 3, STEEL, -1, 0);
		sword.box(-24, -6, -14, -20, 0, 14, GRIP, -1, 0);
		sword.box(-50, -5, -3, -24, 0, 3, GRIP, -1, 0);
		storeFile(STORE_MODELS, MODEL_SWORD, sword.encode());
		Mesh worn = new Mesh();
		worn.box(-38, -100, -22, -32, -92, 8, GRIP, -1, SKIN_SWORD);
		worn.box(-44, -102, -26, -26, -90, -22, GRIP, -1, SKIN_SWORD);
		worn.box(-37, -99, -110, -33, -93, -26, STEEL, -1, SKIN_SWORD);
		storeFile(STORE_MODELS, MODEL_SWORD_WORN, worn.encode());
	}

	/** Animation frames, store 2 (dataType 1). */
	static void animations() throws IOException {
		// Idle sway for sequence 9840: arms swing about the shoulders, the head turns, the upper body bobs.
		int[][] idleSkeleton = {
				{ 0, SKIN_LEFT_ARM }, { 2, SKIN_LEFT_ARM },
				{ 0, SKIN_RIGHT_ARM }, { 2, SKIN_RIGHT_ARM, SKIN_SWORD },
				{ 0, SKIN_HEAD }, { 2, SKIN_HEAD },
				{ 1, SKIN_HEAD, SKIN_TORSO, SKIN_LEFT_ARM, SKIN_RIGHT_ARM, SKIN_SWORD } };
		int[] swing = { 0, 24, 0, -24 }, turn = { 0, 40, 0, -40 }, bob = { 0, 2, 0, 2 };
		int[][][] idle = new int[4][][];
		for (int f = 0; f < 4; f++) {
			idle[f] = new int[][] { { 0, 0, -30, 0 }, { 1, swing[f], 0, 0 }, { 2, 0, -30, 0 }, { 3, -swing[f], 0, 0 },
					{ 4, 0, 20, 0 }, { 5, 0, turn[f], 0 }, { 6, 0, bob[f], 0 } };
		}
		storeFile(STORE_ANIMS, ANIM_FILE_IDLE, animationFile(idleSkeleton, idle));

		// The flag's cloth turns about the pole, its far half a little more.
		int[][] flagSkeleton = { { 0, SKIN_CLOTH_NEAR, SKIN_CLOTH_FAR }, { 2, SKIN_CLOTH_NEAR, SKIN_CLOTH_FAR },
				{ 0, SKIN_CLOTH_FAR }, { 2, SKIN_CLOTH_FAR } };
		int[] near = { 80, 0, -80, 0 }, far = { -120, 60, 120, -60 };
		int[][][] wave = new int[4][][];
		for (int f = 0; f < 4; f++) {
			wave[f] = new int[][] { { 0, -43, 0, 0 }, { 1, 0, near[f], 0 }, { 2, -20, 0, 0 }, { 3, 0, far[f], 0 } };
		}
		storeFile(STORE_ANIMS, ANIM_FILE_FLAG, animationFile(flagSkeleton, wave));
	}

	/**
	 * SkinList's file: u8 T, T x (u8 opcode, u8 n, n x u8 label); u16 F, F x (u8 S, S x (u8 transform,
	 * s16 dx, dy, dz)). skeleton rows are {opcode, labels...}; frame steps {transform, dx, dy, dz}.
	 */
	static byte[] animationFile(int[][] skeleton, int[][][] frames) {
		Buf out = new Buf().u8(skeleton.length);
		for (int[] t : skeleton) {
			out.u8(t[0]).u8(t.length - 1);
			for (int i = 1; i < t.length; i++) {
				out.u8(t[i]);
			}
		}
		out.u16(frames.length);
		for (int[][] steps : frames) {
			out.u8(steps.length);
			for (int[] s : steps) {
				out.u8(s[0]).u16(s[1]).u16(s[2]).u16(s[3]);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Map regions, store 4 (dataType 3): squares (50, 50) and (51, 50), square n with its terrain file at id
	 * 2n and its object file at 2n + 1, listed in the config archive's map_index (u16 count, per square u16
	 * key = regionX << 8 | regionY, u16 terrain file, u16 object file).
	 */
	static void maps() throws IOException {
		// {loc, x, y, type, orientation} in the region
		int[][] square50 = {
				{ LOC_HOUSE, 36, 36, 10, 0 }, { LOC_FLAG, 39, 35, 10, 0 },
				{ LOC_TREE, 26, 38, 10, 0 }, { LOC_TREE, 21, 35, 10, 1 }, { LOC_TREE, 41, 26, 10, 2 },
				{ LOC_TREE, 28, 44, 10, 3 }, { LOC_TREE, 18, 40, 10, 0 }, { LOC_OAK, 48, 42, 10, 0 },
				{ LOC_ROCKS, 42, 39, 10, 0 }, { LOC_ROCKS, 20, 24, 10, 1 }, { LOC_ROCKS, 50, 33, 10, 2 },
				{ LOC_WALL, 44, 32, 0, 0 }, { LOC_WALL, 44, 33, 0, 0 }, { LOC_WALL, 44, 34, 0, 0 },
				{ LOC_WALL, 44, 35, 0, 0 }, { LOC_WALL, 44, 36, 2, 0 }, { LOC_WALL, 45, 36, 0, 1 },
				{ LOC_WALL, 46, 36, 0, 1 },
				{ LOC_FLOWERS, 30, 35, 22, 0 }, { LOC_FLOWERS, 34, 27, 22, 1 }, { LOC_FLOWERS, 27, 33, 22, 2 } };
		int[][] square51 = { { LOC_TREE, 2, 36, 10, 0 }, { LOC_OAK, 6, 40, 10, 1 }, { LOC_ROCKS, 10, 27, 10, 3 } };
		int[][][] placed = { square50, square51 };
		Buf index = new Buf().u16(placed.length);
		for (int n = 0; n < placed.length; n++) {
			int regionX = 50 + n;
			index.u16(regionX << 8 | 50).u16(2 * n).u16(2 * n + 1);
			storeFile(STORE_MAPS, 2 * n, terrain(regionX, 50));
			storeFile(STORE_MAPS, 2 * n + 1, objects(placed[n]));
		}
		archive(CONFIG_ARCHIVE).add("map_index", index.toByteArray());
	}

	/** ObjectManager's object file: 7-byte records u16 id, u8 plane, u8 x, u8 y, u8 type, u8 orientation. */
	static byte[] objects(int[][] placed) {
		Buf out = new Buf();
		for (int[] o : placed) {
			out.u16(o[0]).u8(0).u8(o[1]).u8(o[2]).u8(o[3]).u8(o[4]);
		}
		return out.toByteArray();
	}

	/**
	 * ObjectManager's terrain file: per plane, x, y (y inner) opcodes to 0: 1 s16 height (up negative),
	 * 2 u8 flags, 3 u16 underlay HSL, 4 u16 overlay, u8 shape, u8 rotation, u16 colour, u16 texture.
	 * Plane 0 has grass, a dirt path east-west south of the spawn, paving before the house and a
	 * pond; the planes above only their heights.
	 */
	static byte[] terrain(int regionX, int regionY) {
		Buf out = new Buf();
		for (int z = 0; z < 4; z++) {
			for (int x = 0; x < 64; x++) {
				for (int y = 0; y < 64; y++) {
					int wx = regionX * 64 + x, wy = regionY * 64 + y;
					out.u8(1).u16(-elevation(wx, wy) - 240 * z);
					if (z == 0) {
						out.u8(3).u16(grass(wx, wy));
						tileOverlay(out, wx, wy);
					}
					out.u8(0);
				}
			}
		}
		return out.toByteArray();
	}

	/**
	 * Ground elevation (up positive) of a tile's south-west corner: rolling hills round level 0 (the
	 * height of the squares that have no file), flat near the spawn, a hollow under the pond.
	 */
	static int elevation(int wx, int wy) {
		double hills = 18 * Math.sin(wx / 9.0) + 14 * Math.cos(wy / 7.0) + 10 * Math.sin((wx + wy) / 13.0);
		double flat = Math.min(1, Math.max(0, (Math.hypot(wx - SPAWN_X, wy - SPAWN_Y) - 6) / 10));
		double pond = Math.min(1, Math.max(0, 1.6 - pondDistance(wx - 0.5, wy - 0.5)));
		return (int) Math.round(hills * flat - 36 * pond);
	}

	/** Elliptic distance from the pond's centre, 1 at its rim. */
	static double pondDistance(double wx, double wy) {
		return Math.hypot((wx - 3226.5) / 3.5, (wy - 3222.5) / 2.8);
	}

	static int grass(int wx, int wy) {
		double n = Math.sin(wx * 0.7 + wy * 0.3) + Math.sin(wx * 0.23 - wy * 0.61);
		return hsl(21 + (int) Math.round(n), 4, 40 + (int) Math.round(n * 3));
	}

	static void tileOverlay(Buf out, int wx, int wy) {
		int px = wx - 3200, py = wy - 3200;
		if (pondDistance(wx, wy) <= 1) {
			out.u8(2).u8(1);
			out.u8(4).u16(OVERLAY_WATER).u8(0).u8(0).u16(hsl(38, 5, 50)).u16(TEX_WATER);
		} else if (px >= 35 && px <= 38 && py >= 33 && py <= 35) {
			out.u8(4).u16(OVERLAY_PAVING).u8(0).u8(0).u16(hsl(8, 1, 60)).u16(TEX_STONE);
		} else if (py == 29 || py == 30 || px >= 36 && px <= 37 && py >= 31 && py <= 32) {
			out.u8(4).u16(OVERLAY_PATH).u8(0).u8(0).u16(hsl(7, 3, 46)).u16(65535);
		} else if (py == 31 && wx % 3 != 0) {
			// a ragged edge: half tiles over the south side, turned 0 or 1 quarter
			out.u8(4).u16(OVERLAY_PATH).u8(1).u8(wx % 3 - 1).u16(hsl(7, 3, 46)).u16(65535);
		}
	}

	/** Textures, store 5 (dataType 4): TextureTemplate's header u8 type, u16 width, u16 height, then the body. */
	static void textures() throws IOException {
		Random rnd = new Random(11);
		int n = 128;

		// grass: speckled greens
		speckled(TEX_GRASS, new int[] { 0x3E6B22, 0x4A7A2A, 0x568A30, 0x5F9636, 0x35601C, 0x6B9E40 }, rnd, n);

		// stone blocks, type 1: RGB per pixel, courses of 32 rows, blocks 64 wide offset each course
		Buf stone = new Buf().u8(1).u16(n).u16(n);
		for (int y = 0; y < n; y++) {
			for (int x = 0; x < n; x++) {
				int bx = (x + (y / 32 % 2) * 32) % 64;
				boolean mortar = y % 32 < 3 || bx < 3;
				int v = mortar ? 0xB8 : 0x78 + rnd.nextInt(24) + ((x + (y / 32 % 2) * 32) / 64 * 13 + y / 32 * 7) % 20;
				stone.u24(v << 16 | (v - 6) << 8 | (v - 14));
			}
		}
		storeFile(STORE_TEXTURES, TEX_STONE, stone.toByteArray());

		// the water overlay, type 2: blue palette, index per pixel, then alpha per pixel
		int[] blues = { 0x1E4C7A, 0x255A8C, 0x2E6A9E, 0x3A7DB4 };
		Buf water = new Buf().u8(2).u16(n).u16(n).u8(blues.length);
		for (int rgb : blues) {
			water.u24(rgb);
		}
		for (int y = 0; y < n; y++) {
			for (int x = 0; x < n; x++) {
				double r = Math.sin(x * Math.PI / 16) + Math.sin(y * Math.PI / 16 + x * Math.PI / 32);
				water.u8(1 + Math.min(3, (int) ((r + 2) * 1.0)));
			}
		}
		for (int i = 0; i < n * n; i++) {
			water.u8(180);
		}
		storeFile(STORE_TEXTURES, TEX_WATER, water.toByteArray());

		// the pond bed under water tiles: speckled muds
		speckled(TEX_POND_BED, new int[] { 0x5A4A32, 0x6A583C, 0x4E4030, 0x75644A }, rnd, n);

		// the water shader's ripple layer, type 1: red and green lean the surface (0x80 is flat), blue
		// lights the foam; every wave repeats within the 128 pixels so the layer tiles
		Buf ripple = new Buf().u8(1).u16(n).u16(n);
		for (int y = 0; y < n; y++) {
			for (int x = 0; x < n; x++) {
				int r = 128 + (int) (60 * Math.sin(x * Math.PI / 16 + 2 * Math.sin(y * Math.PI / 32)));
				int g = 128 + (int) (60 * Math.sin(y * Math.PI / 16 + 2 * Math.sin(x * Math.PI / 32)));
				ripple.u24(r << 16 | g << 8 | (r + g) / 2);
			}
		}
		storeFile(STORE_TEXTURES, TEX_RIPPLE, ripple.toByteArray());
	}

	/** A type 0 texture: the palette, then one random palette index per pixel (0 would be transparent). */
	static void speckled(int id, int[] palette, Random rnd, int n) throws IOException {
		Buf texture = new Buf().u8(0).u16(n).u16(n).u8(palette.length);
		for (int rgb : palette) {
			texture.u24(rgb);
		}
		for (int i = 0; i < n * n; i++) {
			texture.u8(1 + rnd.nextInt(palette.length));
		}
		storeFile(STORE_TEXTURES, id, texture.toByteArray());
	}

	/** 16-bit HSL as Rasterizer reads it: hue 0..63, saturation 0..7, lightness 0..127. */
	static int hsl(int hue, int saturation, int lightness) {
		return (hue & 63) << 10 | saturation << 7 | lightness;
	}

	/**
	 * A model being built, written in Model.decode's layout: u16 V, u16 T, u16 X; V x (s16 x, y, z, u8
	 * skin label); T x (u16 a, b, c, u16 colour, u8 drawType, u8 alpha, u8 priority, s16 texture, s16
	 * texture triangle); X x (u16 p, m, n). Each face is wound so that (b - a) x (c - a) points away
	 * from the centre of the part it belongs to (the parts are convex).
	 */
	static class Mesh {
		final List<int[]> vertices = new ArrayList<>();
		final List<int[]> faces = new ArrayList<>();
		final List<int[]> texTriangles = new ArrayList<>();
		/** Draw type of the next faces: flat (1) for boxes, smooth (0) for round parts. */
		boolean flat = true;

		int vertex(int x, int y, int z, int label) {
			vertices.add(new int[] { x, y, z, label });
			return vertices.size() - 1;
		}

		void face(int a, int b, int c, int colour, int texture, int texTriangle, double[] centre) {
			int[] va = vertices.get(a), vb = vertices.get(b), vc = vertices.get(c);
			double[] u = { vb[0] - va[0], vb[1] - va[1], vb[2] - va[2] };
			double[] v = { vc[0] - va[0], vc[1] - va[1], vc[2] - va[2] };
			double[] n = { u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0] };
			double out = 0;
			for (int i = 0; i < 3; i++) {
				out += n[i] * ((va[i] + vb[i] + vc[i]) / 3.0 - centre[i]);
			}
			if (out < 0) {
				int t = b;
				b = c;
				c = t;
			}
			faces.add(new int[] { a, b, c, colour, flat ? 1 : 0, 0, 0, texture, texTriangle });
		}

		/** Corners in order round the quad; a texture maps with q0 as origin, u along q0-q1, v along q0-q3. */
		void quad(int q0, int q1, int q2, int q3, int colour, int texture, double[] centre) {
			int texTriangle = -1;
			if (texture != -1) {
				texTriangles.add(new int[] { q0, q1, q3 });
				texTriangle = texTriangles.size() - 1;
			}
			face(q0, q1, q2, colour, texture, texTriangle, centre);
			face(q0, q2, q3, colour, texture, texTriangle, centre);
		}

		void box(int x0, int y0, int z0, int x1, int y1, int z1, int colour, int texture, int label) {
			int[] c = new int[8];
			for (int i = 0; i < 8; i++) {
				c[i] = vertex((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1, label);
			}
			double[] centre = { (x0 + x1) / 2.0, (y0 + y1) / 2.0, (z0 + z1) / 2.0 };
			int[][] sides = { { 0, 2, 6, 4 }, { 1, 3, 7, 5 }, { 0, 1, 5, 4 }, { 2, 3, 7, 6 }, { 0, 1, 3, 2 }, { 4, 5, 7, 6 } };
			for (int[] s : sides) {
				quad(c[s[0]], c[s[1]], c[s[2]], c[s[3]], colour, texture, centre);
			}
		}

		/** An upright prism with the given number of sides round (cx, cz), from y0 (top) to y1, both ends capped. */
		void prism(int cx, int cz, int radius, int y0, int y1, int sides, int colour, int label) {
			double[] centre = { cx, (y0 + y1) / 2.0, cz };
			int top = vertex(cx, y0, cz, label), bottom = vertex(cx, y1, cz, label);
			int first = vertices.size();
			for (int i = 0; i < sides; i++) {
				double a = 2 * Math.PI * i / sides;
				int x = cx + (int) Math.round(radius * Math.cos(a)), z = cz + (int) Math.round(radius * Math.sin(a));
				vertex(x, y0, z, label);
				vertex(x, y1, z, label);
			}
			for (int i = 0; i < sides; i++) {
				int t0 = first + 2 * i, b0 = t0 + 1, t1 = first + 2 * ((i + 1) % sides), b1 = t1 + 1;
				quad(t0, t1, b1, b0, colour, -1, centre);
				face(top, t0, t1, colour, -1, -1, centre);
				face(bottom, b0, b1, colour, -1, -1, centre);
			}
		}

		/** A rough ellipsoid: rings x segs vertices between two poles, radii jittered by up to jitter. */
		void blob(int cx, int cy, int cz, int rx, int ry, int rz, int rings, int segs, int colour, int label, Random rnd,
				double jitter) {
			double[] centre = { cx, cy, cz };
			int top = vertex(cx, cy - ry, cz, label), bottom = vertex(cx, cy + ry, cz, label);
			int first = vertices.size();
			for (int r = 1; r <= rings; r++) {
				double phi = Math.PI * r / (rings + 1);
				for (int s = 0; s < segs; s++) {
					double a = 2 * Math.PI * (s + 0.5 * r) / segs;
					double k = Math.sin(phi) * (1 + jitter * (rnd.nextDouble() * 2 - 1));
					vertex(cx + (int) Math.round(rx * k * Math.cos(a)), cy - (int) Math.round(ry * Math.cos(phi)),
							cz + (int) Math.round(rz * k * Math.sin(a)), label);
				}
			}
			for (int s = 0; s < segs; s++) {
				int s1 = (s + 1) % segs;
				face(top, first + s, first + s1, colour, -1, -1, centre);
				int last = first + (rings - 1) * segs;
				face(bottom, last + s, last + s1, colour, -1, -1, centre);
				for (int r = 0; r + 1 < rings; r++) {
					int a = first + r * segs;
					quad(a + s, a + s1, a + segs + s1, a + segs + s, colour, -1, centre);
				}
			}
		}

		/** A gabled roof over x0..x1, z0..z1: eaves at yEaves, the ridge along x at yRidge. */
		void roof(int x0, int x1, int z0, int z1, int yEaves, int yRidge, int colour) {
			int zm = (z0 + z1) / 2;
			double[] centre = { (x0 + x1) / 2.0, (yEaves + yRidge) / 2.0, zm };
			int a = vertex(x0, yEaves, z0, 0), b = vertex(x1, yEaves, z0, 0), c = vertex(x1, yEaves, z1, 0),
					d = vertex(x0, yEaves, z1, 0), e = vertex(x0, yRidge, zm, 0), f = vertex(x1, yRidge, zm, 0);
			quad(a, b, f, e, colour, -1, centre);
			quad(d, c, f, e, colour, -1, centre);
			face(a, d, e, colour, -1, -1, centre);
			face(b, c, f, colour, -1, -1, centre);
			quad(a, b, c, d, colour, -1, centre);
		}

		byte[] encode() {
			Buf out = new Buf().u16(vertices.size()).u16(faces.size()).u16(texTriangles.size());
			for (int[] v : vertices) {
				out.u16(v[0]).u16(v[1]).u16(v[2]).u8(v[3]);
			}
			for (int[] f : faces) {
				out.u16(f[0]).u16(f[1]).u16(f[2]).u16(f[3]).u8(f[4]).u8(f[5]).u8(f[6]).u16(f[7]).u16(f[8]);
			}
			for (int[] t : texTriangles) {
				out.u16(t[0]).u16(t[1]).u16(t[2]);
			}
			return out.toByteArray();
		}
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

	// ---- output ----

	static Archive archive(int id) {
		return archives.computeIfAbsent(id, k -> new Archive());
	}

	/** Writes entry id of a store (1..5) where the client fetches it. */
	static void storeFile(int store, int id, byte[] data) throws IOException {
		int remoteId = store == STORE_TEXTURES ? id : id + 1;
		write(root.resolve(Integer.toString(store)).resolve(Integer.toString(remoteId)), data);
		bundleFile(store, id, data);
	}

	/**
	 * The cache bundle net.Updater downloads (-Dxyren.cacheBundle=<update server>/667.zip): the client's
	 * cache folder as it unpacks, store/<store>/<id> (io.Decompressor's layout); the update server stand-in
	 * zips the folder 667/ on request.
	 */
	static void bundleFile(int store, int id, byte[] data) throws IOException {
		write(root.resolve("667").resolve("store").resolve(Integer.toString(store)).resolve(Integer.toString(id)), data);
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
