/*
 * Lets the user click points on an image and saves each point's pixel coordinates and color to a
 * text file beside it. One currentImageClass instance holds the loaded image, scale, filter choice
 * and up to Max_measure points. draw either shows the image, applies the optional filter and plots
 * a marker at each point through targetMarkerClass, or shows a help screen when no image is
 * loaded. Right click, ESC and new selections go through flush_data, which exports pending points
 * before dropping the image. Rescaling rewrites the stored coordinates and reloads the image from
 * its path, so points stay in scaled window pixels.
 */
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;

import processing.core.PApplet;
import processing.core.PImage;

public class gokuraku_measure extends PApplet {

	currentImageClass ci;

	final int Scr_w = 400;
	final int Scr_h = 540;
	
	// setup
	public void setup() {
		ci = new currentImageClass();
		surface.setResizable(true);
	}	
	
	// draw
	public void draw() {
		if ( ci.img != null )	{
			int cnt = 0;
			image(ci.img,0,0);
			ci.apply_filter();
			// The filter runs before the markers are drawn, so the markers keep their chosen
			// color.
			for ( cnt = 0; cnt < ci._counter; cnt++) ci.target.plot(ci.measured[cnt].px,ci.measured[cnt].py);
		} else {
			// help screen
			int x = 16, y = 32;
			int dx = 150;
			int dy = 40;
			noStroke();
			fill(72,72,72);
			// While no image is loaded, the window is forced back to the help size each frame;
			// load later resizes it to the image.
			surface.setSize(Scr_w,Scr_h);
			rect(0,0,Scr_w-1,Scr_h-1);
			textSize(24);
			// The help text uses the current marker color, so [c] shows its effect here too.
			fill(Target_color[ci.target.t_color][0],Target_color[ci.target.t_color][1],Target_color[ci.target.t_color][2]);
			text("(Left click)",x,y); text(": measure",x+dx,y); y += dy;
			text("Shift+(left)",x,y); text(": back",x+dx,y); y += dy;
			text("(Right clisk)",x,y); text(": end / select file",x+dx,y); y += dy;
			text("[ESC]",x,y); text(": end / exit",x+dx,y); y += dy;
			text("[p]",x,y); text(": change plot",x+dx,y); y += dy;
			text("[c]",x,y); text(": change color",x+dx,y); y += dy;
			text("[+]",x,y); text(": scale up",x+dx,y); y += dy;
			text("[-]",x,y); text(": scale down",x+dx,y); y += dy;
			text("[0]",x,y); text(": reset scale",x+dx,y); y += dy;
			text("[g]",x,y); text(": Gray,Invert",x+dx,y); y += dy;
			text("[s]",x,y); text(": show settings",x+dx,y); y += dy;
			text("[d]",x,y); text(": show datas",x+dx,y); y += dy;
			text("[f]",x,y); text(": select folder",x+dx,y); y += dy;
		}
	}

	public void   mousePressed() {
		if (mouseButton == RIGHT ) {
			ci.flush_data();
			if ( ci.folder_mode ) {
				if ( ci.next_image() == null ) ci.quit_folder_mode();
			} else {
				open_fileselector();
			}
		}
		else if (mouseButton == LEFT && ci.img != null) {
			// Holding Shift turns a left click into removing the last point.
			if ( keyPressed && keyCode == SHIFT ) {
				ci.back();
			} else {
				ci.measure(mouseX,mouseY);
			}
		}
	}

	public void   keyPressed() {
		switch ( keyCode ) {
			case ESC:
				if ( ci.img == null ) {
					terminate();
				} else {
					ci.flush_data();
					if ( ci.folder_mode ) {
						ci.quit_folder_mode();
					}
					// Clearing key stops Processing's default ESC action of closing the sketch, so
					// ESC only ends the current image while one is loaded.
					key = 0;
				}
				break;
			case '+':
			case ';':
			case KeyEvent.VK_ADD:
				// Each press multiplies the scale by Scale_rate, e.g. 1.0 becomes 1.5 and then
				// 2.25; '-' divides by the same rate.
				ci.rescale(Scale_rate);
				break;
			case '-':
			case KeyEvent.VK_SUBTRACT:
				ci.rescale(1.0/Scale_rate);
				break;
			case '0':
			case KeyEvent.VK_NUMPAD0:
				// A rate of 0 is read by rescale as a reset to Initial_scale.
				ci.rescale(0);
				break;
			case 'C':
			case 'c':
				ci.target.change_color();
				break;
			case 'D':
			case 'd':
				show_datas();
				break;
			case 'F':
			case 'f':
				selectFolder("Select a folder to process:","folderSelected");
				break;
			case 'G':
			case 'g':
				ci.change_filter();
				break;
			case 'P':
			case 'p':
				ci.target.change_shape();
				break;
			case 'S':
			case 's':
				show_settings();
				break;
		}
	}
	
	public void open_fileselector() {
		selectInput("Select a file to process:", "fileSelected");
	}
	
	public void fileSelected(File selection) {
		ci.flush_data();
		// A cancelled dialog passes null, which leaves the help screen showing.
		if (selection == null) ci.img = null;
		else {
			ci.load(selection.getAbsolutePath());
		}
	}

	public void folderSelected(File selection) {
		// Cancelling the folder dialog leaves the current image and its points as they were.
		if (selection == null) {
			return;
		}
		ci.flush_data();
		println("User select folder = "+selection.getAbsolutePath());
		ci.open_folder(selection.listFiles());
	}
	
	public void terminate() {
		// Unlike flush_data, this exports even with no points, giving a file holding only the
		// Scale line.
		if ( ci.img != null ) ci.export_data();
		println("Exit program.");
		exit();
	}

	public void show_settings() {
		println("[Settings]");
		println("Max_measure = " + Max_measure);
		println("Target_size = " + Target_size);
		println("Target_color = " + Arrays.toString(Target_color[0]) + ", " + Arrays.toString(Target_color[1]) + ", " + Arrays.toString(Target_color[2]));
		println("Scale = " + ci.scale);
	}

	public void show_datas() {
		if ( ci.img == null ) return;
		int n;
		if ( ci._counter <= 0 ) { println("no datas"); }
		println("[Datas]");
		for ( n = 0; n < ci._counter; n++ ) {
			println( n + " : " + ci.measured[n].px + " , " + ci.measured[n].py );
		}
	}

	//-------------------------------------------------------------------
	//  currentImageClass
	//-------------------------------------------------------------------
	final int Max_measure = 32;
	final int Target_size = 5;
	// 0:red 1:white 2:black
	final int Target_color[][] = { {255,80,80},{255,255,255},{0,0,0} };
	final double Initial_scale = 1.0;
	final double Scale_rate = 1.5;

	final String Export_ext = ".txt";
	/**
	 * filter_no indexes this array, with -1 meaning no filter.
	 */
	final int[] filter_type = { GRAY, INVERT };
	
	class currentImageClass {
		PImage img; 
		String fullpathname;
		double scale;
		boolean folder_mode;
		File[] files;
		int f_no;
		int filter_no;
		
		/**
		 * Count of valid entries in measured; the objects beyond it stay allocated and are reused.
		 */
		int _counter;
		pointDataClass[] measured;
		targetMarkerClass target;
		
		// Constructor
		currentImageClass() {
			img = null;
			fullpathname = null;
			_counter = 0;
			measured = new pointDataClass[Max_measure];
			scale = Initial_scale;
			folder_mode = false;
			files = null;
			f_no = 0;
			filter_no = -1;
			// Every point object is created up front, so measure only overwrites fields; _counter
			// serves as the loop index and is then reset.
			for ( _counter = 0; _counter < Max_measure; _counter++ ) { measured[_counter] = new pointDataClass(); }
			_counter = 0;
			target = new targetMarkerClass();
		}
		// Load currentImage
		public PImage load(String path) {
			boolean reload = false;
			// A null path means reload the current fullpathname at the current scale and keep the
			// points, while a new path starts a fresh point list.
			if ( path == null ) reload = true;
			if ( !reload ) fullpathname = path;
			final PImage img0;
			// On a failed load the previous img is kept and null is returned.
			if ( (img0 = loadImage(fullpathname)) == null ) return null;
			img = img0;
			println("Loaded image: "+fullpathname);
			// The file is read again from disk each time, so scale applies to the original size,
			// e.g. 800 px wide at scale 1.5 becomes 1200.
			if ( scale != 1 ) { img.resize((int)(img.width*scale),(int)(img.height*scale)); }
			surface.setSize(img.width,img.height);
			if ( !reload ) _counter = 0;
			return img;
		}
		
		public PImage reload() {
			if ( fullpathname == null ) return null;
			return load(null);
		}

		// Measure image
		public int measure(int x, int y) {
			// A click in the window but beside or below the image (a larger window) adds no point.
			if ( _counter >= Max_measure || x >= img.width || y >= img.height ) return _counter;
			measured[_counter].px = x; measured[_counter].py = y;
			measured[_counter].get_color(img);
			_counter++;
			// Reaching the limit exports at once and opens the file chooser, and the check above
			// ignores later clicks.
			if ( _counter >= Max_measure ) { ci.export_data( ); open_fileselector(); }
			return _counter;
		}

		public int back() {
			// The removed point's values stay in the array until the next measure overwrites them.
			_counter--;
			if ( _counter < 0 ) _counter = 0;
			return _counter;
		}
		
		// Export currentImage data
		public void export_data()	{
			int cnt = 0;
			// Output goes next to the image with ".txt" appended, e.g. photo.png becomes
			// photo.png.txt, then one tab-separated line per point: index, x, y, red, green, blue.
			String dest_filename = fullpathname + Export_ext;
			PrintWriter output = createWriter(dest_filename);
			if (output != null) {
				output.println("Scale: "+scale);
  				for ( cnt = 0; cnt < ci._counter; cnt++ ) {
					output.print(cnt + "\t" + ci.measured[cnt].px + "\t" + ci.measured[cnt].py );
					output.println("\t" + (int)red(ci.measured[cnt].c) + "\t" + (int)green(ci.measured[cnt].c) + "\t" + (int)blue(ci.measured[cnt].c));
				}
				output.flush();  output.close(); println("Completed exporting datas to "+dest_filename);
			} else {						 println("Error: Can't open file ="+dest_filename);		   }
		}
		
		public void flush_data() {
			if ( ci.img != null && ci._counter > 0 ) ci.export_data();
			ci.img = null;
			// The ended image is not reloaded by a later rescale.
			ci.fullpathname = null;
		}

		public void open_folder(File[] f) {
			files = f;
			f_no = 0;
			folder_mode = true;
			println("[Folder mode]:Start");
			if ( next_image(true) == null ) quit_folder_mode();
		}

		public PImage next_image() {
			return next_image(false);
		}
		
		public PImage next_image(boolean first) {
			PImage ret = null;
			if ( !first ) f_no++;
			while ( f_no < files.length && ( files[f_no].getPath().endsWith(".txt") || (ret = loadImage(files[f_no].getAbsolutePath())) == null ) ) { f_no++; };
			if ( ret == null ) return null;
			// load is called again so that fullpathname, scale and the point count are set for the
			// new image.
			ret = ci.load(files[f_no].getAbsolutePath());
			return ret;
		}

		public void quit_folder_mode() {
			folder_mode = false;
			img = null;
			println("[Folder mode]:Quit");
		}
		
		public void rescale(double rate) {
			double pre_scale = scale;
			if ( rate == 0 ) {
				if ( scale == Initial_scale ) return;
				scale = Initial_scale;
			} else {
				scale *= rate;
			}
			if ( _counter > 0 )	for ( int n = 0; n < _counter; n++ ) {
				// Coordinates are divided by the old scale and multiplied by the new one, e.g. x =
				// 100 at scale 1.0 with rate 1.5 becomes 150; the int cast truncates, so repeated
				// steps can drift by a pixel.
				measured[n].px = (int)(measured[n].px/pre_scale*scale);
				measured[n].py = (int)(measured[n].py/pre_scale*scale);
			}
			println("Change scale " + pre_scale +" -> "+ scale);
			// With no image path set, only the numbers change and reload returns null.
			reload();
		}

		public void change_filter() {
			filter_no++;
			// Cycles -1, 0, 1, then back to -1.
			if ( filter_no > filter_type.length - 1 ) filter_no = -1;
		}
		
		public void apply_filter() {
			// filter works on the drawn canvas, not on img, so stored colors come from unfiltered
			// pixels.
			if ( filter_no >= 0 ) filter(filter_type[filter_no]);
		}
		
	} // class currentImageClass;




	//-------------------------------------------------------------------
	//  pointDataClass
	//-------------------------------------------------------------------
	class pointDataClass {
		int   px = -1, py = -1;
		int   c;

		// 色を得る
		public void get_color(PImage imgp) {
			// pixels is row-major, e.g. px 10, py 2 on a 100-wide image gives index 210.
			c = imgp.pixels[px + py*imgp.width];
		}
		
		// constructor 
		pointDataClass() {
			px = -1;
		}
	}

	//-------------------------------------------------------------------
	//  targetMarkerClass
	//-------------------------------------------------------------------
	class targetMarkerClass {
		/**
		 * Starts at 1, the cross, and cycles 0 to 3 as listed above plot.
		 */
		char mode = 1;
		int size = Target_size;
		int   t_color;

		public void change_shape() {
			mode++;
			if ( mode > 3 ) mode = 0;
		}
		
		public void change_color() {
			t_color++;
			if ( t_color > Target_color.length-1 ) t_color = 0;
		}
		
		// Marker mode
		// 0: none
		// 1: cross
		// 2: circle
		// 3: rect
		public void plot(int x, int y) {
			stroke(Target_color[t_color][0],Target_color[t_color][1],Target_color[t_color][2]);
			noFill();
			switch ( mode ) {
				case 0:	/* none */	break;// plotなし
				case 1:	/* cross */line(x-size,y,x+size,y); line(x,y-size,x,y+size); break;
				case 2:	/* circle */ellipse(x,y,size*2,size*2); break;
				// The square is a fixed 3x3 rather than size, and CORNER is restored so the help
				// screen's rect keeps corner placement.
				case 3:	/* rect */rectMode(CENTER); rect(x,y,3,3); rectMode(CORNER); break;
				// Any out-of-range mode is reset to no marker.
				default: mode =0;break;
			}
		}
	}

	public static void main(String[] passedArgs) {
		// The sketch class name goes first, followed by any command-line arguments.
		String[] appletArgs = { "gokuraku_measure" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
	
}
