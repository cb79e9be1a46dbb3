/*
 * Runs one shared sketch window for the whole class and checks it from outside. Each test posts
 * key and mouse events or calls the file and folder callbacks, then waits a few frames before
 * reading the sketch's fields, its window size or the copy of the last frame's pixels. The start
 * hook launches the sketch once. The per-test hook flags a fresh image record that draw swaps in
 * on its next frame, so points from one test don't leak into the next. Printed text is captured
 * from standard output, and images and exports are written to a per-test temp folder.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.awt.PGraphicsJava2D;
import processing.awt.PSurfaceAWT;
import processing.core.PApplet;
import processing.core.PSurface;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// Drives the real sketch in its window (under Xvfb) through Processing's own event path.
class MeasureTest {
	// Processing's window paints from the event thread and the animation thread at once while it
	// resizes, which under Xvfb now and then kills the animation thread; this one paints in turn.
	public static class OneAtATime extends PGraphicsJava2D {
		/**
		 * Every render call on the returned surface is synchronized on that surface, so two
		 * threads entering it take turns; assigning the inherited surface field keeps the renderer
		 * using this surface.
		 */
		public PSurface createSurface() { return surface = new PSurfaceAWT(this) { protected synchronized void render() { super.render(); } }; }
	}

	static class Sketch extends gokuraku_measure {
		/**
		 * Counted instead of opening a dialog or quitting; they are volatile because the sketch's
		 * threads write them while the test thread reads them.
		 */
		volatile int prompts, exits;
		/**
		 * Written by the test thread and consumed by draw on the animation thread, so the record
		 * is replaced between frames and not mid-frame.
		 */
		volatile boolean fresh;
		/**
		 * Row-major copy of the whole frame taken after each draw; the clone keeps it fixed while
		 * the next frame is drawn.
		 */
		volatile int[] shot;
		/**
		 * Passing the renderer's class name makes Processing build the synchronized renderer
		 * above.
		 */
		public void settings() { size(DEFAULT_WIDTH, DEFAULT_HEIGHT, OneAtATime.class.getName()); }
		public void open_fileselector() { prompts++; }
		/**
		 * Counting keeps the shared window alive through the ESC test.
		 */
		public void exit() { exits++; }
		public void draw() {
			if ( fresh ) { ci = new currentImageClass(); fresh = false; }
			super.draw();
			loadPixels();
			shot = pixels.clone();
		}
	}

	static Sketch s;
	@TempDir Path dir;

	@BeforeAll static void start() {
		s = new Sketch();
		PApplet.runSketch(new String[] { "gokuraku_measure" }, s);
		// Ten frames give the window time to open and settle before any test runs.
		frames(10);
	}

	@BeforeEach void reset() {
		s.fresh = true;
		frames(3);
	}

	/**
	 * Polls every millisecond until n more frames are drawn, failing after five seconds; at frame
	 * 40 with n = 2 it returns at 42, by which point the draw loop has taken up events posted
	 * before the call.
	 */
	static void frames(int n) {
		long end = System.currentTimeMillis() + 5000;
		int f = s.frameCount + n;
		while ( s.frameCount < f ) {
			assertTrue(System.currentTimeMillis() < end, "the sketch stopped drawing");
			LockSupport.parkNanos(1000000);
		}
	}

	static void key(int action, char k, int code) {
		s.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, k, code));
		frames(2);
	}

	// As from a keyboard: a letter's key code is its capital.
	static void key(char k) { key(KeyEvent.PRESS, k, Character.toUpperCase(k)); key(KeyEvent.RELEASE, k, Character.toUpperCase(k)); }

	static void click(int button, int x, int y) {
		s.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.PRESS, 0, x, y, button, 1));
		s.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.RELEASE, 0, x, y, button, 1));
		frames(2);
	}

	// The dialogs call back on the event thread.
	static void fileSelected(File f) throws Exception { EventQueue.invokeAndWait(() -> s.fileSelected(f)); frames(3); }

	/**
	 * invokeAndWait blocks until the callback finishes on the event thread, then three frames let
	 * draw show the result.
	 */
	static void folderSelected(File f) throws Exception { EventQueue.invokeAndWait(() -> s.folderSelected(f)); frames(3); }

	/**
	 * Swaps standard output only while r runs; finally restores it even when an assertion inside r
	 * fails.
	 */
	static String printed(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try { r.run(); } finally { System.setOut(old); }
		return b.toString();
	}

	/**
	 * Masking drops alpha, so results compare directly with 0xRRGGBB values.
	 */
	static int pixel(int x, int y) { return s.shot[x + y * s.width] & 0xFFFFFF; }

	// An image whose left half has one colour and right half another.
	File png(String name, int w, int h, int left, int right) throws Exception {
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// With w = 200, columns 0 to 99 get left and 100 to 199 get right.
		for ( int y = 0; y < h; y++ ) for ( int x = 0; x < w; x++ ) b.setRGB(x, y, x < w / 2 ? left : right);
		File f = dir.resolve(name).toFile();
		ImageIO.write(b, "png", f);
		return f;
	}

	File open() throws Exception {
		File f = png("a.png", 200, 150, 0xC81E0A, 0x0A64C8);
		fileSelected(f);
		return f;
	}

	/**
	 * The export is the image path with ".txt" appended.
	 */
	List<String> export(File image) throws Exception { return Files.readAllLines(Path.of(image + ".txt")); }

	@Test void startShowsHelpScreen() {
		assertEquals(400, s.width);
		assertEquals(540, s.height);
		assertEquals(0x484848, pixel(5, 5));
	}

	@Test void openTakesImageSizeAndCancelBringsHelpBack() throws Exception {
		int prompts = s.prompts;
		click(PApplet.RIGHT, 10, 10);
		assertEquals(prompts + 1, s.prompts);
		open();
		assertEquals(200, s.width);
		assertEquals(150, s.height);
		assertEquals(0xC81E0A, pixel(5, 5));
		// A null selection acts as a cancel and brings back the 400-wide help screen.
		fileSelected(null);
		assertEquals(400, s.width);
	}

	@Test void measureRecordsPointAndColour() throws Exception {
		open();
		click(PApplet.LEFT, 20, 30);
		click(PApplet.LEFT, 150, 70);
		// As if the window were enlarged: beside and below the image.
		click(PApplet.LEFT, 300, 20);
		click(PApplet.LEFT, 50, 300);
		// Only the two clicks inside the 200×150 image count; x = 300 and y = 300 fall outside it.
		assertEquals(2, s.ci._counter);
		assertEquals(150, s.ci.measured[1].px);
		assertEquals(70, s.ci.measured[1].py);
		// x = 20 lies in the left half (below 100), x = 150 in the right.
		assertEquals(0xC81E0A, s.ci.measured[0].c & 0xFFFFFF);
		assertEquals(0x0A64C8, s.ci.measured[1].c & 0xFFFFFF);
	}

	@Test void shiftClickRemovesLastPointDownToZero() throws Exception {
		open();
		click(PApplet.LEFT, 20, 30);
		click(PApplet.LEFT, 40, 50);
		// Shift is only pressed here, so it stays held for the following clicks.
		key(KeyEvent.PRESS, (char) PApplet.CODED, PApplet.SHIFT);
		click(PApplet.LEFT, 60, 70);
		assertEquals(1, s.ci._counter);
		assertEquals(20, s.ci.measured[0].px);
		// The second of these removes the last point; the third finds none and the counter stays
		// at 0.
		click(PApplet.LEFT, 60, 70);
		click(PApplet.LEFT, 60, 70);
		key(KeyEvent.RELEASE, (char) PApplet.CODED, PApplet.SHIFT);
		assertEquals(0, s.ci._counter);
	}

	@Test void endingAnImageExportsBesideIt() throws Exception {
		File f = open();
		click(PApplet.LEFT, 20, 30);
		click(PApplet.LEFT, 150, 70);
		click(PApplet.RIGHT, 1, 1);
		// Each row holds index, x, y and the colour's channels: 0xC81E0A gives 200, 30, 10 and
		// 0x0A64C8 gives 10, 100, 200.
		assertEquals(List.of("Scale: 1.0", "0\t20\t30\t200\t30\t10", "1\t150\t70\t10\t100\t200"), export(f));
		assertEquals(400, s.width);
		f = open();
		click(PApplet.LEFT, 20, 30);
		// ESC with an image open writes the header plus one point and returns to help without
		// quitting.
		key(PApplet.ESC);
		assertEquals(2, export(f).size());
		assertEquals(400, s.width);
		assertEquals(0, s.exits);
		f = open();
		// The same file name was exported above, so the old export is removed to show that an
		// image with no points writes nothing.
		Files.delete(Path.of(f + ".txt"));
		click(PApplet.RIGHT, 1, 1);
		assertFalse(new File(f + ".txt").exists());
	}

	@Test void thirtySecondPointExportsAndPrompts() throws Exception {
		File f = open();
		int prompts = s.prompts;
		for ( int n = 0; n < 32; n++ ) click(PApplet.LEFT, n, n);
		assertEquals(prompts + 1, s.prompts);
		// 33 lines are the header plus 32 points, written when the 32nd click fills the record.
		assertEquals(33, export(f).size());
	}

	@Test void scaleReloadsAndMovesPoints() throws Exception {
		File f = open();
		click(PApplet.LEFT, 100, 40);
		// 200 grows to 300 and the point (100, 40) moves to (150, 60); two more steps give 200 ×
		// 1.5 × 1.5 = 450.
		key(';');
		assertEquals(300, s.width);
		assertEquals(150, s.ci.measured[0].px);
		assertEquals(60, s.ci.measured[0].py);
		key('-');
		assertEquals(200, s.width);
		assertEquals(100, s.ci.measured[0].px);
		key(';');
		key(';');
		assertEquals(450, s.width);
		key('0');
		assertEquals(200, s.width);
		assertEquals(100, s.ci.measured[0].px);
		key(';');
		click(PApplet.RIGHT, 1, 1);
		// The export keeps the scaled coordinates and records the scale in its header.
		assertEquals(List.of("Scale: 1.5", "0\t150\t60\t10\t100\t200"), export(f));
	}

	static boolean drawn(int colour) {
		// Scans a 380×500 area, which fits inside the 400×540 help screen.
		for ( int y = 0; y < 500; y++ ) for ( int x = 0; x < 380; x++ ) if ( pixel(x, y) == colour ) return true;
		return false;
	}

	@Test void markerShapeAndColour() throws Exception {
		int red = 0xFF5050, bg = 0xC81E0A;
		open();
		click(PApplet.LEFT, 50, 50);
		// The default marker covers the pixel three above the click.
		assertEquals(red, pixel(50, 47));
		// Each 'p' changes the marker: one reaching five above, then one at the diagonal, then
		// none; the fourth press returns to the start.
		key('p');
		assertEquals(red, pixel(50, 45));
		assertEquals(bg, pixel(50, 47));
		key('p');
		assertEquals(red, pixel(48, 48));
		assertEquals(bg, pixel(50, 45));
		key('p');
		assertEquals(bg, pixel(50, 47));
		assertEquals(bg, pixel(50, 45));
		assertEquals(bg, pixel(48, 48));
		key('p');
		// 'c' steps through white, black and red; the fourth press moves on again, and the help
		// screen is then searched for white.
		key('c');
		assertEquals(0xFFFFFF, pixel(50, 47));
		key('c');
		assertEquals(0, pixel(50, 47));
		key('c');
		assertEquals(red, pixel(50, 47));
		key('c');
		fileSelected(null);
		assertTrue(drawn(0xFFFFFF));
	}

	@Test void filterCyclesGreyInvertNone() throws Exception {
		open();
		click(PApplet.LEFT, 50, 50);
		key('g');
		int grey = pixel(10, 10);
		assertNotEquals(0xC81E0A, grey);
		assertEquals(grey, (grey & 0xFF) * 0x010101);
		assertEquals(0xFF5050, pixel(50, 47));
		key('g');
		// Invert gives 0xFFFFFF − 0xC81E0A = 0x37E1F5, while the marker keeps its colour.
		assertEquals(0x37E1F5, pixel(10, 10));
		assertEquals(0xFF5050, pixel(50, 47));
		key('g');
		assertEquals(0xC81E0A, pixel(10, 10));
	}

	@Test void settingsAndDataArePrinted() throws Exception {
		assertTrue(printed(() -> key('s')).contains("Scale = 1.0"));
		open();
		assertTrue(printed(() -> key('d')).contains("no datas"));
		click(PApplet.LEFT, 20, 30);
		assertTrue(printed(() -> key('d')).contains("0 : 20 , 30"));
	}

	@Test void folderModeWalksImagesOnly() throws Exception {
		File a = png("a.png", 200, 150, 0xC81E0A, 0x0A64C8), b = png("b.png", 300, 140, 0x0A64C8, 0xC81E0A);
		Files.writeString(dir.resolve("notes.txt"), "x");
		Files.writeString(dir.resolve("junk.dat"), "x");
		folderSelected(dir.toFile());
		for ( int n = 0; n < 2; n++ ) {
			assertTrue(s.ci.folder_mode);
			// The folder's order isn't assumed, so the expected width follows whichever image is
			// current.
			assertEquals(s.ci.fullpathname.endsWith("a.png") ? 200 : 300, s.width);
			click(PApplet.LEFT, 10, 10 + n);
			click(PApplet.RIGHT, 1, 1);
		}
		assertFalse(s.ci.folder_mode);
		assertEquals(400, s.width);
		assertEquals(2, export(a).size());
		assertEquals(2, export(b).size());
		// Six entries: two images, two non-image files and two exports.
		assertEquals(6, dir.toFile().list().length);
		folderSelected(dir.toFile());
		assertTrue(s.ci.folder_mode);
		key(PApplet.ESC);
		assertFalse(s.ci.folder_mode);
		assertEquals(400, s.width);
	}

	@Test void unreadableChoicesKeepHelpScreen() throws Exception {
		File junk = dir.resolve("junk.dat").toFile();
		Files.writeString(junk.toPath(), "x");
		fileSelected(junk);
		assertNull(s.ci.img);
		// This temp folder holds only a non-image file, so folder mode never starts.
		folderSelected(dir.toFile());
		assertFalse(s.ci.folder_mode);
		assertEquals(400, s.width);
	}

	@Test void escOnHelpScreenExits() {
		int exits = s.exits;
		assertTrue(printed(() -> key(PApplet.ESC)).contains("Exit program."));
		assertTrue(s.exits > exits);
	}
}
